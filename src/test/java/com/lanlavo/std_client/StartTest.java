/*
 * Covers application start-up: provisioning from the PROV screen, the failures for a wrong
 * password or an unreachable host, and restarting once provisioned. It also covers a broken
 * configuration ending on an exit screen with a log, auto-login settings, and a host that accepts
 * connections but never answers. Screens are recognised by their tag, and changes to the host
 * configuration take effect at the next restart.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
  /**
   * A successful provision downloads the configuration and the encrypted local users file into
   * system storage and sets the product.
   */
  @Test
  public void firstStartShowsProvisionThenProvisioningShowsLogin() throws Exception {
    launch();
    assertEquals("PROV", tag());
    type("Company", "ACME");
    type("User", "bob");
    type("Password", "secret");
    click("Provision");
    waitFor(() -> "LOGIN".equals(tag()));
    assertTrue(new File(DCCClientActivity.system_storage + "dcp_shell.txt").exists());
    assertTrue(new File(DCCClientActivity.system_storage + "Localusers.txt.enc").exists());
    assertEquals("Inventory", DCCClientActivity.product);
  }

  /**
   * A rejected password leaves the device unprovisioned, so is_device_provisioned still returns
   * its error text.
   */
  @Test
  public void wrongPasswordFailsAndStaysOnProvision() throws Exception {
    launch();
    type("Company", "ACME");
    type("User", "bob");
    type("Password", "nope");
    click("Provision");
    waitFor(() -> alertMessage().contains("Authentication Failed!"));
    assertEquals("PROV", tag());
    assertEquals("!Device not provisioned!", Clientfuncs.is_device_provisioned());
  }

  @Test
  public void hostDownSaysNotConnected() throws Exception {
    launch();
    // The host is stopped before Provision is clicked, so the request cannot connect at all.
    host.stop();
    type("Company", "ACME");
    type("User", "bob");
    type("Password", "secret");
    click("Provision");
    waitFor(() -> alertMessage().contains("Not Connected!"));
    assertEquals("PROV", tag());
  }

  /**
   * After provisioning, a restart goes straight to MENU with company, product and the first
   * transaction taken from the configuration.
   */
  @Test
  public void provisionedRestartReadsCompanyFileAndShowsMainMenu() throws Exception {
    provision();
    restart();
    assertEquals("MENU", tag());
    assertEquals("ACME", DCCClientActivity.company);
    assertEquals("Inventory", DCCClientActivity.product);
    assertEquals("Receive", DCCClientActivity.transaction[0].name);
  }

  @Test
  public void aBrokenConfigurationShowsTheExitMessage() throws Exception {
    provision();
    File shell = new File(hostRoot, "DataFiles/ACMEdcp_shell.txt");
    // The configuration is replaced by one whose only transaction names an undefined field, so
    // loading fails on restart.
    java.nio.file.Files.write(shell.toPath(), "[Transaction]\r\nName = X\r\nField = Nowhere\r\n".getBytes());
    restart();
    assertEquals("EXITMSG", DCCClientActivity.exitscreen.result.getTag());
    // The second text on the exit screen carries the error, and the same text is written to the
    // CONFIG-APP ERROR!.log file.
    assertTrue(texts(DCCClientActivity.exitscreen.result).get(1).getText().toString().contains("undefined field Nowhere"));
    File log = new File(DCCClientActivity.log_dir + "CONFIG-APP ERROR!.log");
    assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("undefined field Nowhere"));
  }

  @Test
  public void autologinConfigurationSkipsTheMenusOnRestart() throws Exception {
    provision();
    File shell = new File(hostRoot, "DataFiles/ACMEdcp_shell.txt");
    String cfg = new String(java.nio.file.Files.readAllBytes(shell.toPath()));
    // The three settings are inserted right after the [Settings] header, so a restart skips both
    // menus and logs the configured user in.
    cfg = cfg.replace("[Settings]\r\n", "[Settings]\r\nSkipMainMenu = true\r\nAutoLogin = true\r\nAutoLoginUser = amy\r\n");
    java.nio.file.Files.write(shell.toPath(), cfg.getBytes());
    restart();
    waitFor(() -> "CUSTMENU".equals(tag()));
    assertEquals("amy", DCCClientActivity.user);
  }

  @Test
  public void aHostThatNeverAnswersDoesNotHoldTheStart() throws Exception {
    provision();
    // a host that takes the connections and never answers; it goes away after 40 s
    java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
    new java.util.Timer(true).schedule(new java.util.TimerTask() {
      @Override public void run() { try { silent.close(); } catch (java.io.IOException e) { } }
    }, 40000);
    setHost("http://127.0.0.1:" + silent.getLocalPort() + "/");
    long t = System.currentTimeMillis();
    restart();
    // Start-up must finish in under 30 s while the silent server would hold its connections for 40
    // s, so it cannot be waiting on the host.
    assertTrue(System.currentTimeMillis() - t < 30000);
    assertEquals("MENU", tag());
    silent.close();
  }
}
