package com.lanlavo.upcfinder;

import android.content.Context;
import android.widget.TextView;

import java.util.Map;

//   looks up the description of a UPC at a UPC database web service
public class upc_info {
    public enum available_services {UPCDATABASE}

    private Context con;
    private available_services service = available_services.UPCDATABASE;

    public upc_info(Context c) {
        con = c;
    }

    public void set_upc_service(available_services s) {
        service = s;
    }

    public Map<String, String> get_upc_info(String upc, TextView target) {
        throw new UnsupportedOperationException("No UPC service configured");
    }
}
