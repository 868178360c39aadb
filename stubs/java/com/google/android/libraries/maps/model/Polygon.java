// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps.model;

// A polygon on a map.
public final class Polygon
{
  private final PolygonOptions options;
  private boolean clickable;

  public Polygon(PolygonOptions options)
  {
    this.options = options;
  }

  public void setClickable(boolean value)
  {
    clickable = value;
  }

  public boolean isClickable()
  {
    return clickable;
  }

  public PolygonOptions getOptions()
  {
    return options;
  }
}
