// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps.model;

// A latitude/longitude box (no wrapping over the 180th meridian).
public final class LatLngBounds
{
  public final LatLng southwest;
  public final LatLng northeast;

  public LatLngBounds(LatLng southwest, LatLng northeast)
  {
    this.southwest = southwest;
    this.northeast = northeast;
  }

  public LatLng getCenter()
  {
    return new LatLng((southwest.latitude + northeast.latitude) / 2.0, (southwest.longitude + northeast.longitude) / 2.0);
  }

  // Grows a box over the points included.
  public static final class Builder
  {
    private double south = Double.POSITIVE_INFINITY;
    private double north = Double.NEGATIVE_INFINITY;
    private double west = Double.POSITIVE_INFINITY;
    private double east = Double.NEGATIVE_INFINITY;

    public Builder include(LatLng point)
    {
      south = Math.min(south, point.latitude);
      north = Math.max(north, point.latitude);
      west = Math.min(west, point.longitude);
      east = Math.max(east, point.longitude);
      return this;
    }

    public LatLngBounds build()
    {
      if (south > north)
      {
        throw new IllegalStateException("no included points");
      }
      return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }
  }
}
