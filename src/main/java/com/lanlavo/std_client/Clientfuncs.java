/*
 * Holds the handheld's configuration and the data each transaction collects, as static state
 * shared by the screens. load_config_local reads the saved files, and parse_handheld_menu_data
 * turns dcp_shell.txt into three parallel arrays: field, transaction and transaction_data. The
 * same index in transaction and transaction_data describes one transaction, and
 * current_transaction_index picks the active one. A screen's values are copied in by
 * getxactdatafromtrx and kept in DCPtransactiondata. post then writes them as a .trx file into
 * trx_dir, or prints them for a PrintLabel transaction. Scripts, photos, signatures, printers,
 * fences and users hang off the same static fields.
 */
package com.lanlavo.std_client;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.PolygonOptions;
import com.lanlavo.dccprnmgr.dcc_prn;
import com.lanlavo.upcfinder.upc_info;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

///////////////////////////////////////
//   CLIENTFUNCS CLASS
//   The configuration (company file, dcp_shell.txt menu/transaction file, users) and the
//   transaction data the screens collect.  A result starting with "!" means failure.
///////////////////////////////////////
public class Clientfuncs extends DCCClientActivity {

    /**
     * A config "Type =" value goes through valueOf in set_transaction_key, so it must match one of
     * these names exactly, case included. An unknown name throws, and the parse returns "!Config
     * error:".
     */
    public enum transaction_types {Standard, Batch, DataView, Query, PrintLabel, GetSerialNumber}

    /**
     * Read from "Action =" with valueOf, so the same exact-match rule as transaction_types
     * applies.
     */
    public enum transaction_action {transmit, savetofile}

    public static class DCPcompanyinfo {
    }

    public static class DCCSLTransaction {
    }

    public static class DCCSLTransactiondata {
    }

    public static class DCPQBtransaction {
    }

    public static class DCPQBtransactiondata {
    }

    public static class taskbar_options {
    }

    public static class user_info {
    }

    //   one field definition ([Field] section of dcp_shell.txt)
    public static class DCPfields {
        /**
         * Key of the fields map and the name that Field lines, Script lines and TransmitOrder
         * refer to, compared case-sensitively. Setting it also fills caption while caption is
         * still empty.
         */
        public String name = "";
        public String caption = "";
        /**
         * Overwritten by "Length =" through Integer.parseInt, so a non-numeric value fails the
         * whole parse.
         */
        public int length = 20;
        public String field_type = "A";
        /**
         * For D and T fields this is the date or time pattern; update_all_date_time_fields falls
         * back to a default when it is empty.
         */
        public String pattern = "";
        public String prefix = "";
        /**
         * Rule name applied by get_field_edit_results: Upper, Lower or Trim.
         */
        public String data_edit = "";
        /**
         * Used as the value of type X (constant) fields by insert_constant_values and
         * insert_constant_values_into_collected_db.
         */
        public String default_value = "";
        public String lookup = "";
        public DCCdb lookupdb = null;
        public String v_keypad = "Alphanumeric";
        public int lines = 1;
        //   "<trx name>;OnExit" -> script lines
        public Map<String, String[]> scripts = new HashMap<String, String[]>();

        /**
         * The key must be in the full "<trx name>;<event>" form used when the scripts were stored.
         */
        public boolean script_exist(String key) {
            return scripts.get(key) != null;
        }
    }

    //   one transaction definition ([Transaction] section of dcp_shell.txt)
    public static class DCPtransaction {
        public String name = "";
        public transaction_types type = transaction_types.Standard;
        public transaction_action action = transaction_action.transmit;
        public String status = "Enabled";
        /**
         * Split on "|" from "Devices ="; an empty value gives an empty array, not {"All"}.
         */
        public String[] eligible_devices = new String[]{"All"};
        public String source_file = "";
        public String source_file_search_field = "";
        public String target_file = "";
        public String printers = "";
        public String review = "";
        public String review_datatype = "";
        public String standard_text_size = "Medium";
        public String textbox_background_color = "#FFFFFF";
        /**
         * Parallel to button_actions. Entry i holds the caption part of the i-th Button line.
         */
        public ArrayList buttons = new ArrayList();
        /**
         * Holds the action of each button. When a Button line gives no action, its caption is
         * stored here as well, so "Button = Submit" has the action "Submit".
         */
        public ArrayList button_actions = new ArrayList();
        //   edit flags of each field, in field order ("RW", "R" read only, "!" retained, "#" hidden)
        public ArrayList data_field_edit = new ArrayList();
        /**
         * Each "Sql =" line is appended here; post starts the SQL task only when this list is not
         * empty.
         */
        public ArrayList sql = new ArrayList();
        /**
         * Split on "," without trimming, so the names must be written exactly as the fields are
         * named. The same order sets the rawdata columns and the collected_db columns.
         */
        public String[] field_transmit_order = new String[0];
        /**
         * Set by any Button line whose action is exactly "Complete", and it stays set once true.
         */
        public boolean complete_button_present = false;
        public boolean submit_button_present = false;
        public boolean first_transaction = true;
        /**
         * Field names in the order of the transaction's Field lines. The parse checks each name
         * against the [Field] definitions.
         */
        ArrayList<String> field_names = new ArrayList<String>();
        String primary_keys = "";
        //   "Device <event>" -> script lines
        Map<String, String[]> device_scripts = new HashMap<String, String[]>();

        /**
         * Exact, case-sensitive match on the action part of any Button line.
         */
        public boolean contains_getserialnumber_button() {
            return button_actions.contains("GetSerialNumber");
        }

        /**
         * Returns the configured array itself, so a caller that changes it changes the
         * transaction.
         */
        public String[] field_names_in_xmit_order_regular() {
            return field_transmit_order;
        }

        /**
         * Looks the name up in field_names and returns the parallel flags. For example,
         * field_names [Qty, Loc] with flags ["RW*", "R"] gives "R" for Loc; a field not in this
         * transaction gives "RW".
         */
        public String get_field_edits(String name) {
            int i = field_names.indexOf(name);
            if (i < 0) {
                return "RW";
            }
            return data_field_edit.get(i).toString();
        }

        public String get_primary_keys() {
            return primary_keys;
        }

        /**
         * Any search field has a search button; the answer is the same as is_search_field.
         */
        public boolean has_search_button(String name) {
            return is_search_field(name);
        }

        /**
         * True when "!" appears anywhere in the flags, for example "R!".
         */
        public boolean is_field_retained(String name) {
            return get_field_edits(name).contains("!");
        }

        /**
         * An empty SearchField never matches; otherwise the name is compared ignoring case.
         */
        public boolean is_search_field(String name) {
            return source_file_search_field.length() > 0 && source_file_search_field.equalsIgnoreCase(name);
        }

        /**
         * Maps the TextSize name to a point size, ignoring case: "large" gives 24 and "Very-Large"
         * gives 30. Medium, and any unknown name, give 16.
         */
        public int translate_text_size() {
            if (standard_text_size.equalsIgnoreCase("Medium-Large")) {
                return 20;
            }
            if (standard_text_size.equalsIgnoreCase("Large")) {
                return 24;
            }
            if (standard_text_size.equalsIgnoreCase("Very-Large")) {
                return 30;
            }
            return 16;
        }
    }

    //   the data collected for one transaction
    public static class DCPtransactiondata {
        //   env var names are kept lower case, get_env_var ignores case
        public Map<String, String> envvars = new HashMap<String, String>();
        /**
         * Field name to current value, with case-sensitive keys. Photo and signature fields store
         * their image file name here.
         */
        public Map<String, String> values = new HashMap<String, String>();
        public Map<String, String> scanned_prefix = new HashMap<String, String>();
        public Map<String, Boolean> lookup_field_statuses = new HashMap<String, Boolean>();
        public ArrayList<String> tag_db = new ArrayList<String>();
        /**
         * Raw list filled together with DCPtransaction.field_names from the same Field lines, so
         * both hold the same names in the same order.
         */
        public ArrayList field_name = new ArrayList();
        public String current_field = "";
        public String last_field_name = "";
        public String last_field_value = "";
        /**
         * The transaction's values joined with "," in transmit order, rebuilt by
         * getxactdatafromtrx. A non-batch post writes this line.
         */
        public String rawdata = "";
        public String source_file = "";
        public String sqlsourcedb = "";
        public String sqlsourcelookup = "";
        public boolean signature_required = false;
        public boolean source_lookup_error = false;
        //   the photo field being taken (set when its camera is tapped)
        public String img_field = "";
        //   field -> file named by get_img_filename, not yet written
        Map<String, String> img_pending = new HashMap<String, String>();

        /**
         * Lower-cases the name to match how set_transaction_key stores Env names, so "DCCrfid" and
         * "dccrfid" read the same entry. A missing name gives "".
         */
        public String get_env_var(String name) {
            String v = envvars.get(name.toLowerCase());
            return v == null ? "" : v;
        }

        public void set_field_data(String name, String value) {
            values.put(name, value);
        }

        /**
         * Empties all values, including photo and signature names, but deletes no image files and
         * leaves envvars and img_pending unchanged.
         */
        public void clear_field_data() {
            values.clear();
            scanned_prefix.clear();
            tag_db.clear();
            rawdata = "";
        }

        //   discards the photos and signatures taken: their files still in img_dir and their values
        public void clear_pics_and_sigs() {
            // Passing true deletes each stored image file and removes the values even of retained
            // ("!") fields.
            clear_img_values(true);
        }

        public void update_calculated_fields() {
        }

        //   "!<caption> Image Required!" while a required (edit flag "*") photo field has no photo
        public String confirm_all_images() {
            // Checks photo fields in the transaction's field order, and the first required one
            // without a value ends the check.
            for (DCPfields f : fields_of_type("B")) {
                if (is_required(f.name) && get_value(f.name).isEmpty()) {
                    return "!" + f.caption + " Image Required!";
                }
            }
            return "OK";
        }

        //   "!Missing Signatures!" when the transaction has no signature field, "!<caption>
        //   Signature Required!" while a required one is not signed, else the number signed
        public String confirm_all_signatures() {
            // For example, two signature fields where one is signed and the other is not required
            // gives "1 Signature(s) Confirmed". If the unsigned one were required, the result
            // would be its "Signature Required!" error instead.
            ArrayList<DCPfields> sigs = fields_of_type("H");
            if (sigs.isEmpty()) {
                return "!Missing Signatures!";
            }
            int n = 0;
            for (DCPfields f : sigs) {
                if (!get_value(f.name).isEmpty()) {
                    n++;
                } else if (is_required(f.name)) {
                    return "!" + f.caption + " Signature Required!";
                }
            }
            return n + " Signature(s) Confirmed";
        }

        //   the signature fields not signed get the value "No Signature", so the data can be sent
        public String fill_in_no_signatures() {
            // Goes through set_img_value, so in a batch transaction the placeholder also fills the
            // signature column of the scans.
            for (DCPfields f : fields_of_type("H")) {
                if (get_value(f.name).isEmpty()) {
                    set_img_value(f, "No Signature");
                }
            }
            return "OK";
        }

        public String confirm_needed_fields() {
            return "OK";
        }

        //   the photo field whose camera was tapped last (img_field), else the first one
        public DCPfields get_img_field() {
            // Falls back to the first photo field when img_field is empty or names no photo field
            // of this transaction. Returns null when the transaction has no photo field.
            ArrayList<DCPfields> imgs = fields_of_type("B");
            for (DCPfields f : imgs) {
                if (f.name.equals(img_field)) {
                    return f;
                }
            }
            return imgs.isEmpty() ? null : imgs.get(0);
        }

        /**
         * Only the first signature field in field order is returned; null when there is none.
         */
        public DCPfields get_sig_field() {
            ArrayList<DCPfields> sigs = fields_of_type("H");
            return sigs.isEmpty() ? null : sigs.get(0);
        }

        //   a new name in img_dir for the field's photo or signature, "<devid>-<field>-<time>.jpg";
        //   process_img_files takes it up once the file is written
        public String get_img_filename(String field) {
            // The timestamp goes down to milliseconds, for example
            // "<devid>-Photo1-20xx0101-101500-123.jpg". A second call for the same field replaces
            // the pending name.
            String name = devid + "-" + field + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".jpg";
            img_pending.put(field, name);
            return name;
        }

        //   the file just written under get_img_filename's name becomes the field's value and is
        //   shown on its button; a new photo or signature arms the BACK warnings again
        public void process_img_files(String field) {
            // The pending entry is removed before the file check, so a missing file also drops it,
            // and a repeated call for the same field does nothing.
            String name = img_pending.remove(field);
            if (name == null || !new File(img_dir + name).exists()) {
                return;
            }
            set_img_value(fields.get(field), name);
            // The button image is updated only when the current screen has a control for this
            // field.
            Control ctl = curr_scr == null ? null : curr_scr.get_control(field);
            if (ctl != null) {
                ctl.setImageResource(img_dir + name);
            }
            exit_tries = 0;
        }

        public boolean is_backing_up() {
            // Env lookup ignores case; only the value "true" (any case) turns backing up on.
            return get_env_var("backuptrxtodisk").equalsIgnoreCase("true");
        }

        //   the user ends the transaction with a button (Complete or SignatureClearComplete)
        public boolean is_manually_completed() {
            // True when the transaction has a Complete button, or any button whose action is
            // exactly "SignatureClearComplete".
            DCPtransaction t = trx_of();
            return t.complete_button_present || t.button_actions.contains("SignatureClearComplete");
        }

        private DCPtransaction trx_of() {
            // Finds this object's own position in transaction_data and takes the DCPtransaction at
            // the same index. DCPtransactiondata does not override equals, so the match is by
            // identity. An object not in the array gives index -1, which throws.
            return transaction[Arrays.asList(transaction_data).indexOf(this)];
        }

        private ArrayList<DCPfields> fields_of_type(String type) {
            ArrayList<DCPfields> list = new ArrayList<DCPfields>();
            // Follows the transaction's field order and skips names that have no field definition.
            for (Object n : field_name) {
                DCPfields f = fields.get(n.toString());
                if (f != null && f.field_type.equalsIgnoreCase(type)) {
                    list.add(f);
                }
            }
            return list;
        }

        /**
         * True when "*" appears anywhere in the field's edit flags in this transaction.
         */
        private boolean is_required(String name) {
            return trx_of().get_field_edits(name).contains("*");
        }

        private String get_value(String name) {
            String v = values.get(name);
            return v == null ? "" : v;
        }

        //   a signature covers the whole batch: it also goes into the scans taken so far
        private void set_img_value(DCPfields f, String value) {
            // The value always goes into values first; the lines below decide whether the batch
            // scans get it too.
            set_field_data(f.name, value);
            int t = Arrays.asList(transaction_data).indexOf(this);
            // A value is copied into collected_db only for a signature field of a batch
            // transaction that is in the transmit order, and only when collected_db exists.
            if (f.field_type.equalsIgnoreCase("H") && is_batch_trx(t) && collected_db != null
                    && Arrays.asList(transaction[t].field_transmit_order).contains(f.name)) {
                collected_db.set_column_items(f.name, value, "", "");
            }
        }

        //   photo and signature values go with their entry (post); a discard also deletes the files
        void clear_img_values(boolean delete_files) {
            // Photo fields come first, then signature fields, each group in field order.
            ArrayList<DCPfields> list = fields_of_type("B");
            list.addAll(fields_of_type("H"));
            DCPtransaction t = trx_of();
            for (DCPfields f : list) {
                // On discard (true), the file named by the value is deleted from img_dir. After a
                // post (false), the files stay in img_dir.
                if (delete_files && !get_value(f.name).isEmpty()) {
                    new File(img_dir + get_value(f.name)).delete();
                }
                // After a post, retained ("!") photo and signature fields keep their values for
                // the next entry; on discard every one is removed.
                if (delete_files || !t.is_field_retained(f.name)) {
                    values.remove(f.name);
                }
            }
            // Names handed out by get_img_filename but never processed are forgotten, so a late
            // process_img_files call for them does nothing.
            img_pending.clear();
        }
    }

    //   admin password and login locations from the configuration
    static String admin_password = "";
    /**
     * Filled by apply_settings by splitting the Locations setting on "|"; empty when the setting
     * is absent.
     */
    static String[] locations = new String[0];

    ///////////////////////////////////////
    //   DEVICE / FOLDERS
    ///////////////////////////////////////
    public static void create_dir_struct(DCCClientActivity a) {
        local_storage = root + "Local/";
        system_storage = root + "System/";
        out_dir = root + "Out/";
        trx_dir = root + "Trx/";
        img_dir = root + "Images/";
        log_dir = root + "Logfiles/";
        sql_trx_dir = root + "SQLTrx/";
        for (String dir : new String[]{local_storage, system_storage, out_dir, trx_dir, img_dir, log_dir, sql_trx_dir}) {
            new File(dir).mkdirs();
        }
    }

    public static void get_all_required_permissions() {
        // Only the permissions not yet granted are requested, all in one call with request code 1.
        // The answer arrives later through the activity's permission callback, not from this
        // method.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        ArrayList<String> missing = new ArrayList<String>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(app, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.size() > 0) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }

    public static void restart_app(int delay_ms) {
        // Builds a PendingIntent for the app's launch activity and schedules it on the RTC alarm,
        // which uses wall-clock time. The process then exits at once. The delay must be long
        // enough for the process to be gone before the alarm fires.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PendingIntent pi = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delay_ms, pi);
        System.exit(0);
    }

    /**
     * The company file is checked before the users file, so a device missing both reports "Device
     * not provisioned".
     */
    public static String is_device_provisioned() {
        if (!new File(system_storage + "company.txt").exists()) {
            return "!Device not provisioned!";
        }
        if (!new File(system_storage + "Localusers.txt.enc").exists()) {
            return "!No users on device!";
        }
        return "OK";
    }

    public static String get_device_status_string() {
        // For example, user "u1" with the host down and two .trx files plus one image gives "u1
        // Host Down Pending:3". The user part is left out when nobody is logged in.
        String s = "";
        if (user.length() > 0) {
            s += user + " ";
        }
        s += host_up ? "Host Up" : "Host Down";
        // Pending counts every entry in trx_dir, img_dir and sql_trx_dir, the files still waiting
        // to be sent.
        int pending = get_num_trxfiles_on_device() + get_num_images_saved() + get_num_sqltrxfiles_on_device();
        if (pending > 0) {
            s += " Pending:" + pending;
        }
        return s;
    }

    /**
     * The dialog is only built; the caller must call show() on it.
     */
    public static AlertDialog alert(Context c, String title, String msg) {
        return new AlertDialog.Builder(c).setTitle(title).setMessage(msg).setPositiveButton("OK", null).create();
    }

    public static AlertDialog alert(Context c, String title, ArrayList<String> lines) {
        // The lines become one message, one line each.
        return alert(c, title, dcc.str.join(lines, "\n"));
    }

    public static void deverr(String where, String desc, Exception e) {
        DCCClientActivity.deverr(where, desc, e);
    }

    public static String get_dcc_error_detail(String where, Exception e) {
        // For example, where "post" and an exception with the message "timeout" give
        // "post:timeout".
        return where + ":" + e.getMessage();
    }

    public static void hide_kbd(Context c) {
        // Nothing to hide when there is no activity or no focused view; the focused view's window
        // token is what hideSoftInputFromWindow needs.
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static int get_nontrx_text_size() {
        return 18;
    }

    public static String get_item_name(boolean plural) {
        return plural ? "Items" : "Item";
    }

    public static String get_date(String pattern) {
        // Turns config-style letters into SimpleDateFormat ones: Y becomes y, D becomes d, and m
        // becomes M. For example "YYYY/DD/mm" becomes "yyyy/dd/MM", year/day/month.
        return new SimpleDateFormat(pattern.replace("Y", "y").replace("D", "d").replace("m", "M")).format(new Date());
    }

    public static String get_time(String pattern) {
        // A null or empty pattern defaults to "HH:mm:ss". M becomes m and S becomes s, so
        // "HH:MM:SS" becomes "HH:mm:ss".
        if (pattern == null || pattern.isEmpty()) {
            pattern = "HH:mm:ss";
        }
        return new SimpleDateFormat(pattern.replace("M", "m").replace("S", "s")).format(new Date());
    }

    public static String get_ipaddress(boolean ipv4) {
        try {
            // Returns the first non-loopback address of the requested family, in the order the
            // interfaces are listed. The result is "" when none is found or the lookup throws.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && (a instanceof Inet4Address) == ipv4) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("DCCERR", "get_ipaddress:" + ex.getMessage());
        }
        return "";
    }

    ///////////////////////////////////////
    //   OPTIONS MENU
    ///////////////////////////////////////
    public static void setup_options_menu() {
        // mainmenu is null until the options menu has been created, and then there is nothing to
        // update.
        if (mainmenu == null) {
            return;
        }
        // A transaction is open while current_transaction_index is not -1, and a user is logged in
        // while user is non-empty.
        boolean in_trx = current_transaction_index > -1;
        boolean logged_in = user.length() > 0;
        // Transmit is offered only while any .trx, image or .sqltrx file is waiting on the device.
        boolean files = get_num_trxfiles_on_device() > 0 || get_num_images_saved() > 0 || get_num_sqltrxfiles_on_device() > 0;
        show_menu_item(R.id.transmit, files);
        show_menu_item(R.id.clear, in_trx && collected_db != null);
        show_menu_item(R.id.reset, in_trx);
        show_menu_item(R.id.viewcollecteddb, in_trx && collected_db != null);
        show_menu_item(R.id.viewmemdb, in_trx && memdb != null);
        show_menu_item(R.id.vieworderdb, in_trx && order != null);
        show_menu_item(R.id.printmanager, printers_exist || bt_printers_exist);
        show_menu_item(R.id.reprint, in_trx && prn_mgr != null && prn_mgr.selected_printer != null);
        show_menu_item(R.id.scantest, true);
        show_menu_item(R.id.sysinfo, true);
        show_menu_item(R.id.configuration, true);
        show_menu_item(R.id.help, true);
        show_menu_item(R.id.admin, true);
        // The admin-only items appear only in admin mode; admin transmit also needs an open
        // transaction and a logged-in user.
        show_menu_item(R.id.adminprovision, admin_mode);
        show_menu_item(R.id.adminselecthost, admin_mode);
        show_menu_item(R.id.adminviewimagefiles, admin_mode);
        show_menu_item(R.id.adminxmit, admin_mode && in_trx && logged_in);
        // The same Admin item switches admin mode on and off, so its title shows which way it
        // goes.
        MenuItem admin = mainmenu.findItem(R.id.admin);
        if (admin != null) {
            admin.setTitle(admin_mode ? "Leave Admin" : "Admin");
        }
    }

    private static void show_menu_item(int id, boolean visible) {
        // Ids missing from the inflated menu are ignored.
        MenuItem item = mainmenu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    ///////////////////////////////////////
    //   CONFIGURATION
    ///////////////////////////////////////
    //   company.txt: "Company = <code>" and "Product = <folder>" lines
    public static String parse_company_data(String[] recs) {
        // Both keys must appear; a later line of the same key overrides an earlier one. Only the
        // Product value is stored, in product.
        String c = "";
        String p = "";
        for (String rec : recs) {
            // The limit of 2 keeps any further "=" inside the value.
            String[] kv = rec.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("Company")) {
                c = kv[1].trim();
            }
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("Product")) {
                p = kv[1].trim();
            }
        }
        if (c.isEmpty() || p.isEmpty()) {
            return "!Company file has no Company/Product!";
        }
        product = p;
        return "OK";
    }

    //   dcp_shell.txt: "Key = Value" lines in [Settings], [Field] and [Transaction] sections
    public static String parse_handheld_menu_data(String[] recs) {
        ArrayList<DCPfields> flds = new ArrayList<DCPfields>();
        ArrayList<DCPtransaction> trxs = new ArrayList<DCPtransaction>();
        ArrayList<DCPtransactiondata> datas = new ArrayList<DCPtransactiondata>();
        Map<String, String> settings = new HashMap<String, String>();
        ArrayList<String[]> scripts = new ArrayList<String[]>();
        String section = "";
        DCPfields f = null;
        DCPtransaction t = null;
        DCPtransactiondata d = null;
        try {
            for (int i = 0; i < recs.length; i++) {
                String rec = recs[i].trim();
                // Blank lines and lines starting with "#" are skipped everywhere.
                if (rec.isEmpty() || rec.startsWith("#")) {
                    continue;
                }
                if (rec.startsWith("[")) {
                    // Headers are upper-cased, so "[field]" and "[Field]" both work.
                    section = rec.toUpperCase();
                    if (section.equals("[FIELD]")) {
                        flds.add(f = new DCPfields());
                    } else if (section.equals("[TRANSACTION]")) {
                        trxs.add(t = new DCPtransaction());
                        datas.add(d = new DCPtransactiondata());
                    } else if (!section.equals("[SETTINGS]")) {
                        return "!Line " + (i + 1) + ": unknown section " + rec;
                    }
                    continue;
                }
                // The limit of 2 keeps any "=" in the value, for example "Env = a=b".
                String[] kv = rec.split("=", 2);
                if (kv.length != 2) {
                    return "!Line " + (i + 1) + ": not Key = Value: " + rec;
                }
                // Keys are matched in lower case; values keep their case and are only trimmed.
                String key = kv[0].trim().toLowerCase();
                String val = kv[1].trim();
                if (section.equals("[SETTINGS]")) {
                    settings.put(key, val);
                } else if (section.equals("[FIELD]")) {
                    set_field_key(f, key, val);
                } else if (section.equals("[TRANSACTION]")) {
                    if (key.equals("script")) {
                        //   Script = <field>;<event>;<line>
                        String[] p = val.split(";", 3);
                        scripts.add(new String[]{p[0], t.name + ";" + p[1], p.length > 2 ? p[2] : "", String.valueOf(trxs.size() - 1)});
                    } else {
                        set_transaction_key(t, d, key, val);
                    }
                } else {
                    return "!Line " + (i + 1) + ": outside a section: " + rec;
                }
            }
        } catch (Exception ex) {
            return "!Config error:" + ex.getMessage();
        }
        Map<String, DCPfields> fmap = new HashMap<String, DCPfields>();
        // If two fields share a name, the later definition wins in fmap.
        for (DCPfields fl : flds) {
            fmap.put(fl.name, fl);
        }
        // Every Field line in a transaction must name a defined field, which lets later code read
        // fields.get(name) without a null check.
        for (DCPtransaction tr : trxs) {
            for (String n : tr.field_names) {
                if (!fmap.containsKey(n)) {
                    return "!Transaction " + tr.name + " uses undefined field " + n;
                }
            }
        }
        //   a signature field with the edit flag "*" is required
        for (int i = 0; i < trxs.size(); i++) {
            for (String n : trxs.get(i).field_names) {
                // The |= keeps the flag true once any required signature field is found.
                datas.get(i).signature_required |= fmap.get(n).field_type.equalsIgnoreCase("H") && trxs.get(i).get_field_edits(n).contains("*");
            }
        }
        for (String[] s : scripts) {
            // For a Device script the event after ";" forms the key, so "Receive;OnLogin" is
            // stored as "Device OnLogin" on the transaction at the saved index.
            if (s[0].equals("Device")) {
                DCPtransaction tr = trxs.get(Integer.parseInt(s[3]));
                tr.device_scripts.put("Device " + s[1].substring(s[1].indexOf(";") + 1), append(tr.device_scripts.get("Device " + s[1].substring(s[1].indexOf(";") + 1)), s[2]));
                continue;
            }
            DCPfields fl = fmap.get(s[0]);
            if (fl == null) {
                return "!Script for undefined field " + s[0];
            }
            // Field scripts keep the full "<trx name>;<event>" key, so the same field can have
            // different scripts in different transactions.
            fl.scripts.put(s[1], append(fl.scripts.get(s[1]), s[2]));
        }
        // Publishing starts here, after all checks have passed.
        field = flds.toArray(new DCPfields[0]);
        gps_fields_exist = false;
        for (DCPfields fl : flds) {
            // Set when any defined field is of type W or GPSLOC, whether or not a transaction uses
            // it; load_config_local creates dccloc from this flag.
            gps_fields_exist |= fl.field_type.equalsIgnoreCase("W") || fl.field_type.equalsIgnoreCase("GPSLOC");
        }
        fields = fmap;
        transaction = trxs.toArray(new DCPtransaction[0]);
        transaction_data = datas.toArray(new DCPtransactiondata[0]);
        // Settings are applied last, after the new fields and transactions are in place.
        apply_settings(settings);
        return "OK";
    }

    private static String[] append(String[] lines, String line) {
        // Copies into an array one longer, or starts a one-element array when the key has no lines
        // yet.
        lines = lines == null ? new String[1] : Arrays.copyOf(lines, lines.length + 1);
        lines[lines.length - 1] = line;
        return lines;
    }

    private static void set_field_key(DCPfields f, String key, String val) {
        switch (key) {
            // A Caption line before Name is kept; a Caption line after Name replaces the caption
            // copied from the name.
            case "name": f.name = val; if (f.caption.isEmpty()) f.caption = val; break;
            case "caption": f.caption = val; break;
            case "type": f.field_type = val; break;
            case "length": f.length = Integer.parseInt(val); break;
            case "pattern": f.pattern = val; break;
            case "prefix": f.prefix = val; break;
            case "dataedit": f.data_edit = val; break;
            case "default": f.default_value = val; break;
            case "lookup": f.lookup = val; break;
            case "keypad": f.v_keypad = val; break;
            case "lines": f.lines = Integer.parseInt(val); break;
            // An unknown field key throws, and the whole parse fails with "!Config error:".
            default: throw new IllegalArgumentException("unknown field key " + key);
        }
    }

    private static void set_transaction_key(DCPtransaction t, DCPtransactiondata d, String key, String val) {
        // The "|"-separated list is only used by the Devices key.
        String[] list = val.isEmpty() ? new String[0] : val.split("\\|");
        switch (key) {
            case "name": t.name = val; break;
            case "type": t.type = transaction_types.valueOf(val); break;
            case "action": t.action = transaction_action.valueOf(val); break;
            case "status": t.status = val; break;
            case "devices": t.eligible_devices = list; break;
            case "sourcefile": t.source_file = val; break;
            case "searchfield": t.source_file_search_field = val; break;
            case "targetfile": t.target_file = val; break;
            case "printers": t.printers = val; break;
            case "review": t.review = val; break;
            case "reviewdatatype": t.review_datatype = val; break;
            case "textsize": t.standard_text_size = val; break;
            case "textboxcolor": t.textbox_background_color = val; break;
            case "transmitorder": t.field_transmit_order = val.split(","); break;
            case "primarykeys": t.primary_keys = val; break;
            // Each Sql line adds another statement instead of replacing the last one.
            case "sql": t.sql.add(val); break;
            case "sqlsourcedb": d.sqlsourcedb = val; break;
            case "sqlsourcelookup": d.sqlsourcelookup = val; break;
            case "field":
                //   Field = <name>[,<edits>]
                String[] p = val.split(",");
                t.field_names.add(p[0].trim());
                d.field_name.add(p[0].trim());
                t.data_field_edit.add(p.length > 1 ? p[1].trim() : "RW");
                break;
            case "button":
                //   Button = <caption>[/<signed caption>],<action>
                String[] b = val.split(",");
                t.buttons.add(b[0].trim());
                t.button_actions.add(b.length > 1 ? b[1].trim() : b[0].trim());
                // contains checks every action added so far, so once set the flag stays true.
                t.submit_button_present |= t.button_actions.contains("Submit");
                t.complete_button_present |= t.button_actions.contains("Complete");
                break;
            case "env":
                //   Env = <name>=<value>
                String[] e = val.split("=", 2);
                d.envvars.put(e[0].trim().toLowerCase(), e.length > 1 ? e[1].trim() : "");
                break;
            default: throw new IllegalArgumentException("unknown transaction key " + key);
        }
    }

    private static void apply_settings(Map<String, String> s) {
        // An absent setting reads as "" through get.
        skip_main_menu = dcc.str.get_boolean_value(get(s, "skipmainmenu"));
        autologin = dcc.str.get_boolean_value(get(s, "autologin"));
        autologin_user = get(s, "autologinuser");
        voice_prompting = get(s, "voiceprompting");
        // Without a VoiceLanguage setting the current voice_language is kept.
        if (!get(s, "voicelanguage").isEmpty()) {
            voice_language = get(s, "voicelanguage");
        }
        admin_password = get(s, "adminpassword");
        locations = split(get(s, "locations"));
        // The lists are wrapped in new ArrayLists because Arrays.asList returns a fixed-size list.
        files_to_load = new ArrayList<String>(Arrays.asList(split(get(s, "filestoload"))));
        format_files = new ArrayList<String>(Arrays.asList(split(get(s, "formatfiles"))));
        symbologies = split(get(s, "symbologies"));
        //   the device monitor: DeviceMonitor turns it on, MonitorEvents names the events it stores
        if (dccmon != null) {
            // MonitorEvents is split on "|" and each event name is matched exactly, case included.
            java.util.List<String> events = Arrays.asList(split(get(s, "monitorevents")));
            dccmon.active = dcc.str.get_boolean_value(get(s, "devicemonitor"));
            dccmon.drops = events.contains("Drops");
            dccmon.wifi_drops = events.contains("WifiDrops");
            dccmon.wifi_weak_signal = events.contains("WifiWeakSignal");
            dccmon.logins = events.contains("Logins");
            dccmon.app_errors = events.contains("AppErrors");
            dccmon.code_errors = events.contains("CodeErrors");
        }
        // An absent UpcService sets the URL to "".
        upc_info.upcdatabase_url = get(s, "upcservice");
        //   the speech and the camera scanner, made at start, take the configuration's language and symbologies
        if (dcc_speech != null) {
            dcc_speech.set_language(voice_language);
        }
        if (dcclaser != null) {
            dcclaser.enable_symbologies(symbologies);
        }
        apply_printers(split(get(s, "printers")));
    }

    //   Printers = <name>,<manufacturer>,<IP|Bluetooth>,<address>|...  (IP address "a.b.c.d:port");
    //   they replace prn_mgr's printers, a printer that is refused is logged and left out
    private static void apply_printers(String[] entries) {
        // The old list and all three flags are reset first, so a configuration without printers
        // leaves none. The flags then reflect only the printers that were accepted.
        prn_mgr.printers.clear();
        printers_exist = ip_printers_exist = bt_printers_exist = false;
        for (String e : entries) {
            String[] c = e.split(",");
            String r = c.length == 4 ? prn_mgr.add_printer(c[0].trim(), c[1].trim(), c[2].trim(), c[3].trim()) : "!Not name,manufacturer,comm,address";
            if (r.startsWith("!")) {
                Log.e("DCCERR", "Printer " + e + ": " + r);
                continue;
            }
            printers_exist = true;
            // The comm part is compared ignoring case, so "ip" also counts as an IP printer.
            ip_printers_exist |= c[2].trim().equalsIgnoreCase("IP");
            bt_printers_exist |= c[2].trim().equalsIgnoreCase("Bluetooth");
        }
    }

    private static String get(Map<String, String> s, String key) {
        // Turns a missing setting into "", so callers never see null.
        String v = s.get(key);
        return v == null ? "" : v;
    }

    private static String[] split(String v) {
        // An empty value gives an empty array, not {""}, so an absent list setting adds no blank
        // entry.
        return v.isEmpty() ? new String[0] : v.split("\\|");
    }

    //   reads the saved company and configuration files
    public static String load_config_local() {
        // A first line starting with "!" is taken as a failed read, the convention this file uses
        // with Filefuncs.read_file.
        String[] recs = Filefuncs.read_file(system_storage + "dcp_shell.txt");
        if (recs.length > 0 && recs[0].startsWith("!")) {
            return "!No local configuration!";
        }
        String result = Filefuncs.get_company_and_product_from_company_file();
        if (result.startsWith("!")) {
            return result;
        }
        // A parse failure keeps the detail without its "!" in msg and returns the fixed
        // "!CRITICALERROR".
        result = parse_handheld_menu_data(recs);
        if (result.startsWith("!")) {
            msg = "Configuration error! " + result.substring(1);
            return "!CRITICALERROR";
        }
        read_fences(local_storage + "Fences.csv");
        //   the SQL connections of the last download, for a start without the host
        parse_sql_connections(Filefuncs.read_file(local_storage + "/Destinations.txt.aenc"));
        // dccloc is created only once, and only when the configuration defines GPS fields.
        if (gps_fields_exist && dccloc == null) {
            dccloc = new DCCLoc(app);
        }
        return "OK";
    }

    //   Fences.csv (downloaded from GEOFences/): a header line, then one corner a line,
    //   "<fence>,<lat>,<lng>", each fence's corners in order.  No file, or a bad line (logged),
    //   means no fences.
    private static void read_fences(String file) {
        // fences is replaced with an empty map before reading, so a missing or bad file leaves no
        // fences. LinkedHashMap keeps the fences in file order.
        Map<String, PolygonOptions> f = new LinkedHashMap<String, PolygonOptions>();
        fences = f;
        String[] recs = Filefuncs.read_file(file);
        if (recs.length > 0 && recs[0].startsWith("!")) {
            return;
        }
        // Starting at index 1 skips the header line.
        for (int i = 1; i < recs.length; i++) {
            if (recs[i].trim().isEmpty()) {
                continue;
            }
            String[] cols = recs[i].split(",");
            LatLng corner;
            // A missing column or a non-numeric coordinate throws here. For example, "Yard,45.1"
            // has no third column, so the error is logged and every fence read so far is dropped.
            try {
                corner = new LatLng(Double.parseDouble(cols[1].trim()), Double.parseDouble(cols[2].trim()));
            } catch (Exception ex) {
                Log.e("DCCERR", "Fences.csv line " + (i + 1) + ": " + recs[i]);
                f.clear();
                return;
            }
            // Corners are grouped by fence name, so a fence's lines need not be next to each
            // other, but their order sets the polygon's corner order.
            if (!f.containsKey(cols[0].trim())) {
                f.put(cols[0].trim(), new PolygonOptions());
            }
            f.get(cols[0].trim()).add(corner);
        }
    }

    //   SQL/Destinations.txt.aenc (decrypted): one connection a line, "<name>,<engine>,<connection
    //   string>", the .NET connection string with "~" for each ","; callers read element [2]
    public static void parse_sql_connections(String[] lines) {
        // Existing connections are dropped first, so a failed read leaves none.
        sql_connections.clear();
        if (lines.length > 0 && lines[0].startsWith("!")) {
            Log.e("DCCERR", "Destinations.txt.aenc: " + lines[0]);
            return;
        }
        for (String line : lines) {
            String[] parts = line.split(",");
            // Lines with fewer than three comma parts are skipped. A repeated name replaces the
            // earlier entry, and the whole split array is kept.
            if (parts.length >= 3) {
                sql_connections.put(parts[0], parts);
            }
        }
    }

    ///////////////////////////////////////
    //   USERS
    ///////////////////////////////////////
    //   Localusers.txt lines: <user>,<password>,<full name>,<company code>
    public static String authenticate_user(String u, String pwd) {
        // A first line starting with "!" is taken as a failed read.
        String[] recs = Filefuncs.read_file(system_storage + "Localusers.txt.enc");
        if (recs.length > 0 && recs[0].startsWith("!")) {
            return "!No users on device!";
        }
        for (String rec : recs) {
            String[] cols = rec.split(",");
            // The first line whose user matches, trimmed and ignoring case, and whose company code
            // matches company exactly decides the result. Lines with fewer than four columns are
            // skipped.
            if (cols.length >= 4 && cols[0].trim().equalsIgnoreCase(u.trim()) && cols[3].equals(company)) {
                // With autologin on, the configured autologin user passes with a fixed password
                // string instead of the stored one.
                boolean auto = autologin && pwd.equals("~51773") && u.equalsIgnoreCase(autologin_user);
                if (auto || cols[1].equals(pwd)) {
                    return "OK";
                }
                return "!Wrong password!";
            }
        }
        return "!Unknown user!";
    }

    public static void perform_login(String u, String pwd) {
        // Runs Commfuncs.download_all_files_task with the mode "LOGIN+LOOKUP", an empty second
        // argument, then the user and password. The overridden onPostExecute runs the task's own
        // handling first.
        new Commfuncs.download_all_files_task() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                //   a login that passed is a device monitor event
                if (!result.startsWith("!")) {
                    dccmon.add_event(dccmon.LOGIN, "Login", "User:" + user);
                }
            }
        }.execute("LOGIN+LOOKUP", "", u, pwd);
    }

    public static void clean_for_log_out() {
        // Clears the session state only; the parsed configuration and the files waiting to be sent
        // stay.
        user = "";
        passwd = "";
        current_user = null;
        admin_mode = false;
        trx_screens.clear();
        tmenu = null;
        current_transaction_index = -1;
        collected_db = null;
        memdb = null;
        order = null;
        if (dccmon != null) {
            dccmon.username = "NONE";
        }
    }

    ///////////////////////////////////////
    //   TRANSACTIONS
    ///////////////////////////////////////
    public static boolean is_batch_trx(int trx_index) {
        // -1 means no transaction and is never a batch; any other index must lie within
        // transaction.
        return trx_index > -1 && transaction[trx_index].type == transaction_types.Batch;
    }

    public static int get_field_num(String field_name) {
        // Searches the global field definitions in config order, matching names case-sensitively;
        // -1 when nothing is loaded or the name is not found.
        if (field == null) {
            return -1;
        }
        for (int i = 0; i < field.length; i++) {
            if (field[i].name.equals(field_name)) {
                return i;
            }
        }
        return -1;
    }

    public static int get_field_num_in_trx(DCPtransaction t, String name) {
        // The field's position in this transaction's Field lines, or -1 when the transaction does
        // not use it.
        return t.field_names.indexOf(name);
    }

    public static String gettrxfilename() {
        // For example "<devid>-20xx0101-101500-123.trx"; the milliseconds keep names from clashing
        // within a second.
        return devid + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".trx";
    }

    private static int count_files(String dir) {
        // File.list returns null for a missing folder, which counts as 0. Subfolders are counted
        // as entries too.
        String[] list = new File(dir).list();
        return list == null ? 0 : list.length;
    }

    public static int get_num_trxfiles_on_device() {
        return count_files(trx_dir);
    }

    public static int get_num_images_saved() {
        return count_files(img_dir);
    }

    public static int get_num_sqltrxfiles_on_device() {
        return count_files(sql_trx_dir);
    }

    public static int get_num_transactions_saved() {
        return get_num_trxfiles_on_device();
    }

    //   replaces each [Field] with the current transaction's value of that field
    public static String insert_values(String text, String x) {
        // With no open transaction the text comes back unchanged; placeholders naming no stored
        // value stay as written.
        if (current_transaction_index < 0) {
            return text;
        }
        for (Map.Entry<String, String> e : trxdata().values.entrySet()) {
            // For example, "PO[OrderNo]" with OrderNo = "123" becomes "PO123". A null value is
            // replaced by "".
            text = text.replace("[" + e.getKey() + "]", e.getValue() == null ? "" : e.getValue());
        }
        return text;
    }

    public static String insert_values(String sql, String field_name, String field_value) {
        // The given field's placeholder is filled first, so field_value wins over any stored value
        // for that field.
        return insert_values(sql.replace("[" + field_name + "]", field_value), "");
    }

    //   copies the screen's values into the transaction data; rawdata is the transmit order row
    public static int getxactdatafromtrx(int trx_index) {
        // -1 means nothing was read, with no transaction index or no current screen; otherwise the
        // result is the number of controls copied.
        if (trx_index < 0 || curr_scr == null) {
            return -1;
        }
        DCPtransactiondata d = transaction_data[trx_index];
        int n = 0;
        for (Control ctl : curr_scr.controls) {
            //   the RFID field's value comes from the reader (dcc_and_rfid.process_tag), not the screen
            if (!d.field_name.contains(ctl.name) || ctl.name.equals(d.get_env_var("DCCrfid"))) {
                continue;
            }
            // A text box gives its text and a spinner its selected item ("" when none); controls
            // with neither are skipped.
            if (ctl.et != null) {
                d.values.put(ctl.name, ctl.et.getText().toString());
                n++;
            } else if (ctl.sp != null) {
                d.values.put(ctl.name, ctl.sp.getSelectedItem() == null ? "" : ctl.sp.getSelectedItem().toString());
                n++;
            }
        }
        // rawdata is rebuilt even when no control was copied, from whatever values are stored.
        d.rawdata = dcc.str.join(xmit_values(trx_index), ",");
        return n;
    }

    private static String[] xmit_values(int trx_index) {
        String[] order = transaction[trx_index].field_transmit_order;
        String[] vals = new String[order.length];
        for (int i = 0; i < order.length; i++) {
            // A field in the transmit order that has no value yields "", which keeps the columns
            // aligned.
            String v = transaction_data[trx_index].values.get(order[i]);
            vals[i] = v == null ? "" : v;
        }
        return vals;
    }

    //   DataEdit rules: Upper, Lower, Trim
    public static String get_field_edit_results(String data_edit, String value) {
        // The rule names are compared ignoring case; any other rule returns the value unchanged.
        if (data_edit.equalsIgnoreCase("Upper")) {
            return value.toUpperCase();
        }
        if (data_edit.equalsIgnoreCase("Lower")) {
            return value.toLowerCase();
        }
        if (data_edit.equalsIgnoreCase("Trim")) {
            return value.trim();
        }
        return value;
    }

    //   the pattern is a regular expression the whole value must match
    public static String is_field_data_valid(String pattern, String value) {
        try {
            // String.matches needs the whole value to match, so the pattern "[0-9]{3}" accepts
            // "123" but not "1234". An invalid expression throws PatternSyntaxException and is
            // reported as an invalid pattern.
            return value.matches(pattern) ? "OK" : "!Invalid value:" + value;
        } catch (Exception ex) {
            return "!Invalid pattern:" + pattern;
        }
    }

    public static String run_field_script(int field_index, String key) {
        // The key is "<trx name>;<event>"; a field without that script returns "OK|", the same as
        // a script with nothing to report.
        String[] lines = field[field_index].scripts.get(key);
        if (lines == null) {
            return "OK|";
        }
        // The part after ";" (the event) becomes the script name.
        return run_script(lines, "Field", field[field_index].name, key.substring(key.indexOf(";") + 1));
    }

    public static String run_device_script(String name) {
        // name must be the full "Device <event>" key under which the parse stored it.
        String[] lines = trx().device_scripts.get(name);
        if (lines == null) {
            return "OK|";
        }
        return run_script(lines, "Device", "", name);
    }

    private static String run_script(String[] lines, String type, String field_name, String script_name) {
        // A new script object is built for every run. Values are inserted from the transaction
        // before compiling, and the first compile error stops it before anything runs.
        DCCScript script = new DCCScript(app, lines);
        script.name = script_name;
        script.set_execution_info(type, trx().name, field_name, script_name, enter_pressed);
        script.insert_values_from_trx();
        script.compile_all();
        if (script.error_list.size() > 0) {
            return "!" + script.error_list.get(0);
        }
        return script.run();
    }

    //   system fields: type U = user, I = device id
    public static void update_all_system_fields() {
        set_fields_of_type("U", user);
        set_fields_of_type("I", devid);
    }

    //   date/time stamps: type D = date, T = time, in the field's pattern
    public static void update_all_date_time_fields() {
        // fields.get cannot return null here, because the parse rejects transactions that use
        // undefined fields.
        for (Object n : trxdata().field_name) {
            DCPfields f = fields.get(n.toString());
            if (f.field_type.equalsIgnoreCase("D")) {
                // Without a pattern the date is formatted as "yyyy/MM/dd".
                trxdata().set_field_data(f.name, get_date(f.pattern.isEmpty() ? "yyyy/MM/dd" : f.pattern));
            }
            if (f.field_type.equalsIgnoreCase("T")) {
                // get_time uses "HH:mm:ss" when the pattern is empty.
                trxdata().set_field_data(f.name, get_time(f.pattern));
            }
        }
    }

    //   constant fields: type X = its default value
    public static void insert_constant_values() {
        for (Object n : trxdata().field_name) {
            DCPfields f = fields.get(n.toString());
            if (f.field_type.equalsIgnoreCase("X")) {
                trxdata().set_field_data(f.name, f.default_value);
            }
        }
    }

    public static void insert_constant_values_into_collected_db() {
        for (Object n : trxdata().field_name) {
            DCPfields f = fields.get(n.toString());
            // Only constant fields that are columns of the scans, meaning those in the transmit
            // order, are written into collected_db.
            if (f.field_type.equalsIgnoreCase("X") && Arrays.asList(trx().field_transmit_order).contains(f.name)) {
                collected_db.set_column_items(f.name, f.default_value, "", "");
            }
        }
    }

    private static void set_fields_of_type(String type, String value) {
        for (Object n : trxdata().field_name) {
            DCPfields f = fields.get(n.toString());
            if (f.field_type.equalsIgnoreCase(type)) {
                trxdata().set_field_data(f.name, value);
            }
        }
    }

    //   the request lines a .trx file starts with (the layout Commfuncs.get_serial_number writes)
    private static ArrayList<String> request_header(String name, String type, String arg) {
        ArrayList<String> rec = new ArrayList<String>();
        // Builds 18 lines in a fixed order. The version line starts with "~", company stands in
        // for an empty location, and four lines are left empty after the ","-delimiter line.
        rec.add("~" + version);
        rec.add(company);
        rec.add(location.isEmpty() ? company : location);
        rec.add(user);
        rec.add(devid);
        rec.add(get_ipaddress(true));
        // "YYYY-DD-MM" becomes "yyyy-dd-MM" in get_date, and "HH:MM:SS" becomes "HH:mm:ss" in
        // get_time.
        rec.add(get_date("YYYY-DD-MM") + " " + get_time("HH:MM:SS"));
        rec.add(name);
        rec.add(type);
        rec.add(arg);
        rec.add("");
        rec.add("comma_delimited_text");
        rec.add(",");
        rec.add("");
        rec.add("");
        rec.add("");
        rec.add("");
        rec.add("");
        return rec;
    }

    //   writes the current transaction (a batch: all its scans) as a .trx file into trx_dir
    public static String post() {
        int i = current_transaction_index;
        if (i < 0) {
            return "!No transaction!";
        }
        DCPtransaction t = transaction[i];
        // A PrintLabel transaction returns the print result and writes no .trx file.
        if (t.type == transaction_types.PrintLabel) {
            //   a PrintLabel transaction prints its TransmitOrder fields ([1], [2], ...) with the
            //   format its LabelFormat env names, on the selected printer
            if (prn_mgr.selected_printer == null) {
                return "!No printer selected!";
            }
            return print_label(prn_mgr.selected_printer.name, transaction_data[i].get_env_var("LabelFormat"), xmit_values(i));
        }
        // TargetFile may contain [Field] placeholders, filled from the current values.
        ArrayList<String> rec = request_header(t.name, t.type.toString(), insert_values(t.target_file, ""));
        rec.add(dcc.str.join(t.field_transmit_order, ","));
        if (is_batch_trx(i)) {
            // An empty batch is refused before any file is written.
            if (collected_db == null || collected_db.get_row_count() < 1) {
                return "!No " + get_item_name(true) + " to post!";
            }
            rec.addAll(Arrays.asList(collected_db.toStringArray(false)));
        } else {
            rec.add(transaction_data[i].rawdata);
        }
        // A failed write returns before SQL runs or anything is cleared, so the scans stay on the
        // device.
        String result = Filefuncs.write_file(trx_dir + gettrxfilename(), rec, false);
        if (result.startsWith("!")) {
            return result;
        }
        if (t.sql.size() > 0) {
            //   the SQL statements run in the background (kept as .sqltrx when the database is down);
            //   a batch waits for them, since its rows are cleared below
            sql_asynctask = new Commfuncs.execute_sql_commands_task();
            sql_asynctask.execute("TRX");
            if (is_batch_trx(i)) {
                try {
                    // get() blocks the calling thread until the SQL task finishes; a failure or
                    // interruption is returned as an error, and the rows are then not cleared.
                    sql_asynctask.get();
                } catch (Exception ex) {
                    return "!" + ex.getMessage();
                }
            }
        }
        if (is_batch_trx(i)) {
            //   the scans and the order they were counted against are done
            collected_db.clear();
            // The disk backup of the scans is deleted as well, since the rows are now in the .trx
            // file.
            new File(backup_file()).delete();
            order = null;
        }
        // false keeps the image files for sending, and keeps the values of retained photo and
        // signature fields for the next entry.
        transaction_data[i].clear_img_values(false);
        return "Transaction Posted!";
    }

    public static String add_batch_trx_record() {
        // The row holds the current values in transmit order; a refused row returns add's "!"
        // message.
        String r = collected_db.add(trx().field_transmit_order, xmit_values(current_transaction_index), "", "");
        if (r.startsWith("!")) {
            return r;
        }
        // For example, "Item Added! Total:3" after the third row.
        return get_item_name(false) + " Added! Total:" + collected_db.get_row_count();
    }

    private static String backup_file() {
        // One backup file per transaction name, so batches of different transactions do not
        // overwrite each other.
        return local_storage + trx().name + "_Backup.csv";
    }

    public static void backup_trx_to_disk() {
        collected_db.save_to(backup_file(), false, true);
    }

    public static String restore_trx_from_disk() {
        // A missing backup is reported rather than loaded as an empty table.
        if (!new File(backup_file()).exists()) {
            return "!No backup";
        }
        String r = collected_db.load_table(backup_file());
        if (r.startsWith("!")) {
            return r;
        }
        return "Restored " + collected_db.get_row_count() + " " + get_item_name(true);
    }

    public static boolean is_sourcefile_for_checking_duplicate_append() {
        // Always false, so callers never treat the source file as a duplicate check on append.
        return false;
    }

    //   the DCCrfid field's tag, less its DCCrfiddataprefix (default "H", \0 for none), decoded
    //   as an SGTIN-96 EPC: its GTIN-14, or "!" and why it is no EPC
    public static String parse_epc_value() {
        // The env DCCrfid names the field that holds the tag; tag is null when that field has no
        // value.
        String tag = trxdata().values.get(trxdata().get_env_var("DCCrfid"));
        String prefix = trxdata().get_env_var("DCCrfiddataprefix");
        if (prefix.isEmpty()) {
            prefix = "H";
        } else if (prefix.equals("\\0")) {
            prefix = "";
        }
        // A null tag gives "!Not an EPC:null".
        if (tag == null || !tag.startsWith(prefix)) {
            return "!Not an EPC:" + tag;
        }
        // The prefix is stripped before decoding, and "GTIN14" asks the decoder for a GTIN-14.
        return new epc_dencoding().decode_tag_to_upc(tag.substring(prefix.length()), "GTIN14");
    }

    //   the base name of an order's files (callers add "-status.csv" / "-scans.csv"): the
    //   Orderques value with each [Field] replaced by the field's value, e.g. "PO[OrderNo]"
    public static String get_order_filename(String orderques) {
        return insert_values(orderques, "");
    }

    //   after a scan was added to an open order: "Order Complete!" once every quantity is met,
    //   else the focus goes to the order's first part field for the next line (leaving the
    //   field whose OnExit script created the order without running that script again)
    public static void get_order_line() {
        if (order == null) {
            return;
        }
        // The status string is compared ignoring case.
        if (order.status().equalsIgnoreCase("Order Complete!")) {
            curr_scr.set_status_text("Order Complete!");
            sounds.good_beep.start();
            return;
        }
        // Field exit is switched off only while the focus moves, and switched back on at once.
        curr_scr.field_exit_enabled = false;
        curr_scr.set_control(order.part_number_fields[0], "FOCUS");
        curr_scr.field_exit_enabled = true;
    }

    //   variance allowed: the order's missing items (header + rows of order.get_underage())
    //   become collected_db rows, matched to its columns by name, so they post with the scans
    public static void add_underage(String[] underage) {
        // Index 0 is the header, so the loop starts at 1 and adds each missing item as a row.
        for (int i = 1; i < underage.length; i++) {
            collected_db.add(underage[0], underage[i], "", "");
        }
    }

    //   fills the label format <format>.fmt (downloaded from DataFiles/Formats/) with the values,
    //   [1] the first, and sends it RAW to the printer; the stream is kept for Reprint
    public static String print_label(String printer, String format, String[] values) {
        dcc_prn p = prn_mgr.get_printer(printer);
        if (p == null) {
            return "!Printer not found (" + printer + ")";
        }
        // A missing format file gives null and is reported by name.
        byte[] fmt = Filefuncs.read_file_to_bytes(local_storage + format + ".fmt");
        if (fmt == null) {
            return "!Format not found (" + format + ")";
        }
        String label = new String(fmt);
        // Placeholders are numbered from 1, so values[0] fills "[1]". Placeholders with no value
        // stay in the label.
        for (int i = 0; i < values.length; i++) {
            label = label.replace("[" + (i + 1) + "]", values[i]);
        }
        // The filled label is kept before printing, so Reprint can send it again even if this
        // print fails.
        prn_mgr.last_print_stream = label;
        p.print(activity, app, "RAW", label, false);
        // Blocks until the printer reports back; the first error recorded wins.
        p.wait_for_print();
        if (p.errs.size() > 0) {
            return "!Print Error:" + p.errs.get(0);
        }
        return p.result_message;
    }

    //   makes a discovered device the current Bluetooth printer: it is bound to the selected
    //   Bluetooth printer (else the first one), which is selected; the device is remembered
    public static void set_bt_printer_address(String mac) {
        dcc_prn p = prn_mgr.selected_printer;
        // A selected printer that is not Bluetooth is passed as an empty name. When the binding is
        // refused, nothing else changes.
        if (!prn_mgr.set_bluetooth_printer(p != null && p.is_bluetooth() ? p.name : "", mac)) {
            return;
        }
        prn_mgr.select_printer(mac);
        // The address and Bluetooth name are remembered, and the printer name is saved with
        // commit, which writes synchronously.
        set_remember_entry("BTPrinter", prn_mgr.selected_printer.address);
        set_remember_entry("BTPrintername", prn_mgr.selected_printer.bt_name);
        prefs.edit().putString("SelectedPrinter", prn_mgr.selected_printer.name).commit();
        if (print_manager != null) {
            print_manager.set_value("Selected", "Selected: " + prn_mgr.selected_printer.name);
        }
        // The menu is rebuilt so the print items reflect the new selection.
        setup_options_menu();
    }
}
