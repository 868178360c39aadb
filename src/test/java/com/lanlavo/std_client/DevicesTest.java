/*
 * Exercises the device features of DCCClientActivity under Robolectric: RFID reading through the
 * Zebra and TSL library APIs, camera barcode scanning through BarcodeScanDialog, the scan-test
 * dialog, voice prompting and recognition, and touch gestures. The manufacturer and model set with
 * ShadowBuild decide which RFID reader the transaction builds. Tags are pushed in through the
 * libraries' feed helpers, then the status line, collected_db or the host's transaction text is
 * checked. DCCClientActivity.rfid is static and outlives a test, so releaseReader releases and
 * clears it after each one. configure appends settings to the host's shell file and is called
 * before the transaction that reads them is opened.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.device.ObservableReaderList;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;
import com.zebra.rfid.api3.Readers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import sdt.brc.android.BarcodeReader;
import sdt.brc.android.BarcodeScanDialog;

/** RFID readers (Zebra, TSL), the camera scanner, the scan test, speech and gestures, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends AppTestBase {
  // SGTIN-96 EPCs (serial numbers 12345..12347)
  static final String E1 = "30180C0E4296FD4000003039", E2 = "30180C0E4296FD400000303A", E3 = "30180C0E4296FD400000303B";

  /**
   * DCCClientActivity.rfid is static, so a reader left connected here would still be set, and
   * still taking tags, in the next test; releasing it and nulling the field gives each test its
   * own reader.
   */
  @After
  public void releaseReader() {
    if (DCCClientActivity.rfid != null) DCCClientActivity.rfid.release();
    DCCClientActivity.rfid = null;
  }

  /**
   * Appends a [Settings] block with CRLF line ends, one setting per line; e.g. configure("A = 1",
   * "B = 2") appends "[Settings]\r\nA = 1\r\nB = 2\r\n" to the existing file.
   */
  private void configure(String... settings) throws Exception {
    String lines = "[Settings]\r\n" + String.join("\r\n", settings) + "\r\n";
    Files.write(new File(hostRoot, "DataFiles/ACMEdcp_shell.txt").toPath(), lines.getBytes(), StandardOpenOption.APPEND);
  }

  /**
   * Any exception while reading the host's transactions counts as not posted, so the check can
   * serve as a condition that is simply false until the expected text arrives.
   */
  private boolean posted(String text) {
    try { return hostTransactions().contains(text); } catch (Exception e) { return false; }
  }

  @Test
  public void zebraTagsPostOneRowPerTagOnceAndInvalidEpcsAreRefused() throws Exception {
    // This manufacturer and model make the transaction build the Zebra reader, whose connected
    // flag is checked next.
    ShadowBuild.setManufacturer("Zebra Technologies");
    ShadowBuild.setModel("TC51");
    openTransaction("Tags");
    assertTrue(DCCClientActivity.rfid.connected);
    // E1 comes twice in one batch but counts once: two good tags.
    assertTrue(Readers.feedTags(E1, E1, E2));
    idle();
    assertEquals("Good tags:2(NEW Tags-Good:2 Dirty:0)", status());
    // E2 is already held and dropped, E3 is new, and "1234" is no valid EPC, so the batch reports
    // Good:1 Dirty:1 while the running total becomes 3.
    Readers.feedTags(E2, E3, "1234");
    idle();
    assertEquals("Good tags:3(NEW Tags-Good:1 Dirty:1)", status());
    // One collected row per distinct valid tag.
    assertEquals(3, DCCClientActivity.collected_db.get_row_count());
    // Leaving the transaction releases the reader, so rfid is null and a later feed reports false.
    controller.get().onBackPressed();
    idle();
    assertNull(DCCClientActivity.rfid);
    assertFalse(Readers.feedTags(E1));
    // Each tag is posted with an H before the EPC and a quantity of 1, in the order read.
    waitFor(() -> posted("Tag,Qty\r\nH" + E1 + ",1\r\nH" + E2 + ",1\r\nH" + E3 + ",1\r\n"));
  }

  @Test
  public void tslTagFillsTheFieldAndPostsOneTagPerInventory() throws Exception {
    // This manufacturer and model make the transaction build the TSL reader instead, as
    // is_tsl_reader confirms.
    ShadowBuild.setManufacturer("Datalogic");
    ShadowBuild.setModel("MEMOR 10");
    openTransaction("TagRead");
    assertTrue(DCCClientActivity.rfid.is_tsl_reader());
    // Two tags in one inventory post only the first; E2 is checked below as never posted.
    AsciiCommander.feedTags(E1, E2);
    idle();
    waitFor(() -> posted("Tag\r\nH" + E1 + "\r\n"));
    AsciiCommander.feedTags(E3);
    idle();
    waitFor(() -> posted("Tag\r\nH" + E3 + "\r\n"));
    assertFalse(posted(E2));
    // Pausing the activity disconnects the shared AsciiCommander and resuming connects it again.
    controller.pause();
    assertFalse(AsciiCommander.sharedInstance().isConnected());
    controller.resume();
    assertTrue(AsciiCommander.sharedInstance().isConnected());
  }

  @Test
  public void tslReaderThatLostItsConnectionIsStillReleased() throws Exception {
    ShadowBuild.setManufacturer("Datalogic");
    ShadowBuild.setModel("MEMOR 10");
    openTransaction("TagRead");
    ObservableReaderList readers = ReaderManager.sharedInstance().getReaderList();
    Reader reader = readers.list().get(0);
    // The reader is disconnected and the library's update event handed to rfid's observer by hand,
    // so rfid learns of the lost connection and stops counting as a TSL reader.
    reader.disconnect();
    DCCClientActivity.rfid.mUpdatedObserver.update(readers.readerUpdatedEvent(), reader);
    assertFalse(DCCClientActivity.rfid.is_tsl_reader());
    // release still succeeds and reports "Disconnected OK!" for a reader whose connection is
    // already gone.
    assertEquals("Disconnected OK!", DCCClientActivity.rfid.release());
    // no receiver is left for the commander's state changes
    assertFalse(LocalBroadcastManager.getInstance(DCCClientActivity.app).sendBroadcast(new Intent(AsciiCommander.STATE_CHANGED_NOTIFICATION)));
  }

  @Test
  public void cameraBarcodeFillsTheFocusedFieldAndRunsEnter() throws Exception {
    // Symbology names are joined with "|"; the dialog's private barcodeTypes, read by reflection,
    // must be the OR of the two matching BarcodeReader flags.
    configure("Symbologies = Code39|QRCode");
    openTransaction("Scan Pick");
    Field types = BarcodeScanDialog.class.getDeclaredField("barcodeTypes");
    types.setAccessible(true);
    assertEquals(BarcodeReader.SDTBARCODE_CODE39 | BarcodeReader.SDTBARCODE_QRCODE, types.getInt(DCCClientActivity.dcclaser.dcclaser));
    // A Code39 scan "*A100*" fills ItemNo as "A100" without the asterisks, then Enter moves focus
    // to Qty.
    BarcodeScanDialog.feed("*A100*", "CODE39");
    click("Scan");
    assertEquals("A100", value("ItemNo"));
    assertTrue(DCCClientActivity.curr_scr.get_control("Qty").et.hasFocus());
    // The second scan fills Qty with 6 and its Enter posts the row.
    BarcodeScanDialog.feed("6", "QRCODE");
    click("Scan");
    waitFor(() -> posted("ItemNo,Qty\r\nA100,6\r\n"));
  }

  @Test
  public void scanTestShowsTheScans() throws Exception {
    launch();
    // Opens the scan test from the options menu; its Editor takes focus at once.
    shadowOf(controller.get()).clickMenuItem(R.id.scantest);
    idle();
    EditText editor = DCCClientActivity.scantest.get_control("Editor").et;
    assertTrue(editor.hasFocus());
    // a scanner that types (keyboard wedge) sends its keys to the dialog's focused view
    View window = DCCClientActivity.scantest.dlg.getWindow().getDecorView();
    // KeyCharacterMap turns each character, newlines included, into key events of the virtual
    // keyboard, so the editor must end with exactly the typed text.
    for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("A100\nB-01\n".toCharArray())) {
      window.dispatchKeyEvent(e);
    }
    assertEquals("A100\nB-01\n", editor.getText().toString());
  }

  /**
   * Presses Speak, expects a speech-recognition activity started for result, and answers it with
   * words as the only recognized phrase, then lets the main looper run the handling.
   */
  private void speak(String words) {
    click("Speak");
    Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
    Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
    shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, heard);
    idle();
  }

  @Test
  public void fieldsArePromptedAndVoiceResultsFillTheFieldOrPressEnter() throws Exception {
    // VoiceLanguage Spanish sets the text-to-speech locale to spa/MX, and VoicePrompting speaks
    // "Please Enter" plus the field's prompt on each focused field.
    configure("VoicePrompting = Enabled", "VoiceLanguage = Spanish");
    openTransaction("Scan Pick");
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertEquals(new Locale("spa", "MX"), shadowOf(tts).getCurrentLanguage());
    assertEquals("Please Enter ItemNo", shadowOf(tts).getLastSpokenText());
    // "b 300" fills ItemNo as "B300": the space is dropped and the letter upper-cased; focus then
    // moves on and Qty is prompted as "Quantity".
    speak("b 300");
    assertEquals("B300", value("ItemNo"));
    assertEquals("Please Enter Quantity", shadowOf(tts).getLastSpokenText());
    // "dcc next" acts as Enter rather than text, so Qty keeps 1 and the row posts.
    speak("dcc next");
    waitFor(() -> posted("ItemNo,Qty\r\nB300,1\r\n"));
  }

  /** A finger moving from (x0,y0) to (x1,y1) in six steps of stepMs each. */
  private void swipe(View screen, float x0, float y0, float x1, float y1, int stepMs) {
    // Every event shares down time t and event i is at t + i*stepMs, so a swipe lasts 6*stepMs ms,
    // e.g. 48 ms for steps of 8.
    long t = SystemClock.uptimeMillis();
    for (int i = 0; i <= 6; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      // Points move linearly: at i = 3 of a swipe from x 200 to 20, x is 200 + (20 - 200) * 3 / 6
      // = 110.
      screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, action, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6, 0));
    }
  }

  @Test
  public void swipesAndLongPressSetTheGesture() throws Exception {
    launch();
    View screen = DCCClientActivity.curr_scr.result;
    float h = DCCClientActivity.screen_size.y;
    // 180 px to the left in 48 ms gives SwipeLeft.
    swipe(screen, 200, 100, 20, 100, 8);
    assertEquals("SwipeLeft", DCCClientActivity.gestures.currentGesture);
    // From 95% to 10% of the screen height in 48 ms gives SwipeUP.
    swipe(screen, 100, h * 0.95f, 100, h * 0.1f, 8);
    assertEquals("SwipeUP", DCCClientActivity.gestures.currentGesture);
    // fast enough, but over a third of the screen only: shorter than dcc_min_fling_dist_y_perc
    swipe(screen, 100, h * 0.5f, 100, h * 0.8f, 2);
    assertEquals("", DCCClientActivity.gestures.currentGesture);
    long t = SystemClock.uptimeMillis();
    // A down with no up; once the main looper has run a second ahead, the long press has fired and
    // set LongPress.
    screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("LongPress", DCCClientActivity.gestures.currentGesture);
  }
}
