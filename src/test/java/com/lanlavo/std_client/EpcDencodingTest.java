/*
 * Checks the SGTIN-96 encoder and decoder of epc_dencoding without Android: encoding a 12-digit
 * UPC with a serial, decoding a tag to GTIN-14, GTIN-12 or serial by a field name whose case does
 * not matter, repeated encode and decode on one sgtin96 object, and the "!" error strings returned
 * for a bad length or header.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EpcDencodingTest {
  private final epc_dencoding epc = new epc_dencoding();

  @Test
  public void encodedUpcDecodesToGtin14AndGtin12() {
    // sgtin96 is an inner class, so it is built on the epc instance.
    String tag = epc.new sgtin96().encodeUPC("073250040379", 12345L);
    assertEquals("00073250040379", epc.decode_tag_to_upc(tag, "gtin14"));
    assertEquals("073250040379", epc.decode_tag_to_upc(tag, "GTIN12"));
    assertEquals("12345", epc.decode_tag_to_upc(tag, "SERIAL_NUMBER"));
  }

  @Test
  public void gtin14CheckDigitFollowsGs1() {
    String tag = epc.new sgtin96().encodeUPC("123456789012", 1L);
    assertEquals("00123456789012", epc.decode_tag_to_upc(tag, "GTIN14"));
  }

  @Test
  public void oneSgtin96DecodesAgainAndEncodesAfterDecoding() {
    epc_dencoding.sgtin96 s = epc.new sgtin96();
    // company prefix of 7 digits: partition 5
    String tag = s.encode("00614141123452", 7, 5L, 1);
    assertEquals("00614141123452", s.decode(tag).get("GTIN14"));
    // A second decode gives the same GTIN-14, and encoding again after decoding gives the same
    // tag.
    assertEquals("00614141123452", s.decode(tag).get("GTIN14"));
    assertEquals(tag, s.encode("00614141123452", 7, 5L, 1));
  }

  @Test
  public void badLengthOrHeaderGivesBang() {
    assertTrue(epc.decode_tag_to_upc("3030", "GTIN14").startsWith("!EPC must be 24"));
    assertTrue(epc.decode_tag_to_upc("E2801160600002054C1E9D3A", "GTIN14").startsWith("!EPC header"));
  }
}
