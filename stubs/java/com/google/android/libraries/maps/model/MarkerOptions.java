// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps.model;

// A marker: position, title, icon and anchor (fractions of the icon's size).
public final class MarkerOptions
{
  private LatLng position;
  private String title;
  private BitmapDescriptor icon;
  private float anchorU = 0.5f;
  private float anchorV = 1.0f;

  public MarkerOptions position(LatLng value)
  {
    position = value;
    return this;
  }

  public MarkerOptions title(String value)
  {
    title = value;
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor value)
  {
    icon = value;
    return this;
  }

  public MarkerOptions anchor(float u, float v)
  {
    anchorU = u;
    anchorV = v;
    return this;
  }

  public LatLng getPosition()
  {
    return position;
  }

  public String getTitle()
  {
    return title;
  }

  public BitmapDescriptor getIcon()
  {
    return icon;
  }

  public float getAnchorU()
  {
    return anchorU;
  }

  public float getAnchorV()
  {
    return anchorV;
  }
}
