/*
 * Drives the Order and Pick transactions through the app's screens under Robolectric, using the
 * AppTestBase helpers (openTransaction, enter, status, tag, waitFor) and checking both what the
 * screen shows and what the host receives. The Order tests check several behaviours: each scan
 * lowers an item's remaining quantity, and leaving an incomplete order saves a status file and a
 * scans file on the host. A later session resumes from those files, and a completed order posts
 * every scan row. The Pick tests check the back-button warning and that variance adds unscanned
 * lines to the post. Substitution is reached by double-tapping the item field.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Orders: Order (PO<n> files on the host, substitution) and Pick (lines from Pick<n>.csv, variance). */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppTestBase {
  /**
   * Each line of the Review text is ItemNo,Qty,Count with newlines between lines, for example
   * "A100,5,0" for five ordered and none scanned.
   */
  private String review() {
    return DCCClientActivity.curr_scr.get_control("Review").lb.getText().toString();
  }

  /**
   * Returns "" when the host has not written the file yet, so an assertion on a missing file fails
   * as a plain string mismatch rather than an exception.
   */
  private String hostFile(String name) throws Exception {
    File f = new File(hostRoot, "Inventory/ACME/" + name);
    return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
  }

  /**
   * Idling the looper lets the dialog or screen change caused by back appear before the next
   * assertion.
   */
  private void back() {
    controller.get().onBackPressed();
    idle();
  }

  /**
   * A failed read counts as "not there yet", so waitFor keeps polling instead of the test stopping
   * on the exception.
   */
  private void postedContains(String text) throws Exception {
    waitFor(() -> {
      try { return hostTransactions().contains(text); } catch (Exception e) { return false; }
    });
  }

  /**
   * Sends two down/up pairs 100 ms apart at point (5,5): down at t, up at t+50, down at t+100, up
   * at t+150, so the view receives a double tap rather than two separate taps.
   */
  private void doubleTap(View v) {
    long t = SystemClock.uptimeMillis();
    long[][] events = {{t, t, MotionEvent.ACTION_DOWN}, {t, t + 50, MotionEvent.ACTION_UP},
        {t + 100, t + 100, MotionEvent.ACTION_DOWN}, {t + 100, t + 150, MotionEvent.ACTION_UP}};
    // Each row is downTime, eventTime, action; the action goes back to int because the array is of
    // long.
    for (long[] e : events) v.dispatchTouchEvent(MotionEvent.obtain(e[0], e[1], (int) e[2], 5, 5, 0));
    idle();
  }

  /**
   * Order 1001 has A100 ordered 5 and B300 ordered 2, so scanning 2 of A100 leaves 5-2=3. The
   * positive button on "ORDER NOT COMPLETE!" returns to the menu and saves. An empty out_dir means
   * the outgoing files have reached the host.
   */
  @Test
  public void orderIsScannedSavedOnBackResumedFromTheHostAndFinished() throws Exception {
    openTransaction("Order");
    enter("OrderNo", "1001");
    assertEquals("Order Loaded OK", status());
    assertTrue(review(), review().contains("A100,5,0\nB300,2,0"));
    enter("ItemNo", "A100");
    enter("Qty", "2");
    assertEquals("A100\n3 Remain!", status());
    assertTrue(DCCClientActivity.curr_scr.get_control("ItemNo").et.hasFocus());
    back();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("ORDER NOT COMPLETE!", shadowOf(d).getTitle().toString());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("CUSTMENU", tag());
    waitFor(() -> new File(DCCClientActivity.out_dir).list().length == 0);
    assertEquals("ItemNo,Qty,Count\r\nA100,5,2\r\nB300,2,0\r\n", hostFile("PO1001-status.csv"));
    assertEquals("OrderNo,ItemNo,Qty\r\n1001,A100,2\r\n", hostFile("PO1001-scans.csv"));

    // After the restart the order comes back from the host: its one earlier scan is in
    // collected_db and Review shows count 2. So 3 more of A100 complete that item, and 2 of B300
    // complete the order.
    restart();
    click("Log In");
    login("bob", "secret");
    waitFor(() -> "CUSTMENU".equals(tag()));
    click("Order");
    enter("OrderNo", "1001");
    assertEquals(1, DCCClientActivity.collected_db.get_row_count());
    assertTrue(review(), review().contains("A100,5,2"));
    enter("ItemNo", "A100");
    enter("Qty", "3");
    assertEquals("*Item Completed!", status());
    enter("ItemNo", "B300");
    enter("Qty", "2");
    assertEquals("Order Complete!", status());
    // A complete order leaves on back without a dialog; the post holds the earlier scan and both
    // new ones, in scan order.
    back();
    assertEquals("CUSTMENU", tag());
    postedContains("Orders\r\n\r\ncomma_delimited_text");
    postedContains("OrderNo,ItemNo,Qty\r\n1001,A100,2\r\n1001,A100,3\r\n1001,B300,2\r\n");
  }

  /**
   * With no scans file the counts in the status file drive the remaining quantities. A200 ordered
   * 2 with 1 scanned leaves 1, B300 ordered 1 refuses 2, and an item not on the order is refused.
   */
  @Test
  public void anOrderWithOnlyItsStatusFileStartsWithNoScans() throws Exception {
    Files.write(new File(hostRoot, "Inventory/ACME/PO5555-status.csv").toPath(), "ItemNo,Qty,Count\r\nA200,2,0\r\nB300,1,0\r\n".getBytes());
    openTransaction("Order");
    enter("OrderNo", "5555");
    assertEquals("Order Loaded OK", status());
    enter("ItemNo", "A200");
    enter("Qty", "1");
    assertEquals("A200\n1 Remain!", status());
    enter("ItemNo", "B300");
    enter("Qty", "2");
    assertEquals("!Too Many Items! Only 1 Remain!", status());
    enter("ItemNo", "A100");
    enter("Qty", "1");
    assertEquals("!Invalid ItemNo", status());
    // Saving the partial order writes A200 count 1 and one scan row. Reopening resumes from them,
    // and finishing posts the old scan followed by both new ones.
    back();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    waitFor(() -> new File(DCCClientActivity.out_dir).list().length == 0);
    assertEquals("ItemNo,Qty,Count\r\nA200,2,1\r\nB300,1,0\r\n", hostFile("PO5555-status.csv"));
    assertEquals("OrderNo,ItemNo,Qty\r\n5555,A200,1\r\n", hostFile("PO5555-scans.csv"));
    click("Order");
    enter("OrderNo", "5555");
    assertTrue(review(), review().contains("A200,2,1"));
    enter("ItemNo", "A200");
    enter("Qty", "1");
    enter("ItemNo", "B300");
    enter("Qty", "1");
    assertEquals("Order Complete!", status());
    back();
    postedContains("OrderNo,ItemNo,Qty\r\n5555,A200,1\r\n5555,A200,1\r\n5555,B300,1\r\n");
  }

  /**
   * Refused scans add nothing to collected_db: both an item not on the order and 9 of A100 against
   * 5 remaining leave the row count at 0.
   */
  @Test
  public void overScanUnknownPartAndBadOrdersAreRefused() throws Exception {
    openTransaction("Order");
    enter("OrderNo", "1001");
    enter("ItemNo", "A200");
    enter("Qty", "1");
    assertEquals("!Invalid ItemNo", status());
    enter("ItemNo", "A100");
    enter("Qty", "9");
    assertEquals("!Too Many Items! Only 5 Remain!", status());
    assertEquals(0, DCCClientActivity.collected_db.get_row_count());
    // an order the host does not have is a new, empty one
    enter("OrderNo", "1003");
    enter("ItemNo", "A100");
    enter("Qty", "1");
    assertEquals("!Invalid ItemNo", status());
    // a status file without its count column cannot make an order
    Files.write(new File(hostRoot, "Inventory/ACME/PO1004-status.csv").toPath(), "ItemNo,Qty\r\nA100,5\r\n".getBytes());
    // Without the Count column the order cannot be built; the error appears on screen and focus
    // goes back to OrderNo for another entry.
    enter("OrderNo", "1004");
    assertTrue(screenText(), screenText().contains("!DCCSL ERROR Createorder"));
    assertTrue(DCCClientActivity.curr_scr.get_control("OrderNo").et.hasFocus());
  }

  /**
   * Removing the allow_order_variance line from the host configuration turns variance off before
   * the transaction is opened.
   */
  @Test
  public void backOnAnOpenOrderClearsOrWarnsThenDiscards() throws Exception {
    // the company's Pick allows no variance here
    File cfg = new File(hostRoot, "DataFiles/ACMEdcp_shell.txt");
    Files.write(cfg.toPath(), new String(Files.readAllBytes(cfg.toPath())).replace("Env = allow_order_variance=yes\r\n", "").getBytes());
    openTransaction("Order");
    enter("OrderNo", "1001");
    enter("ItemNo", "A100");
    enter("Qty", "1");
    back();
    // The neutral button leads to "ARE YOU SURE?", and confirming discards the scan: nothing is
    // queued in out_dir and the host status file still counts 0.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();
    AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("ARE YOU SURE?", shadowOf(sure).getTitle().toString());
    sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("CUSTMENU", tag());
    assertEquals(0, new File(DCCClientActivity.out_dir).list().length);
    assertEquals("ItemNo,Qty,Count\r\nA100,5,0\r\nB300,2,0\r\n", hostFile("PO1001-status.csv"));

    // For Pick without variance, the first back only warns in the status line; the second leaves
    // and posts nothing, so the host's transaction log stays empty.
    click("Pick");
    enter("OrderNo", "2001");
    enter("ItemNo", "A100");
    enter("Qty", "1");
    back();
    assertEquals("!Order not complete! Pressing BACK again will exit and clear all Items!", status());
    back();
    assertEquals("CUSTMENU", tag());
    assertEquals("", hostTransactions());
  }

  /**
   * Variance is turned on here by inserting its line after the Orderques line, and failTrxStorage
   * makes the save fail.
   */
  @Test
  public void aFailedPostOnSavingAnOpenOrderKeepsItsScans() throws Exception {
    File cfg = new File(hostRoot, "DataFiles/ACMEdcp_shell.txt");
    Files.write(cfg.toPath(), new String(Files.readAllBytes(cfg.toPath())).replace("Env = Orderques=PO[OrderNo]\r\n", "Env = Orderques=PO[OrderNo]\r\nEnv = allow_order_variance=yes\r\n").getBytes());
    openTransaction("Order");
    enter("OrderNo", "1001");
    enter("ItemNo", "A100");
    enter("Qty", "2");
    failTrxStorage();
    back();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // On the failed save the app stays on the TRX screen with an error status, and the one scan
    // stays in collected_db.
    assertTrue(status().startsWith("!"));
    assertEquals("TRX", tag());
    assertEquals(1, DCCClientActivity.collected_db.get_row_count());
  }

  /**
   * Pick 2001 orders 3 of A100 and 2 of B300. Only A100 is scanned, and with variance allowed back
   * posts under Pick2001 with the unscanned B300 line included at count 0.
   */
  @Test
  public void varianceAddsTheMissingItemsToThePost() throws Exception {
    openTransaction("Pick");
    enter("OrderNo", "2001");
    assertTrue(review(), review().contains("A100,3,0\nB300,2,0"));
    enter("ItemNo", "A100");
    enter("Qty", "3");
    assertEquals("*Item Completed!", status());
    back();
    assertEquals("CUSTMENU", tag());
    postedContains("Pick2001\r\n\r\ncomma_delimited_text");
    postedContains("ItemNo,Qty,Count\r\nA100,3,\r\nB300,2,0\r\n");
  }

  @Test
  public void substitutionReplacesAPartAndTheOrderReviewShowsIt() throws Exception {
    openTransaction("Order");
    enter("OrderNo", "1001");
    EditText item = DCCClientActivity.curr_scr.get_control("ItemNo").et;
    // With ItemNo empty, the double tap only reports that a part number is needed; once A100 is
    // typed it opens the substitution dialog.
    doubleTap(item);
    assertEquals("!Must scan/enter part number!", status());
    type("ItemNo", "A100");
    doubleTap(item);
    Dialog d = ShadowDialog.getLatestDialog();
    View sub = d.getWindow().getDecorView();
    ((TextView) sub.findViewWithTag("Substitute")).performClick();
    assertTrue(texts(sub).toString(), texts(sub).stream().anyMatch(t -> t.getText().toString().equals("!Must scan/enter part number!")));
    EditText scan = sub.findViewWithTag("SubItemNo");
    scan.setText("A200");
    scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    idle();
    assertFalse(d.isShowing());
    assertEquals("Substitution OK!", status());
    assertEquals("A200", value("ItemNo"));
    assertTrue(review(), review().contains("A200,5,0"));
    enter("Qty", "1");
    // One scanned of the substitute's 5 leaves 4.
    assertEquals("A200\n4 Remain!", status());

    // Clearing datareview_orderdb first ensures the grid read below was built by this menu click.
    DCCClientActivity.datareview_orderdb = null;
    shadowOf(controller.get()).clickMenuItem(R.id.vieworderdb);
    idle();
    String grid = screenTextOf(DCCClientActivity.datareview_orderdb.result);
    assertTrue(grid, grid.contains(" A200 \n 5 \n 1 \n"));
    // 7 items is 5 of A200 plus 2 of B300, of which 1 has been scanned.
    assertTrue(grid, grid.contains("Stat:Open 1 of 7 Items Scanned"));
  }

  /**
   * One line per TextView, so a grid row reads as cells on consecutive lines, for example " A200
   * \n 5 \n 1 \n".
   */
  private String screenTextOf(View v) {
    StringBuilder sb = new StringBuilder();
    for (TextView t : texts(v)) sb.append(t.getText()).append('\n');
    return sb.toString();
  }
}
