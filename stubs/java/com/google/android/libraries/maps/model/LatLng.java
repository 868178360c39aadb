// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps.model;

// A point in degrees: latitude clamped to [-90, 90], longitude wrapped to [-180, 180).
public final class LatLng
{
  public final double latitude;
  public final double longitude;

  public LatLng(double latitude, double longitude)
  {
    this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    double lng = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    this.longitude = longitude == 180.0 ? 180.0 : lng;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof LatLng))
    {
      return false;
    }
    LatLng other = (LatLng) o;
    return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
  }

  @Override
  public int hashCode()
  {
    return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
  }

  @Override
  public String toString()
  {
    return "lat/lng: (" + latitude + "," + longitude + ")";
  }
}
