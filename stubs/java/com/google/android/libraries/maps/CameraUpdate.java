// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps;

import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;

// Where the camera looks: a box to fit with padding (px), or a target at a zoom level.
public final class CameraUpdate
{
  private final LatLngBounds bounds;
  private final int padding;
  private final LatLng target;
  private final float zoom;

  CameraUpdate(LatLngBounds bounds, int padding, LatLng target, float zoom)
  {
    this.bounds = bounds;
    this.padding = padding;
    this.target = target;
    this.zoom = zoom;
  }

  public LatLngBounds getBounds()
  {
    return bounds;
  }

  public int getPadding()
  {
    return padding;
  }

  public LatLng getTarget()
  {
    return target;
  }

  public float getZoom()
  {
    return zoom;
  }
}
