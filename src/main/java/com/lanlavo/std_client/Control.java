/*
 * Builds and drives one input or display element of a data-entry screen, chosen by a type string
 * passed to the constructor: a caption TextView plus a text box, spinner, list, image button, web
 * view or plain button. The constructor reads the current transaction and field definitions from
 * static state in DCCClientActivity, so it must run while
 * DCCClientActivity.current_transaction_index points at the transaction being shown. After that,
 * key-up and focus listeners on the text box or spinner carry each entry through prefix stripping,
 * data edits, pattern checks, source or lookup database fills, OnExit scripts and, on the last
 * input, the submit or batch-add path. Values go into the shared transaction_data entry, and
 * curr_scr is told where focus and status text should go. The remaining public methods let screen
 * code fill lists, toggle visibility or enablement, set images and estimate layout widths.
 */
package com.lanlavo.std_client;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import static android.text.InputType.TYPE_CLASS_NUMBER;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
import static android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION;

/**
 * Only the views made by the constructor's type branch are non-null, so most helper methods below
 * test each view field before using it.
 */
public class Control {
    public Context context;
    public int tindex = -1;
    public String type;
    public int length;
    public String name = "";
    public String caption = "";
    public String default_value = "";
    /**
     * Position of this control's name in the current transaction's field list. It stays -1 unless
     * a transaction is current and a field definition exists, and is used only to check whether
     * that transaction marks the field "R".
     */
    public int field_index_in_trx = -1;
    /**
     * Index into DCCClientActivity.field. It is set only when a transaction is current and
     * Clientfuncs.get_field_num finds the name; most field-definition reads below are guarded by
     * field_index > -1.
     */
    public int field_index = -1;
    public boolean visible = true;
    public boolean readonly = false;
    /**
     * Set when the field's edit string contains "!". In field_focus_change this locks a filled
     * text box or spinner once the env var enterretainedfieldsonce is non-empty.
     */
    public boolean retain = false;
    public boolean last = false;
    public boolean hasfocus = false;
    public String pattern = "";
    public String lookup_file = "";
    /**
     * Pixel width given to et, worked out in the constructor from twice the measured width of "W"
     * per allowed character, plus padding.
     */
    public int w = 0;
    int text_size = 16;
    int text_color = Color.BLACK;
    int background_color = Color.WHITE;
    int edit_background_color = Color.LTGRAY;
    int edit_text_color = Color.BLACK;
    ArrayList<View> items =new ArrayList<>();
    /**
     * Backing list for the adapter of "L" spinners and LISTVIEW lists. For spinners it is cleared
     * first, so the spinner starts with no items until set_list_items or add_item replaces the
     * adapter.
     */
    ArrayList<String> temp_items = new ArrayList<>();
    public ArrayAdapter<String> adapter= null;
    public AutoCompleteTextView et = null;
    public TextView tv = null;
    public TextView lb = null;
    public ListView lv = null;
    public Spinner sp = null;
    public TextView latlon = null;
    public Button bt = null;
    public ImageView im = null;
    public Button button = null;
    public ImageButton ibutton = null;
    public ImageButton sbutton = null;
    public ImageButton search_button = null;
    public WebView wv = null;
    public GradientDrawable gd;
    /**
     * Index into curr_scr.controls of the control that gets focus after a spinner selection. It
     * stays -1 until set from outside the constructor, and then no jump happens.
     */
    public int next_control=-1;
    public int prev_control=-1;
    /**
     * Makes the spinner's selection listener move focus only on selections after the first one, so
     * the callback from the initial setSelection(0) does not jump away.
     */
    public boolean auto_next=false;
    TableRow parentrow=null;
    /**
     * Width in pixels of the search icon bitmap, stored only when a search button is created;
     * otherwise it stays 0.
     */
    public int search_button_width=0;
    /**
     * Paint used only to measure the width of "W" at text_size when sizing the text box.
     */
    Paint p;

    /**
     * The type is compared in upper case, so "l" and "L" behave alike. The first five checks
     * (EDITOR, WEBPAGE, H, W/GPSLOC, B) are independent ifs, and the else-if chain from LABEL
     * onward builds everything else. The id argument becomes the view id only for the text box,
     * spinner and BUTTON branches; an unrecognised type leaves every view null.
     */
    public Control(Context c, String controltype, final String controlname, String captionname, final int control_length, final int id) {
        context = c;
        name = controlname;
        caption = captionname;
        type = controltype;
        length = control_length;
        Clientfuncs.DCPfields controldata=null;
        // Defaults to "RW" so that, outside a transaction, the "W" tests in the GPS and image
        // branches treat the control as writable.
        String edits="RW";
        int numlines=1;
        gd = new GradientDrawable();
        gd.setCornerRadius(1.0f);
        gd.setStroke(4, Color.BLACK);
        // Transaction settings apply only when a transaction is current and the name matches a
        // known field. Otherwise only the non-transaction text size is read, and default_value,
        // pattern and lookup_file keep their empty defaults.
        if(DCCClientActivity.current_transaction_index>-1&&Clientfuncs.get_field_num(controlname)>-1) {
            gd.setColor(Color.parseColor(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].textbox_background_color));
            edits = DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].get_field_edits(name);
            if (edits.contains("!")) retain = true;
            field_index=Clientfuncs.get_field_num(controlname);
            text_size = DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].translate_text_size();
            numlines=DCCClientActivity.field[field_index].lines;
            // The field's entry in the fields map may be absent. In that case the keypad and
            // read-only checks in the text-box branch are skipped as well, because they test
            // controldata for null.
            controldata = DCCClientActivity.fields.get(name);
            if (controldata != null) {
                default_value = controldata.default_value;
                pattern = controldata.pattern;
                lookup_file = controldata.lookup;
            }
        }else text_size=Clientfuncs.get_nontrx_text_size();

        // The editor gets a fixed six-line height with text starting at the top. It gets no tag,
        // listeners or length filter, unlike the text-box branch.
        if(type.toUpperCase().equals("EDITOR")) {
            et = new AutoCompleteTextView(c);
            et.setMaxLines(6);
            et.setMinLines(6);
            et.setGravity(Gravity.TOP);
            et.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        // Only the WebView is created here; setUrlResource loads pages into it later.
        if(type.toUpperCase().equals("WEBPAGE")) wv=new WebView(c);
        // Caption in bold plus an image button tagged "DCC-Signature", so a click handler
        // elsewhere can tell it apart by tag.
        if(type.toUpperCase().equals("H")) {
            tv = new TextView(c);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
            tv.setTextColor(text_color);
            tv.setBackgroundColor(background_color);
            tv.setText(caption);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            sbutton = new ImageButton(c);
            sbutton.setTag("DCC-Signature");
            sbutton.setImageResource(R.drawable.signature);
        }
        // The tag carries field_index after a ';' (for example "DCC-Gps;7", or "DCC-Gps;-1" with
        // no field) so one shared handler can find the field. Without "W" in edits the button is
        // read-only and cannot take focus, but the control stays visible either way.
        if(type.toUpperCase().equals("W")||type.toUpperCase().equals("GPSLOC")) {
            tv = new TextView(c);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
            tv.setTextColor(text_color);
            tv.setBackgroundColor(background_color);
            tv.setText(caption);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            ibutton = new ImageButton(c);
            ibutton.setTag("DCC-Gps;" + field_index);
            ibutton.setImageResource(R.drawable.gpsbutton);
            if(edits.contains("W")) {
                readonly = false;
                visible = true;
            } else {
                readonly = true;
                visible = true;
                ibutton.setFocusable(false);
            }
            // These limits are in pixels and equal the numeric text_size, so a size of 16 caps the
            // button image at 16 px wide and high.
            ibutton.setMaxWidth(text_size);
            ibutton.setMaxHeight(text_size);
            ibutton.setMinimumHeight(text_size);
            ibutton.setMinimumHeight(text_size);
            ibutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ibutton.setAdjustViewBounds(false);
            latlon = new TextView(c);
            // Half the caption size using integer division: 16 gives 8, and 15 gives 7.
            latlon.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size/2);
            latlon.setTextColor(text_color);
            latlon.setBackgroundColor(background_color);
            latlon.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if(type.toUpperCase().equals("B")) {
            tv = new TextView(c);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
            tv.setTextColor(text_color);
            tv.setBackgroundColor(background_color);
            tv.setText(caption);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            // The button's tag and image tell click handling which mode applies: "DCC-Camera" when
            // the field is writable, "DCC-Image" showing a default picture otherwise.
            if(edits.contains("W")) {
                ibutton = new ImageButton(c);
                ibutton.setTag("DCC-Camera");
                ibutton.setImageResource(R.drawable.camera);
                readonly = false;
                visible=true;
            } else {
                ibutton = new ImageButton(c);
                ibutton.setTag("DCC-Image");
                ibutton.setImageResource(R.drawable.default_image);
                readonly = true;
                ibutton.setFocusable(false);
                visible = true;
            }
            ibutton.setMaxWidth(text_size);
            ibutton.setMaxHeight(text_size);
            ibutton.setMinimumHeight(text_size);
            ibutton.setMinimumHeight(text_size);
            ibutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ibutton.setAdjustViewBounds(false);
        }
        if(type.toUpperCase().equals("LABEL")) {
            tv = new TextView(c);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
            tv.setTextColor(text_color);
            tv.setBackgroundColor(background_color);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText(caption);
        } else if (type.toUpperCase().equals("FOLDER_CHOOSER")) {
            tv=new TextView(c);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
            tv.setTextColor(text_color);
            tv.setBackgroundColor(background_color);
            tv.setText(caption+" ");
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            et = new AutoCompleteTextView(c);
            et.setHorizontallyScrolling(true);
            et.setBackgroundResource(R.drawable.edittext_bg);
            et.setPadding(40, 20, 40, 20);
            et.setTextColor(Color.BLACK);
            et.setTag(name);
            et.setSingleLine();
            et.setFocusable(false);
            et.setFocusableInTouchMode(true);
            p = new Paint();
            p.setTextSize(text_size);
            float fw[]=new float[1];
            p.getTextWidths("W", 0, 1, fw);
            // The cast applies after doubling. For example, "W" measuring 9.6 px gives (int) 19.2
            // = 19, times a length of 10 is 190, plus the left and right total padding (40 each
            // from setPadding) gives 270.
            w = (int) (fw[0] * 2) * length + et.getTotalPaddingLeft() + et.getTotalPaddingRight();
            et.setWidth(w);
            button = new Button(c);
            button.setTag("DCC-Folder_Browse");
            button.setText("Set File Storage");
            button.setWidth(20);
        } else if (type.toUpperCase().equals("A")||type.toUpperCase().equals("N")||type.toUpperCase().equals("T")||
                type.toUpperCase().equals("U")||type.toUpperCase().equals("X")||type.toUpperCase().equals("P")||
                type.toUpperCase().equals("D")||type.toUpperCase().equals("M")||type.toUpperCase().equals("Y")||
                type.toUpperCase().equals("S")||type.toUpperCase().equals("I")||type.toUpperCase().equals("V")||
                type.toUpperCase().equals("G")||type.toUpperCase().equals("R")||type.toUpperCase().equals("RFIDANT")||
                type.toUpperCase().equals("E")||type.toUpperCase().equals("WR")||type.toUpperCase().equals("LON")||
                type.toUpperCase().equals("LAT")||type.toUpperCase().equals("PRN")||type.toUpperCase().equals("PRNCPY")||
                type.toUpperCase().equals("PASSWORD")||type.toUpperCase().equals("FORMULA")||type.toUpperCase().equals("UPC")||
                type.toUpperCase().equals("UPCINFO")) {
            // Every code in this list gets the same caption and text box; the later checks below
            // vary only keypad, timer, password masking, search button and clear button.
            tv = new TextView(c);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
            tv.setTextColor(text_color);
            tv.setBackgroundColor(background_color);
            tv.setText(caption+" ");
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            et = new AutoCompleteTextView(c);
            et.setId(id);
            et.setGravity(Gravity.LEFT);
            // A double tap opens the order-substitution screen only when the env var
            // ordersubstitution is "enabled" and an order is loaded. It first refreshes
            // transaction values and refuses, with a status message, if any current part field is
            // null or empty. Returning false otherwise leaves the tap to normal handling.
            GestureDetector gesturedetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    boolean sub_enabled=DCCClientActivity.trxdata().get_env_var("ordersubstitution").equalsIgnoreCase("enabled");
                    if(sub_enabled&&DCCClientActivity.order!=null) {
                        Clientfuncs.getxactdatafromtrx(DCCClientActivity.current_transaction_index);
                        String values[]=DCCClientActivity.order.get_current_part_field_values(DCCClientActivity.trxdata().values);
                        for(int i=0;i<values.length;i++) {
                            if(values[i]==null||values[i].isEmpty()) {
                                DCCClientActivity.curr_scr.set_status_text("!Must scan/enter part number!");
                                return true;
                            }
                        }
                        Screens new_scr = new Screens(c, "ORDER-SUB", "ORDER-SUB", DCCClientActivity.trx(), DCCClientActivity.trxdata(), true);
                        new_scr.dlg.show();
                        return true;
                    }
                    return false;
                }
            });
            // Touch events go through the gesture detector. Its result is returned, so the box's
            // own touch handling still runs unless the detector reports the event consumed.
            et.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gesturedetector.onTouchEvent(event);
                }
            });
            et.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
            // The timer starts when the box is attached to a window and is cancelled on detach.
            // Ticks run every 1000 ms with no initial delay on the timer's own thread, so the text
            // change is posted to the UI thread. Each tick overwrites whatever is in the box with
            // Clientfuncs.get_time(pattern).
            if(type.equalsIgnoreCase("T")) {
                // time fields refresh their text every second while they are on the screen
                et.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    Timer timer;
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        timer=new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                DCCClientActivity.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(et!=null) et.setText(Clientfuncs.get_time(pattern));
                                    }
                                });
                            }
                        },0,1000);
                    }
                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        // Cancelling stops the timer thread; a later re-attach creates a fresh
                        // Timer in onViewAttachedToWindow.
                        timer.cancel();
                    }
                });
            }
            // Line count comes from the field definition and defaults to 1 outside a transaction.
            // One line also forces single-line mode.
            et.setLines(numlines);
            if(numlines==1) et.setSingleLine();
            // Only the three keypad names tested here change the input type; any other value keeps
            // the default. Multi-line alphanumeric boxes get IME_FLAG_NO_ENTER_ACTION so Enter
            // adds a new line instead of being turned into an editor action.
            if(controldata!=null) {
                if(controldata.v_keypad.equalsIgnoreCase("Alphanumeric")) {
                    if(numlines>1)
                        et.setInputType(TYPE_TEXT_FLAG_MULTI_LINE|TYPE_CLASS_TEXT);
                    else et.setInputType(TYPE_CLASS_TEXT);
                    if(numlines>1) {
                        et.setMinLines(numlines);
                        et.setImeOptions(IME_FLAG_NO_ENTER_ACTION);
                    }

                }
                if(controldata.v_keypad.equalsIgnoreCase("Numeric"))
                    et.setInputType(TYPE_CLASS_NUMBER);
                if(controldata.v_keypad.equalsIgnoreCase("Numeric with Decimal Point"))
                    et.setInputType(TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL);
            }
            et.setBackgroundResource(R.drawable.edittext_bg);
            et.setPadding(15, 15, 15, 15);
            et.setTextColor(Color.BLACK);
            et.setTag(name);
            // Android's setFocusableInTouchMode(true) makes the view focusable again, so the box
            // takes focus on touch after the setFocusable(false) call.
            et.setFocusable(false);
            et.setFocusableInTouchMode(true);
            // If the transaction marks this field "R", the box is disabled and gets no search
            // button. Otherwise a search button is added only when the transaction has a source
            // file and reports a search button for this name.
            if(controldata!=null&&DCCClientActivity.current_transaction_index>-1) {
                field_index_in_trx = Clientfuncs.get_field_num_in_trx(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index], controlname);
                if (field_index_in_trx > -1 && DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].data_field_edit.get(field_index_in_trx).toString().equals("R")) {
                    et.setEnabled(false);
                } else if (DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].source_file.length() > 0 && DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].has_search_button(name)) {
                    search_button = new ImageButton(c);
                    search_button.setFocusable(false);
                    search_button.setBackgroundResource(R.drawable.custom_button_breaker_bay);
                    search_button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    search_button.setPadding(10, 10, 10, 10);
                    search_button.setImageResource(R.drawable.baseline_search_black_24dp);
                    // The bitmap is decoded only to read its width into search_button_width.
                    Bitmap bitmap = BitmapFactory.decodeResource(DCCClientActivity.activity.getResources(),R.drawable.baseline_search_black_24dp);
                    search_button_width=bitmap.getWidth();
                    // The tag holds the text box so the click handler can reach it from the
                    // clicked view alone.
                    search_button.setTag(et);
                    // For "Medium" and "Medium-Large" both of the next two blocks run and the
                    // second padding (20,10,20,10) is the one kept. "Large" gets only the second
                    // block, "Very-Large" gets 40,10,40,10, and other sizes keep the 10-pixel
                    // padding set above.
                    if (DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].standard_text_size.equalsIgnoreCase("Medium")||DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].standard_text_size.equalsIgnoreCase("Medium-Large")) {
                        search_button.setLayoutParams(new ViewGroup.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
                        search_button.setPadding(20, 20, 20, 20);
                    }
                    if (DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].standard_text_size.equalsIgnoreCase("Medium")||DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].standard_text_size.equalsIgnoreCase("Medium-Large")||DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].standard_text_size.equalsIgnoreCase("Large")) {
                        search_button.setLayoutParams(new ViewGroup.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
                        search_button.setPadding(20, 10, 20, 10);
                    }
                    if (DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].standard_text_size.equalsIgnoreCase("Very-Large")) {
                        search_button.setLayoutParams(new ViewGroup.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
                        search_button.setPadding(40, 10, 40, 10);
                    }
                    // The click searches the in-memory source table for the box's text. The review
                    // screen is created once and reused, the title is the search-field name plus
                    // "s" when that name is set, and an empty text clears the filter.
                    search_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            EditText et = (EditText) v.getTag();
                            String tag = (String) et.getTag();
                            String search_text = et.getText().toString();
                            String search_window_title = "";
                            if(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].source_file_search_field.length() > 0) {
                                search_window_title = DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].source_file_search_field + "s";
                                DCCClientActivity.curr_scr.set_progressbar("Loading/Searching " + search_window_title);
                            }
                            if(DCCClientActivity.datareview_memdb==null)
                                DCCClientActivity.datareview_memdb = new Screens(c, search_window_title, "DATAREVIEW-MEMDB", null, null, true);
                            DCCClientActivity.datareview_memdb.set_search_text(search_text);
                            if(search_text != null && search_text.length()>0) {
                                String[] columns = DCCClientActivity.memdb.get_column_names("ROWID");
                                String[] search_values = new String[columns.length];
                                DCCClientActivity.datareview_memdb.memdb_search_fields="";
                                // Builds one LIKE test per column joined with OR. For columns A
                                // and B and text "ab", the clause is "A" LIKE ? OR "B" LIKE ? with
                                // values "%ab%" and "%ab%".
                                for(int i=0; i<columns.length;i++) {
                                    search_values[i] = "%"+search_text+"%";
                                    DCCClientActivity.datareview_memdb.memdb_search_fields+="\""+columns[i]+"\" LIKE ?";
                                    if(i<columns.length-1) DCCClientActivity.datareview_memdb.memdb_search_fields+=" OR ";
                                }
                                DCCClientActivity.datareview_memdb.memdb_search_values=search_values;
                            }
                            else {
                                DCCClientActivity.datareview_memdb.memdb_search_fields=null;
                                DCCClientActivity.datareview_memdb.memdb_search_values=null;
                            }
                            DCCClientActivity.datareview_memdb.dlg.setTitle(search_window_title);
                            DCCClientActivity.datareview_memdb.update_data_views();
                            DCCClientActivity.datareview_memdb.dlg.show();
                        }
                    });
                }
            }
            et.setLayoutParams(new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            int xclr_margin;
            // Caps the number of characters that can be typed or pasted at the control length.
            InputFilter lengthFilter = new InputFilter.LengthFilter(length);
            et.setFilters(new InputFilter[] { lengthFilter });
            p = new Paint();
            p.setTextSize(text_size);
            float fw[]=new float[1];
            p.getTextWidths("W", 0, 1, fw);
            // The clear icon is added only to enabled boxes of the current transaction whose env
            // var xclr_in_textboxes is "True"; xclr_margin records which case ran, adding 1 px to
            // the width.
            if(et.isEnabled()&&DCCClientActivity.current_transaction_index>-1&&DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("xclr_in_textboxes").equalsIgnoreCase("True")) {
                // clear button drawn at the right end of the text box
                Drawable xclrbtn = ContextCompat.getDrawable(c, R.drawable.ic_baseline_clear_24);
                xclrbtn.setBounds(0, 0, xclrbtn.getIntrinsicWidth(), xclrbtn.getIntrinsicHeight());
                et.setCompoundDrawables(null, null, xclrbtn, null);
                // A view keeps one OnTouchListener, so this replaces the gesture listener set
                // earlier and forwards all other events to the same detector so the double tap
                // still works.
                et.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            float dx=event.getX();
                            int edx=v.getRight();
                            // A tap counts as hitting the clear icon when its x is at least
                            // getRight() minus the icon width. For example, with right 600 and a
                            // 48 px icon, any x from 552 up clears the box.
                            if (dx >= edx - (((AutoCompleteTextView) v).getCompoundDrawables()[2].getBounds().width())) {
                                ((AutoCompleteTextView)v).setText("");
                                DCCClientActivity.curr_scr.set_control(((AutoCompleteTextView) v).getTag().toString(), "FOCUS");
                                if(DCCClientActivity.current_transaction_index>-1)
                                    DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].set_field_data(((AutoCompleteTextView) v).getTag().toString(), "");
                                return true;
                            }
                        }
                        return gesturedetector.onTouchEvent(event);
                    }
                 });
                 xclr_margin=1;
                 w = (int) (fw[0] * 2) * length + xclr_margin + et.getTotalPaddingLeft() + et.getTotalPaddingRight();
            }
            else {
                xclr_margin=0;
                w = (int) (fw[0] * 2) * length + xclr_margin + et.getTotalPaddingLeft() + et.getTotalPaddingRight();
            }
            et.setWidth(w);
            if (type.toUpperCase().equals("PASSWORD"))
                et.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Selecting all on focus lets the next scan or keystroke replace the old value instead
            // of appending to it.
            et.setSelectAllOnFocus(true);
            // With a transaction current, key-ups go through the full validation and submit logic
            // in keyPressed; otherwise keyPressed_generic only handles Enter. Focus changes use
            // field_focus_change in both cases.
            if (DCCClientActivity.current_transaction_index > -1) {
                et.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        return keyPressed(v, event);
                    }
                });
                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        field_focus_change(v, hasFocus);
                    }
                });
            } else {
                et.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        return keyPressed_generic(v, event);
                    }
                });
                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        field_focus_change(v, hasFocus);
                    }
                });
            }
        } else if(type.equalsIgnoreCase("L")) {
            tv = new TextView(c);
            tv.setBackgroundColor(Color.WHITE);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
            tv.setTextColor(text_color);
            tv.setBackgroundColor(background_color);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setText(caption+" ");
            try {
                sp = new Spinner(c);
                sp.setId(id);
                sp.setBackgroundResource(R.drawable.spinner_bg);
                sp.setTag(name);
                sp.setFocusableInTouchMode(true);
                // The spinner starts with an empty adapter over temp_items; set_list_items or
                // add_item later swap in a filled adapter.
                temp_items.clear();
                adapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item, temp_items);
                sp.setAdapter(adapter);
                sp.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                sp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        field_focus_change(v, hasFocus);
                    }
                });
                // Each selection recolours and resizes the shown item, then records the value and
                // runs any lookup. From the second selection on, it runs the field's OnExit script
                // if one exists, or else moves focus to next_control.
                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                        ((TextView) adapter.getChildAt(0)).setTextColor(Color.BLACK);
                        ((TextView) adapter.getChildAt(0)).setTextSize(text_size);
                        spinner_field_changed(adapter);
                        if (DCCClientActivity.current_transaction_index > -1 && auto_next) {
                            if(field_index>-1&&DCCClientActivity.field[field_index].script_exist(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].name + ";" + "OnExit")) {
                                Clientfuncs.run_field_script(field_index, DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].name + ";" + "OnExit");
                            }
                            else {
                                if (next_control > -1)
                                    DCCClientActivity.curr_scr.controls.get(next_control).set_focus();
                            }
                        }
                        auto_next=true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {

                    }
                });
                // auto_next is false here so the callback caused by this initial setSelection(0)
                // skips the focus jump and only arms it.
                auto_next=false;
                sp.setSelection(0);
            }
            catch (Exception e) {
                Log.e("ERROR","Control-Constructor-TypeL ERROR: "+e.toString());
                e.printStackTrace();
            }
        } else if(type.toUpperCase().equals("LISTVIEW")) {
            if(caption.length() > 0) {
                tv=new TextView(c);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
                tv.setTextColor(text_color);
                tv.setBackgroundColor(background_color);
                tv.setText(caption);
            }
            lv=new ListView(c);
            lv.setBackgroundResource(R.drawable.edittext_bg);
            temp_items.add("Printer-1");
            temp_items.add("Printer-2");
            temp_items.add("Printer-3");
            temp_items.add("Printer-4");
            try {
                adapter = new ArrayAdapter<>(c, R.layout.bt_printers, temp_items);
                lv.setAdapter(adapter);
            } catch (Exception e) {
                Log.e("Control", "Control: ", e);
            }
        } else if(type.toUpperCase().equals("LISTBOX")) {
            tv=new TextView(c);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
            tv.setTextColor(text_color);
            tv.setBackgroundColor(background_color);
            tv.setText(caption);
            lb=new TextView(c);
            lb.setLines(4);
            lb.setMovementMethod(ScrollingMovementMethod.getInstance());
        } else if(type.toUpperCase().equals("BUTTON")) {
            button = new Button(c);
            button.setId( id );
            button.setBackgroundResource(R.drawable.custom_button_breaker_bay);
            button.setTextColor(Color.WHITE);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setTag(name);
            button.setText(caption);
            button.setPadding(20, 0, 20, 0);
            visible=true;
            readonly=false;
        }
    }

    /**
     * Fills the spinner if there is one, otherwise the text box. Both adapters put a blank entry
     * first, so items A and B become "", A, B. A single item for a text box is written straight
     * into it. Returns "OK", or an error string starting with "!" when the array is null or empty
     * or neither view exists.
     */
    public String set_list_items(String temp_items[]) {
        if(temp_items!=null&&temp_items.length>0&&sp!=null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_expandable_list_item_1);
            dataAdapter.add("");
            dataAdapter.addAll(temp_items);
            adapter = dataAdapter;
            sp.setAdapter(dataAdapter);
            return "OK";
        } else if(temp_items!=null&&temp_items.length>0&&et!=null) {
            if (temp_items.length==1) {
                et.setText(temp_items[0]);
                return "OK";
            }
            ArrayAdapter<String> dataAdapter=new ArrayAdapter<>(context,android.R.layout.simple_list_item_1);
            dataAdapter.add("");
            dataAdapter.addAll(temp_items);
            adapter=dataAdapter;
            et.setAdapter(dataAdapter);
            // Threshold 1 makes suggestions appear after the first typed character.
            et.setThreshold(1);
            return "OK";
        }
        return "!Could Not Set Adapter!";
    }

    /**
     * Only key-up events are acted on; key-down returns false so the box inserts the character
     * normally.
     */
    public boolean keyPressed_generic(View v,KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) return false;
        String key =KeyEvent.keyCodeToString(event.getKeyCode());
        if (key.equalsIgnoreCase("KEYCODE_ENTER")) {
            // Text containing "|" or "," is handed to the screen to split across fields. The "|"
            // passed here is the delimiter argument even when the text holds commas.
            if(et.getText().toString().contains("|")||et.getText().toString().contains(",")) {
                DCCClientActivity.curr_scr.parse_delimited_data(name, "|", true);
                return true;
            }
            if(name.equalsIgnoreCase("ScanBT")) {
                String address=et.getText().toString();
                // A bare 12-character address gets colons inserted every two characters, so
                // 001122AABBCC becomes 00:11:22:AA:BB:CC before the device lookup.
                if(address.length()==12&&!address.contains(":")) {
                    // insert colons into a bare 12-digit Bluetooth address
                    address=address.substring(0,2)+":"+address.substring(2,4)+":"+address.substring(4,6)+":"+address.substring(6,8)+":"+address.substring(8,10)+":"+address.substring(10,12);
                    et.setText(address);
                }
                // A known device becomes the current printer with a toast and beep; otherwise an
                // alert is shown. In both cases focus and selection return to the box for the next
                // scan.
                if(DCCClientActivity.prn_mgr.bt_utils.get_device(address,"")!=null) {
                    Clientfuncs.set_bt_printer_address(address);
                    DCCClientActivity.toast(et.getText().toString()+"\nSet as current Bluetooth printer!");
                    DCCClientActivity.sounds.connect_beep.start();
                }
                else {
                    Clientfuncs.alert(context, "ERROR", "Could not find device\n"+et.getText().toString()).show();
                }
                et.requestFocus();
                et.selectAll();
                return true;
            }
            DCCClientActivity.curr_scr.move_to_next();
        }
        return false;
    }

    /**
     * Handles key-up for transaction-bound text boxes. Every key updates the stored value. Enter
     * runs the prefix, edit and pattern checks, and then either the submit path, when this is the
     * last input control with no submit button, or lookups and OnExit before moving to the next
     * control. Returning true keeps focus and stops further handling.
     */
    public boolean keyPressed(View v,KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) return false;
        int keyCode = event.getKeyCode();
        String key = KeyEvent.keyCodeToString(keyCode);
        DCCClientActivity.field_in_error=null;
        // A leftover status showing a transaction count or a red error is cleared on the next key,
        // except for KEYCODE_STB_INPUT.
        if(DCCClientActivity.curr_scr.statustext!=null&&(!key.equalsIgnoreCase("KEYCODE_STB_INPUT"))&&(DCCClientActivity.curr_scr.statustext.getText().toString().contains("Transaction(s)")||DCCClientActivity.curr_scr.statustext.getCurrentTextColor()==Color.RED)) {
            DCCClientActivity.curr_scr.set_status_text("");
        }
        if((keyCode>=KeyEvent.KEYCODE_0&&keyCode<=KeyEvent.KEYCODE_9)||(keyCode>=KeyEvent.KEYCODE_A&&keyCode<=KeyEvent.KEYCODE_Z)||key.equalsIgnoreCase("KEYCODE_ENTER"))
            DCCClientActivity.exit_tries=0;
        // Each key-up copies the box text into the transaction's values under the control's tag
        // and marks the screen as changed.
        if(DCCClientActivity.curr_scr!=null) {
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].set_field_data(v.getTag().toString(), ((AutoCompleteTextView) v).getEditableText().toString());
            DCCClientActivity.curr_scr.clean=false;
        }
        if (key.equalsIgnoreCase("KEYCODE_ENTER")) {
            DCCClientActivity.enter_pressed=true;
            if(et.getText().toString().contains("|")||et.getText().toString().contains(",")) {
                DCCClientActivity.curr_scr.parse_delimited_data(name, "|", true);
                return true;
            }
            // Records the tag and text as last_field_name and last_field_value, which the
            // following checks read and may rewrite.
            get_trx_field_values(v);
            String field_value=DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].last_field_value;
            String field_name=DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].last_field_name;
            // A field with a prefix rejects values not starting with it. Otherwise the prefix is
            // stripped, remembered in scanned_prefix and the box shows the rest: prefix "P" with
            // input "P123" leaves "123". field_focus_change drops the scanned_prefix entry when
            // focus returns.
            if(field_index>-1&&DCCClientActivity.field[field_index].prefix.length()>0) {
                if(!field_value.startsWith(DCCClientActivity.field[field_index].prefix)) {
                    DCCClientActivity.curr_scr.set_status_text("!Invalid " + field_name);
                    DCCClientActivity.curr_scr.select_all();
                    et.setError("Invalid " + field_name + " value!");
                    DCCClientActivity.dccmon.add_event(DCCClientActivity.dccmon.APP_ERROR,"Invalid Field Value","User Entered Invalid Value (Prefix Needed) for Field:"+field_name+" Value:"+field_value);
                    return true;
                }
                else {
                    field_value=field_value.substring(DCCClientActivity.field[field_index].prefix.length());
                    DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].scanned_prefix.put(field_name,DCCClientActivity.field[field_index].prefix);
                    if(et!=null) et.setText(field_value);
                }
            }
            if(field_index>-1&&DCCClientActivity.field[field_index].data_edit.length()>0) {
                field_value=Clientfuncs.get_field_edit_results(DCCClientActivity.field[field_index].data_edit,field_value);
                et.setText(field_value);
            }
            // Setting the pattern here writes into the shared field definition, so later entries
            // and field_focus_change also use this default.
            if(field_index>-1&&DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("V")&&DCCClientActivity.field[field_index].pattern.length() == 0)
                DCCClientActivity.field[field_index].pattern="yyyy/MM/dd";
            // Pattern checks apply only to field types A, G and N; a result starting with "!"
            // marks the box in error and keeps focus.
            if(field_index>-1&&DCCClientActivity.field[field_index].pattern.length() > 0&&(DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("A")||DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("G")||DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("N"))) {
                String status = Clientfuncs.is_field_data_valid(DCCClientActivity.field[field_index].pattern,field_value);
                if(status.startsWith("!")) {
                    DCCClientActivity.curr_scr.set_status_text("!Invalid "+field_name);
                    DCCClientActivity.curr_scr.select_all();
                    et.setError("Invalid "+field_name+" value!");
                    DCCClientActivity.dccmon.add_event(DCCClientActivity.dccmon.APP_ERROR,"Invalid Field Value","User Entered Invalid Value for Field:"+field_name+" Value:"+field_value);
                    return true;
                }
            }
            // The submit path runs only when this is the last available input and the transaction
            // has no submit button. Even then it needs a target file or a Query or PrintLabel
            // transaction; otherwise Enter falls through to the normal handling further down.
            if(DCCClientActivity.curr_scr.get_last_available_input_control().equalsIgnoreCase(name)&&!DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].submit_button_present) {
                //submit the transaction
                if(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].target_file.length() > 0||DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].type==Clientfuncs.transaction_types.Query||DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].type==Clientfuncs.transaction_types.PrintLabel) {
                    Clientfuncs.hide_kbd(context);
                    // When the DCCrfid env var is set and names a different field, Enter only
                    // stores the value and goes no further.
                    if (!DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("DCCrfid").isEmpty()&&!DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("DCCrfid").equalsIgnoreCase(field_name)) {
                        DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].set_field_data(field_name,field_value);
                        return true;
                    }
                    if (field_index > -1 && DCCClientActivity.current_transaction_index > -1) {
                        if (DCCClientActivity.field[field_index].scripts.get(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].name + ";" + "OnExit") != null) {
                            // Turning field_exit_enabled off keeps field_focus_change from running
                            // the same OnExit script again when focus moves. A "~DCCreject" result
                            // or an "!" error keeps the user here, and a script that moved the
                            // last available control away ends processing with false.
                            DCCClientActivity.curr_scr.field_exit_enabled = false;
                            String script_result = Clientfuncs.run_field_script(field_index, DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].name + ";" + "OnExit");
                            if (script_result.equalsIgnoreCase("~DCCreject")) {
                                DCCClientActivity.curr_scr.select_all();
                                return true;
                            }
                            if (script_result.startsWith("!")) {
                                DCCClientActivity.curr_scr.set_device_status_text(script_result);
                                return true;
                            }
                            //Now we have focus and cannot process further
                            if (!DCCClientActivity.curr_scr.get_last_available_input_control().equalsIgnoreCase(name)) return false;
                        }
                    }
                    // On the source-file search field, a completed order stops further entry. With
                    // the BatchAddtoScans lookup, every matching source row is copied into the
                    // collected database after a duplicate check. Otherwise the screen is filled
                    // from the matching row.
                    if(DCCClientActivity.fields.get(v.getTag().toString()).name.equals(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].source_file_search_field)) {
                        if(DCCClientActivity.order!=null) {
                            String status = DCCClientActivity.order.status();
                            if (status.equalsIgnoreCase("Order Complete!")) {
                                DCCClientActivity.curr_scr.set_status_text("Order Complete!");
                                DCCClientActivity.sounds.good_beep.start();
                                return true;
                            }
                        }
                        if (DCCClientActivity.memdb != null) {
                            if(DCCClientActivity.trxdata().get_env_var("SourceFileLookup").equalsIgnoreCase("BatchAddtoScans")) {
                                String search_str = DCCClientActivity.memdb.create_raw_non_query_string(DCCClientActivity.memdb.name, "*", field_name, field_value);
                                String[][] db_data = DCCClientActivity.memdb.get_data_rows(search_str);
                                if (db_data != null && db_data.length > 0) {
                                    boolean record_present=DCCClientActivity.collected_db.is_record_present(field_name,field_value);
                                    if (record_present) {
                                        DCCClientActivity.curr_scr.set_status_text(field_name + " Already Scanned!");
                                        return true;
                                    }
                                    int count=0;
                                    // Row 0 of db_data is passed as the header for each data row,
                                    // so a result of length 4 adds up to three rows and reports
                                    // "Added 3/3 Rows!". The first add error stops the loop.
                                    for (int i = 1; i < db_data.length; i++) {  //add to scans db
                                        String addresult = DCCClientActivity.collected_db.add(db_data[0], db_data[i], "", "");
                                        if (addresult.startsWith("!")) {
                                            DCCClientActivity.curr_scr.set_status_text(addresult);
                                            return true;
                                        }
                                        else {
                                            Clientfuncs.insert_constant_values_into_collected_db();
                                            count++;
                                        }
                                    }
                                    DCCClientActivity.curr_scr.set_status_text("Added "+count+"/"+(db_data.length-1)+" Rows!");
                                    Clientfuncs.insert_constant_values_into_collected_db();
                                    DCCClientActivity.curr_scr.update_listbox_review();
                                    Map<String, String> map = DCCClientActivity.collected_db.get_last_data_row();
                                    if (map != null) DCCClientActivity.collected_db.fill_screen(map);
                                    Clientfuncs.getxactdatafromtrx(DCCClientActivity.current_transaction_index);
                                    return true;
                                }
                            }
                            // A failed fill still lets entry go on, returning false, when
                            // appendifnotfound is "true". Otherwise the value is selected, the
                            // error is shown and source_lookup_error is set so later steps can see
                            // the failure.
                            String status = DCCClientActivity.memdb.fill_screen(field_name, field_value,DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("Alternatesearchfields"));
                            if (status.startsWith("!")) {
                                if (DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("appendifnotfound").equalsIgnoreCase("true")) {
                                    DCCClientActivity.curr_scr.set_status_text(status + "(Will Add!)");
                                    DCCClientActivity.dccmon.add_event(DCCClientActivity.dccmon.APP_ERROR,"Invalid Field Value","User Entered Invalid Value (Source Lookup Failed) for Field:"+field_name+" Value:"+field_value);
                                    return false;
                                }
                                DCCClientActivity.curr_scr.select_all();
                                DCCClientActivity.curr_scr.set_status_text(status);
                                DCCClientActivity.dccmon.add_event(DCCClientActivity.dccmon.APP_ERROR,"Invalid Field Value","User Entered Invalid Value (Source Lookup Failed) for Field:"+field_name+" Value:"+field_value);
                                DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].source_lookup_error = true;
                                return true;
                            } else DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].source_lookup_error = false;
                        }
                    }
                    // The device-level script can veto the submit with "~DCCreject" or an error
                    // starting with "!".
                    String result = Clientfuncs.run_device_script("Device Before Submit");
                    if (result.startsWith("!")) { //script error message
                        DCCClientActivity.curr_scr.set_device_status_text(result);
                        return true;
                    }
                    if (result.equalsIgnoreCase("~DCCreject")) return true;
                    // System, date/time, constant and calculated fields are all filled before
                    // getxactdatafromtrx gathers the transaction data, so the saved record
                    // includes them; a negative return aborts.
                    Clientfuncs.update_all_system_fields();
                    Clientfuncs.update_all_date_time_fields();
                    Clientfuncs.insert_constant_values();
                    DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].update_calculated_fields();
                    int rc = Clientfuncs.getxactdatafromtrx(DCCClientActivity.current_transaction_index);
                    if (rc < 0) {
                        DCCClientActivity.curr_scr.set_status_text("!Problem in getxactdatafromtrx");
                        DCCClientActivity.dccmon.add_event(DCCClientActivity.dccmon.CODE_ERROR,"Problem in getxactdatafromtrx","Stat="+rc);
                        return true;
                    }
                    // Batch transactions add one record per Enter and stay on the screen. With an
                    // order loaded, the item is first prepared and queued, and any "!" result
                    // returns focus to the box. Required fields are then checked, the record is
                    // added, the review list is updated when it shows scanned items, and the
                    // screen is reset for the next line.
                    if (Clientfuncs.is_batch_trx(DCCClientActivity.current_transaction_index)) {
                        if (DCCClientActivity.order != null) {
                            Clientfuncs.getxactdatafromtrx(DCCClientActivity.current_transaction_index);
                            String status = DCCClientActivity.order.status();
                            if(status.equalsIgnoreCase("Order Complete!")) {
                                DCCClientActivity.curr_scr.set_status_text(status);
                                DCCClientActivity.sounds.good_beep.start();
                                return true;
                            }
                            String stat=DCCClientActivity.order.prepare_item(DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].values);
                            if(stat.startsWith("!")) {
                                DCCClientActivity.curr_scr.set_status_text(stat);
                                DCCClientActivity.curr_scr.restore_focus();
                                DCCClientActivity.curr_scr.select_all();
                                return true;
                            }
                            String qued=DCCClientActivity.order.add_qued_item();
                            if(qued.startsWith("!")) {
                                DCCClientActivity.curr_scr.set_status_text(qued);
                                DCCClientActivity.curr_scr.restore_focus();
                                DCCClientActivity.curr_scr.select_all();
                                return true;
                            }
                            DCCClientActivity.curr_scr.update_listbox_review();
                            DCCClientActivity.curr_scr.set_status_text(stat);
                        }
                        boolean stat=DCCClientActivity.curr_scr.confirm_required_fields();
                        if(!stat) return true;
                        String r = Clientfuncs.add_batch_trx_record();
                        if (r.startsWith("!")) {
                            DCCClientActivity.curr_scr.set_status_text(r);
                            DCCClientActivity.curr_scr.select_all();
                            return true;
                        }
                        if(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].review_datatype.equalsIgnoreCase("Scanned Items"))
                            DCCClientActivity.curr_scr.update_listbox_review();
                        if(DCCClientActivity.order==null) DCCClientActivity.curr_scr.set_status_text(r);
                        DCCClientActivity.curr_scr.reset();
                        Clientfuncs.get_order_line();
                        return true;
                    }
                    // Non-batch transactions are posted in full, and an error result starting with
                    // "!" keeps the screen as is. Unless the action is savetofile, a background
                    // task sends all stored transaction files when any exist on the device; then
                    // the screen resets.
                    DCCClientActivity.prog = Clientfuncs.post();
                    DCCClientActivity.curr_scr.set_status_text(DCCClientActivity.prog);
                    if(DCCClientActivity.prog.startsWith("!")) return true;
                    if(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].action!=Clientfuncs.transaction_action.savetofile) {
                        if(Clientfuncs.get_num_trxfiles_on_device()>0)
                            new Commfuncs.xmit_all_files_task().execute("Doit");
                    }
                    else {
                        DCCClientActivity.curr_scr.set_status_text("Transaction saved to device!");
                        if(DCCClientActivity.voice_prompting.equalsIgnoreCase("Enabled"))
                            DCCClientActivity.dcc_speech.device_talk_to_user("Transaction saved to device!");
                    }
                    DCCClientActivity.curr_scr.reset();
                    return true;
                }
            }

            // Non-final Enter: calculated fields are refreshed before any lookup so filled-in
            // values take part in them.
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].update_calculated_fields();
            Clientfuncs.DCPfields dcp_data=DCCClientActivity.fields.get(v.getTag().toString());
            if (field_index>-1&&dcp_data.name.equals(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].source_file_search_field)) {
                // When an SQL source lookup is configured, its text is split on ";". The second
                // part gets the entered value inserted and both parts go to a background task with
                // "SRC", which handles the result; any exception while preparing or starting it
                // shows an error and keeps focus.
                if(DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].sqlsourcelookup.length() > 0) {
                    try {
                        String sqlparts[] = DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].sqlsourcelookup.split(";");
                        sqlparts[1] = Clientfuncs.insert_values(sqlparts[1], field_name, field_value);
                        DCCClientActivity.curr_scr.set_status_text("Looking Up " + field_name + "...");
                        DCCClientActivity.sql_asynctask=null;
                        DCCClientActivity.sql_asynctask = new Commfuncs.execute_sql_commands_task();
                        DCCClientActivity.sql_asynctask.execute("SRC", sqlparts[0], sqlparts[1], field_name, field_value);
                    }
                    catch (Exception e) {
                        et.setError("Timeout Doing SQL Lookup!");
                        DCCClientActivity.curr_scr.select_all();
                        return true;
                    }
                    return true;
                }
                if (DCCClientActivity.memdb != null) {
                    // On this non-final path, BatchAddtoScans rows are added with the field name
                    // and value passed to add, and no is_record_present check runs first; constant
                    // values are inserted once after the loop.
                    if (DCCClientActivity.trxdata().get_env_var("SourceFileLookup").equalsIgnoreCase("BatchAddtoScans")) {
                        String search_str = DCCClientActivity.memdb.create_raw_non_query_string(DCCClientActivity.memdb.name, "*", field_name, field_value);
                        String[][] db_data = DCCClientActivity.memdb.get_data_rows(search_str);
                        if (db_data != null && db_data.length > 0) {
                            int count=0;
                            for (int i = 1; i < db_data.length; i++) {  //add to scans db
                                String addresult = DCCClientActivity.collected_db.add(db_data[0], db_data[i],field_name,field_value);
                                if (addresult.startsWith("!")) {
                                    DCCClientActivity.curr_scr.set_status_text(addresult);
                                    return true;
                                }
                                else count++;
                            }
                            DCCClientActivity.curr_scr.set_status_text("Added "+count+"/"+(db_data.length-1)+" Rows!");
                            Clientfuncs.insert_constant_values_into_collected_db();
                            DCCClientActivity.curr_scr.update_listbox_review();
                            Clientfuncs.getxactdatafromtrx(DCCClientActivity.current_transaction_index);
                            return true;
                        }
                    }
                    String status = DCCClientActivity.memdb.fill_screen(field_name, field_value,DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("Alternatesearchfields"));
                    if (status.startsWith("!")) {
                        if(DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("appendifnotfound").equalsIgnoreCase("true")) {
                            DCCClientActivity.curr_scr.set_status_text(status + "(Will Add!)");
                            DCCClientActivity.dccmon.add_event(DCCClientActivity.dccmon.APP_ERROR,"Invalid Field Value","User Entered Invalid Value (Source Lookup Failed) for Field:"+field_name+" Value:"+field_value);
                            return false;
                        }
                        DCCClientActivity.curr_scr.select_all();
                        DCCClientActivity.curr_scr.set_status_text(status);
                        DCCClientActivity.dccmon.add_event(DCCClientActivity.dccmon.APP_ERROR,"Invalid Field Value","User Entered Invalid Value (Source Lookup Failed) for Field:"+field_name+" Value:"+field_value);
                        DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].source_lookup_error = true;
                        return true;
                    }
                    else DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].source_lookup_error = false;
                }
                // Source files starting with "dccweb" name a server type as the ":"-delimited
                // element at index 1. Only UPCDATABASE starts a web lookup, and the method returns
                // false either way.
                if (DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].source_file.startsWith("dccweb")) {
                    String server_type = DCCClientActivity.dcc.str.get_element_in_delimited_string(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].source_file,":",1);
                    if(server_type.equalsIgnoreCase("UPCDATABASE")) {
                        new Commfuncs.get_web_data_task().execute("UPCDATABASE",field_value);
                    }
                    return false;
                }
            }

            // Fields with a lookup file, other than type S, fill the screen from their own lookup
            // database. A failure is treated like a source lookup failure but sets no
            // source_lookup_error flag.
            if(field_index>-1&&dcp_data.lookup.length()>0&&!dcp_data.field_type.equalsIgnoreCase("S")) {
                String status = dcp_data.lookupdb.fill_screen(field_name, field_value);
                if (status.startsWith("!")) {
                    if(DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("appendifnotfound").equalsIgnoreCase("true")) {
                        DCCClientActivity.curr_scr.set_status_text(status + "(Will Add!)");
                        DCCClientActivity.dccmon.add_event(DCCClientActivity.dccmon.APP_ERROR,"Invalid Field Value","User Entered Invalid Value (Source Lookup Failed) for Field:"+field_name+" Value:"+field_value);
                        return false;
                    }
                    DCCClientActivity.curr_scr.select_all();
                    DCCClientActivity.curr_scr.set_status_text(status);
                    DCCClientActivity.dccmon.add_event(DCCClientActivity.dccmon.APP_ERROR,"Invalid Field Value","User Entered Invalid Value (Source Lookup Failed) for Field:"+field_name+" Value:"+field_value);
                    return true;
                }
            }
            // After the OnExit script the screen's field order is rebuilt, since the script may
            // change it. Focus moves on unless the script rejected, reported an error, or returned
            // a result ending in FOCUSREQUESTED, which leaves focus where the script put it.
            if (field_index > -1 && DCCClientActivity.current_transaction_index > -1&&DCCClientActivity.field[field_index].scripts.get(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].name + ";" + "OnExit") != null) {
                DCCClientActivity.curr_scr.field_exit_enabled = false;
                String result=Clientfuncs.run_field_script(field_index, DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].name + ";" + "OnExit");
                DCCClientActivity.curr_scr.update_field_order();
                if (result.equalsIgnoreCase("~DCCreject")) {
                    DCCClientActivity.curr_scr.select_all();
                    return true;
                }
                if (result.startsWith("!")) {
                    DCCClientActivity.curr_scr.set_device_status_text(result);
                    return true;
                }
                if (!result.toUpperCase().endsWith("FOCUSREQUESTED")) {
                    DCCClientActivity.curr_scr.move_to_next();
                    return false;
                }
                return false;
            } else {
                DCCClientActivity.curr_scr.move_to_next();
                return false;
            }
        }
        return false;
    }

    /**
     * On leaving, the value is checked, edited and stored, and the OnExit script may run. On
     * entering, the control becomes the current field, may speak a prompt and open a date picker
     * or suggestion list, or sends focus back to a field left in error. The keyboard is hidden on
     * every change, and any exception is logged and swallowed.
     */
    public void field_focus_change(View v, boolean hasFocus) {
        try {
            String field_value="";
            Clientfuncs.hide_kbd(context);
            if (!hasFocus) { //we are leaving the field for another field
                hasfocus=false;
                DCCClientActivity.field_in_error=null;
                if(et!=null) field_value = et.getText().toString();
                if(DCCClientActivity.current_transaction_index>-1) {
                    // When the transaction data has no source file,
                    // Filefuncs.check_source_file(true) is called before the value is checked.
                    if(DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].source_file == null || DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].source_file.isEmpty())
                        Filefuncs.check_source_file(true);
                    // A value already in the field's pattern is left alone. Otherwise an
                    // eight-digit yyyyMMdd entry is reformatted into the pattern, and anything
                    // else marks the box invalid and skips the remaining leave steps.
                    if (DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("V")) {
                        if(DCCClientActivity.field[field_index].pattern.isEmpty())
                            DCCClientActivity.field[field_index].pattern="yyyy/MM/dd";
                        SimpleDateFormat sdf = new SimpleDateFormat(DCCClientActivity.field[field_index].pattern);
                        try {
                            Date d = sdf.parse(field_value);
                        }  //field value is in the field's date pattern
                        catch (Exception e1) { //if not, try default 8 digit date
                            sdf = new SimpleDateFormat("yyyyMMdd");
                            try {
                                Date d = sdf.parse(field_value);
                                sdf = new SimpleDateFormat(DCCClientActivity.field[field_index].pattern);
                                String user_enterable_date = sdf.format(d);
                                et.setText(user_enterable_date);
                            } catch (Exception e2) {
                                et.setError("Invalid Date value!");
                                return;
                            }
                        }
                    }
                    DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].update_calculated_fields();
                    // When Enter was pressed, keyPressed already applied the data edit and pattern
                    // check, so they run here only for focus moved by touch or other keys;
                    // enter_pressed is reset when a field gains focus.
                    if (!DCCClientActivity.enter_pressed&&et!=null) {
                        if(DCCClientActivity.field[field_index].data_edit.length()>0) {
                            et.setText(Clientfuncs.get_field_edit_results(DCCClientActivity.field[field_index].data_edit,et.getText().toString()));
                        }

                        // Empty values skip the pattern check. A failure stores this box in
                        // field_in_error, so the next control's focus-in hands focus straight back
                        // here.
                        if (et.getText().length() > 0&&DCCClientActivity.field[field_index].pattern.length() > 0&&(DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("A")||DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("G")||DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("N"))) {
                            String status = Clientfuncs.is_field_data_valid(DCCClientActivity.field[field_index].pattern,et.getText().toString());
                            if(status.startsWith("!")) {
                                DCCClientActivity.curr_scr.set_status_text("!Invalid "+name);
                                DCCClientActivity.field_in_error=et;
                                et.setError("Invalid "+name+" value!");
                                return;
                            }
                        }
                        DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].set_field_data(name, et.getText().toString());
                    }
                }
                // The OnExit script runs here only for text controls, and only while
                // field_exit_enabled is true; keyPressed clears that flag before running the
                // script itself.
                if (field_index>-1&&sp==null&&DCCClientActivity.current_transaction_index > -1 && DCCClientActivity.field[field_index].scripts.get(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].name + ";" + "OnExit") != null&&DCCClientActivity.curr_scr.field_exit_enabled) {
                    String result = Clientfuncs.run_field_script(field_index, DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].name + ";" + "OnExit");
                    if (result.equalsIgnoreCase("~DCCreject")) {
                        DCCClientActivity.curr_scr.select_all();
                        return;
                    }
                    if (result.startsWith("!")) return;
                }

                // With the enterretainedfieldsonce env var set, a retained field is locked as soon
                // as it holds a value, so later records keep it unchanged.
                if(DCCClientActivity.current_transaction_index>-1&&!DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("enterretainedfieldsonce").isEmpty()&&retain) {
                    if(et!=null&&et.getText().length()>0)
                        et.setEnabled(false);
                    if(sp!=null&&sp.getSelectedItem().toString().length()>0) {
                        sp.setEnabled(false);
                    }
                }
            } else {  //coming into the field

                hasfocus=true;
                DCCClientActivity.enter_pressed=false;

                // A field left invalid takes focus back, with its text selected, before this
                // control does anything.
                if(DCCClientActivity.field_in_error!=null) {
                    DCCClientActivity.field_in_error.requestFocus();
                    DCCClientActivity.curr_scr.select_all();
                    return;
                }
                if (DCCClientActivity.current_transaction_index > -1) {
                    if (DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].scanned_prefix.containsKey(name))
                        DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].scanned_prefix.remove(name);

                    DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].current_field = DCCClientActivity.field[field_index].name;
                    if (DCCClientActivity.voice_prompting.equalsIgnoreCase("Enabled")) {
                        // Voice prompts differ for type S fields unless donotgensn is "true": the
                        // user is told to use the bottom button when the transaction has a
                        // get-serial-number button, and is otherwise told the value is being
                        // fetched.
                        if(DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("S")&&!DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("donotgensn").equalsIgnoreCase("true")) {
                            if(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].contains_getserialnumber_button())
                                DCCClientActivity.dcc_speech.device_talk_to_user("Use Button at Bottom to Get " + DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].current_field +" From Server");
                            else
                                DCCClientActivity.dcc_speech.device_talk_to_user("Getting " + DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].current_field+" From Server");
                        }
                        else
                            DCCClientActivity.dcc_speech.device_talk_to_user("Please Enter " + DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].current_field);
                    }

                    // Fields of type V open a date picker bound to the text box, using the field
                    // pattern when one is set.
                    if (DCCClientActivity.field[field_index].field_type.equalsIgnoreCase("V")) {
                        dcc_datepicker dlg = new dcc_datepicker();
                        if (DCCClientActivity.field[field_index].pattern.length() > 0)
                            dlg.set_format(DCCClientActivity.field[field_index].pattern);
                        dlg.set_view(et);
                        dlg.show(DCCClientActivity.activity.getFragmentManager(), "Date");
                    }
                    // Shows the suggestion list at once when set_list_items gave the box an
                    // adapter.
                    if (et!=null&&et.getAdapter() != null) et.showDropDown();
                }
            }
        }
        catch (Exception e) {
            Log.e("DCCERR","fieldexit: ", e);
        }
    }

    /**
     * Called from the spinner's selection listener. Outside a transaction it does nothing. An
     * empty selection, such as the blank first entry added by set_list_items, triggers no lookup.
     */
    public void spinner_field_changed(View spinner) {
        String field_value="";
        String field_name="";
        if(DCCClientActivity.current_transaction_index==-1) return;
        get_trx_field_values(spinner);
        field_value=DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].last_field_value;
        field_name=DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].last_field_name;
        if(field_value.length()>0) lookup(field_name,field_value);
    }

    /**
     * Returns 1 after replacing the list box text, or -1 when this control has no list box.
     */
    public int add_text(String data) {
        if(lb!=null) {
            lb.setText(data);
            return 1;
        }
        return -1;
    }

    /**
     * An attribute string without "W" makes the spinner and text box read-only and unfocusable.
     * "#" also hides the text box; INVISIBLE keeps its layout space.
     */
    public void set_attrib(String att) {
        if(!att.contains("W")) {
            if(sp!=null) {
                sp.setEnabled(false);
                sp.setFocusable(false);
                readonly=true;
            }
            if(et!=null) {
                et.setEnabled(false);
                et.setFocusable(false);
                readonly=true;
            }
        }
        if(att.contains("#")) {
            if(et!=null) {
                et.setEnabled(false);
                et.setFocusable(false);
                et.setVisibility(View.INVISIBLE);
                visible=false;
            }
        }
    }

    /**
     * True when the text box, spinner or caption is shown, checked in that order; a control with
     * none of these reports false.
     */
    public boolean is_visible() {
        if(et!=null&&et.getVisibility()==View.VISIBLE) return true;
        if(sp!=null&&sp.getVisibility()==View.VISIBLE) return true;
        return tv!=null&&tv.getVisibility()==View.VISIBLE;
    }

    public void set_visibility(int visibility) {
        if(et!=null) et.setVisibility(visibility);
        if(sp!=null) sp.setVisibility(visibility);
        if(tv!=null) tv.setVisibility(visibility);
    }

    public void clear_focus() {
        if(et!=null) et.clearFocus();
    }

    /**
     * Focus is requested only for a visible view that does not already have it, so repeated calls
     * do not trigger extra focus-change callbacks.
     */
    public void set_focus() {
        if(et!=null&&!et.hasFocus()&&et.getVisibility()==View.VISIBLE) et.requestFocus();
        if(sp!=null&&!sp.hasFocus()&&sp.getVisibility()==View.VISIBLE) sp.requestFocus();
    }

    /**
     * A control with neither text box nor spinner counts as enabled.
     */
    public boolean isEnabled() {
        if(et!=null&&!et.isEnabled()) return false;
        return sp == null || sp.isEnabled();
    }

    public void disable() {
        if(et!=null) et.setEnabled(false);
        if(sp!=null) sp.setEnabled(false);
        if(im!=null) im.setEnabled(false);
        if(button!=null) button.setEnabled(false);
    }

    public void enable() {
        if(et!=null) et.setEnabled(true);
        if(sp!=null) sp.setEnabled(true);
        if(im!=null) im.setEnabled(true);
        if(button!=null) button.setEnabled(true);
    }

    /**
     * hide and show use INVISIBLE rather than GONE so the table keeps its column layout; buttons
     * and image buttons are not changed.
     */
    public void hide() {
        visible=false;
        if(tv!=null) tv.setVisibility(View.INVISIBLE);
        if(et!=null) et.setVisibility(View.INVISIBLE);
        if(sp!=null) sp.setVisibility(View.INVISIBLE);
        if(im!=null) im.setVisibility(View.INVISIBLE);
    }

    public void show() {
        visible=true;
        if(tv!=null) tv.setVisibility(View.VISIBLE);
        if(et!=null) et.setVisibility(View.VISIBLE);
        if(sp!=null) sp.setVisibility(View.VISIBLE);
        if(im!=null) im.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the view's current value into the transaction's values under its tag and sets
     * last_field_name and last_field_value. The view kind is matched by its exact runtime class
     * name, so a view of any other class updates only last_field_name.
     */
    public void get_trx_field_values(View v) {
        if(DCCClientActivity.current_transaction_index<0) return;
        View control=v;
        String controltype=control.getClass().getName();
        EditText textcontrol=null;
        AutoCompleteTextView adapter_textcontrol=null;
        Spinner listcontrol=null;
        CheckedTextView checkbox=null;
        if(controltype.equalsIgnoreCase("android.widget.EditText")) textcontrol=(EditText)control;
        if(controltype.equalsIgnoreCase("android.widget.AutoCompleteTextView")) adapter_textcontrol=(AutoCompleteTextView)control;
        if(controltype.equalsIgnoreCase("android.widget.Spinner")) listcontrol=(Spinner)control;
        if(controltype.equalsIgnoreCase("android.widget.CheckedTextView")) checkbox=(CheckedTextView)control;
        String field_name=control.getTag().toString();
        DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].last_field_name=field_name;
        if(textcontrol!=null) {
            String field_value=textcontrol.getEditableText().toString();
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].values.put(control.getTag().toString(), textcontrol.getEditableText().toString());
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].last_field_value=field_value;
        }
        if(adapter_textcontrol!=null) {
            String field_value=adapter_textcontrol.getEditableText().toString();
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].values.put(v.getTag().toString(), adapter_textcontrol.getEditableText().toString());
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].last_field_value=field_value;
        }
        if(listcontrol!=null) {
            String field_value=(String) listcontrol.getSelectedItem();
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].values.put(v.getTag().toString(), (String) listcontrol.getSelectedItem());
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].last_field_value=field_value;
        }
        if(checkbox!=null) {
            String field_value=checkbox.getText().toString();
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].values.put(v.getTag().toString(),checkbox.getText().toString());
            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].last_field_value=field_value;
        }
    }

    /**
     * Fills related fields after a spinner choice. The source-file search field uses the in-memory
     * source table, other fields use their lookup database unless the lookup name ends in ".txt",
     * and errors go to the status line.
     */
    public void lookup(String field_name,String field_value) {
        Clientfuncs.DCPfields dcp_data;
        if(field_name.equalsIgnoreCase("BT Device List")) return;
        dcp_data=DCCClientActivity.fields.get(field_name);
        if (dcp_data.name.equals(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].source_file_search_field)&&DCCClientActivity.memdb != null) {
            String status = DCCClientActivity.memdb.fill_screen(field_name, field_value);
            if (status.startsWith("!")) {
                DCCClientActivity.curr_scr.set_status_text(status);
                return;
            }
        }
        else if (dcp_data.lookupdb!=null&&!dcp_data.lookup.endsWith(".txt")) {
            String status=dcp_data.lookupdb.fill_screen(field_name,field_value);
            if (status.startsWith("!")) {
                DCCClientActivity.curr_scr.set_status_text(status);
            }
        }
    }

    /**
     * Rebuilds the spinner adapter with the item appended and returns its position, which is the
     * first equal entry. Adding "B" to "", "A" returns 2, while adding "A" again returns 1.
     * Returns -1 without a spinner.
     */
    public int add_item(String item) {
        if(sp==null) return -1;
        String temp_items[]=new String[adapter.getCount()+1];
        int i;
        for(i=0;i<adapter.getCount();i++)
            temp_items[i]=adapter.getItem(i);
        temp_items[i]=item;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, temp_items);
        sp.setAdapter(adapter);
        return adapter.getPosition(item);
    }

    /**
     * Opens the URL, reads its content as a stream and turns it into a Drawable. It does network
     * I/O, so it is called from get_remote_image_task's background thread, and it returns null on
     * any exception.
     */
    private Drawable get_remote_image(String url) {
        try {
            URL aURL = new URL(url);
            InputStream is = (InputStream) aURL.getContent();
            return Drawable.createFromStream(is, "");
         } catch (Exception e) {
            Log.d("DCCERR", e.getMessage() + "\r\n" + e.getStackTrace());
            return null;
        }
    }

    public void setUrlResource(String url) {
        try {
            if(wv==null) return;
            wv.loadUrl(url);
            return;
        }
        catch (Exception e) {
            Log.d("DCCERR", e.getMessage());
        }
    }

    /**
     * Sets the image button from an http(s) URL (loaded in the background), from a local file
     * whose name ends in PNG or JPG (any case), or from the built-in pass or fail image for "Good"
     * or "Bad", scaled to length by length pixels. Any other path leaves the image unchanged.
     */
    public void setImageResource(String path) {
        try {
            if(ibutton==null) return;
            if(path.toUpperCase().startsWith("HTTP://")||path.toUpperCase().startsWith("HTTPS://")) {
                get_remote_image_task task = new get_remote_image_task();
                task.execute(path);
                return;
            }
            else {
                File f=new File(path);
                if(f!=null&&f.exists()&&(path.toUpperCase().endsWith("PNG")||path.toUpperCase().endsWith("JPG"))) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    ibutton.setImageBitmap(bitmap);
                }
                else {
                    if(path.equalsIgnoreCase("Good")) {
                        Bitmap bitmap = BitmapFactory.decodeResource(DCCClientActivity.activity.getResources(), R.drawable.pass);
                        Bitmap bitmapresized = Bitmap.createScaledBitmap(bitmap, length, length, false);
                        ibutton.setImageBitmap(bitmapresized);
                    }
                    if(path.equalsIgnoreCase("Bad")) {
                        Bitmap bitmap = BitmapFactory.decodeResource(DCCClientActivity.activity.getResources(), R.drawable.fail);
                        Bitmap bitmapresized = Bitmap.createScaledBitmap(bitmap, length, length, false);
                        ibutton.setImageBitmap(bitmapresized);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            Log.d("DCCERR",e.getMessage()+"\r\n"+e.getStackTrace());
        }
    }

    /**
     * Loads a remote image off the UI thread. The result string starts with "!" on failure, and
     * onPostExecute then shows the default image instead.
     */
    class get_remote_image_task extends AsyncTask<String, String, String> {
        private ProgressDialog dlg;
        Drawable d=null;
        private boolean online=false;

        public get_remote_image_task() { }

        @Override
        protected void onPreExecute() { super.onPreExecute(); }

        @Override
        protected String doInBackground(String... params) {
            try {
                d = get_remote_image(params[0]);
                if(d ==null) return "!Null return from get_remote_image";


                return params[0]+" Loaded OK!";
            }
            catch (Exception e) {
                Log.d("DCCERR",e.getMessage()+"\r\n"+e.getStackTrace());
                return "!"+e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            if(!status.startsWith("!")) {
                ibutton.setImageDrawable(d);
            }
            else ibutton.setImageResource(R.drawable.default_image);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * The control's view is expected to sit inside a container whose own parent is a TableRow; the
     * first non-null of text box, spinner, image and button is used.
     */
    public TableRow get_parent() {
        if (et!=null)
            return (TableRow) (et.getParent().getParent());
        else if (sp!=null)
            return (TableRow) (sp.getParent().getParent());
        else if (im!=null)
            return (TableRow) (im.getParent().getParent());
        else if (button!=null)
            return (TableRow) (button.getParent().getParent());
        else return null;
    }

    /**
     * The cast truncates before multiplying, so a 9.6 px "W" with a 10-character caption gives 9
     * times 10 = 90 px.
     */
    public int get_estimated_caption_width() {
        int caption_width;
        Paint paint = new Paint();
        paint.setTextSize(text_size);
        float fw[]=new float[1];
        paint.getTextWidths("W", 0, 1, fw);
        caption_width = (int) fw[0] * caption.length();
        return caption_width;
    }

    /**
     * Same formula as the constructor's text box width without the clear-icon margin. It reads
     * et's padding, so it needs a control that has a text box.
     */
    public int get_estimated_entry_width() {
        int entry_width;
        Paint paint = new Paint();
        paint.setTextSize(text_size);
        float fw[]=new float[1];
        paint.getTextWidths("W", 0, 1, fw);
        entry_width = (int) (fw[0] * 2) * length + et.getTotalPaddingLeft() + et.getTotalPaddingRight();
        return entry_width;
    }

    public int get_estimated_total_width() {
        return get_estimated_caption_width()+get_estimated_entry_width();
    }

}
