package com.lanlavo.upcfinder;

import android.content.Context;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

//   looks up the description of a UPC at a UPC database web service: GET <service url><upc>.txt
//   answers "Key = Value" lines (at least "Description = ..."); an unknown UPC is a 404
public class upc_info {
    public enum available_services {UPCDATABASE}

    //   address of the UPCDATABASE service, ending in "/" (setting UPCService)
    public static String upcdatabase_url = "";

    private Context con;
    private available_services service = available_services.UPCDATABASE;

    public upc_info(Context c) {
        con = c;
    }

    public void set_upc_service(available_services s) {
        service = s;
    }

    //   runs on a background thread; the map always holds "Description", "!..." when the lookup failed
    public Map<String, String> get_upc_info(String upc, TextView target) {
        Map<String, String> info = new HashMap<String, String>();
        HttpURLConnection urlc = null;
        try {
            URL url = new URL(upcdatabase_url + upc.trim() + ".txt");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("GET");
            urlc.setConnectTimeout(5000);
            urlc.connect();
            if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                info.put("Description", "!" + urlc.getResponseMessage());
                return info;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] kv = line.split("=", 2);
                if (kv.length == 2) {
                    info.put(kv[0].trim(), kv[1].trim());
                }
            }
            br.close();
            if (!info.containsKey("Description")) {
                info.put("Description", "!No Description");
            }
        } catch (Exception ex) {
            info.put("Description", "!" + ex.getMessage());
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        return info;
    }
}
