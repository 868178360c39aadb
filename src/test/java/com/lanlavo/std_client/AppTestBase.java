/*
 * Base for the app tests: before each test a copy of stubs/host goes into a temporary folder, a
 * HostServer serves it on a free port, DCCClientActivity's statics are cleared, and the device id
 * and host URL are preset. The helpers then launch, provision, log in and restart the activity,
 * type into its controls and press them by label, and wait on the main looper while real
 * background threads talk to the host; stopAll cancels pinger and xmitter and stops the server.
 */
package com.lanlavo.std_client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.HostServer;

/** Starts the host stand-in on a copy of stubs/host and drives DCCClientActivity as a user would. */
public abstract class AppTestBase {
  /**
   * A fresh folder for each test, so files the host writes, such as .trx uploads, never reach
   * stubs/host or the next test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  protected HostServer host;
  protected File hostRoot;
  /**
   * Set by launch(); restart() and the menu clicks in subclasses need it.
   */
  protected ActivityController<DCCClientActivity> controller;

  @Before
  public void startHost() throws Exception {
    hostRoot = tmp.newFolder("host");
    Path src = new File("stubs/host").toPath();
    try (Stream<Path> paths = Files.walk(src)) {
      // Viewing the stream as an Iterable allows a plain loop, so the IOException from Files.copy
      // can propagate; Files.walk yields each folder before its contents, so parent folders exist
      // when a file is copied.
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path dest = hostRoot.toPath().resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(dest); else Files.copy(p, dest);
      }
    }
    // Port 0 takes any free port; setHost below reads the real one from host.port().
    host = HostServer.start(hostRoot, 0);
    // Robolectric's media player plays any sound the app loads
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    // The activity keeps its state in static fields, which are reset here so each test starts from
    // the same values.
    resetStatics();
    // Sets ANDROID_ID to DEV1 for every test.
    android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "DEV1");
    setHost("http://127.0.0.1:" + host.port() + "/");
  }

  @After
  public void stopAll() {
    // pinger and xmitter are null until a launch creates them, and resetStatics does not touch
    // them, hence the checks.
    if (DCCClientActivity.pinger != null) DCCClientActivity.pinger.cancel();
    if (DCCClientActivity.xmitter != null) DCCClientActivity.xmitter.cancel();
    host.stop();
  }

  static void resetStatics() {
    DCCClientActivity.prov = DCCClientActivity.menu = DCCClientActivity.login = null;
    DCCClientActivity.tmenu = DCCClientActivity.selecthost = DCCClientActivity.curr_scr = null;
    DCCClientActivity.save_screen = DCCClientActivity.returnscreen = DCCClientActivity.helppage = null;
    DCCClientActivity.trx_screens.clear();
    // These lists are emptied in place rather than replaced.
    DCCClientActivity.hostlist.clear();
    DCCClientActivity.current_transaction_index = -1;
    DCCClientActivity.company = "";
    DCCClientActivity.product = null;
    DCCClientActivity.user = "";
    DCCClientActivity.admin_mode = false;
    DCCClientActivity.host_up = false;
    DCCClientActivity.exit_after_provision = false;
    DCCClientActivity.transaction = null;
    DCCClientActivity.field = null;
    DCCClientActivity.memdb = DCCClientActivity.collected_db = null;
    DCCClientActivity.order = null;
    DCCClientActivity.sql_connections.clear();
  }

  protected void setHost(String url) {
    // commit() writes synchronously, so the URL is stored before the activity next reads it.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SelectedHost", url).commit();
  }

  protected DCCClientActivity launch() {
    controller = Robolectric.buildActivity(DCCClientActivity.class).setup();
    idle();
    return controller.get();
  }

  /** Provisions the device as user bob of company ACME; ends on the Login screen. */
  protected void provision() throws Exception {
    launch();
    type("Company", "ACME");
    type("User", "bob");
    type("Password", "secret");
    click("Provision");
    // Provisioning talks to the host off the main thread, so this polls until the display's tag
    // reads LOGIN.
    waitFor(() -> "LOGIN".equals(tag()));
  }

  /** Closes the activity and starts it again on the same device. */
  protected DCCClientActivity restart() {
    // Needs an earlier launch; after the activity is destroyed, its pinger and xmitter are
    // cancelled and the statics cleared, while preferences and files are left as they are.
    controller.pause().stop().destroy();
    DCCClientActivity.pinger.cancel();
    DCCClientActivity.xmitter.cancel();
    resetStatics();
    return launch();
  }

  protected void login(String user, String password) {
    type("User", user);
    type("Password", password);
    click("Login");
  }

  /** Logs in as bob and opens the transaction; waits until its source file is loaded. */
  protected void openTransaction(String name) throws Exception {
    provision();
    login("bob", "secret");
    waitFor(() -> "CUSTMENU".equals(tag()));
    click(name);
    Clientfuncs.DCPtransaction t = DCCClientActivity.trx();
    // The transaction is captured first; the wait ends when it has no source file or the in-memory
    // database has loaded a file.
    waitFor(() -> t.source_file.isEmpty() || (DCCClientActivity.memdb != null && !DCCClientActivity.memdb.filename.isEmpty()));
  }

  /** Types into a field and presses Enter on it. */
  protected void enter(String field, String text) {
    android.widget.EditText et = DCCClientActivity.curr_scr.get_control(field).et;
    et.requestFocus();
    et.setText(text);
    // A down and an up Enter event are both sent, making a full key press whichever one the field
    // listens to.
    et.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
    et.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
    idle();
  }

  protected String value(String field) {
    return DCCClientActivity.curr_scr.get_control(field).et.getText().toString();
  }

  protected String status() {
    return DCCClientActivity.curr_scr.statustext.getText().toString();
  }

  /** The contents of the .trx files that reached the company's folder on the host. */
  protected String hostTransactions() throws Exception {
    StringBuilder sb = new StringBuilder();
    // Expects the host's Inventory/ACME folder to exist; files are read in listFiles order, each
    // followed by a ===== line.
    File[] files = new File(hostRoot, "Inventory/ACME").listFiles((d, n) -> n.endsWith(".trx"));
    for (File f : files) sb.append(new String(Files.readAllBytes(f.toPath()))).append("\n=====\n");
    return sb.toString();
  }

  protected String alertMessage() {
    android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    // Returns an empty string when no alert dialog has been shown.
    return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
  }

  /** The device's storage fails: a plain file stands where the transaction folder was. */
  protected void failTrxStorage() throws Exception {
    File trx = new File(DCCClientActivity.trx_dir);
    // File.delete removes a folder only when it is empty, so this needs an empty transaction
    // folder; the empty file then takes its path.
    trx.delete();
    Files.write(trx.toPath(), new byte[0]);
  }

  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds (background tasks run on real threads). */
  protected void waitFor(BooleanSupplier cond) throws InterruptedException {
    // Allows fifteen seconds of real time, polled every 20 ms, idling the looper each time so
    // results posted from background threads get handled.
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      idle();
      if (cond.getAsBoolean()) return;
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }

  protected String tag() {
    // The display view's tag names the current screen, such as LOGIN or CUSTMENU.
    return (String) DCCClientActivity.display.getTag();
  }

  protected void type(String control, String text) {
    // Sets the text only, with no focus change or key event, unlike enter().
    DCCClientActivity.curr_scr.get_control(control).et.setText(text);
  }

  protected void click(String buttonText) {
    // Presses the first Button, in depth-first order, whose label matches exactly, then idles; an
    // unmatched label fails the test.
    for (TextView v : texts(DCCClientActivity.curr_scr.result)) {
      if (v instanceof Button && v.getText().toString().equals(buttonText)) {
        v.performClick();
        idle();
        return;
      }
    }
    throw new AssertionError("no button " + buttonText);
  }

  protected static List<TextView> texts(View v) {
    List<TextView> out = new ArrayList<>();
    // Buttons and EditTexts are TextViews too, so they are collected here along with plain labels.
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
    }
    return out;
  }

  protected String screenText() {
    StringBuilder sb = new StringBuilder();
    for (TextView t : texts(DCCClientActivity.curr_scr.result)) sb.append(t.getText()).append('\n');
    return sb.toString();
  }
}
