// Stand-in for PolyUtil of the Google Maps utility library (com.google.maps.android), taking the
// libraries.maps LatLng; own code, not the vendor's.
package com.google.maps.android;

import com.google.android.libraries.maps.model.LatLng;

import java.util.List;

public final class PolyUtil
{
  private PolyUtil()
  {
  }

  /**
   * Whether the point is inside the polygon (closed implicitly), by ray casting in the
   * latitude/longitude plane. Each edge takes the shorter way round (so a polygon over the 180th
   * meridian works) and is a straight line in that plane, whatever geodesic says.
   */
  public static boolean containsLocation(double latitude, double longitude, List<LatLng> polygon, boolean geodesic)
  {
    int n = polygon == null ? 0 : polygon.size();
    if (n < 3)
    {
      return false;
    }
    // Longitudes made continuous from the first corner on.
    double[] xs = new double[n];
    double[] ys = new double[n];
    xs[0] = polygon.get(0).longitude;
    ys[0] = polygon.get(0).latitude;
    for (int i = 1; i < n; i++)
    {
      xs[i] = xs[i - 1] + wrap(polygon.get(i).longitude - polygon.get(i - 1).longitude);
      ys[i] = polygon.get(i).latitude;
    }
    return rayCast(latitude, longitude, xs, ys) || rayCast(latitude, longitude + 360.0, xs, ys)
        || rayCast(latitude, longitude - 360.0, xs, ys);
  }

  // Counts the edges crossed by a ray from the point towards growing x (longitude).
  private static boolean rayCast(double y, double x, double[] xs, double[] ys)
  {
    boolean inside = false;
    for (int i = 0, j = xs.length - 1; i < xs.length; j = i++)
    {
      if ((ys[i] > y) != (ys[j] > y))
      {
        double crossX = xs[j] + (y - ys[j]) * (xs[i] - xs[j]) / (ys[i] - ys[j]);
        if (crossX > x)
        {
          inside = !inside;
        }
      }
    }
    return inside;
  }

  // An angle in degrees brought into [-180, 180).
  private static double wrap(double degrees)
  {
    return ((degrees + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
  }
}
