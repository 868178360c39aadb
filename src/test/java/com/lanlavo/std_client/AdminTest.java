/*
 * Tests the admin functions on a provisioned device: entering admin mode by password, choosing
 * another host, opening the host's help page, and the status line tracking whether the host
 * answers.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AdminTest extends AppTestBase {
  /**
   * The password dialog's controls live in DCCClientActivity.enteradmin rather than curr_scr, so
   * its OK button is found here instead of through click().
   */
  private void adminLogin(String password) {
    shadowOf(controller.get()).clickMenuItem(R.id.admin);
    idle();
    DCCClientActivity.enteradmin.get_control("Password").et.setText(password);
    for (android.widget.TextView v : texts(DCCClientActivity.enteradmin.result)) {
      if (v instanceof android.widget.Button && v.getText().toString().equals("OK")) v.performClick();
    }
    idle();
  }

  @Test
  public void adminPasswordOpensAdminModeAndSelectHostSwitchesHost() throws Exception {
    provision();
    adminLogin("wrong");
    assertFalse(DCCClientActivity.admin_mode);
    adminLogin("4321");
    assertTrue(DCCClientActivity.admin_mode);
    shadowOf(controller.get()).clickMenuItem(R.id.adminselecthost);
    idle();
    assertEquals("SELECTHOST", tag());
    // Pressing the host's URL button selects it; the choice goes both to the static field and into
    // shared preferences under SelectedHost.
    click("http://127.0.0.1:8088/");
    assertEquals("http://127.0.0.1:8088/", DCCClientActivity.selected_host);
    assertEquals("http://127.0.0.1:8088/",
        PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("SelectedHost", ""));
  }

  @Test
  public void helpShowsTheHostsHelpPage() throws Exception {
    provision();
    shadowOf(controller.get()).clickMenuItem(R.id.help);
    idle();
    assertEquals("WEBPAGE", tag());
    String url = shadowOf(DCCClientActivity.curr_scr.get_control("Help").wv).getLastLoadedUrl();
    assertEquals(DCCClientActivity.selected_host + "DCC Client_Help.htm", url);
    // The page name holds a space, which has to be percent-encoded before the request is sent.
    HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
    assertEquals(200, c.getResponseCode());
  }

  @Test
  public void statusLineShowsTheHostsState() throws Exception {
    provision();
    restart();
    waitFor(() -> screenText().contains("Host Up"));
    assertEquals("Host Up", DCCClientActivity.dcc_ab.getTitle().toString());
    // With the host stopped, pressing Check Host must turn the title to Host Down and show the
    // not-responding message.
    host.stop();
    click("Check Host");
    waitFor(() -> screenText().contains("Host Down"));
    assertTrue(screenText().contains("!Host not Responding!"));
  }
}
