/*
 * Drives soft_trakker in ORDER mode the way a scanner would: line items are loaded, each scan is
 * checked with prepare_item and only counted once add_qued_item commits it, and status,
 * get_underage and save_to_disk report the result. Orders come either from add_line_item calls or
 * from a CSV file read back through the path constructor.
 */
package com.lanlavo.dccinventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftTrakkerTest {
  private final Context con = RuntimeEnvironment.getApplication();

  /**
   * Builds one scan as the column-name-to-value map that prepare_item takes, under the same "Part"
   * and "Qty" names that order gives the trakker.
   */
  private static Map<String, String> scan(String part, String qty) {
    Map<String, String> m = new HashMap<>();
    m.put("Part", part);
    m.put("Qty", qty);
    return m;
  }

  /**
   * Takes part and quantity in pairs, so order("A1", "2", "B2", "1") makes two lines; each line
   * starts with "0" scanned and must be accepted with "OK".
   */
  private soft_trakker order(String... partQty) {
    soft_trakker st = new soft_trakker(con, soft_trakker.MODES.ORDER, "Part", "Qty", "Scanned");
    for (int i = 0; i < partQty.length; i += 2)
      assertEquals("OK", st.add_line_item(partQty[i], partQty[i + 1], "0"));
    return st;
  }

  @Test
  public void scanAgainstOrderCountsTheItem() {
    soft_trakker st = order("A1", "10");
    // Ten ordered minus three scanned gives "7 Remain!"; nothing is counted until the queued scan
    // is added on the next line.
    assertEquals("A1\n7 Remain!", st.prepare_item(scan("A1", "3")));
    assertEquals("OK:A1", st.add_qued_item());
    assertEquals("Stat:Open 3 of 10 Items Scanned", st.status());
  }

  @Test
  public void underAndOverQuantitiesAreFound() {
    soft_trakker st = order("A1", "2", "B2", "1");
    assertEquals("*Item Completed!", st.prepare_item(scan("B2", "1")));
    st.add_qued_item();
    // The underage list starts with the header row and holds only A1, since B2 was filled.
    assertArrayEquals(new String[] {"Part,Qty,Scanned", "A1,2,0"}, st.get_underage());
    assertEquals("!Too Many Items! Only 2 Remain!", st.prepare_item(scan("A1", "5")));
    assertEquals("!Item Already Filled!", st.prepare_item(scan("B2", "1")));
  }

  @Test
  public void invalidPartOrQuantityIsRefused() {
    soft_trakker st = order("A1", "2");
    assertEquals("!Invalid Part", st.prepare_item(scan("Z9", "1")));
    assertTrue(st.prepare_item(scan("A1", "x")).startsWith("!Prepare_item:"));
    Map<String, String> noPart = scan("A1", "1");
    noPart.remove("Part");
    assertEquals("!Part not an order item!", st.prepare_item(noPart));
  }

  @Test
  public void savedStatusFileReloadsWithPartNumbersIntact() throws Exception {
    // A part number with a dot in it must come back unchanged after saving and reloading.
    soft_trakker st = order("V1.0", "2");
    st.prepare_item(scan("V1.0", "1"));
    st.add_qued_item();
    File f = new File(con.getFilesDir(), "order-status.csv");
    assertEquals("Saved OK", st.save_to_disk(f.getPath()));
    // Saved files use CRLF line ends and hold the header, then each line with its scanned count.
    assertEquals("Part,Qty,Scanned\r\nV1.0,2,1\r\n", new String(Files.readAllBytes(f.toPath())));
    soft_trakker back = new soft_trakker(con, soft_trakker.MODES.ORDER, f.getPath());
    assertEquals("Stat:Open 1 of 2 Items Scanned", back.status());
    assertEquals("*Item Completed!", back.prepare_item(scan("V1.0", "1")));
  }

  @Test
  public void loadedOrderFileKeepsItsColumnsAndReportsABadLine() throws Exception {
    File f = new File(con.getFilesDir(), "order-in.csv");
    // The Scanned column is empty here; the status below shows it read as zero.
    Files.write(f.toPath(), "Part,Qty Ordered,Qty Scanned\r\nA1,10,\r\n".getBytes());
    soft_trakker st = new soft_trakker(con, soft_trakker.MODES.ORDER, f.getPath());
    assertEquals("Stat:Open 0 of 10 Items Scanned", st.status());
    // The scan map carries the quantity under both "Qty" and the file's own "Qty Ordered" name.
    Map<String, String> m = scan("A1", "3");
    m.put("Qty Ordered", "3");
    assertEquals("A1\n7 Remain!", st.prepare_item(m));
    assertEquals("OK:A1", st.add_qued_item());
    assertEquals("Stat:Open 3 of 10 Items Scanned", st.status());
    assertArrayEquals(new String[] {"Part", "Qty Ordered", "Qty Scanned"}, st.get_column_names("rowid"));
    // A data line with fewer fields than the header leaves an error_msg that starts with "!".
    Files.write(f.toPath(), "Part,Qty,Scanned\r\nA1\r\n".getBytes());
    assertTrue(new soft_trakker(con, soft_trakker.MODES.ORDER, f.getPath()).error_msg.startsWith("!"));
  }
}
