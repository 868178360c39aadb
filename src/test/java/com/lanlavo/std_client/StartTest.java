package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
  @Test
  public void firstStartShowsProvisionThenProvisioningShowsLogin() throws Exception {
    launch();
    assertEquals("PROV", tag());
    type("Company", "ACME");
    type("User", "bob");
    type("Password", "secret");
    click("Provision");
    waitFor(() -> "LOGIN".equals(tag()));
    assertTrue(new java.io.File(DCCClientActivity.system_storage + "dcp_shell.txt").exists());
    assertEquals("Inventory", DCCClientActivity.product);
  }
}
