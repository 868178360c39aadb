/*
 * Drives transaction screens opened from the menu under Robolectric. It covers downloading and
 * loading the source file, field validation and on-exit scripts, posting a finished entry to the
 * host at once, saving to the device until transmit, batch collection with review, Complete with
 * restore on re-entry, admin mode, clear and reset, the out-folder sender and batch lookup.
 * Results are read from static state on DCCClientActivity and Clientfuncs and from the host's
 * transaction files. A status that begins with '!' marks a refusal.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest extends AppTestBase {
  @Test
  public void openingATransactionDownloadsAndLoadsItsSourceFile() throws Exception {
    openTransaction("Receive");
    // Receive's source file is copied into local storage and loaded as the in-memory table with
    // its 3 rows.
    assertTrue(new File(DCCClientActivity.local_storage + "Items.csv").exists());
    assertEquals("Items.csv", DCCClientActivity.memdb.filename);
    assertEquals(3, DCCClientActivity.memdb.get_row_count());
  }

  @Test
  public void valuesBreakingPatternOrPrefixAreRefused() throws Exception {
    openTransaction("Receive");
    enter("ItemNo", "A-1");
    assertEquals("!Invalid ItemNo", status());
    // Bin is refused as 07; it is accepted as B-01 in later tests.
    enter("Bin", "07");
    assertEquals("!Invalid Bin", status());
  }

  @Test
  public void searchFieldFillsTheOtherFieldsOrSaysNotFound() throws Exception {
    openTransaction("Receive");
    enter("ItemNo", "a200");
    // Typed as a200 and shown as A200, so the value is upper-cased before the search, which then
    // fills Description.
    assertEquals("A200", value("ItemNo"));
    assertEquals("Wrench", value("Description"));
    enter("ItemNo", "Z999");
    assertEquals("!ItemNo Not Found!", status());
  }

  @Test
  public void onExitScriptRejectsSetsAFieldAndShowsStatus() throws Exception {
    openTransaction("Receive");
    enter("ItemNo", "A100");
    // 150 is refused by the on-exit script, which leaves Checked empty; 5 passes, sets Checked to
    // Yes, and moves focus on to Bin.
    enter("Qty", "150");
    assertEquals("!Qty over 100!", status());
    assertEquals("", value("Checked"));
    enter("Qty", "5");
    assertEquals("Yes", value("Checked"));
    assertEquals("Qty checked", status());
    assertTrue(DCCClientActivity.curr_scr.get_control("Bin").et.hasFocus());
  }

  @Test
  public void enterOnTheLastFieldPostsTheTransactionToTheHost() throws Exception {
    openTransaction("Receive");
    enter("ItemNo", "A100");
    enter("Qty", "5");
    enter("Bin", "B-01");
    // Zone is filled as North before it is entered.
    assertEquals("North", value("Zone"));
    enter("Zone", "North");
    waitFor(() -> {
      // Bin entered as B-01 is posted as 01, after Yes from the script.
      try { return hostTransactions().contains("A100,Hammer,5,Yes,01,North"); } catch (Exception e) { return false; }
    });
    assertTrue(hostTransactions().contains("Receive\r\nStandard\r\nReceipts\r\n"));
    waitFor(() -> Clientfuncs.get_num_trxfiles_on_device() == 0); // deleted once the host answered
    // ItemNo is cleared, ready for the next entry.
    assertEquals("", value("ItemNo"));
  }

  @Test
  public void saveToFileKeepsTheTransactionUntilTransmit() throws Exception {
    openTransaction("Adjust");
    enter("ItemNo", "B300");
    enter("Qty", "3");
    // Adjust stores the entry as one file on the device and sends nothing until the transmit menu
    // item is used.
    assertEquals("Transaction saved to device!", status());
    assertEquals(1, Clientfuncs.get_num_trxfiles_on_device());
    assertEquals("", hostTransactions());
    shadowOf(controller.get()).clickMenuItem(R.id.transmit);
    waitFor(() -> Clientfuncs.get_num_trxfiles_on_device() == 0);
    assertTrue(hostTransactions().contains("ItemNo,Qty\r\nB300,3\r\n"));
  }

  @Test
  public void batchEntriesAreReviewedAndBackPostsThemAsOneTransaction() throws Exception {
    openTransaction("Count");
    enter("ItemNo", "A100");
    enter("Qty", "2");
    // Total counts the rows collected so far on the Count screen.
    assertEquals("Item Added! Total:1", status());
    enter("ItemNo", "B300");
    enter("Qty", "4");
    assertEquals(2, DCCClientActivity.collected_db.get_row_count());
    String review = DCCClientActivity.curr_scr.get_control("Review").lb.getText().toString();
    assertTrue(review.contains("A100,2") && review.contains("B300,4"));
    // Leaving with back returns to the menu and posts both rows under a single ItemNo,Qty header.
    controller.get().onBackPressed();
    idle();
    assertEquals("CUSTMENU", tag());
    waitFor(() -> {
      try { return hostTransactions().contains("ItemNo,Qty\r\nA100,2\r\nB300,4\r\n"); } catch (Exception e) { return false; }
    });
  }

  @Test
  public void completeKeepsTheScansOnTheDeviceUntilReEntry() throws Exception {
    openTransaction("Cycle");
    enter("ItemNo", "A100");
    enter("Bin", "B-01");
    enter("Qty", "7");
    enter("ItemNo", "A100");
    enter("Bin", "B-01");
    enter("Qty", "1");
    // Repeating ItemNo A100 with Bin B-01 is refused, so only the first row, Qty 7, is kept.
    assertEquals("!Record Already Exist!", status());
    click("Complete");
    assertEquals("CUSTMENU", tag());
    // Complete writes no transaction file; the kept row is restored when Cycle is opened again.
    assertEquals(0, Clientfuncs.get_num_trxfiles_on_device());
    click("Cycle");
    assertEquals(1, DCCClientActivity.collected_db.get_row_count());
    assertEquals("Restored 1 Items", status());
  }

  /**
   * Sends a full Enter press (down then up) on the password field, then clicks every button
   * labelled OK in the admin dialog's view.
   */
  private void adminLogin() {
    shadowOf(controller.get()).clickMenuItem(R.id.admin);
    idle();
    android.widget.EditText pw = DCCClientActivity.enteradmin.get_control("Password").et;
    pw.setText("4321");
    pw.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
    pw.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
    idle();
    for (android.widget.TextView v : texts(DCCClientActivity.enteradmin.result)) {
      if (v instanceof android.widget.Button && v.getText().toString().equals("OK")) v.performClick();
    }
    idle();
  }

  @Test
  public void enterInTheAdminPasswordOverATransactionThenOkOpensAdminMode() throws Exception {
    openTransaction("Receive");
    adminLogin();
    assertTrue(DCCClientActivity.admin_mode);
    assertEquals("TRX", tag());
  }

  @Test
  public void aFailedPostAfterCompleteAndSendKeepsTheScansOnTheScreen() throws Exception {
    openTransaction("Cycle");
    enter("ItemNo", "A100");
    enter("Bin", "B-01");
    enter("Qty", "7");
    adminLogin();
    failTrxStorage();
    shadowOf(controller.get()).clickMenuItem(R.id.adminxmit);
    idle();
    // Confirms the admin transmit; after the failure the screen stays on TRX with its one row and
    // a '!' status.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(status().startsWith("!"));
    assertEquals("TRX", tag());
    assertEquals(1, DCCClientActivity.collected_db.get_row_count());
  }

  @Test
  public void clearAndResetFromTheMenu() throws Exception {
    openTransaction("Count");
    enter("ItemNo", "A100");
    enter("Qty", "2");
    shadowOf(controller.get()).clickMenuItem(R.id.clear);
    idle();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    // Clearing only happens after the positive button of the confirmation is clicked.
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("All scans cleared!", status());
    assertEquals(0, DCCClientActivity.collected_db.get_row_count());
    // Deleting the source file first means its reappearance can only come from the download
    // started by reset.
    new File(DCCClientActivity.local_storage + "Items.csv").delete();
    shadowOf(controller.get()).clickMenuItem(R.id.reset);
    idle();
    assertEquals("SPLASH", tag());
    waitFor(() -> new File(DCCClientActivity.local_storage + "Items.csv").exists());
  }

  @Test
  public void theTenSecondSenderUploadsTheOutFolder() throws Exception {
    provision();
    Files.write(new File(DCCClientActivity.out_dir + "PO7-status.csv").toPath(), "Part,Qty,Count\r\n".getBytes());
    // Nothing here sends the file; the test waits until the background sender has moved it to the
    // host folder.
    waitFor(() -> !new File(DCCClientActivity.out_dir + "PO7-status.csv").exists());
    assertTrue(new File(hostRoot, "Inventory/ACME/PO7-status.csv").exists());
  }

  @Test
  public void batchLookupAddsTheSourceRowsAndShowsTheLastOne() throws Exception {
    openTransaction("Kit");
    enter("ItemNo", "A100");
    // Each entry adds the matching source rows; a second A100 is refused, so 2 rows remain.
    assertEquals("Added 1/1 Rows!", status());
    enter("ItemNo", "B300");
    assertEquals("B300", value("ItemNo"));
    enter("ItemNo", "A100");
    assertEquals("ItemNo Already Scanned!", status());
    assertEquals(2, DCCClientActivity.collected_db.get_row_count());
  }
}
