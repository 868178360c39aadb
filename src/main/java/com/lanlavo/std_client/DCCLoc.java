/*
 * Tracks the device's GPS position and tests points against the polygon fences held in
 * DCCClientActivity.fences. The constructor registers a listener whose callbacks overwrite the
 * shared lon, lat, lon_lat and latlng fields. The no-argument get_geo_location reads latlng, while
 * the other overloads take a point directly, the String form parsing it with convert_dcc_latlng
 * first. Each lookup returns the first matching fence key, "NOLOC" when no fence contains the
 * point, or "!" plus the exception message on failure.
 */
package com.lanlavo.std_client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;

import java.util.Map;

public class DCCLoc {
	public Context con;

	public LocationManager lm = null;
	public String lon = "";
	public String lat = "";
	public String lon_lat = "";
	public LatLng latlng;
	public Loclistener ll = null;
	/**
	 * Set inside the posted runnable, so when the object is built off the UI thread this can still
	 * read false just after the constructor returns.
	 */
	public boolean enabled = false;

	public DCCLoc(final Context context) {
		try {
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			con = context;

			ll = new Loclistener();

			// Updates are requested on the UI thread, so callbacks arrive on its looper. Without
			// fine-location permission none are requested and enabled stays false.
			DCCClientActivity.activity.runOnUiThread(new Runnable() {
				@SuppressLint("MissingPermission")
				@Override
				public void run() {
					if ( ContextCompat.checkSelfPermission( DCCClientActivity.activity, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
						// Minimum interval 0 ms and minimum distance 10 metres between updates.
						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, ll);
						enabled = true;
					}
				}
			});

		} catch (Exception ex) {
			Log.e("DCCERR", "DCCLoc/Constructor", ex);
			enabled = false;
		}
	}

	public class Loclistener implements LocationListener {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onLocationChanged(Location location) {
			lon = Double.toString(location.getLongitude());
			lat = Double.toString(location.getLatitude());
			// Longitude comes first here, the reverse of LatLng: latitude 1.5 and longitude 2.25
			// give "2.25|1.5".
			lon_lat = lon + "|" + lat;

			latlng = new LatLng(location.getLatitude(), location.getLongitude());
		}
	}

	/**
	 * Parses "LatLng:<lat>~<lng>", so "LatLng:12.5~-3.25" yields latitude 12.5 and longitude
	 * -3.25. Returns null without the prefix; a missing "~" or a non-numeric part throws from
	 * here.
	 */
	public LatLng convert_dcc_latlng(String from) {
		if(!from.toUpperCase().startsWith("LATLNG:"))
			return null;
		else {
			// the prefix check ignores case, so drop the prefix by length
			from = from.substring("LatLng:".length());
			String[] parms = from.split("~");
			return new LatLng(Double.parseDouble(parms[0]), Double.parseDouble(parms[1]));
		}
	}

	public String get_geo_location(String latlng_str) {

		try {
			LatLng latlng = convert_dcc_latlng(latlng_str);
			for (Map.Entry<String, PolygonOptions> item_fences : DCCClientActivity.fences.entrySet()) {
				// Fences are checked in the map's iteration order and the first containing polygon
				// wins; false selects straight edges rather than geodesic ones. A null from
				// convert_dcc_latlng surfaces as the "!" result through the catch.
				if (PolyUtil.containsLocation(latlng.latitude, latlng.longitude, item_fences.getValue().getPoints(), false)) return item_fences.getKey();
			}
			return "NOLOC";
		} catch (Exception e) {
			return "!" + e.getMessage();
		}


	}

	public String get_geo_location(LatLng latlng) {

		try {
			for (Map.Entry<String, PolygonOptions> item_fences : DCCClientActivity.fences.entrySet()) {
				if (PolyUtil.containsLocation(latlng.latitude, latlng.longitude, item_fences.getValue().getPoints(), false)) return item_fences.getKey();
			}
			return "NOLOC";
		} catch (Exception e) {
			return "!" + e.getMessage();
		}


	}


	public String get_geo_location() {

		try {
			for (Map.Entry<String, PolygonOptions> item_fences : DCCClientActivity.fences.entrySet()) {
				// Until the listener has received a fix, latlng is null, so this returns the "!"
				// form.
				if (PolyUtil.containsLocation(latlng.latitude, latlng.longitude, item_fences.getValue().getPoints(), false)) return item_fences.getKey();
			}
			return "NOLOC";
		} catch (Exception e) {
			return "!" + e.getMessage();
		}


	}

}
