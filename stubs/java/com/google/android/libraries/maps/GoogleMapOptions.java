// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps;

// Options a MapView is made with.
public final class GoogleMapOptions
{
  private int mapType = GoogleMap.MAP_TYPE_NORMAL;
  private boolean compassEnabled;
  private boolean zoomGesturesEnabled = true;

  public GoogleMapOptions mapType(int value)
  {
    mapType = value;
    return this;
  }

  public GoogleMapOptions compassEnabled(boolean value)
  {
    compassEnabled = value;
    return this;
  }

  public GoogleMapOptions zoomGesturesEnabled(boolean value)
  {
    zoomGesturesEnabled = value;
    return this;
  }

  public int getMapType()
  {
    return mapType;
  }

  public boolean getCompassEnabled()
  {
    return compassEnabled;
  }

  public boolean getZoomGesturesEnabled()
  {
    return zoomGesturesEnabled;
  }
}
