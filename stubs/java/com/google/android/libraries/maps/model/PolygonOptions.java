// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps.model;

import java.util.ArrayList;
import java.util.List;

// A polygon's corners, in order.
public final class PolygonOptions
{
  private final List<LatLng> points = new ArrayList<>();

  public PolygonOptions add(LatLng point)
  {
    points.add(point);
    return this;
  }

  public List<LatLng> getPoints()
  {
    return points;
  }
}
