// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.PolygonOptions;

/**
 * A view showing a GoogleMap: no tiles, just a plain background with the polygons and markers
 * drawn in a flat latitude/longitude projection around the camera.
 */
public class MapView extends FrameLayout
{
  private final GoogleMap map;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public MapView(Context context, GoogleMapOptions options)
  {
    super(context);
    map = new GoogleMap(this, options == null ? GoogleMap.MAP_TYPE_NORMAL : options.getMapType());
    setWillNotDraw(false);
  }

  /**
   * Empty in this stub; with the Maps SDK, the host's onCreate must be forwarded to MapView before
   * the map can initialise.
   */
  public void onCreate(Bundle savedInstanceState)
  {
  }

  public void onResume()
  {
  }

  // The callback is posted on the main looper.
  public void getMapAsync(final OnMapReadyCallback callback)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        callback.onMapReady(map);
      }
    });
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    int w = getWidth();
    int h = getHeight();
    // Map type changes only this background colour here, whereas the SDK draws map tiles for each
    // type.
    canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? Color.rgb(190, 205, 170) : Color.rgb(235, 232, 224));
    CameraUpdate camera = map.getCamera();
    if (camera == null || w == 0 || h == 0)
    {
      return;
    }
    // Degrees of longitude / latitude per pixel.
    double scale;
    double padding = camera.getPadding();
    LatLng centre = camera.getTarget();
    LatLngBounds bounds = camera.getBounds();
    if (bounds != null)
    {
      double spanLng = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
      double spanLat = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
      scale = Math.max(spanLng / Math.max(w - 2 * padding, 1), spanLat / Math.max(h - 2 * padding, 1));
    }
    else
    {
      // A flat 256-pixel world at zoom 0 spaces latitude evenly, unlike the SDK's Mercator
      // projection.
      scale = 360.0 / (256.0 * Math.pow(2, camera.getZoom()));
    }
    for (PolygonOptions polygon : map.getPolygons())
    {
      Path path = new Path();
      boolean first = true;
      for (LatLng p : polygon.getPoints())
      {
        float x = (float) (w / 2.0 + (p.longitude - centre.longitude) / scale);
        float y = (float) (h / 2.0 - (p.latitude - centre.latitude) / scale);
        if (first)
        {
          path.moveTo(x, y);
        }
        else
        {
          path.lineTo(x, y);
        }
        first = false;
      }
      path.close();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.argb(60, 30, 90, 200));
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3f);
      paint.setColor(Color.rgb(30, 90, 200));
      canvas.drawPath(path, paint);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(28f);
    for (MarkerOptions marker : map.getMarkers())
    {
      LatLng p = marker.getPosition();
      if (p == null)
      {
        continue;
      }
      float x = (float) (w / 2.0 + (p.longitude - centre.longitude) / scale);
      float y = (float) (h / 2.0 - (p.latitude - centre.latitude) / scale);
      Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
      if (icon != null)
      {
        canvas.drawBitmap(icon, x - marker.getAnchorU() * icon.getWidth(), y - marker.getAnchorV() * icon.getHeight(), paint);
      }
      else
      {
        paint.setColor(Color.RED);
        canvas.drawCircle(x, y, 10f, paint);
      }
      if (marker.getTitle() != null)
      {
        paint.setColor(Color.BLACK);
        canvas.drawText(marker.getTitle(), x + 14f, y - 6f, paint);
      }
    }
  }
}
