/*
 * Wraps the device's default Bluetooth adapter to discover, list, pair and unpair nearby devices.
 * The constructor calls init, which registers one receiver for the found, started and finished
 * discovery broadcasts and creates the two result lists. start_discover needs init to have run,
 * because it clears those lists and uses bta. As found broadcasts arrive, the receiver appends
 * each named device not already listed to devs, as a display string, and to dev_list, as the
 * device object, at the same index, filtering by device_mask when it is set. When discovery
 * finishes, the receiver builds dev_data from dev_list and calls the end listener, which
 * stop_discover also calls directly.
 */
package com.lanlavo.dccprnmgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class dcc_bt_utils {
    /**
     * Address prefix for filtering found devices; an empty mask keeps every named device.
     */
    public String device_mask = "";
    public Context con;
    /**
     * Entries look like "name/address/Bonded" or "name/address/NOT Bonded", one for each entry of
     * dev_list at the same index; null until init succeeds.
     */
    public ArrayList<String> devs = null;
    /**
     * Rebuilt as "name|address" strings on each discovery-finished broadcast; null before the
     * first one arrives.
     */
    public String[] dev_data = null;
    public ArrayList<BluetoothDevice> dev_list = null;
    public BluetoothAdapter bta = null;
    public Method bt_start = null;
    public String bt_mask = "";

    public dcc_bt_utils(Context con,String device_mask) {
        this.device_mask = device_mask;
        this.con = con;
        init();
    }

    /**
     * Logs at debug level, appending the exception's message to mess and printing its stack trace
     * when e is given.
     */
    public void log(String tag, String mess, Exception e) {
        if (e != null) {
            Log.d(tag, mess + e.getMessage());
            e.printStackTrace();
        } else {
            Log.d(tag, mess);
        }
    }

    public interface BluetoothStartDiscoverListener {
        public void onBluetoothStartDiscover();
    }

    /**
     * Called from start_discover right after startDiscovery returns, not from the started
     * broadcast.
     */
    public BluetoothStartDiscoverListener bt_start_discover_listener;
    public void setOnBluetoothStartDiscoverListener(BluetoothStartDiscoverListener listener) {
        this.bt_start_discover_listener = listener;
    }
    public interface BluetoothEndDiscoverListener {
        public void onBluetoothEndDiscover();
    }
    /**
     * Reached both from stop_discover and from the receiver on the finished broadcast, so one stop
     * can call it by both paths.
     */
    public BluetoothEndDiscoverListener bt_end_discover_listener;
    public void setOnBluetoothEndDiscoverListener(BluetoothEndDiscoverListener listener) {
        this.bt_end_discover_listener = listener;
    }

    /**
     * All three actions share one receiver object. Any exception, such as a null default adapter
     * on hardware without Bluetooth, is logged and gives false, leaving the lists null.
     */
    public boolean init(){
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            con.registerReceiver(bt_interface, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            con.registerReceiver(bt_interface, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            con.registerReceiver(bt_interface, filter);
            bta = BluetoothAdapter.getDefaultAdapter();
            if (!bta.isEnabled()) {
                log("init_bt", "Turned BT On", null);
                // enable only requests the change, so the adapter may still be off when init
                // returns.
                bta.enable();
            }
            devs = new ArrayList<String>();
            dev_list = new ArrayList<BluetoothDevice>();
            return true;
        } catch (Exception e) {
            log("init_bt", "Init Failure", e);
            return false;
        }
    }
    /**
     * Results are cleared first so the lists reflect only this run, and a discovery already
     * running is cancelled so startDiscovery begins afresh. Null lists from a failed init throw
     * here, which is logged and gives false.
     */
    public boolean start_discover() {
            try {
                devs.clear();
                dev_list.clear();
                if (bta.isDiscovering()) {
                    bta.cancelDiscovery();
                }
                bta.startDiscovery();
                if (bt_start_discover_listener != null)
                    bt_start_discover_listener.onBluetoothStartDiscover();
                return true;
            } catch (Exception e) {
                log("discover", "discovery error", e);
            return false;
            }
    }

    public boolean is_discovering() {
        return bta.isDiscovering();
    }

    public void stop_discover() {
        bta.cancelDiscovery();
        if (bt_end_discover_listener != null)
            bt_end_discover_listener.onBluetoothEndDiscover();
    }

    /**
     * Returns the bond call's own boolean result. An address that getRemoteDevice rejects throws,
     * which is logged and gives false.
     */
    public boolean bt_pair(String mac){
        try {
            BluetoothDevice bt = bta.getRemoteDevice(mac);
            if (bt != null) {
                // createBond is invoked through reflection
                Method m = bt.getClass().getMethod("createBond", (Class[]) null);
                return (Boolean) m.invoke(bt, (Object[]) null);
            }
        }
        catch (Exception e)
        {
            log("pair", "Pair Error",e);
        }
        return false;
    }
    /**
     * Matches addresses exactly, with case, unlike the lookups below. An exception partway through
     * stops the loop but keeps the count reached so far; for example, with three paired devices
     * and "*", r ends at 3.
     */
    public int bt_unpair(String mac){
        int r=0;
        try {

            Set<BluetoothDevice> bondedDevices = bta.getBondedDevices();
            if(bondedDevices.size() > 0) {
                for(BluetoothDevice bt : bondedDevices) {
                    // "*" removes the bond of every paired device
                    if (bt.getAddress().equals(mac) || (mac.equals("*")))
                    {
                        Method m = bt.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(bt, (Object[]) null);
                        r++;
                    }
                }
            }
        }
        catch (Exception e)
        {
            log("unpair", "Unpair Error",e);
        }

        return r;
    }
    /**
     * Returns the first listed device whose address or name matches, ignoring case; either field
     * is enough, so a name hit is returned even when mac differs. Entries with an empty name or
     * address are skipped, and null comes back when nothing matches or the list is empty or null.
     */
    public BluetoothDevice get_device(String mac,String name){
        int x;
        int result=-1;
        if(dev_list!=null && dev_list.size()!=0) {
            for (x = 0; x < dev_list.size(); x++) {
                if (dev_list.get(x).getName().isEmpty() == false && dev_list.get(x).getAddress().isEmpty() == false) {
                    if (dev_list.get(x).getAddress().equalsIgnoreCase(mac) || (dev_list.get(x).getName().equalsIgnoreCase(name))) {
                        result = x;
                        break;
                    }
                }
            }
        }
        if(result!=-1){
            return dev_list.get(result);
        }
        return null;
    }
    /**
     * Same either-field match as get_device, without the empty-field checks or the null-list
     * guard.
     */
    public boolean device_exist(String name,String mac){
        int x;
        boolean result=false;
        for(x=0;x<dev_list.size();x++){
            if(dev_list.get(x).getAddress().equalsIgnoreCase(mac) || dev_list.get(x).getName().equalsIgnoreCase(name))
            {
                result=true;
                break;
            }
        }
        return result;
    }
    /**
     * Runs for every registered action and tests each one in turn, so exactly one branch acts per
     * broadcast.
     */
    private final BroadcastReceiver bt_interface = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data;
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                log("discover", "discovery started", null);
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bt_dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bt_dev != null) {
	                // Unnamed devices are dropped here and never reach the lists.
	                if(bt_dev.getName() != null) {
	                     // Worked out before the mask check so a device already listed under its
	                     // name or its address is not added twice.
	                     boolean add_to_list = !device_exist(bt_dev.getName(), bt_dev.getAddress());
	                     data = (bt_dev.getName() == null ? "NA" : bt_dev.getName()) + "/";
	                     data += (bt_dev.getAddress()) + "/";
	                     if (bt_dev.getBondState() == BluetoothDevice.BOND_BONDED) {
	                         data += "Bonded";
	                     }
	                     else {
	                         data += "NOT Bonded";
	                     }
	                     log("discover", "Found:" + data, null);
	                     // with a mask set, only devices whose address starts with it are listed
	                     if(device_mask.length() > 0) {
	                         if (bt_dev.getAddress().startsWith(device_mask)) {
	                             if (add_to_list) {
	                                 devs.add(data);
	                                 dev_list.add(bt_dev);
	                             }
	                         }
	                     }
	                     else {
	                             if (add_to_list) {
	                                 devs.add(data);
	                                 dev_list.add(bt_dev);
	                             }
	                     }
	                }
                }
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                dev_data = null;
                // Sized from devs but filled from dev_list; the found branch always adds to both
                // together, so their sizes match.
                dev_data = new String[devs.size()];
                for (int x = 0; x < dev_list.size(); x++) {
                    dev_data[x] = dev_list.get(x).getName() + "|" + dev_list.get(x).getAddress();
                }
                log("discover", "discovery ended", null);
                if (bt_end_discover_listener != null)
                    bt_end_discover_listener.onBluetoothEndDiscover();
            }
        }
    };
}
