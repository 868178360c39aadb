// Stand-in for the Google Maps SDK v3 beta (com.google.android.libraries.maps): a plain map that keeps what it is given and draws it simply; not the vendor's code.
package com.google.android.libraries.maps;

// Told when the map of a MapView is ready.
public interface OnMapReadyCallback
{
  void onMapReady(GoogleMap map);
}
