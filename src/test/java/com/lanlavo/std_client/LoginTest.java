/*
 * Walks the login flow against the host: provisioning, logging in online and offline, the
 * transaction menu it leads to, and where back and logout go. Each test provisions first, then
 * checks the static state DCCClientActivity keeps (user, tmenu, current_transaction_index) and the
 * screen tag (LOGIN, MENU, CUSTMENU or TRX).
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
  @Test
  public void loginShowsTheEnabledTransactionsAndOpensOne() throws Exception {
    provision();
    login("bob", "secret");
    waitFor(() -> "CUSTMENU".equals(tag()));
    assertEquals("bob", DCCClientActivity.user);
    String menu = screenText();
    assertTrue(menu.contains("Receive"));
    assertTrue(menu.contains("Count"));
    assertFalse(menu.contains("Audit"));
    click("Receive");
    assertEquals("TRX", tag());
    // Receive is the first transaction, at index 0.
    assertEquals(0, DCCClientActivity.current_transaction_index);
    assertTrue(DCCClientActivity.curr_scr.containsField("ItemNo"));
  }

  @Test
  public void wrongPasswordSaysLoginFailed() throws Exception {
    provision();
    login("bob", "bad");
    waitFor(() -> alertMessage().contains("Login Failed!"));
    assertEquals("LOGIN", tag());
    // A failed login leaves the transaction menu unbuilt.
    assertEquals(null, DCCClientActivity.tmenu);
  }

  @Test
  public void loginWorksOfflineAgainstTheSavedUsers() throws Exception {
    provision();
    // The host is stopped after provisioning, so this login can only succeed against the users
    // saved on the device.
    host.stop();
    login("amy", "pass2");
    waitFor(() -> "CUSTMENU".equals(tag()));
    assertEquals("amy", DCCClientActivity.user);
  }

  @Test
  public void backFromTheTransactionMenuLogsOut() throws Exception {
    provision();
    login("bob", "secret");
    waitFor(() -> "CUSTMENU".equals(tag()));
    controller.get().onBackPressed();
    idle();
    assertEquals("LOGIN", tag());
    assertEquals("", DCCClientActivity.user);
  }

  @Test
  public void logoutWithAutologinOnReturnsToTheMainMenu() throws Exception {
    provision();
    java.io.File shell = new java.io.File(hostRoot, "DataFiles/ACMEdcp_shell.txt");
    String cfg = new String(java.nio.file.Files.readAllBytes(shell.toPath()));
    // The auto-login settings go at the top of the existing [Settings] section and the app
    // restarts to read them, landing on MENU instead of LOGIN.
    java.nio.file.Files.write(shell.toPath(), cfg.replace("[Settings]\r\n", "[Settings]\r\nAutoLogin = true\r\nAutoLoginUser = amy\r\n").getBytes());
    restart();
    assertEquals("MENU", tag());
    click("Log In");
    login("bob", "secret");
    waitFor(() -> "CUSTMENU".equals(tag()));
    controller.get().onBackPressed();
    idle();
    assertEquals("MENU", tag());
    // Back from the transaction menu clears the user and returns to MENU while auto-login is on.
    assertEquals("", DCCClientActivity.user);
  }
}
