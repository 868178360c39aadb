package com.lanlavo.std_client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.google.android.libraries.maps.CameraUpdate;
import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.GoogleMapOptions;
import com.google.android.libraries.maps.MapView;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.google.android.libraries.maps.model.BitmapDescriptorFactory;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.Polygon;
import com.google.android.libraries.maps.model.PolygonOptions;

import java.util.HashMap;
import java.util.Map;

//This class implements the google-maps frame/map acquisitions
public class dccgeomaps {
    //data from the outside we need
    private String latlons = "";     //list of any latlon coordinates to display on our map.
                                     // More than 1, semicolon(;) delimited
    private int maptype;             //map type
    private float mapzoom;           //map zoom (if single point)
    private int markericon;          //icon to use on map if drawing points
    private LatLng[] marker_positions;  //list of latlng points if multiple points
    private Map<String,LatLng> markers = new HashMap<String, LatLng>();  //all markers plotted on the map
    private CameraUpdate cu;         //initial camera position/zoom
    private LatLngBounds.Builder builder = new LatLngBounds.Builder(); //latlng point builder object

    GoogleMap map;  //the map we are working with
    MapView mv;     //the google map control

    private GoogleMapOptions options = new GoogleMapOptions();
    public dccgeomaps(){
        maptype = GoogleMap.MAP_TYPE_HYBRID; //default type, hybrid (pretty, pretty)
        markericon = R.drawable.mobile_device; //default pin-graphic to display (in literal center of map)

        mapzoom = 8;  //default zoom (not the largest, this is a phone)
        set_map_options();
        doit();
    }
    public dccgeomaps(int mt, float mz, int mi){
        //if we have map options from user, use them
        maptype = mt;
        mapzoom = mz;
        markericon = mi;
        set_map_options();
        doit();
    }

    public dccgeomaps(int mt, float mz, int mi,String latlngstring){
        //build map with coordinates from client device
        maptype = mt;
        mapzoom = mz;
        markericon = mi;
        set_map_options();
        if ((latlngstring.length() > 0) & (!latlngstring.equalsIgnoreCase("NOLOC"))) {
            LatLng pos = convert_dcc_latlng(latlngstring);
            if (pos != null) {
                if (DCCClientActivity.dccloc == null || !pos.equals(DCCClientActivity.dccloc.latlng)) {
                    markers.put("Item", pos);
                }
            }
        }
        doit();
    }
    public void set_map_options(){
        options.mapType(maptype);
        options.compassEnabled(true);
        options.zoomGesturesEnabled(true);
    }

    public dccgeomaps(String item_names, String latlngs) {
        //there are 1 or more latlng points passed to the constructor.
        // Points are semicolon(;) delimited, lat and lng and item names pipe(|) delimited
        maptype = GoogleMap.MAP_TYPE_HYBRID; //default type, hybrid (pretty, pretty)
        markericon = R.drawable.mobile_device; //default pin-graphic to display (in literal center of map)

        mapzoom = 8;  //default zoom (not the largest, this is a phone)

        try {
            set_map_options();
            latlons = latlngs;
            String [] points = latlons.split(";");
            // Names are matched to points by position, so name i labels point i. Fewer names than
            // points throws, the catch below logs it, and the map is never shown.
            String [] item_name_list = item_names.split("\\|");
            for (int i = 0; i < points.length; i++) {
                // Each point is "lat|lng", e.g. "40.1|-75.2;41.0|-74.9" gives two positions.
                String[] lat_lng = points[i].split("\\|");
                double lat = Double.parseDouble(lat_lng[0]);
                double lng = Double.parseDouble(lat_lng[1]);
                LatLng pos = new LatLng(lat, lng);
                //add every point to the markers, keyed by its item name
                markers.put(item_name_list[i],pos);
            }
            doit();
        }catch(Exception ex){
            // Any parse failure ends here without calling doit(), so mv stays unset.
            Log.e("dccgeomaps",ex.getMessage());
        }
    }
    //method to convert a latlng string from DCC to a standard latlng object (from google lib)
    public LatLng convert_dcc_latlng(String latlngstring){
        String test  = latlngstring.toUpperCase();
        // The prefix check ignores case. "LatLng:40.1~-75.2" gives LatLng(40.1, -75.2); any other
        // prefix returns null, and bad numbers throw to the caller.
        if (test.startsWith("LATLNG:")){
            test = latlngstring.substring("LatLng:".length()); //drop the prefix in any case
            String [] parts = test.split("~");
            return new LatLng(Double.parseDouble(parts[0]),Double.parseDouble(parts[1]));
        }
        return null;
    }

    public void add_marker(String item,LatLng ll){
        MarkerOptions mo = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(get_text_label(item,Color.BLACK,Color.WHITE)))
                .position(ll)
                .anchor(0.5f,0.5f);
                // Uses the map field, so this only works after onMapReady has set it.
                map.addMarker(mo);
    }

    public Bitmap get_text_label(String text, int textColor, int bgColor){
        try {

            Paint textPaint = new Paint();
            textPaint.setColor(textColor);
            float scale = DCCClientActivity.app.getResources().getDisplayMetrics().density;
            // 15 is scaled by screen density, e.g. density 2.0 gives 30 px text.
            textPaint.setTextSize(15 * scale);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

            Paint bgpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgpaint.setColor(bgColor);
            bgpaint.setStyle(Paint.Style.FILL);
            // The background is half transparent (128 of 255) so the map shows through the label.
            bgpaint.setAlpha(128);

            Rect textRect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textRect);

            // Adds 15 px to each dimension; drawing the text at x=7 and baseline height+7 leaves
            // about 7 px of margin around it.
            Bitmap bitmap = Bitmap.createBitmap(textRect.width() + 15, textRect.height() + 15, Bitmap.Config.ARGB_8888);
            // Canvas needs a mutable bitmap, so the copy is made with mutable set to true.
            Bitmap mutableBitmap = bitmap.copy( bitmap.getConfig(), true );
            Canvas canvas = new Canvas(mutableBitmap);
            canvas.drawPaint(bgpaint);
            canvas.drawText(text, 7f, (textRect.height()) + 7, textPaint);

            return mutableBitmap;

        }catch(Exception ex){
            Log.e("get_text_label", ex.getMessage());
        }
        // null is returned only when measuring or drawing threw.
        return null;
    }

    //method to acually display the map
    public String doit(){
        try{
            // Options are read here at construction, so set_map_options() must run before doit(),
            // as every constructor does.
            mv = new MapView(DCCClientActivity.app,options);

            // MapView only renders once its lifecycle methods are forwarded; nothing else drives
            // them for this view.
            mv.onCreate(Bundle.EMPTY);
            mv.onResume();
            // Asynchronous: "OK" below only means setup started, and map stays null until this
            // callback runs.
            mv.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

                    if (markers.size() > 0) {
                        for (Map.Entry<String, LatLng> m : markers.entrySet()) {
                            // Item markers use markericon. The current location then gets the
                            // fixed device icon so the two can be told apart; with no items it
                            // uses markericon itself.
                            map.addMarker(new MarkerOptions().position(m.getValue()).title(m.getKey()).icon(BitmapDescriptorFactory.fromResource(markericon)));
                            builder.include(m.getValue());
                        }
                    }
                    if (DCCClientActivity.dccloc != null && DCCClientActivity.dccloc.latlng != null) {
                        //add a marker for current location (none before the first fix)
                        if (markers.size() > 0) {
                            map.addMarker(new MarkerOptions().position(DCCClientActivity.dccloc.latlng).title("Current Loc").icon(BitmapDescriptorFactory.fromResource(R.drawable.mobile_device)));
                        } else {
                            map.addMarker(new MarkerOptions().position(DCCClientActivity.dccloc.latlng).title("Current Loc").icon(BitmapDescriptorFactory.fromResource(markericon)));
                        }
                        // The current location is added to the camera bounds along with the items.
                        builder.include(DCCClientActivity.dccloc.latlng);
                    }
                    if (DCCClientActivity.fences.size() > 0) {
                        for (Map.Entry<String, PolygonOptions> f : DCCClientActivity.fences.entrySet()) {
                            // This local builder shadows the field, so fence corners are only used
                            // to centre each fence's text label and never widen the camera bounds.
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (int i = 0; i < f.getValue().getPoints().size(); i++) {
                                builder.include(f.getValue().getPoints().get(i));
                            }
                            Polygon polygon = map.addPolygon(f.getValue());
                            polygon.setClickable(true);
                            add_marker(f.getKey(), builder.build().getCenter());
                        }
                    }
                    // With items, the camera fits all of them plus the current location, with 80
                    // px padding. Otherwise it centres on the current location at mapzoom; with
                    // neither, the camera is not moved.
                    if (markers.size() > 0) {
                        LatLngBounds bounds = builder.build();
                        cu = CameraUpdateFactory.newLatLngBounds(bounds, 80);
                    } else if (DCCClientActivity.dccloc != null && DCCClientActivity.dccloc.latlng != null) {
                        cu=CameraUpdateFactory.newLatLngZoom(DCCClientActivity.dccloc.latlng,mapzoom);
                    }
                    if (cu != null) map.moveCamera(cu);
                  }

            });
            return "OK";
        }catch(Exception ex){
            Log.e("dccgeomaps",ex.getMessage());
            return "!" + ex.getMessage();
        }
    }



}
