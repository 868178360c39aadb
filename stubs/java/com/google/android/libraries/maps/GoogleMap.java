// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps;

import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.Polygon;
import com.google.android.libraries.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The map of a MapView: keeps the markers, polygons and camera it is given (getters for tests).
public final class GoogleMap
{
  public static final int MAP_TYPE_NORMAL = 1;
  public static final int MAP_TYPE_HYBRID = 4;

  private final MapView view;
  private final int mapType;
  private final List<MarkerOptions> markers = new ArrayList<>();
  private final List<PolygonOptions> polygons = new ArrayList<>();
  private CameraUpdate camera;

  GoogleMap(MapView view, int mapType)
  {
    this.view = view;
    this.mapType = mapType;
  }

  public void addMarker(MarkerOptions options)
  {
    markers.add(options);
    view.postInvalidate();
  }

  public Polygon addPolygon(PolygonOptions options)
  {
    polygons.add(options);
    view.postInvalidate();
    return new Polygon(options);
  }

  public void moveCamera(CameraUpdate update)
  {
    camera = update;
    view.postInvalidate();
  }

  public List<MarkerOptions> getMarkers()
  {
    return Collections.unmodifiableList(markers);
  }

  public List<PolygonOptions> getPolygons()
  {
    return Collections.unmodifiableList(polygons);
  }

  public CameraUpdate getCamera()
  {
    return camera;
  }

  public int getMapType()
  {
    return mapType;
  }
}
