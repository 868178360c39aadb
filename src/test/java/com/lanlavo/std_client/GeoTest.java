/*
 * Tests GPS capture, geofence lookup and the map screen under Robolectric. Each test grants fine
 * location, clears the static dccloc and opens the Locate transaction from the customer menu; at()
 * pushes a GPS fix through the LocationManager held by dccloc, so it works only after dccloc
 * exists. Fences come from the host's Fences.csv, rows of fence name, latitude and longitude: a
 * fix inside Yard or Dock is named after it, otherwise the field shows NOLOC and the script gets
 * its default. The map tests read the polygons, markers and camera of dccmap.map.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GPS fields, geofences from the host's Fences.csv (Yard, Dock) and the map screen. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest extends AppTestBase {
  @Before
  public void allowGps() {
    // dccloc is static; clearing it keeps a location object from an earlier test out of this one.
    DCCClientActivity.dccloc = null;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * Provisions, logs in, waits for the customer menu and opens Locate; callers use the returned
   * Position control's ibutton (click captures, long click opens the map) and its latlon text.
   */
  private Control openLocate() throws Exception {
    provision();
    login("bob", "secret");
    waitFor(() -> "CUSTMENU".equals(tag()));
    click("Locate");
    return DCCClientActivity.curr_scr.get_control("Position");
  }

  private void at(double lat, double lng) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setTime(System.currentTimeMillis());
    // The fix is simulated on dccloc's own LocationManager, so this needs dccloc set by openLocate
    // first.
    shadowOf(DCCClientActivity.dccloc.lm).simulateLocation(l);
    idle();
  }

  private void back() {
    controller.get().onBackPressed();
    idle();
  }

  @Test
  public void gpsButtonFillsTheFieldWithItsFence() throws Exception {
    Control gps = openLocate();
    // Without a fix, click and long click alike leave the screen on TRX with "!No GPS location!"
    // and store nothing in Position.
    gps.ibutton.performClick();
    gps.ibutton.performLongClick();
    assertEquals("!No GPS location!", DCCClientActivity.curr_scr.statustext.getText().toString());
    assertEquals("TRX", tag());
    assertEquals(null, DCCClientActivity.trxdata().values.get("Position"));

    at(40.05, -75.15);
    gps.ibutton.performClick();
    // The field shows latitude and longitude on their own lines plus the fence, while the stored
    // value is "LatLng:lat~lng".
    assertEquals("Lat/Lng:\n40.05\n-75.15\nLoc:Yard", gps.latlon.getText().toString());
    assertEquals("LatLng:40.05~-75.15", DCCClientActivity.trxdata().values.get("Position"));

    // 41.0 lies inside no fence, so Loc shows NOLOC.
    at(41.0, -75.15);
    gps.ibutton.performClick();
    assertEquals("Lat/Lng:\n41.0\n-75.15\nLoc:NOLOC", gps.latlon.getText().toString());
  }

  @Test
  public void scriptGetsTheFenceOrItsDefault() throws Exception {
    openLocate();
    at(40.25, -75.15);
    // 40.25 lies in Dock; 45.0 lies in no fence, so the script falls back to its default Outside.
    assertEquals("Dock", zone());
    at(45.0, -75.15);
    assertEquals("Outside", zone());
  }

  /**
   * Compiles and runs a two-line script that declares Zone and sets it from GETGPSLOCATION_FUNC
   * with Outside as default; script variables are kept under "VAR-" plus the name.
   */
  private String zone() {
    DCCScript s = new DCCScript(DCCClientActivity.app, new String[] {"Var Zone", "Set Zone GETGPSLOCATION_FUNC(Outside)"});
    s.compile_all();
    assertEquals("OK|", s.run());
    return (String) s.vars.get("VAR-Zone");
  }

  @Test
  public void aBadFenceLineLeavesNoFences() throws Exception {
    // The second Yard row lacks a longitude, and then no fence is loaded at all, so the field
    // shows no Loc line.
    Files.write(new File(hostRoot, "Inventory/ACME/GEOFences/Fences.csv").toPath(), "Fence,Lat,Lng\r\nYard,40.0,-75.2\r\nYard,40.0\r\n".getBytes());
    Control gps = openLocate();
    at(40.05, -75.15);
    gps.ibutton.performClick();
    assertEquals("Lat/Lng:\n40.05\n-75.15", gps.latlon.getText().toString());
  }

  @Test
  public void mapShowsFencesAndMarkersAndBackRestoresTheEntry() throws Exception {
    Control gps = openLocate();
    // ItemNo is entered before the map is opened, so the return from the map can be checked to
    // restore it.
    DCCClientActivity.curr_scr.get_control("ItemNo").et.setText("A1");
    DCCClientActivity.curr_scr.press_enter();
    at(40.05, -75.15);
    gps.ibutton.performClick();
    at(40.25, -75.15);
    // The fix has moved to 40.25 by now, so the field's stored 40.05 and the current location get
    // separate markers.
    gps.ibutton.performLongClick();
    idle();
    assertEquals("MAP", tag());
    // One polygon per fence.
    assertEquals(2, DCCClientActivity.dccmap.map.getPolygons().size());
    // the field's location, the current one and a name label (no title) per fence
    assertEquals(Arrays.asList("Item", "Current Loc", null, null), titles());
    // The bounds span markers at 40.05 and 40.25, so their centre latitude is (40.05 + 40.25) / 2
    // = 40.15.
    assertEquals(40.15, DCCClientActivity.dccmap.map.getCamera().getBounds().getCenter().latitude, 1e-9);

    back();
    assertEquals("TRX", tag());
    assertEquals("Locate", DCCClientActivity.curr_scr.screen_name);
    assertEquals("A1", DCCClientActivity.curr_scr.get_control("ItemNo").et.getText().toString());
    assertTrue(gps.latlon.getText().toString().endsWith("Loc:Yard"));
    // After the return from the map the field again takes GPS updates.
    assertTrue(DCCClientActivity.curr_scr.clear_to_update_gps);

    // a field at the current location gets no second marker; the map centres on it at zoom 8
    gps.ibutton.performClick();
    gps.ibutton.performLongClick();
    idle();
    assertEquals(Arrays.asList("Current Loc", null, null), titles());
    assertEquals(8f, DCCClientActivity.dccmap.map.getCamera().getZoom(), 0f);
  }

  @Test
  public void mapWithoutACurrentLocationShowsItemsAndFences() throws Exception {
    openLocate();
    // no fix yet
    DCCClientActivity.dccmap = new dccgeomaps();
    idle();
    assertEquals(Arrays.asList(null, null), titles());
    // With dccloc cleared there is no current location, so the map built from a position string
    // shows only an Item marker plus the fence labels, centred at 40.05.
    DCCClientActivity.dccloc = null;
    DCCClientActivity.dccmap = new dccgeomaps(GoogleMap.MAP_TYPE_HYBRID, 8, R.drawable.gpsbutton, "LatLng:40.05~-75.15");
    idle();
    assertEquals(Arrays.asList("Item", null, null), titles());
    assertEquals(40.05, DCCClientActivity.dccmap.map.getCamera().getBounds().getCenter().latitude, 1e-9);
    // The plain constructor again shows only the two fence labels.
    DCCClientActivity.dccmap = new dccgeomaps();
    idle();
    assertEquals(Arrays.asList(null, null), titles());
  }

  /**
   * Marker titles in the order the markers were added; fence labels have a null title.
   */
  private List<String> titles() {
    List<String> titles = new ArrayList<>();
    for (MarkerOptions m : DCCClientActivity.dccmap.map.getMarkers()) titles.add(m.getTitle());
    return titles;
  }
}
