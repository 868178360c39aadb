// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps;

import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;

// Makes camera updates.
public final class CameraUpdateFactory
{
  private CameraUpdateFactory()
  {
  }

  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
  {
    return new CameraUpdate(bounds, padding, bounds.getCenter(), -1f);
  }

  public static CameraUpdate newLatLngZoom(LatLng target, float zoom)
  {
    return new CameraUpdate(null, 0, target, zoom);
  }
}
