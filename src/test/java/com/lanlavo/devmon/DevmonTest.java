/*
 * Tests devmon's event log and its monitors: events added directly, code errors logged through
 * DCCClientActivity.dcclog, drops found in accelerometer readings fed through Robolectric's shadow
 * SensorManager, and WiFi loss or weak signal found by sampling shadowed WiFi state. Nothing is
 * stored until active is set, and a drop is refused while drops is off; toStringArray(false)
 * returns the stored rows as comma-separated text.
 */
package com.lanlavo.devmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanlavo.std_client.DCCClientActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevmonTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void addedEventIsStoredAndReadBack() {
    devmon dm = new devmon(RuntimeEnvironment.getApplication(), "DEV1", "bob");
    dm.active = true;
    // The row starts with device, user, the USER event's code 200 and the text, and ends with the
    // extra text, three NA fields and 1.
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
    // active is set but drops is still false, so the drop is turned away and the count stays zero.
    assertEquals("Drops Not Being Monitored!", dm.add_event(dm.DROP, "Drop", ""));
    assertEquals(0, dm.get_event_count());
  }

  @Test
  public void anAfternoonCodeErrorKeepsItsHourInTheLogAndTheEvent() throws Exception {
    // The default time zone and the two DCCClientActivity statics are saved so the finally block
    // restores them for later tests.
    TimeZone zone = TimeZone.getDefault();
    String dir = DCCClientActivity.log_dir;
    devmon mon = DCCClientActivity.dccmon;
    try {
      // a zone where it is 15:xx now
      int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
      // Offsets the default zone by 15 minus the UTC hour; at 10:00 UTC that is 5, formatted by
      // %+03d as "GMT+05:00", making local time 15:xx.
      TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - utc)));
      devmon dm = new devmon(app, "DEV1", "bob");
      dm.active = true;
      dm.code_errors = true;
      DCCClientActivity.dccmon = dm;
      DCCClientActivity.log_dir = Files.createTempDirectory("logs") + "/";
      // Taken after the zone change, so hour is the local afternoon hour that the log and the
      // event must show.
      String hour = new SimpleDateFormat("HH").format(new Date());
      DCCClientActivity.dcclog("Scan", "oops");
      String log = new String(Files.readAllBytes(new File(DCCClientActivity.log_dir + "Scan.log").toPath()));
      // Characters 11 and 12 of the log file must be that two-digit hour.
      assertEquals(log, hour, log.substring(11, 13));
      String[] row = dm.toStringArray(false)[0].split(",");
      // The sixth comma field of the event row must begin with the same hour and a colon.
      assertTrue(row[5], row[5].startsWith(hour + ":"));
    } finally {
      TimeZone.setDefault(zone);
      DCCClientActivity.log_dir = dir;
      DCCClientActivity.dccmon = mon;
    }
  }

  /**
   * Timestamps are in nanoseconds, so the 20 ms step between readings gives 50 per second.
   */
  private long reading(SensorManager sm, Sensor acc, long t, float x, float y, float z) {
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(acc).setValues(new float[] {x, y, z}).setTimestamp(t).build());
    return t + 20_000_000L;
  }

  @Test
  public void aDeviceKnockedOffATableIsADrop() {
    devmon dm = new devmon(app, "DEV1", "bob");
    dm.active = true;
    dm.drops = true;
    SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sm).addSensor(acc);
    assertEquals("Started OK", dm.start_monitor());
    // 50 readings a second from 10 s after boot: lying flat, falling, striking its top edge, flat again
    long t = 10_000_000_000L;
    for (int i = 0; i < 50; i++) t = reading(sm, acc, t, 0, 0, 9.81f);
    // Twenty zero readings make 0.4 s with no measured acceleration; the single jolt that follows
    // has a magnitude of about 30.4 m/s², the square root of 900 + 25.
    for (int i = 0; i < 20; i++) t = reading(sm, acc, t, 0, 0, 0);
    t = reading(sm, acc, t, 0, -30, 5);
    for (int i = 0; i < 50; i++) t = reading(sm, acc, t, 0, 0, 9.81f);
    dm.stop_monitor();
    String all = String.join("\n", dm.toStringArray(false));
    assertTrue(all, all.startsWith("DEV1,bob,0,Potential Device Drop,"));
    assertEquals(1, dm.get_event_count());
  }

  /** Sets the WiFi state the device reports, then lets one sample (1 s) run. */
  private void sample(boolean connected, int rssi) {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSupplicantState(connected ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
    shadowOf(info).setRssi(rssi);
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    // ConnectivityManager's WiFi network info is set to match, so both services report the same
    // state.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
        ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

  @Test
  public void wifiLossAndWeakSignalAreLoggedOnlyWhenTheyLast() throws Exception {
    devmon dm = new devmon(app, "DEV1", "bob");
    dm.active = true;
    dm.wifi_drops = true;
    dm.wifi_weak_signal = true;
    // All three times are one second, so each sample() call covers one sample period.
    dm.wifi_sample_secs = 1;
    dm.wifi_min_disconnect_time = 1;
    dm.wifi_min_low_signal_strength_time = 1;
    sample(true, -40);
    assertEquals("Started OK", dm.start_monitor());
    // a blip of each, shorter than its minimum, stays no event after the minimum has passed
    sample(false, -40);
    sample(true, -70);
    sample(true, -40);
    // Real time passes, over twice the one-second minimums, before the next sample.
    Thread.sleep(2100);
    sample(true, -40);
    assertEquals(0, dm.get_event_count());
    // a loss and a weak spell that last longer are events
    sample(false, -40);
    Thread.sleep(2100);
    sample(true, -70);
    Thread.sleep(2100);
    sample(true, -40);
    dm.stop_monitor();
    String all = String.join("\n", dm.toStringArray(false));
    assertTrue(all, all.contains("DEV1,bob,100,WiFi Connection Loss,"));
    assertTrue(all, all.contains("DEV1,bob,101,WiFi Weak Signal,"));
    assertEquals(2, dm.get_event_count());
  }
}
