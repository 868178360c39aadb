/*
 * Exercises the Delivery transaction's controls (photo, required signature, date, time clock,
 * list), the review dialogs over collected rows, source rows and waiting images, and DataView
 * target files. A photo is taken by answering the camera intent after writing a JPEG to temp.jpg
 * in external storage; a signature by one touch on the pad's GestureOverlayView and OK. find and
 * grid walk the view tree to read a dialog's grid as "|"-joined rows. Before each test the static
 * review databases and FileProvider's cache are cleared; after each the activity is nulled and the
 * thread sleeps so the time field's Timer ends.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The Delivery transaction (photo, required signature, date, time, list), the review dialogs and the DataView Prices. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTestBase {
  @Before
  public void noDialogsYet() throws Exception {
    // These dialog databases are static; clearing them makes each test's check see the dialog it
    // opened itself.
    DCCClientActivity.datareview_memdb = null;
    DCCClientActivity.targetfile_db = null;
    // FileProvider keeps its roots across tests; each test has another external storage folder
    java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((java.util.Map<?, ?>) cache.get(null)).clear();
  }

  @After
  public void stopClocks() throws Exception {
    // the time field's clock (a Timer per control, cancelled only when it leaves the window) would post to the next test:
    // without an activity its next tick throws and ends the Timer
    DCCClientActivity.activity = null;
    // Sleeps a little over a second, long enough for the clock's next tick to run against the null
    // activity and end its Timer.
    Thread.sleep(1100);
  }

  private Control ctl(String name) {
    return DCCClientActivity.curr_scr.get_control(name);
  }

  private String val(String field) {
    return DCCClientActivity.trxdata().values.get(field);
  }

  /**
   * Clicks Photo, expects an image-capture intent with intent_code_camera, writes an 800x600 JPEG
   * where the app reads it, and returns RESULT_OK with no data intent.
   */
  private void takePhoto() throws Exception {
    ctl("Photo").ibutton.performClick();
    ShadowActivity.IntentForResult req = shadowOf(controller.get()).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
    assertEquals(DCCClientActivity.intent_code_camera, req.requestCode);
    ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
    shadowOf(controller.get()).receiveResult(req.intent, Activity.RESULT_OK, null);
    idle();
  }

  /**
   * Opens the signature pad, touches it once so there is a stroke, then presses the button
   * labelled OK.
   */
  private void sign() {
    ctl("Sign").sbutton.performClick();
    idle();
    View pad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    long t = SystemClock.uptimeMillis();
    find(pad, GestureOverlayView.class).get(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
    for (TextView b : texts(pad)) if (b instanceof Button && b.getText().toString().equals("OK")) b.performClick();
    idle();
  }

  /**
   * ShipDate is entered only while empty, since it keeps its value for later rows; Qty comes last
   * and completes the row.
   */
  private void addRow(String item, String qty) {
    enter("ItemNo", item);
    if (value("ShipDate").isEmpty()) enter("ShipDate", "03/05/2024");
    enter("Qty", qty);
  }

  private void back() {
    controller.get().onBackPressed();
    idle();
  }

  /**
   * Depth-first with the parent before its children, so index 0 is the outermost match.
   */
  private static <T> List<T> find(View v, Class<T> type) {
    List<T> out = new ArrayList<>();
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
    }
    return out;
  }

  /** The grid rows of a review dialog, cells joined by "|". */
  private static List<String> grid(Screens dlg) {
    List<String> rows = new ArrayList<>();
    // The grid is the first child of the dialog's first HorizontalScrollView.
    TableLayout tl = (TableLayout) find(dlg.result, HorizontalScrollView.class).get(0).getChildAt(0);
    for (int r = 0; r < tl.getChildCount(); r++) {
      StringBuilder sb = new StringBuilder();
      // Each cell's trimmed text is followed by "|", e.g. "A100|Hammer|5|".
      for (TextView t : texts(tl.getChildAt(r))) sb.append(t.getText().toString().trim()).append('|');
      rows.add(sb.toString());
    }
    return rows;
  }

  @Test
  public void aPhotoIsSavedShownAndTransmittedToTheHostImages() throws Exception {
    openTransaction("Delivery");
    takePhoto();
    assertEquals("Image has been saved!", ShadowToast.getTextOfLatestToast());
    String name = val("Photo");
    assertTrue(new File(DCCClientActivity.img_dir + name).length() > 0);
    assertFalse(new File(Environment.getExternalStorageDirectory(), "temp.jpg").exists());
    // The 800-px capture is shown as a 640-px wide bitmap, and temp.jpg was removed after saving.
    assertEquals(640, ((android.graphics.drawable.BitmapDrawable) ctl("Photo").ibutton.getDrawable()).getBitmap().getWidth());
    shadowOf(controller.get()).clickMenuItem(R.id.transmit);
    // Transmit copies the image to the host's Images folder and the saved count drops to 0.
    waitFor(() -> new File(hostRoot, "Inventory/ACME/Images/" + name).exists() && Clientfuncs.get_num_images_saved() == 0);
  }

  @Test
  public void aSignatureIsSavedAndCountedAndCompleteSendsTheDelivery() throws Exception {
    openTransaction("Delivery");
    takePhoto();
    addRow("A100", "2");
    assertTrue(screenText().contains("Sign\n"));
    sign();
    String photo = val("Photo");
    String sig = val("Sign");
    assertTrue(new File(DCCClientActivity.img_dir + sig).length() > 0);
    assertEquals("1 Signature(s) Confirmed", status());
    // The photo and the signature count as two images waiting.
    assertEquals(2, Clientfuncs.get_num_images_saved());
    click("Complete");
    waitFor(() -> new File(hostRoot, "Inventory/ACME/Images/" + sig).exists() && new File(hostRoot, "Inventory/ACME/Images/" + photo).exists());
    // Condition is empty and the photo and signature file names end the row.
    assertTrue(hostTransactions().contains("ItemNo,Condition,ShipDate,ShipTime,Qty,Photo,Sign\r\nA100,,03/05/2024,"));
    assertTrue(hostTransactions().contains(",2," + photo + "," + sig + "\r\n"));
  }

  @Test
  public void leavingWithoutTheRequiredPhotoOrSignatureWarnsAndBackAgainDiscards() throws Exception {
    openTransaction("Delivery");
    addRow("A100", "2");
    // The first back with a row but no photo warns instead of leaving.
    back();
    assertTrue(status().startsWith("!Image(s) REQUIRED!"));
    takePhoto();
    String photo = DCCClientActivity.img_dir + val("Photo");
    // With a photo taken, back now warns about the missing signature.
    back();
    assertTrue(status().startsWith("!Signature REQUIRED!"));
    click("Sign");
    android.app.Dialog pad = ShadowDialog.getLatestDialog();
    assertEquals(1, find(pad.getWindow().getDecorView(), GestureOverlayView.class).size());
    pad.dismiss();
    // typing a letter arms the warning again
    ctl("ItemNo").et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    back();
    assertTrue(status().startsWith("!Signature REQUIRED!"));
    // A second back in a row leaves anyway: the photo file is deleted, collected_db is gone and
    // nothing reaches the host.
    back();
    assertEquals("CUSTMENU", tag());
    assertFalse(new File(photo).exists());
    assertNull(DCCClientActivity.collected_db);
    assertEquals("", hostTransactions());
  }

  /**
   * Focusing ShipDate opens a DatePickerDialog; months are zero-based, so (2024, 2, 5) is 5 March
   * 2024.
   */
  private void pickShipDate(int year, int month, int day) {
    ctl("ShipDate").et.requestFocus();
    idle();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(year, month, day);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  @Test
  public void aPickedDateFillsTheFieldInItsPatternAndAWrongDateIsRefused() throws Exception {
    openTransaction("Delivery");
    pickShipDate(2024, 2, 5);
    assertEquals("03/05/2024", value("ShipDate"));
    // Confirming the picker moves focus on to Qty.
    assertTrue(ctl("Qty").et.hasFocus());
    ctl("ShipDate").et.requestFocus();
    // Typed "20240306" is rewritten in the field's pattern as "03/06/2024" once focus leaves.
    ctl("ShipDate").et.setText("20240306");
    ctl("Qty").et.requestFocus();
    assertEquals("03/06/2024", value("ShipDate"));
    ctl("ShipDate").et.requestFocus();
    // Text that is no date sets an error on the field when focus leaves.
    ctl("ShipDate").et.setText("next week");
    ctl("Qty").et.requestFocus();
    assertEquals("Invalid Date value!", String.valueOf(ctl("ShipDate").et.getError()));
    // The time field fills itself with text shaped as hh:mm:ss.
    waitFor(() -> value("ShipTime").matches("\\d\\d:\\d\\d:\\d\\d"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: no file, no picture
  public void aCameraResultWithoutAPictureIsNotReportedSaved() throws Exception {
    openTransaction("Delivery");
    ctl("Photo").ibutton.performClick();
    ShadowActivity.IntentForResult req = shadowOf(controller.get()).getNextStartedActivityForResult();
    // No temp.jpg was written, so the result has no picture: the toast reports failure and no
    // image is counted.
    shadowOf(controller.get()).receiveResult(req.intent, Activity.RESULT_OK, null);
    idle();
    assertEquals("Image Capture FAILED!", ShadowToast.getTextOfLatestToast());
    assertEquals(0, Clientfuncs.get_num_images_saved());
  }

  @Test
  public void aDatePatternTheFormatterRejectsStillOpensThePicker() throws Exception {
    File shell = new File(hostRoot, "DataFiles/ACMEdcp_shell.txt");
    String cfg = new String(Files.readAllBytes(shell.toPath()));
    // With this pattern the picker still opens, and (2024, 2, 5) fills the field as "2024/03/05".
    Files.write(shell.toPath(), cfg.replace("Pattern = MM/dd/yyyy", "Pattern = DD-Mon-YYYY").getBytes());
    openTransaction("Delivery");
    pickShipDate(2024, 2, 5);
    assertEquals("2024/03/05", value("ShipDate"));
  }

  @Test
  public void theTimeFieldsClockStopsOffScreenAndRunsAgainOnReturn() throws Exception {
    openTransaction("Delivery");
    TextView time = ctl("ShipTime").et;
    waitFor(() -> time.getText().length() > 0);
    back();
    assertEquals("CUSTMENU", tag());
    // The text is cleared while off-screen; still empty 1.5 s later means the clock stopped when
    // the screen was left.
    time.setText("");
    Thread.sleep(1500);
    idle();
    assertEquals("", time.getText().toString());
    // Opening Delivery again starts the clock, which fills the field again.
    click("Delivery");
    waitFor(() -> time.getText().length() > 0);
  }

  @Test
  public void theListFieldOffersTheItemsOfItsLookupFile() throws Exception {
    openTransaction("Delivery");
    Spinner sp = ctl("Condition").sp;
    List<String> items = new ArrayList<>();
    for (int i = 0; i < sp.getCount(); i++) items.add(String.valueOf(sp.getItemAtPosition(i)));
    // An empty first item, then the lookup file's entries in order.
    assertEquals(List.of("", "New", "Used", "Damaged"), items);
    // Position 2 is "Used", stored at once as the field's value.
    sp.setSelection(2);
    idle();
    assertEquals("Used", val("Condition"));
  }

  @Test
  public void reviewDialogsShowTheScansAndTheImagesWaiting() throws Exception {
    openTransaction("Delivery");
    takePhoto();
    addRow("A100", "2");
    addRow("B300", "4");
    shadowOf(controller.get()).clickMenuItem(R.id.viewcollecteddb);
    List<String> rows = grid(DCCClientActivity.datareview_collecteddb);
    // A header and the two rows, Condition empty and the same ShipDate in both.
    assertEquals(3, rows.size());
    assertTrue(rows.get(0).startsWith("ItemNo|Condition|ShipDate|"));
    assertTrue(rows.get(1).startsWith("A100||03/05/2024|") && rows.get(2).startsWith("B300||03/05/2024|"));
    shadowOf(controller.get()).clickMenuItem(R.id.adminviewimagefiles);
    rows = grid(DCCClientActivity.viewfiles);
    // A header and the one photo; no signature is waiting yet.
    assertEquals(2, rows.size());
    assertTrue(rows.get(1).startsWith(val("Photo") + "|"));
  }

  @Test
  public void sourceRowsDialogShowsAllRowsOrTheSearchMatches() throws Exception {
    openTransaction("Receive");
    shadowOf(controller.get()).clickMenuItem(R.id.viewmemdb);
    List<String> rows = grid(DCCClientActivity.datareview_memdb);
    assertEquals(List.of("ItemNo|Description|OnHand|", "A100|Hammer|5|", "A200|Wrench|3|", "B300|Pliers|8|"), rows);
    // "a2" matches A200 regardless of case, and only that row stays under the header.
    type("ItemNo", "a2");
    ctl("ItemNo").search_button.performClick();
    idle();
    assertEquals(List.of("ItemNo|Description|OnHand|", "A200|Wrench|3|"), grid(DCCClientActivity.datareview_memdb));
    TableLayout tl = (TableLayout) find(DCCClientActivity.datareview_memdb.result, HorizontalScrollView.class).get(0).getChildAt(0);
    // The matching row's first cell is highlighted yellow.
    assertEquals(Color.YELLOW, ((ColorDrawable) texts(tl.getChildAt(1)).get(0).getBackground()).getColor());
  }

  @Test
  public void withoutAListingOfTheCompanyFolderOpeningSaysSoAndClosesTheProgress() throws Exception {
    openTransaction("Receive");
    back();
    // With the company folder moved away the host has no listing, so Prices reports its target
    // file missing and its progress dialog is closed.
    Files.move(new File(hostRoot, "Inventory/ACME").toPath(), new File(hostRoot, "ACME-moved").toPath());
    click("Prices");
    waitFor(() -> status().equals("!Target File not on Server:Prices.csv"));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    back();
    // Receive still opens, and its progress dialog closes once loading ends.
    click("Receive");
    android.app.Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof android.app.ProgressDialog);
    waitFor(() -> !progress.isShowing());
  }

  @Test
  public void aDataViewLoadsItsTargetFileDownloadingOnlyANewerCopy() throws Exception {
    openTransaction("Prices");
    // Prices loads the host's Prices.csv with two rows.
    assertEquals("Prices.csv", DCCClientActivity.targetfile_db.filename);
    assertEquals(2, DCCClientActivity.targetfile_db.get_row_count());
    back();
    File local = new File(DCCClientActivity.local_storage + "Prices.csv");
    // A local copy with three rows, dated a minute ahead, is newer than the host's, so the next
    // open keeps it instead of downloading: 3 rows.
    Files.write(local.toPath(), "ItemNo,Price\r\nA100,12.50\r\nA200,8.00\r\nB300,4.25\r\n".getBytes());
    local.setLastModified(System.currentTimeMillis() + 60000);
    DCCClientActivity.targetfile_db = null; // as after a restart
    click("Prices");
    assertEquals(3, DCCClientActivity.targetfile_db.get_row_count());
  }
}
