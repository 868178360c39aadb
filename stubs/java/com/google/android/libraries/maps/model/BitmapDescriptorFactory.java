// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps.model;

import android.graphics.Bitmap;

// Makes marker images.
public final class BitmapDescriptorFactory
{
  private BitmapDescriptorFactory()
  {
  }

  public static BitmapDescriptor fromBitmap(Bitmap bitmap)
  {
    return new BitmapDescriptor(bitmap, 0);
  }

  public static BitmapDescriptor fromResource(int resourceId)
  {
    return new BitmapDescriptor(null, resourceId);
  }
}
