/*
 * Unit tests for the dcc_funcs helper groups: string splitting, joining and cutting in str,
 * expression solving in math, and file saving and copying in fil.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DccFuncsTest {
  private final dcc_funcs f = new dcc_funcs();

  @Test
  public void stringHelpersSplitJoinAndCut() {
    assertEquals("a|b|c", f.str.join(new String[] {"a", "b", "c"}, "|"));
    // Removing the two characters "bc" from index 1 leaves "ad".
    assertEquals("ad", f.str.remove("abcd", 1, 2));
    assertArrayEquals(new String[] {"x", "y"}, f.str.get_bracketed_strings("[", "]", "[x] and [y]"));
    // Only the outermost pair is cut out, so the nested "(b)" stays inside "a(b)".
    assertArrayEquals(new String[] {"a(b)"}, f.str.get_outside_bracketed_strings('(', ')', "f(a(b)) g"));
    // Index 1 is the second element, B.
    assertEquals("B", f.str.get_element_in_delimited_string("A|B|C", "|", 1));
  }

  @Test
  public void mathSolveEvaluatesAndReportsErrors() {
    // Gives 14 rather than 20, so * binds tighter than +.
    assertEquals("14", f.math.solve("2+3*4"));
    // A malformed expression is reported as a string starting with "!" rather than thrown.
    assertTrue(f.math.solve("2+*").startsWith("!"));
  }

  @Test
  public void booleanValueAcceptsOnlyTheYesWords() {
    assertTrue(f.str.get_boolean_value("yes") && f.str.get_boolean_value("Enabled")
        && f.str.get_boolean_value("1") && f.str.get_boolean_value("TRUE"));
    assertFalse(f.str.get_boolean_value("no"));
  }

  @Test
  public void addressTypeTellsBluetoothIpAndUnknown() {
    // Six colon-separated pairs are read as Bluetooth, and an IP address with a port as IP.
    assertEquals("BT", f.str.get_address_type("00:11:22:33:44:55"));
    assertEquals("IP", f.str.get_address_type("192.168.1.20:9100"));
    assertTrue(f.str.get_address_type("printer").startsWith("!Unknown Address Type"));
  }

  @Test
  public void copyKeepsAnExistingFileUnlessToldAndSaveWritesPlainText() throws Exception {
    java.io.File dir = java.nio.file.Files.createTempDirectory("fil").toFile();
    String a = dir + "/a.txt", b = dir + "/b.txt";
    assertTrue(f.fil.save_to_file("new", a, true).startsWith("Saved"));
    assertEquals("new", new String(java.nio.file.Files.readAllBytes(new java.io.File(a).toPath())));
    // A list is saved with CRLF after each item, as the "old\r\n" check below shows, while a plain
    // string is written as is.
    f.fil.save_to_file(java.util.Arrays.asList("old"), b, true);
    // With overwrite false, the copy onto an existing file returns false and leaves b unchanged.
    assertFalse(f.fil.copy_file(a, b, false));
    assertEquals("old\r\n", new String(java.nio.file.Files.readAllBytes(new java.io.File(b).toPath())));
    assertTrue(f.fil.copy_file(a, b, true));
    assertEquals("new", new String(java.nio.file.Files.readAllBytes(new java.io.File(b).toPath())));
  }
}
