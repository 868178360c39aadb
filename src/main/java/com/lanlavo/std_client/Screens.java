/*
 * Builds one screen or dialog of the client from its upper-cased type. The constructor lays out a
 * title, a scrolling one-column table of controls, a button row and three status lines, then build
 * hands off to that type's builder, which adds rows through add_control and add_button into the
 * shared controls list. Taps come back to button_clicked, which picks an action by screen type and
 * button name. The rest works on that list: lookups by name or type, setting values, focus order
 * through the next/prev indices, reset, the review list box, the data review grids and saving
 * control states to disk. Status lines are updated on the main thread, so any thread may set them.
 */
package com.lanlavo.std_client;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.libraries.maps.GoogleMap;
import com.lanlavo.dccinventory.soft_trakker;
import com.lanlavo.dcclibrary.Signature;
import com.lanlavo.dccprnmgr.dcc_bt_utils;
import com.lanlavo.dccprnmgr.dcc_prn;
import com.lanlavo.excellegrid.excelle_grid;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

///////////////////////////////////////
//   SCREENS CLASS
//   One screen (or dialog) of the app: its controls in a table, its buttons, a status line and a
//   device status line.  The root view's tag is the upper-cased screen type, which BACK reads.
///////////////////////////////////////
public class Screens {
    /**
     * the root view, set once the constructor has built it; callers show this when the screen is
     * not a dialog.
     */
    public View result = null;
    /**
     * stays null unless the constructor was asked for a dialog; the ADMIN branch of button_clicked
     * and substitute_order_part call dismiss on it.
     */
    public Dialog dlg = null;
    /**
     * index of trx in DCCClientActivity.transaction, set by build_trx; for any other screen it
     * stays -1, and that makes the constructor restore current_transaction_index after building.
     */
    public int trx_num = -1;
    public String screen_name = "";
    public String screen_type = "";
    public ArrayList<Control> controls = new ArrayList<Control>();
    public String[] current_context_menu_item_fields_to_pass = new String[0];
    public TextView statustext = null;
    /**
     * set back to true by reset.
     */
    public boolean clean = true;
    public boolean clear_to_update_gps = false;
    /**
     * set to true again by a FOCUS action, by move_to_next and by reset.
     */
    public boolean field_exit_enabled = true;
    /**
     * with memdb_search_values, handed to the grid of a DATAREVIEW-MEMDB dialog to filter and
     * highlight rows.
     */
    public String memdb_search_fields = null;
    public String[] memdb_search_values = null;
    /**
     * both listeners are set only by build_print_manager when Bluetooth printers exist; on every
     * other screen they stay null.
     */
    public dcc_bt_utils.BluetoothEndDiscoverListener bt_end_discover = null;
    public dcc_bt_utils.BluetoothStartDiscoverListener bt_start_discover = null;

    private Context ctx;
    private LinearLayout root;
    private TableLayout table;
    private LinearLayout button_row;
    private TextView devicestatustext;
    private TextView progresstext;
    /**
     * trx and trxdata are null on screens that are not transaction screens, which is why the
     * methods that use trxdata check it first.
     */
    private Clientfuncs.DCPtransaction trx;
    private Clientfuncs.DCPtransactiondata trxdata;
    /**
     * only the transaction's own buttons, added by build_trx in the order of trx.buttons, so an
     * index into trx.button_actions is also an index here (set_button_text relies on that).
     */
    private ArrayList<Control> buttons = new ArrayList<Control>();
    private String search_text = "";
    //   the DATAREVIEW-* dialogs' grid
    private HorizontalScrollView grid = null;

    /**
     * caption is the title, type picks the builder and t/td are the transaction and its data, or
     * null for other screens. isDialog drops the title row and wraps the root in a Dialog.
     */
    public Screens(Context c, String caption, String type, Clientfuncs.DCPtransaction t, Clientfuncs.DCPtransactiondata td, boolean isDialog) {
        ctx = c;
        screen_name = caption;
        screen_type = type;
        trx = t;
        trxdata = td;
        root = new LinearLayout(c) {
            //   every touch on the screen also goes to the activity's gesture detector
            //   (DCCClientActivity.gestures.currentGesture: swipes, long press)
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (DCCClientActivity.mgesturedetector != null) {
                    DCCClientActivity.mgesturedetector.onTouchEvent(ev);
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setTag(type.toUpperCase());
        if (!isDialog) {
            TextView title = new TextView(c);
            title.setText(caption);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(Color.BLACK);
            title.setPadding(10, 10, 10, 10);
            root.addView(title);
        }
        table = new TableLayout(c);
        // lets the table's single column shrink to the screen width instead of growing past it
        // with wide rows.
        table.setColumnShrinkable(0, true);
        ScrollView sv = new ScrollView(c);
        sv.addView(table);
        // a height of 0 with weight 1 gives the scroll view all the height the button row and
        // status lines leave, so those stay pinned at the bottom.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        button_row = new LinearLayout(c);
        root.addView(button_row);
        // the three lines sit under the buttons in this order: progress, status, device status.
        progresstext = add_line(Color.BLUE);
        statustext = add_line(Color.BLACK);
        devicestatustext = add_line(Color.DKGRAY);
        // build_trx and build_print_manager change the global current transaction index; it is
        // saved here so a screen that did not become a transaction screen puts it back.
        int save_index = DCCClientActivity.current_transaction_index;
        // a builder that throws leaves whatever rows it added, and the error shows in red because
        // of the "!" prefix.
        try {
            build(type.toUpperCase());
        } catch (Exception e) {
            DCCClientActivity.deverr("Screens", "Could not build " + type, e);
            set_status_text("!" + e.getMessage());
        }
        if (trx_num < 0) {
            DCCClientActivity.current_transaction_index = save_index;
        }
        // the focus chain can only be linked once every control has been added.
        update_field_order();
        result = root;
        if (isDialog) {
            dlg = new Dialog(c);
            dlg.setTitle(caption);
            dlg.setContentView(root);
        }
    }

    /**
     * each call appends one more line below the previous one, so the call order sets the line
     * order.
     */
    private TextView add_line(int color) {
        TextView tv = new TextView(ctx);
        tv.setTextColor(color);
        tv.setPadding(10, 2, 10, 2);
        root.addView(tv);
        return tv;
    }

    /**
     * type arrives upper-cased from the constructor; a type with no case gets a single label
     * showing the screen name.
     */
    private void build(String type) {
        switch (type) {
            case "SPLASH":
                add_control("LABEL", "Splash", ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()) + " " + DCCClientActivity.version, 0);
                break;
            case "PROV":
                add_control("A", "Company", "Company Code", 20);
                add_control("A", "User", "User", 20);
                add_control("PASSWORD", "Password", "Password", 20);
                add_button("Provision", "Provision");
                break;
            case "LOGIN":
                add_control("A", "User", "User", 20);
                add_control("PASSWORD", "Password", "Password", 20);
                if (Clientfuncs.locations.length > 0) {
                    // the location list is shown only when locations were loaded.
                    add_control("L", "Location", "Location", 20).set_list_items(Clientfuncs.locations);
                }
                add_button("Login", "Login");
                break;
            case "MENU":
                add_button("Login", "Log In");
                add_button("Update", "Check for Update");
                add_button("CheckHost", "Check Host");
                break;
            case "CUSTMENU":
                // one button per transaction whose status is Enabled (any case) and whose eligible
                // devices include "HandHeld" or "All" (exact case); the button's name is the
                // transaction name, which open_transaction matches.
                for (int i = 0; i < DCCClientActivity.transaction.length; i++) {
                    Clientfuncs.DCPtransaction tr = DCCClientActivity.transaction[i];
                    java.util.List<String> devices = Arrays.asList(tr.eligible_devices);
                    if (tr.status.equalsIgnoreCase("Enabled") && (devices.contains("HandHeld") || devices.contains("All"))) {
                        add_control("BUTTON", tr.name, tr.name, 0);
                    }
                }
                break;
            case "EXITMSG":
                add_control("LABEL", "Message", DCCClientActivity.msg, 0);
                break;
            case "SELECTHOST":
                // each host button is named after its host, and button_clicked stores that name as
                // the selected host.
                for (String host : DCCClientActivity.hostlist) {
                    add_control("BUTTON", host, host, 0);
                }
                add_control("LABEL", "Current", "Current: " + DCCClientActivity.selected_host, 0);
                break;
            case "WEBPAGE":
                add_control("WEBPAGE", "Help", "", 0);
                break;
            case "ADMIN":
                add_control("PASSWORD", "Password", "Password", 20);
                add_button("AdminOK", "OK");
                break;
            case "TRX":
                build_trx();
                break;
            case "CONFIG":
                //   the app preferences onOptionsItemSelected seeds: FileStorage (a folder) and FileName
                add_control("FOLDER_CHOOSER", DCCClientActivity.app_preference_names[0], "File Storage", 60);
                add_control("A", DCCClientActivity.app_preference_names[1], "File Name", 60);
                // fills every preference's control from the saved preferences; set_value ignores
                // names that have no control.
                for (String pref : DCCClientActivity.app_preference_names) {
                    set_value(pref, DCCClientActivity.prefs.getString(pref, ""));
                }
                add_button("Save", "Save");
                break;
            case "SYSINFO":
                add_control("LABEL", "DeviceId", "Device ID: " + DCCClientActivity.devid, 0);
                add_control("LABEL", "Version", "Version: " + DCCClientActivity.version, 0);
                add_control("LABEL", "Host", "Host: " + DCCClientActivity.selected_host + (DCCClientActivity.host_up ? " (Up)" : " (Down)"), 0);
                add_control("LABEL", "Company", "Company/Product: " + DCCClientActivity.company + "/" + DCCClientActivity.product, 0);
                add_control("LABEL", "User", "User: " + DCCClientActivity.user, 0);
                add_control("LABEL", "Storage", "Storage: " + DCCClientActivity.root, 0);
                add_control("LABEL", "ExtStorage", "External Storage: " + DCCClientActivity.ext_root, 0);
                add_control("LABEL", "FileStorage", "File Storage: " + DCCClientActivity.prefs.getString(DCCClientActivity.app_preference_names[0], ""), 0);
                add_control("LABEL", "Pending", "Pending: " + Clientfuncs.get_num_trxfiles_on_device() + " Transaction(s), "
                        + Clientfuncs.get_num_images_saved() + " Image(s), " + Clientfuncs.get_num_sqltrxfiles_on_device() + " SQL File(s)", 0);
                break;
            case "SCANTEST":
                //   the options menu's scan test: scans go into the focused Editor and show there
                add_control("EDITOR", "Editor", "", 0);
                break;
            case "MAP":
                // shows the map view that show_map put into DCCClientActivity.dccmap before
                // building this screen, two thirds of the screen height tall (1920 pixels gives
                // 1280).
                table.addView(DCCClientActivity.dccmap.mv, new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DCCClientActivity.screen_size.y * 2 / 3));
                break;
            case "DATAREVIEW-COLLECTEDDB":
            case "DATAREVIEW-MEMDB":
            case "DATAREVIEW-IMGFILES":
                // the grid must exist before update_data_views, which returns early while it is
                // null.
                grid = new HorizontalScrollView(ctx);
                table.addView(grid);
                update_data_views();
                break;
            case "PRINT_MANAGER":
                build_print_manager();
                break;
            case "ORDER-SUB":
                build_order_sub();
                break;
            case "DATAREVIEW-ORDERDB":
                show_order_grid();
                break;
            default:
                add_control("LABEL", type, screen_name, 0);
        }
    }

    //   a transaction screen: one control per field, the review list box and the buttons
    private void build_trx() {
        // indexOf compares with equals; a trx not in the array gives -1, and the constructor then
        // restores the saved index.
        trx_num = Arrays.asList(DCCClientActivity.transaction).indexOf(trx);
        DCCClientActivity.current_transaction_index = trx_num;
        // controls are created in the order of trxdata.field_name, and that order is also the tab
        // order update_field_order builds.
        for (Object n : trxdata.field_name) {
            Clientfuncs.DCPfields f = DCCClientActivity.fields.get(n.toString());
            Control ctl = add_control(f.field_type, f.name, f.caption, f.length);
            // attaches the transaction's edit rules for this field to its control.
            ctl.set_attrib(trx.get_field_edits(f.name));
            if (f.lookup.length() > 0) {
                //   the field's lookup file (downloaded with the lookups): a .txt is a list of items
                f.lookupdb = new DCCdb(DCCClientActivity.app, f.lookup, DCCClientActivity.local_storage + f.lookup, "", "");
                // only a .txt lookup fills the control's list; other lookup files are just opened
                // into f.lookupdb.
                if (f.lookup.toLowerCase().endsWith(".txt")) {
                    ctl.set_list_items(f.lookupdb.items);
                }
            }
            if (ctl.type.equalsIgnoreCase("S")) {
                get_serial_on_entry(ctl);
            }
        }
        // the review list box exists only for batch transactions; update_listbox_review does
        // nothing without it.
        if (Clientfuncs.is_batch_trx(trx_num)) {
            add_control("LISTBOX", "Review", trx.review_datatype, 0);
        }
        // the action becomes the control's name, which button_clicked tests, and the caption shown
        // is the part before any "/" ("Sign/Send" shows "Sign").
        for (int i = 0; i < trx.buttons.size(); i++) {
            buttons.add(add_button(trx.button_actions.get(i).toString(), trx.buttons.get(i).toString().split("/")[0]));
        }
    }

    //   the printer manager: a button per configured printer (a tap selects it) and, with
    //   Bluetooth printers, discovery, the devices found (a tap makes one the current Bluetooth
    //   printer) and the ScanBT field, which takes a device address
    private void build_print_manager() {
        dcc_prn sel = DCCClientActivity.prn_mgr.selected_printer;
        add_control("LABEL", "Selected", "Selected: " + (sel == null ? "None" : sel.name), 0);
        for (dcc_prn p : DCCClientActivity.prn_mgr.printers) {
            add_control("BUTTON", p.name, p.name, 0);
        }
        if (!DCCClientActivity.bt_printers_exist) {
            return;
        }
        //   no transaction while the controls are made, so ScanBT gets the generic key handler
        //   (the constructor restores the index)
        DCCClientActivity.current_transaction_index = -1;
        add_control("A", "ScanBT", "BT Address", 17);
        final Control devices = add_control("LISTVIEW", "Devices", "Bluetooth Devices", 0);
        // clears the list of devices found by an earlier visit to this screen.
        devices.adapter.clear();
        final dcc_bt_utils bt = DCCClientActivity.prn_mgr.bt_utils;
        devices.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the tapped row's position picks the device from bt.dev_list, whose address
                // becomes the Bluetooth printer address.
                String address = bt.dev_list.get(position).getAddress();
                Clientfuncs.set_bt_printer_address(address);
                chosen(DCCClientActivity.prn_mgr.get_printer(address));
            }
        });
        add_button("Discover", "Discover");
        // kept in public fields for the discovery code to call when discovery starts and ends.
        bt_start_discover = new dcc_bt_utils.BluetoothStartDiscoverListener() {
            @Override
            public void onBluetoothStartDiscover() {
                set_status_text("Discovering Bluetooth devices...");
            }
        };
        bt_end_discover = new dcc_bt_utils.BluetoothEndDiscoverListener() {
            @Override
            public void onBluetoothEndDiscover() {
                // each finished discovery replaces the whole list with bt.devs and reports how
                // many were found.
                devices.adapter.clear();
                devices.adapter.addAll(bt.devs);
                set_status_text("Found " + bt.devs.size() + " Bluetooth device(s)");
            }
        };
    }

    //   a printer chosen in the printer manager is selected and saved as SelectedPrinter
    private void chosen(dcc_prn p) {
        // null when get_printer finds no printer for the tapped name or address.
        if (p == null) {
            set_status_text("!Printer not set!");
            return;
        }
        DCCClientActivity.prn_mgr.select_printer(p.name);
        // saved so the choice survives a restart; commit writes before returning.
        SharedPreferences.Editor spe = DCCClientActivity.prefs.edit();
        spe.putString("SelectedPrinter", p.name);
        spe.commit();
        set_value("Selected", "Selected: " + p.name);
        set_status_text(p.name + " selected");
        Clientfuncs.setup_options_menu();
    }

    //   entering an "S" field gets the next serial number from the host, unless env donotgensn is
    //   true or a GetSerialNumber button does it (the same rule as Control's voice prompt)
    private void get_serial_on_entry(final Control ctl) {
        // this replaces the field's focus listener, so it first calls the control's own focus
        // handler to keep that behaviour.
        ctl.et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ctl.field_focus_change(v, hasFocus);
                // the number is requested on every gain of focus, not just the first.
                if (hasFocus && !trxdata.get_env_var("donotgensn").equalsIgnoreCase("true") && !trx.contains_getserialnumber_button()) {
                    new Commfuncs.get_serial_number().execute(trx.name, ctl.name);
                }
            }
        });
    }

    //   the GetSerialNumber button: the next serial number into the transaction's "S" field
    private void get_serial_number() {
        // only the first "S" control gets a number.
        for (Control ctl : controls) {
            if (ctl.type.equalsIgnoreCase("S")) {
                new Commfuncs.get_serial_number().execute(trx.name, ctl.name);
                return;
            }
        }
    }

    private Control add_control(String type, String name, String caption, int length) {
        // the last argument is one more than the number of controls added so far.
        Control ctl = new Control(ctx, type, name, caption, length, controls.size() + 1);
        LinearLayout ll = new LinearLayout(ctx);
        // web pages, list boxes and editors stack under their caption; every other type puts its
        // caption beside its input.
        ll.setOrientation(type.equalsIgnoreCase("WEBPAGE") || type.equalsIgnoreCase("LISTBOX") || type.equalsIgnoreCase("EDITOR")
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // adds whichever of the control's views exist, in this order; views the control type did
        // not create are null and skipped.
        for (View v : new View[]{ctl.tv, ctl.et, ctl.sp, ctl.lv, ctl.lb, ctl.ibutton, ctl.sbutton, ctl.latlon, ctl.search_button, ctl.wv}) {
            if (v != null) {
                ll.addView(v);
            }
        }
        // an in-table button reaches button_clicked just as a button in the button row does.
        if (ctl.button != null) {
            ll.addView(ctl.button);
            ctl.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button_clicked(v.getTag().toString());
                }
            });
        }
        // a GPS button: a tap fills the field from the last fix, a long press opens the map.
        if (ctl.ibutton != null && ctl.ibutton.getTag().toString().startsWith("DCC-Gps")) {
            ctl.ibutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gps_clicked(ctl);
                }
            });
            ctl.ibutton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    show_map(ctl);
                    return true;
                }
            });
        }
        if (ctl.ibutton != null && ctl.ibutton.getTag().toString().equals("DCC-Camera")) {
            ctl.ibutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    take_photo(ctl);
                }
            });
        }
        if (ctl.sbutton != null) {
            ctl.sbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sign(ctl.name);
                }
            });
        }
        if (ctl.wv != null) {
            // web pages take two thirds of the screen height.
            ctl.wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DCCClientActivity.screen_size.y * 2 / 3));
        }
        TableRow row = new TableRow(ctx);
        row.addView(ll);
        table.addView(row);
        // the list order is the screen order, which update_field_order and parse_delimited_data
        // walk.
        controls.add(ctl);
        return ctl;
    }

    //   a tap on the GPS button of a W / GPSLOC field puts the last fix into the field as
    //   "LatLng:<lat>~<lng>" and shows it with its fence, as DCCdb shows such values
    private void gps_clicked(Control ctl) {
        if (no_fix()) {
            return;
        }
        DCCLoc loc = DCCClientActivity.dccloc;
        // a fix at 45.5, -73.6 gives "LatLng:45.5~-73.6".
        String v = "LatLng:" + loc.lat + "~" + loc.lon;
        trxdata.set_field_data(ctl.name, v);
        // the geo location line is shown only when fences are defined.
        if (DCCClientActivity.fences.size() > 0) {
            ctl.latlon.setText("Lat/Lng:\n" + loc.lat + "\n" + loc.lon + "\nLoc:" + loc.get_geo_location(v));
        } else {
            ctl.latlon.setText("Lat/Lng:\n" + loc.lat + "\n" + loc.lon);
        }
    }

    //   a long press shows the field's location, the current one and the fences on the map
    //   screen; BACK comes back here
    private void show_map(Control ctl) {
        if (no_fix()) {
            return;
        }
        // a field with no location yet has no value, so the map gets "" for it.
        String v = trxdata.values.get(ctl.name);
        // a new map and a new map screen are built on every long press.
        DCCClientActivity.dccmap = new dccgeomaps(GoogleMap.MAP_TYPE_HYBRID, 8, R.drawable.gpsbutton, v == null ? "" : v);
        DCCClientActivity.map = new Screens(DCCClientActivity.app, "Map", "MAP", null, null, false);
        DCCClientActivity.set_screen(DCCClientActivity.map);
    }

    private boolean no_fix() {
        if (DCCClientActivity.dccloc == null || DCCClientActivity.dccloc.latlng == null) {
            // the "!" makes the message red.
            set_status_text("!No GPS location!");
            return true;
        }
        return false;
    }

    //   a tap on the camera of a B field: the camera app writes the photo to external storage
    //   temp.jpg and DCCClientActivity.onActivityResult saves it under get_img_filename's name
    private void take_photo(Control ctl) {
        // remembers which field the photo belongs to, since the result comes back through the
        // activity.
        trxdata.img_field = ctl.name;
        File temp = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera app can only write to the file through this provider URI, whose authority is
        // the package name plus ".provider".
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", temp));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        DCCClientActivity.activity.startActivityForResult(intent, DCCClientActivity.intent_code_camera);
    }

    //   the signature pad for an H field; OK saves it as a JPEG in img_dir, which becomes the value
    private void sign(final String field) {
        // the file name is fixed before the pad opens, so the dismiss listener checks the same
        // path; if the pad leaves no file, nothing is updated.
        final String file = DCCClientActivity.img_dir + trxdata.get_img_filename(field);
        Signature sig = new Signature(ctx, 480, 240, file, R.drawable.signature_pad, "");
        sig.dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (new File(file).exists()) {
                    trxdata.process_img_files(field);
                    update_sign_button();
                    set_status_text(trxdata.confirm_all_signatures());
                }
            }
        });
        sig.dlg.show();
    }

    //   a SignatureClearComplete button shows "<unsigned caption>/<signed caption>" by the signatures
    private void update_sign_button() {
        // with a caption "Sign/Send", a "!" from confirm_all_signatures (not all signed) shows
        // "Sign", otherwise "Send"; the index found in button_actions is valid for the buttons
        // list because build_trx filled both in the same order.
        int i = trx.button_actions.indexOf("SignatureClearComplete");
        String[] n = i < 0 ? null : trx.buttons.get(i).toString().split("/");
        if (n != null && n.length > 1) {
            set_button_text(i, trxdata.confirm_all_signatures().startsWith("!") ? n[0] : n[1]);
        }
    }

    /**
     * buttons go into the bottom row, not the table, but still join controls so get_control finds
     * them.
     */
    private Control add_button(String name, String caption) {
        Control ctl = new Control(ctx, "BUTTON", name, caption, 0, controls.size() + 1);
        ctl.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button_clicked(v.getTag().toString());
            }
        });
        button_row.addView(ctl.button);
        controls.add(ctl);
        return ctl;
    }

    /**
     * a spinner gives its selected item, a text box its trimmed text, and anything else or an
     * unknown name gives "".
     */
    private String value(String name) {
        Control ctl = get_control(name);
        if (ctl == null) {
            return "";
        }
        if (ctl.sp != null) {
            return ctl.sp.getSelectedItem() == null ? "" : ctl.sp.getSelectedItem().toString();
        }
        return ctl.et == null ? "" : ctl.et.getText().toString().trim();
    }

    /**
     * the action is chosen by screen type first and then by button name; a name no branch matches
     * does nothing.
     */
    private void button_clicked(String name) {
        String type = screen_type.toUpperCase();
        if (type.equals("PROV") && name.equals("Provision")) {
            // the company is set before the provisioning download starts, which reads it from the
            // activity.
            DCCClientActivity.company = value("Company");
            new Commfuncs.download_all_files_task().execute("PROVISION", "", value("User"), value("Password"));
        } else if (type.equals("LOGIN") && name.equals("Login")) {
            // the location is saved even when empty ("" when the screen has no Location list).
            DCCClientActivity.location = value("Location");
            SharedPreferences.Editor spe = DCCClientActivity.prefs.edit();
            spe.putString("Location", DCCClientActivity.location);
            spe.commit();
            DCCClientActivity.passwd = value("Password");
            Clientfuncs.perform_login(value("User"), DCCClientActivity.passwd);
        } else if (type.equals("MENU")) {
            if (name.equals("Login")) {
                if (DCCClientActivity.login == null) {
                    // the login screen is built once and reused afterwards.
                    DCCClientActivity.login = new Screens(DCCClientActivity.app, "Login", "Login", null, null, false);
                }
                DCCClientActivity.set_screen(DCCClientActivity.login);
            } else if (name.equals("Update")) {
                new Commfuncs.dcc_update_task().execute("UPDATE");
            } else if (name.equals("CheckHost")) {
                new Commfuncs.check_host_task().execute("ALERT");
            }
        } else if (type.equals("CUSTMENU")) {
            open_transaction(name);
        } else if (type.equals("SELECTHOST")) {
            DCCClientActivity.selected_host = name;
            SharedPreferences.Editor spe = DCCClientActivity.prefs.edit();
            spe.putString("SelectedHost", name);
            spe.commit();
            set_value("Current", "Current: " + name);
            set_status_text("Host set to " + name);
        } else if (type.equals("ADMIN")) {
            // an empty admin password never matches, so admin mode needs a configured one.
            if (Clientfuncs.admin_password.length() > 0 && value("Password").equals(Clientfuncs.admin_password)) {
                DCCClientActivity.admin_mode = true;
                ActivityCompat.invalidateOptionsMenu(DCCClientActivity.activity);
                Clientfuncs.setup_options_menu();
                dlg.dismiss();
            } else {
                set_status_text("!Wrong Password!");
            }
        } else if (type.equals("PRINT_MANAGER")) {
            if (name.equals("Discover")) {
                if (!DCCClientActivity.prn_mgr.bt_utils.start_discover()) {
                    set_status_text("!Could not start discovery!");
                }
            } else {
                chosen(DCCClientActivity.prn_mgr.get_printer(name));
            }
        } else if (type.equals("TRX")) {
            // these names are matched in any case; SignatureClearComplete must match exactly.
            if (name.equalsIgnoreCase("Complete")) {
                DCCClientActivity.exit_screen(true, false);
            } else if (name.equalsIgnoreCase("Clear")) {
                reset();
            } else if (name.equalsIgnoreCase("Submit")) {
                // focuses the last input field and sends Enter to it, so that field's own Enter
                // handling does the submit.
                set_control(get_last_available_input_control(), "FOCUS");
                press_enter();
            } else if (name.equals("SignatureClearComplete")) {
                //   not signed: the signature pad; signed: complete and send
                if (trxdata.get_sig_field() != null && trxdata.confirm_all_signatures().startsWith("!")) {
                    sign(trxdata.get_sig_field().name);
                } else {
                    DCCClientActivity.exit_screen(false, false);
                }
            } else if (name.equalsIgnoreCase("GetSerialNumber")) {
                get_serial_number();
            } else if (name.equalsIgnoreCase("Scan")) {
                //   camera scan: the barcode goes into the focused field and Enter runs (dcc_laser)
                DCCClientActivity.dcclaser.scan();
            } else if (name.equalsIgnoreCase("Speak")) {
                //   speech recognition: its result comes back to onActivityResult (speech.do_command)
                DCCClientActivity.dcc_speech.talk_to_device();
            }
        } else if (type.equals("CONFIG")) {
            if (name.equals("DCC-Folder_Browse")) {
                // the folder picker's result returns to the activity under
                // intent_code_folderpicker.
                DCCClientActivity.activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), DCCClientActivity.intent_code_folderpicker);
            } else if (name.equals("Save")) {
                SharedPreferences.Editor spe = DCCClientActivity.prefs.edit();
                for (String pref : DCCClientActivity.app_preference_names) {
                    // each preference is saved from the control of the same name, which CONFIG
                    // creates for the first two.
                    spe.putString(pref, value(pref));
                }
                spe.commit();
                set_status_text("Configuration Saved!");
            }
        }
    }

    //   opens the transaction's screen, built once and kept in trx_screens
    private void open_transaction(String name) {
        // the first transaction whose name matches exactly is used; a name that matches none does
        // nothing.
        for (int i = 0; i < DCCClientActivity.transaction.length; i++) {
            if (DCCClientActivity.transaction[i].name.equals(name)) {
                // set before the screen is built or shown, so code that reads the current
                // transaction sees this one.
                DCCClientActivity.current_transaction_index = i;
                Screens s = DCCClientActivity.trx_screens.get(name);
                if (s == null) {
                    s = new Screens(DCCClientActivity.app, name, "Trx", DCCClientActivity.transaction[i], DCCClientActivity.transaction_data[i], false);
                    DCCClientActivity.trx_screens.put(name, s);
                }
                DCCClientActivity.set_screen(s);
                if (!DCCClientActivity.transaction_data[i].get_env_var("DCCrfid").isEmpty()) {
                    //   the transaction reads RFID tags into its DCCrfid field with the device's
                    //   reader; exit_screen releases it, a reader left over is released here
                    if (DCCClientActivity.rfid != null) {
                        DCCClientActivity.rfid.release();
                    }
                    DCCClientActivity.rfid = new dcc_and_rfid();
                }
                return;
            }
        }
    }

    /**
     * runs r at once on the main thread; from any other thread it is posted to the main looper and
     * runs later.
     */
    private static void on_ui(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public void set_status_text(final String s) {
        on_ui(new Runnable() {
            @Override
            public void run() {
                // the "!" is kept in the text, so "!Wrong Password!" shows as is, in red.
                statustext.setText(s);
                statustext.setTextColor(s.startsWith("!") ? Color.RED : Color.BLACK);
            }
        });
    }

    public void set_device_status_text(final String s) {
        on_ui(new Runnable() {
            @Override
            public void run() {
                devicestatustext.setText(s);
                devicestatustext.setTextColor(s.startsWith("!") ? Color.RED : Color.DKGRAY);
                //   the action bar's title shows the same device status
                if (!s.startsWith("!") && DCCClientActivity.dcc_ab != null) {
                    DCCClientActivity.dcc_ab.setTitle(s);
                }
            }
        });
    }

    /**
     * unlike the status setters this touches the view directly, so callers must be on the main
     * thread; an empty string hides the line.
     */
    public void set_progressbar(String s) {
        progresstext.setText(s);
        progresstext.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * names match in any case and the first match wins when names repeat; buttons are included.
     */
    public Control get_control(String name) {
        for (Control ctl : controls) {
            if (ctl.name.equalsIgnoreCase(name)) {
                return ctl;
            }
        }
        return null;
    }

    public Control get_control_type(String type) {
        for (Control ctl : controls) {
            if (ctl.type.equalsIgnoreCase(type)) {
                return ctl;
            }
        }
        return null;
    }

    public boolean containsField(String name) {
        return get_control(name) != null;
    }

    public boolean is_valid_control(String name) {
        // every "#" is stripped first, so "#Qty#" checks the control Qty.
        return containsField(name.replaceAll("#", ""));
    }

    //   the focused input control, or the transaction's current field
    private Control focused() {
        // only text boxes and spinners count; when none has focus, the transaction's current field
        // is used, or null outside a transaction.
        for (Control ctl : controls) {
            if ((ctl.et != null && ctl.et.hasFocus()) || (ctl.sp != null && ctl.sp.hasFocus())) {
                return ctl;
            }
        }
        return trxdata == null ? null : get_control(trxdata.current_field);
    }

    public void set_value(String name, String value) {
        // an empty name means the focused control.
        Control ctl = name.isEmpty() ? focused() : get_control(name);
        if (ctl == null) {
            return;
        }
        // the first view the control has, in this order, takes the value.
        if (ctl.wv != null) {
            ctl.setUrlResource(value);
        } else if (ctl.sp != null) {
            // a value not in the spinner's list is added and then selected at the position
            // add_item returns.
            int i = ctl.adapter.getPosition(value);
            ctl.sp.setSelection(i > -1 ? i : ctl.add_item(value));
        } else if (ctl.et != null) {
            ctl.et.setText(value);
        } else if (ctl.lb != null) {
            ctl.add_text(value);
        } else if (ctl.tv != null) {
            ctl.tv.setText(value);
        }
    }

    public void set_control(String name, String action) {
        Control ctl = get_control(name);
        if (ctl == null) {
            return;
        }
        // actions match in any case; an unknown action does nothing.
        switch (action.toUpperCase()) {
            case "FOCUS": ctl.set_focus(); field_exit_enabled = true; break;
            case "DISABLE": ctl.disable(); break;
            case "ENABLE": ctl.enable(); break;
            case "HIDE": ctl.hide(); break;
            case "SHOW": ctl.show(); break;
            case "SELECTALL": if (ctl.et != null) ctl.et.selectAll(); break;
        }
    }

    public void press_enter() {
        Control ctl = focused();
        if (ctl == null || ctl.et == null) {
            return;
        }
        // both a down and an up event are sent, so listeners that act only on one of them (like
        // the ORDER-SUB boxes on ACTION_UP) still fire.
        ctl.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ctl.et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    public void select_all() {
        Control ctl = focused();
        if (ctl != null && ctl.et != null) {
            ctl.et.selectAll();
        }
    }

    private boolean is_input(Control ctl) {
        // an input is a visible, enabled control with a text box or spinner.
        return (ctl.et != null || ctl.sp != null) && ctl.visible && ctl.isEnabled();
    }

    //   links each input control to the next and previous one that can take input
    public void update_field_order() {
        // with controls label(0), A(1), hidden B(2), C(3), A gets next 3 and C gets prev 1; the
        // label and B keep -1 in both. tindex is set only for inputs.
        int prev = -1;
        for (int i = 0; i < controls.size(); i++) {
            Control ctl = controls.get(i);
            ctl.next_control = -1;
            ctl.prev_control = -1;
            if (is_input(ctl)) {
                ctl.tindex = i;
                ctl.prev_control = prev;
                if (prev > -1) {
                    controls.get(prev).next_control = i;
                }
                prev = i;
            }
        }
    }

    public void move_to_next() {
        // the links are rebuilt first because controls may have been hidden or disabled since the
        // last pass.
        update_field_order();
        Control ctl = focused();
        // on the last input nothing moves.
        if (ctl != null && ctl.next_control > -1) {
            controls.get(ctl.next_control).set_focus();
        }
        field_exit_enabled = true;
    }

    public void restore_focus() {
        if (trxdata != null) {
            set_control(trxdata.last_field_name, "FOCUS");
        }
    }

    public String get_last_available_input_control() {
        // the last input in screen order, or "" when there is none.
        String last = "";
        for (Control ctl : controls) {
            if (is_input(ctl)) {
                last = ctl.name;
            }
        }
        return last;
    }

    //   clears the screen for the next entry; retained fields keep their value
    public void reset() {
        clean = true;
        field_exit_enabled = true;
        // hides the progress line.
        set_progressbar("");
        // only transaction screens have fields to clear.
        if (trx == null) {
            return;
        }
        for (Control ctl : controls) {
            // "T" fields and retained fields keep their text; every other text field goes back to
            // its default value.
            if (ctl.et != null && !ctl.retain && !ctl.type.equalsIgnoreCase("T")) {
                ctl.et.setText(ctl.default_value);
            }
            //   a photo field without a photo shows its icon again
            if (ctl.ibutton != null && ctl.type.equalsIgnoreCase("B") && trxdata.values.get(ctl.name) == null) {
                ctl.ibutton.setImageResource(ctl.readonly ? R.drawable.default_image : R.drawable.camera);
            }
        }
        // the signatures were cleared, so the SignatureClearComplete caption goes back to its
        // first part.
        update_sign_button();
        update_field_order();
        // focus goes to the first input after the links are rebuilt.
        for (Control ctl : controls) {
            if (is_input(ctl)) {
                ctl.set_focus();
                break;
            }
        }
    }

    public void restore_screen_data() {
        if (trxdata == null) {
            return;
        }
        for (Control ctl : controls) {
            // only text boxes are refilled from the transaction's values; controls without a saved
            // value keep their text.
            String v = trxdata.values.get(ctl.name);
            if (v != null && ctl.et != null) {
                ctl.et.setText(v);
            }
        }
    }

    public void set_button_text(int index, String text) {
        // the index counts only the transaction buttons, in trx.buttons order.
        buttons.get(index).button.setText(text);
    }

    public void set_search_text(String s) {
        search_text = s;
    }

    //   spreads a scan such as "A|B|C" (or "A,B,C") over the input controls from name on
    public void parse_delimited_data(String name, String delim, boolean enter) {
        Control ctl = get_control(name);
        if (ctl == null || ctl.et == null) {
            return;
        }
        // the delimiter is quoted, so "|" is taken literally rather than as a regex; a text
        // without it is split on commas instead.
        String[] parts = ctl.et.getText().toString().split(ctl.et.getText().toString().contains(delim) ? "\\Q" + delim + "\\E" : ",");
        // with "A|B|C" in Item and the next inputs Qty and Lot, Item becomes "A", Qty "B" and Lot
        // "C"; parts past the last input are dropped.
        int i = controls.indexOf(ctl);
        for (int p = 0; p < parts.length && i > -1; p++) {
            set_value(controls.get(i).name, parts[p]);
            i = controls.get(i).next_control;
        }
    }

    //   every input field needs a value
    public boolean confirm_required_fields() {
        for (Control ctl : controls) {
            // only text inputs are checked, so spinners always pass; the first empty one gets
            // focus and a red message.
            if (is_input(ctl) && ctl.et != null && ctl.et.getText().length() == 0) {
                set_status_text("!" + ctl.caption + " Required!");
                ctl.set_focus();
                return false;
            }
        }
        return true;
    }

    //   the review list box shows the scans (or the order)
    public void update_listbox_review() {
        Control lb = get_control("Review");
        if (lb == null) {
            return;
        }
        String[] rows = null;
        // the order is shown unless review_datatype is "Scanned Items", in which case the scans
        // are; with neither, the box gets "".
        if (DCCClientActivity.order != null && !trx.review_datatype.equalsIgnoreCase("Scanned Items")) {
            rows = DCCClientActivity.order.toStringArray("", true);
        } else if (DCCClientActivity.collected_db != null) {
            rows = DCCClientActivity.collected_db.toStringArray(true);
        }
        lb.add_text(rows == null ? "" : DCCClientActivity.dcc.str.join(rows, "\n"));
    }

    //   ORDER-SUB (double tap on a part field when ordersubstitution=enabled): the order line of
    //   the part on the screen takes the part entered here (Substitute, or Enter after a scan);
    //   its count starts again at 0
    private void build_order_sub() {
        soft_trakker order = DCCClientActivity.order;
        // shows the part values currently on the transaction screen, joined with "/".
        add_control("LABEL", "Current", "Replace " + TextUtils.join("/", order.get_current_part_field_values(trxdata.values)), 0);
        for (String part : order.part_number_fields) {
            Control ctl = add_control("A", "Sub" + part, "New " + part, DCCClientActivity.fields.get(part).length);
            //   a box of this dialog, not a field of the transaction
            ctl.et.setOnTouchListener(null);
            ctl.et.setOnFocusChangeListener(null);
            // Enter is consumed on both down and up but acts only on up, so one press substitutes
            // once.
            ctl.et.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_ENTER) {
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        substitute_order_part();
                    }
                    return true;
                }
            });
        }
        // replaces the click listener add_button set, so this button never reaches button_clicked.
        add_button("Substitute", "Substitute").button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                substitute_order_part();
            }
        });
    }

    private void substitute_order_part() {
        soft_trakker order = DCCClientActivity.order;
        // every part field needs a replacement value before anything changes.
        String[] repl = new String[order.part_number_fields.length];
        for (int i = 0; i < repl.length; i++) {
            repl[i] = value("Sub" + order.part_number_fields[i]);
            if (repl[i].isEmpty()) {
                set_status_text("!Must scan/enter part number!");
                return;
            }
        }
        // the order row is found by the current part values joined with commas, so Item "X1" and
        // Lot "L2" give "X1,L2".
        String prev = TextUtils.join(",", order.get_current_part_field_values(trxdata.values));
        Cursor row = order.get_row(prev);
        if (row == null || !row.moveToFirst()) {
            set_status_text("!Invalid " + TextUtils.join("/", order.part_number_fields));
            return;
        }
        // the line keeps its quantity and its count restarts at "0".
        String quantity = row.getString(row.getColumnIndex(order.quantity_field));
        row.close();
        String result = order.substitute_item(prev, TextUtils.join(",", repl), quantity, "0");
        // on an error the dialog stays open with the message.
        if (result.startsWith("!")) {
            set_status_text(result);
            return;
        }
        dlg.dismiss();
        for (int i = 0; i < repl.length; i++) {
            // the new part values go to the transaction screen behind the dialog and into its
            // data, and that screen's review and status are refreshed.
            DCCClientActivity.curr_scr.set_value(order.part_number_fields[i], repl[i]);
            trxdata.set_field_data(order.part_number_fields[i], repl[i]);
        }
        DCCClientActivity.curr_scr.update_listbox_review();
        DCCClientActivity.curr_scr.set_status_text(result);
    }

    //   DATAREVIEW-ORDERDB ("Order" review): the order's lines in a grid, its status below
    private void show_order_grid() {
        // the table is emptied first, so an empty order leaves only the "Order Empty" status.
        table.removeAllViews();
        String[] rows = DCCClientActivity.order == null ? null : DCCClientActivity.order.toStringArray("", true);
        if (rows == null) {
            set_status_text("Order Empty");
            return;
        }
        excelle_grid grid = new excelle_grid(ctx, rows, true);
        grid.set_table_to_dcc_style(Clientfuncs.get_nontrx_text_size());
        table.addView(grid.toTableLayout());
        set_status_text(DCCClientActivity.order.status());
    }

    //   the DATAREVIEW-* dialogs show as a grid: the scans (collected_db), the source rows (memdb,
    //   filtered by memdb_search_fields/values, matches in yellow) or the photos and signatures
    //   waiting in img_dir
    public void update_data_views() {
        // the order dialog has no grid field, so after redrawing its table it leaves at the null
        // check below.
        if (screen_type.equalsIgnoreCase("DATAREVIEW-ORDERDB")) {
            show_order_grid();
        }
        if (grid == null) {
            return;
        }
        String type = screen_type.toUpperCase();
        excelle_grid eg = null;
        if (type.equals("DATAREVIEW-COLLECTEDDB") && DCCClientActivity.collected_db != null) {
            eg = db_grid(DCCClientActivity.collected_db);
        } else if (type.equals("DATAREVIEW-MEMDB") && DCCClientActivity.memdb != null) {
            eg = db_grid(DCCClientActivity.memdb);
        } else if (type.equals("DATAREVIEW-IMGFILES")) {
            // the header row "File,Bytes" plus one "name,size" row per file; a missing folder
            // lists as null and gives the header alone.
            ArrayList<String> rows = new ArrayList<String>();
            rows.add("File,Bytes");
            String[] files = new File(DCCClientActivity.img_dir).list();
            for (String f : files == null ? new String[0] : files) {
                rows.add(f + "," + new File(DCCClientActivity.img_dir + f).length());
            }
            eg = new excelle_grid(ctx, rows.toArray(new String[0]), true);
        }
        // the old grid is removed even when there is no data, so a missing database leaves the
        // dialog empty.
        grid.removeAllViews();
        if (eg == null) {
            return;
        }
        eg.set_table_to_dcc_style(14);
        if (type.equals("DATAREVIEW-MEMDB")) {
            // only the memdb view is filtered by the search fields and values.
            grid.addView(eg.toTableLayout(null, null, "", memdb_search_fields, memdb_search_values));
        } else {
            grid.addView(eg.toTableLayout());
        }
    }

    private excelle_grid db_grid(DCCdb d) {
        return new excelle_grid(ctx, d.db, d.name, d.get_column_names("ROWID"));
    }

    //   one line a control: name, value, enabled (tab separated)
    public void save_screen_values_and_control_states_todisk(String file) {
        ArrayList<String> lines = new ArrayList<String>();
        for (Control ctl : controls) {
            if (ctl.et != null) {
                // a control with Qty 5 that is enabled writes "Qty\t5\ttrue"; only controls with a
                // text box are saved.
                lines.add(ctl.name + "\t" + ctl.et.getText() + "\t" + ctl.et.isEnabled());
            }
        }
        Filefuncs.write_file(DCCClientActivity.local_storage + file, lines, false);
    }

    public void get_screen_values_and_control_states_fromdisk(String file) {
        String[] lines = Filefuncs.read_file(DCCClientActivity.local_storage + file);
        for (String line : lines) {
            // the -1 keeps trailing empty parts, so "Note\t\ttrue" still gives three.
            String[] p = line.split("\t", -1);
            // lines without exactly three parts, such as a value that holds a tab, and names with
            // no matching text control are skipped.
            Control ctl = p.length == 3 ? get_control(p[0]) : null;
            if (ctl != null && ctl.et != null) {
                ctl.et.setText(p[1]);
                ctl.et.setEnabled(Boolean.parseBoolean(p[2]));
            }
        }
    }
}
