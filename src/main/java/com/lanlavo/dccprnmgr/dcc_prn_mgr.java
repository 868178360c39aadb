/*
 * Keeps an in-memory list of dcc_prn printers, looked up by name or address, plus a Bluetooth
 * helper for attaching discovered devices to them. add_printer rejects a new name or address that
 * matches any stored printer's name or address, then lets the dcc_prn constructor check the rest.
 * Printers are found by case-insensitive matching on either field. set_bluetooth_printer reads the
 * devices found by a finished discovery from bt_utils.dev_list, so get_bluetooth_printers or
 * another discovery has to complete first. Methods that return a String signal failure with a
 * leading "!".
 */
package com.lanlavo.dccprnmgr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

public class dcc_prn_mgr {
    public Context con=null;
    public Activity act =null;
    public ArrayList<dcc_prn> printers = null;
    public dcc_prn selected_printer = null;
    public dcc_prn last_printer = null;

    public String last_print_stream="";
    public void log(String tag,String data,Exception e){
        if(e!=null){
            Log.d(tag,data+e.getMessage());
            e.printStackTrace();
        }
        else
            Log.d(tag,data);
    }

    public dcc_bt_utils bt_utils = null;
    /**
     * Reads versionName for the package that owns con; "Unknown?" covers the package not being
     * found.
     */
    public String get_version(){
        try {
            return con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown?";

        }
    }
    public String version = "";
    /**
     * The helper gets an empty mask, so discovery keeps every named device.
     */
    public dcc_prn_mgr(Context con){
        this.con=con;
        printers = new ArrayList<dcc_prn>();
        bt_utils = new dcc_bt_utils(this.con,"");
        bt_utils.init();

    }
    /**
     * Returns the new list size as text, for example "3" after the third printer is added.
     * Constructor exceptions, such as an invalid manufacturer or IP address, are logged and become
     * "!EXCEPTION: ERROR Logged!".
     */
    public String add_printer(String name,String mfg,String comm,String address){
        try {
            if (this.printer_exist(name) || (this.printer_exist(address))) {
                return "!Printer Already Exist!";
            }
            dcc_prn pt = new dcc_prn(name, mfg, comm, address);
            printers.add(pt);
            return Integer.toString(printers.size());
        } catch (Exception e){
            log("add_printer","ERROR",e);
            return "!EXCEPTION: ERROR Logged!";
        }
    }
    /**
     * Removes the first printer whose address or name equals printer_name, ignoring case, and
     * returns the index it had, for example "0" for the first entry.
     */
    public String del_printer(String printer_name){
        int x;
        try {
            for (x = 0; x < printers.size(); x++) {
                if (printer_name.equalsIgnoreCase(printers.get(x).address) || (printer_name.equalsIgnoreCase(printers.get(x).name))) {
                    printers.remove(x);
                    return Integer.toString(x);
                }
            }
            return "!Printer not found(" + printer_name + ")";
        } catch (Exception e){
            log("del_printer","ERROR",e);
            return "!EXCEPTION, ERROR Logged!";
        }
    }
    /**
     * A name or address that matches no printer leaves selected_printer unchanged.
     */
    public boolean select_printer(String name){
        dcc_prn pt = this.get_printer(name);
        if(pt!=null)
            selected_printer=pt;
        return false;
    }
    public boolean printer_exist(String name){
        int x;
        boolean result=false;
        for(x=0;x<printers.size();x++){
            if(name.equalsIgnoreCase(printers.get(x).name) || name.equalsIgnoreCase(printers.get(x).address))
            {
                result=true;
                break;
            }
        }
        return result;
    }
    /**
     * Exceptions, such as one from a null name, are logged and give null.
     */
    public dcc_prn get_printer(String name){
        int x;
        try {
            for (x = 0; x < printers.size(); x++) {
                if (name.equalsIgnoreCase(printers.get(x).address) || name.equalsIgnoreCase(printers.get(x).name)) {
                    return printers.get(x);
                }
            }
            return null;
        } catch (Exception e)
        {
            log("get_printer","ERROR",e);
            return null;
        }
    }
    /**
     * search_key picks a discovered device by name or address, ignoring case. The printer is then
     * chosen by name ignoring case, or as the first Bluetooth printer when printer_name is empty.
     * For example, if discovery found "PRN-7", ("", "PRN-7") links that device, its address and
     * its name to the first Bluetooth printer. An empty device list, an unmatched device or an
     * unmatched printer each logs a message and gives false.
     */
    public boolean set_bluetooth_printer(String printer_name,String search_key){
        int dev_ind=-1;
        int prn_ind=-1;
        int x;
        if(bt_utils.dev_list!=null && bt_utils.dev_list.size()>0){
        for(x=0;x<bt_utils.dev_list.size();x++)
        {
            if(bt_utils.dev_list.get(x).getName().equalsIgnoreCase(search_key) ||
                    bt_utils.dev_list.get(x).getAddress().equalsIgnoreCase(search_key)){
                dev_ind=x;
                break;
            }
        }
        if(dev_ind==-1) {
            log("set_bluetooth_printer", "DCCMSG:Device not found in dev_list(" + search_key + ")",null);
            return false;
        }
        // an empty printer name picks the first Bluetooth printer
        if(printer_name.isEmpty()) {
            for (x = 0; x < printers.size(); x++) {
                if (printers.get(x).is_bluetooth()) {
                    prn_ind = x;
                    break;
                }
            }
        }
        else
        {
            for (x = 0; x < printers.size(); x++) {
                if (printers.get(x).name.equalsIgnoreCase(printer_name)) {
                    prn_ind = x;
                    break;
                }
            }
        }
            if(prn_ind==-1) {
                log("set_bluetooth_printer", "DCCMSG:Printer not found in dev_list(" + printer_name + ")",null);
                return false;
            }

            // address is replaced by the device's MAC, so a later lookup by the old address no
            // longer finds this printer.
            printers.get(prn_ind).bt_dev = bt_utils.dev_list.get(dev_ind);
            printers.get(prn_ind).address = bt_utils.dev_list.get(dev_ind).getAddress();
            printers.get(prn_ind).bt_name = bt_utils.dev_list.get(dev_ind).getName();
            return true;

    }
        else
        {
            log("set_bluetooth_printer", "DCCMSG:No Devices Listed!",null);
            return false;
        }
}
    /**
     * Starts discovery and then blocks the calling thread until the adapter reports it is no
     * longer discovering; devices found during the run are in bt_utils.dev_list.
     */
    public String get_bluetooth_printers(String output_format){
        if(bt_utils.start_discover()==false)
        {
            Log.e("DCCERR", "get_bluetooth_printers: ", null);
            return "!Could not start discover";
        }
        // busy-wait until discovery finishes
        while(bt_utils.is_discovering()){

        }
        return "OK";
    }

}
