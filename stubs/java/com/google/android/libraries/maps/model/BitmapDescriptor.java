// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps.model;

import android.graphics.Bitmap;

// A marker image: a bitmap or a drawable resource id.
public final class BitmapDescriptor
{
  private final Bitmap bitmap;
  private final int resourceId;

  BitmapDescriptor(Bitmap bitmap, int resourceId)
  {
    this.bitmap = bitmap;
    this.resourceId = resourceId;
  }

  public Bitmap getBitmap()
  {
    return bitmap;
  }

  public int getResourceId()
  {
    return resourceId;
  }
}
