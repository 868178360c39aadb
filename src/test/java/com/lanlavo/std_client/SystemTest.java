/*
 * Runs app-wide features through the activity under Robolectric: the configuration dialog, the
 * system information dialog, the client update check, monitor events, logging of a start-up
 * configuration error, serial numbers fetched from the host, and UPC lookups. Each test prepares
 * files under hostRoot, provisions or logs in, then drives screens by their tags and control
 * names. It checks results through static fields of DCCClientActivity, the host's files and
 * started intents. editConfig has to run before provisioning. drainTasks lets a test assert that
 * background work did nothing.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Issue 12: configuration, system info, client update, device monitor, serial numbers, UPC lookups. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest extends AppTestBase {
  /**
   * Provisions, logs in with fixed credentials, and blocks until the screen tagged CUSTMENU is
   * current, which every later click in these tests relies on.
   */
  private void loginBob() throws Exception {
    provision();
    login("bob", "secret");
    waitFor(() -> "CUSTMENU".equals(tag()));
  }

  /**
   * Clicks through the shadow of the running activity, then idles so work posted by the click has
   * run before the caller asserts.
   */
  private void menuItem(int id) {
    shadowOf(controller.get()).clickMenuItem(id);
    idle();
  }

  /** Replaces text in the host's configuration (before provisioning). */
  private void editConfig(String from, String to) throws Exception {
    File f = new File(hostRoot, "DataFiles/ACMEdcp_shell.txt");
    String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    // Fails the test if the text is absent, so an edit that no longer matches cannot pass
    // unnoticed; replace then changes every occurrence, not just the first.
    assertTrue(s.contains(from));
    Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
  }

  /** Waits until the background tasks queued so far have run and posted their results. */
  private void drainTasks() throws Exception {
    // execute() uses AsyncTask's serial executor, so this empty task runs only after the tasks
    // queued before it; get() blocks until it is done, and idle() then delivers what those tasks
    // posted back to the main thread.
    new AsyncTask<Void, Void, Void>() {
      @Override protected Void doInBackground(Void... v) { return null; }
    }.execute().get();
    idle();
  }

  private String[] hostTrx() {
    // File.list returns null when the folder does not exist, so callers reading length need the
    // folder to be there.
    return new File(hostRoot, "Inventory/ACME").list((d, n) -> n.endsWith(".trx"));
  }

  @Test
  public void configurationDialogSavesAChangedFileNameAndBrowsesForAFolder() throws Exception {
    // Clears the static reference so the value read after the menu click can only come from this
    // click.
    DCCClientActivity.config = null;
    provision();
    menuItem(R.id.configuration);
    Screens cfg = DCCClientActivity.config;
    assertTrue(cfg.dlg.isShowing());
    assertEquals("Inventory-[Year]-[Month]-[Day].csv", cfg.get_control("FileName").et.getText().toString());
    type("FileName", "Counts-[Day].csv");
    click("Save");
    assertEquals("Counts-[Day].csv", DCCClientActivity.prefs.getString("FileName", ""));
    assertTrue(screenText().contains("Configuration Saved!"));
    click("Set File Storage");
    // The test checks only that a folder-tree picker was started for a result; no result is
    // delivered.
    Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
  }

  @Test
  public void systemInformationShowsDeviceHostCompanyUserFoldersAndPendingFiles() throws Exception {
    loginBob();
    menuItem(R.id.sysinfo);
    Dialog d = ShadowDialog.getLatestDialog();
    StringBuilder sb = new StringBuilder();
    // Gathers every TextView under the dialog's decor view into one newline-separated string,
    // which is searched by each assertion and printed when one fails.
    for (android.widget.TextView t : texts(d.getWindow().getDecorView())) sb.append(t.getText()).append('\n');
    String s = sb.toString();
    assertTrue(s, s.contains("Device ID: " + DCCClientActivity.devid));
    assertTrue(s, s.contains("Version: 12.51"));
    assertTrue(s, s.contains("Host: " + DCCClientActivity.selected_host + " (Up)"));
    assertTrue(s, s.contains("Company/Product: ACME/Inventory"));
    assertTrue(s, s.contains("User: bob"));
    assertTrue(s, s.contains("Storage: " + DCCClientActivity.root));
    assertTrue(s, s.contains("Pending: 0 Transaction(s), 0 Image(s), 0 SQL File(s)"));
  }

  @Test
  public void updateCheckSaysCurrentForAnEqualVersion() throws Exception {
    provision();
    restart();
    assertEquals("MENU", tag());
    click("Check for Update");
    waitFor(() -> alertMessage().equals("Client is current! No update needed!"));
  }

  @Test
  public void updateCheckDownloadsANewerClientAndStartsTheInstaller() throws Exception {
    byte[] apk = "stand-in apk".getBytes(StandardCharsets.US_ASCII);
    // Announces 12.52, one above the 12.51 the app reports; the apk file name carries the version
    // without its dot (12.52 gives v1252), as the download check below expects.
    Files.write(new File(hostRoot, "Clients/ClientVersions.txt").toPath(), "Android_Std_Client = 12.52\r\n".getBytes());
    Files.write(new File(hostRoot, "Clients/dcc-std_client-v1252.apk").toPath(), apk);
    provision();
    restart();
    click("Check for Update");
    waitFor(() -> alertMessage().equals("Client was updated successfully!"));
    // The installer intent is started from the application context, so it is read from the
    // application's shadow rather than the activity's.
    Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("com.lanlavo.std_client.provider", install.getData().getAuthority());
    // the provider's "files" root is the app's files folder, where the download was saved
    assertEquals("/files/dcc-std_client-v1252.apk", install.getData().getPath());
    // The saved download must match the host's file byte for byte.
    assertArrayEquals(apk, Files.readAllBytes(new File(controller.get().getFilesDir(), "dcc-std_client-v1252.apk").toPath()));
  }

  @Test
  public void loginAndAWrongValueAreStoredAsMonitorEvents() throws Exception {
    loginBob();
    assertTrue(DCCClientActivity.dccmon.active);
    click("Receive");
    // Entering X1 into Bin is refused, and the refusal is what records event 103.
    enter("Bin", "X1");
    String[] events = DCCClientActivity.dccmon.toStringArray(false);
    String all = String.join("\n", events);
    // Each event row contains ",user,code,text,", here code 102 with Login and 103 with Invalid
    // Field Value.
    assertTrue(all, all.contains(",bob,102,Login,"));
    assertTrue(all, all.contains(",bob,103,Invalid Field Value,"));
  }

  @Test
  public void aConfigurationErrorAtStartIsWrittenToTheLogFile() throws Exception {
    // Writing a company file with only a Company line makes provisioning fail; after the restart
    // the app stops on the EXITMSG screen and appends the message to CONFIG ERROR.log.
    Files.write(new File(hostRoot, "DataFiles/ACMECompany.txt").toPath(), "Company = ACME\r\n".getBytes());
    launch();
    type("Company", "ACME");
    type("User", "bob");
    type("Password", "secret");
    click("Provision");
    waitFor(() -> alertMessage().contains("Could not download Company info!"));
    restart();
    assertEquals("EXITMSG", DCCClientActivity.exitscreen.result.getTag());
    File log = new File(DCCClientActivity.log_dir + "CONFIG ERROR.log");
    String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    // endsWith requires the message, prefixed by '>' and ended by CRLF, to be the last thing in
    // the log.
    assertTrue(text, text.endsWith(">Could not locate company and/or product from company file?\r\n"));
  }

  @Test
  public void enteringASerialFieldGetsTheNextSerialNumberFromTheHost() throws Exception {
    loginBob();
    click("Serial");
    // The host hands out 1000 first; entering Qty 2 posts the row 1000,2 and the field is then
    // refilled with 1001.
    waitFor(() -> value("SerialNo").equals("1000"));
    waitFor(() -> DCCClientActivity.curr_scr.get_control("Qty").et.hasFocus());
    enter("Qty", "2");
    waitFor(() -> value("SerialNo").equals("1001"));
    waitFor(() -> {
      // (?s) lets .* span the CRLF line breaks, so the pattern matches the Serials header and the
      // row wherever they fall in the file.
      try { return hostTransactions().matches("(?s).*Serials\r\n.*1000,2\r\n.*"); } catch (Exception e) { return false; }
    });
  }

  @Test
  public void getSerialButtonFillsTheLastFieldAndLocksItWhenRetainedFieldsAreEnteredOnce() throws Exception {
    // Moves SerialNo after Qty, marks it RW!, and adds a Get Serial button and the
    // EnterRetainedFieldsOnce setting.
    editConfig("Field = SerialNo,RW\r\nField = Qty,RW\r\n",
        "Field = Qty,RW\r\nField = SerialNo,RW!\r\nButton = Get Serial,GetSerialNumber\r\nEnv = EnterRetainedFieldsOnce=true\r\n");
    loginBob();
    click("Serial");
    // Focusing the field and draining tasks, then finding no .trx file on the host, shows that
    // focus alone requested nothing.
    DCCClientActivity.curr_scr.set_control("SerialNo", "FOCUS");
    drainTasks();
    assertEquals(0, hostTrx().length);
    click("Get Serial");
    waitFor(() -> value("SerialNo").equals("1000"));
    assertFalse(DCCClientActivity.curr_scr.get_control("SerialNo").et.isEnabled());
  }

  @Test
  public void donotgensnLeavesTheSerialFieldToTheUser() throws Exception {
    // Keeps the TransmitOrder line and adds donotgensn after it.
    editConfig("TransmitOrder = SerialNo,Qty\r\n", "TransmitOrder = SerialNo,Qty\r\nEnv = donotgensn=true\r\n");
    loginBob();
    click("Serial");
    assertTrue(DCCClientActivity.curr_scr.get_control("SerialNo").et.hasFocus());
    drainTasks();
    assertEquals("", value("SerialNo"));
    assertEquals(0, hostTrx().length);
  }

  @Test
  public void serialNumberWithTheHostDownSaysNotConnected() throws Exception {
    loginBob();
    // Stopping the host before opening the screen makes the serial request fail.
    host.stop();
    click("Serial");
    waitFor(() -> screenText().contains("!NOT CONNECTED!"));
    assertEquals("", value("SerialNo"));
  }

  @Test
  public void aScannedUpcFillsTheDescriptionAndAnUnknownOneSaysCouldNotGetWebData() throws Exception {
    // Points the lookup address in the configuration at the port the test host actually listens
    // on.
    editConfig("127.0.0.1:8088", "127.0.0.1:" + host.port());
    loginBob();
    // another transaction's source table is not searched for a UPC
    click("Receive");
    waitFor(() -> DCCClientActivity.memdb != null);
    // Backing out leaves Receive's table loaded in memory while UPC Lookup runs.
    controller.get().onBackPressed();
    idle();
    click("UPC Lookup");
    enter("UPC", "026200461724");
    waitFor(() -> value("UPCDescription").equals("Wood Glue 8 oz"));
    enter("UPC", "000000000000");
    waitFor(() -> screenText().contains("!Could not get Web Data!"));
    // A failed lookup leaves the previous description in place.
    assertEquals("Wood Glue 8 oz", value("UPCDescription"));
  }
}
