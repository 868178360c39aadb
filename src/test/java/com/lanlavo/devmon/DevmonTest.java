package com.lanlavo.devmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevmonTest {
  @Test
  public void addedEventIsStoredAndReadBack() {
    devmon dm = new devmon(RuntimeEnvironment.getApplication(), "DEV1", "bob");
    dm.active = true;
    assertEquals("Inserted OK", dm.add_event(dm.USER, "Hello", "oops"));
    String[] rows = dm.toStringArray(false);
    assertEquals(1, rows.length);
    assertTrue(rows[0], rows[0].startsWith("DEV1,bob,200,Hello,"));
    assertTrue(rows[0], rows[0].endsWith(",oops,NA,NA,NA,1"));
  }

  @Test
  public void eventsAreRefusedWhileInactiveOrUnmonitored() {
    devmon dm = new devmon(RuntimeEnvironment.getApplication(), "DEV1", "bob");
    assertEquals("Device Monitoring Not Active", dm.add_event(dm.USER, "Hello", ""));
    dm.active = true;
    assertEquals("Drops Not Being Monitored!", dm.add_event(dm.DROP, "Drop", ""));
    assertEquals(0, dm.get_event_count());
  }
}
