/*
 * Builds an Android TableLayout grid from either comma-delimited string rows or the rows of an
 * SQLite table. Each constructor fixes the source. The string constructor fills row_data and
 * leaves db null, while the database constructors keep db and read the column names. toTableLayout
 * later picks its path from which of the two is set. Public style fields and setters hold the
 * colors, sizes and padding that toTableLayout reads when it builds the header row and the striped
 * data rows, so they must be set before that call. Registered conditions recolor the text of rows
 * whose two named columns match, and cells holding https image links get an ImageView filled by a
 * background task.
 */
package com.lanlavo.excellegrid;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance holds a single data source plus its styling; each toTableLayout call builds a new
 * TableLayout from that state and stores it in tl.
 */
public class excelle_grid {
    /**
     * Context used to create every view in toTableLayout; it is set by all three constructors.
     */
    Context con = null;
    /**
     * Non-null only after a database constructor; toTableLayout uses the database path when db is
     * set and row_data is null.
     */
    SQLiteDatabase db = null;
    /**
     * Data lines of the string constructor, one comma-delimited row per element; toTableLayout may
     * append a space to an element in place.
     */
    String[] row_data = null;
    public GridView gv = null;
    TableLayout tl = null;
    /**
     * Reassigned for the header and for each data row while toTableLayout runs, so it ends up
     * holding the last row built.
     */
    TableRow tr = null;
    public ArrayAdapter<String> ad = null;

    /**
     * Header style defaults. header_border_color is also the TableLayout background, which shows
     * through the cell margins as grid lines.
     */
    public int header_border_color = Color.BLACK, header_border_width = 2,header_background_color = Color.GRAY, header_text_color = Color.BLUE, header_text_size = 14;
    /**
     * Updated only by set_grid_attributes.
     */
    private GradientDrawable header_drawable = new GradientDrawable();
    /**
     * alt_body_background_color starts equal to the body color, so rows are not striped until
     * set_alt_datarow_bkgnd_color gives it another value.
     */
    public int   body_border_color = Color.BLACK, body_border_width = 1,body_background_color = Color.WHITE, alt_body_background_color = Color.WHITE, body_text_color = Color.BLACK, body_text_size = 12;
    private GradientDrawable body_drawable = new GradientDrawable();

    /**
     * Padding values are applied to every header and data cell container; header cells get 10
     * extra on top and bottom.
     */
    public int margin_top = 0,margin_left = 0,margin_bottom = 0,margin_right = 0,
            padding_top = 0,padding_left = 0,padding_bottom = 0,padding_right=0;
    public boolean show_images = false;
    /**
     * Only image_width is applied, as the maximum width of each image cell.
     */
    public int image_height = 64, image_width = 64;
    public  boolean first_row_is_column_names = true;

    /**********************************************************************
     *  This mapping maintain a list of conditions that force the
     *  display of the resultant row to have attributes such as a specific
     *  forecolor change
     * *********************************************************************/
    private Map<conditions,String[]> conditionals = new HashMap<>();
    /**
     * Keyed by the same condition as conditionals; holds the color string parsed with
     * Color.parseColor each time a matching row is drawn.
     */
    private Map<conditions,String> conditional_fore_color = new HashMap<>();
    /**
     * When set, supplies the header labels by position instead of colnames.
     */
    String[] visible_colnames;
    public String tablename;
    /**
     * Drives the header column count and, on the database path, which cursor columns become cells
     * and in what order.
     */
    String[] colnames;

    public enum conditions{
        /**
         * True when the values of the two columns registered for it are equal, ignoring case.
         */
        P1_EQUAL_P2(0);

        private  int code;

        /**
         * The code is stored for getCode and is not used by the comparison itself.
         */
        conditions(int code){
            this.code = code;
        }

        public int getCode(){
            return this.code;
        };
    }

    /**********************************************************************
    * set the column names that will be visible in the grid header.
     ******************************************************************* */
    public void set_column_names (String[] colnames){
         // The copy has exactly the caller's length, so the header only works if it holds at least
         // one name per entry of colnames; a shorter array makes toTableLayout fail, log the error
         // and return null.
         visible_colnames = new String[colnames.length];
         for (int i = 0; i < colnames.length; i++){
             // This test always holds, because both arrays have the same length.
             if (i < visible_colnames.length)
                 visible_colnames[i] = colnames[i];
         }
    }

    /**********************************************************************
     *  Constructor to create a grid from a simple string of data.  The
     *  first row is the list of column names and the following rows are
     *  the data.  The delimiter is a comma.
     *
     * @CON - Parent Context
     * @ROWS - A string array of values separated by ','
     * @FIRST_ROW_IS_COLUMN_NAMES - If the first row holds the column names
     *
     *****************************************************************************/
    public excelle_grid(Context CON, String[] Rows, boolean FIRST_ROW_IS_COLUMN_NAMES){
        // Only the string constructor sets this flag; the database constructors leave it at its
        // default of true.
        first_row_is_column_names = FIRST_ROW_IS_COLUMN_NAMES;
        if (first_row_is_column_names) {
             // The first row is split on commas to give the column names, so Rows must hold at
             // least one element. With FIRST_ROW_IS_COLUMN_NAMES false, every row is data and
             // the header has one blank name per value of the first row.
             colnames = (Rows[0]).split(",");
             // With N input rows there are N-1 data rows; a single-element Rows gives an empty
             // grid body under a header.
             row_data = new String[Rows.length - 1];
            for(int indx = 1; indx < Rows.length; indx++)
                row_data[indx - 1] = Rows[indx];
        }
        else {
            // The limit of -1 keeps trailing empty values, so "a,b," counts 3 columns rather than
            // 2.
            colnames = new String[(Rows[0]).split(",", -1).length];
            // Blank names let the header row still hold one cell per column.
            Arrays.fill(colnames, "");
            // The clone lets toTableLayout pad elements in place without changing the caller's
            // array.
            row_data = Rows.clone();
        }
        // A null db routes toTableLayout to the string-data path.
        db = null;
        con = CON;
    }

    /**********************************************************************
     *  This constructor is based off the information in an SQL database
     *  The Object of the colnames can be set to null and the grid will
     *  display all columns in the table or you can pass a string array in
     *  to help with reordering the columns (if we know what order the columns
     *  are in and where in the order our trigger columns are located)
     **********************************************************************/
    public excelle_grid(Context CON, SQLiteDatabase DB, String TABLENAME, Object COLNAMES )
    {
        // Stores the database and table for the query that toTableLayout runs later.
        con = CON;
        db = DB;
        tablename = TABLENAME;
        // Runs the full query only to learn the column names; no rows are read here.
        Cursor c = db.rawQuery("SELECT * FROM " + tablename,null);
        if (c != null) {
            // With null COLNAMES, every column of the table is shown in cursor order.
            if (COLNAMES == null){
                colnames = new String[c.getColumnCount()];
                for(int ci = 0; ci < colnames.length; ci++) {
                    colnames[ci] = c.getColumnName(ci);
                }
                c.close();
            }
            else{
                // Compares the runtime class name with that of a String array. A String[] is
                // cloned and sets the column order; any other type leaves colnames unset.
                if (COLNAMES.getClass().toString().equalsIgnoreCase("class [Ljava.lang.String;")){
                    colnames = ((String[])COLNAMES).clone();
                }
                c.close();
            }
        }
    }

    /**********************************************************************
     *  This constructor is based off the information in an SQL database
     *  The Object of the colnames can be set to null and the grid will
     *  display all columns in the table or you can pass a string array in
     *  to help with reordering the columns (if we know what order the columns
     *  are in and where in the order our trigger columns are located)
     **********************************************************************/
    public excelle_grid(Context CON, SQLiteDatabase DB, String TABLENAME, Object COLNAMES,String WhereClause,String[] WhereConditions )
    {
        // Same as the previous constructor, except that the column probe can be filtered.
        con = CON;
        db = DB;
        tablename = TABLENAME;
        Cursor c = null;
        String filter_text = "";

        // The WHERE part is added only when both the clause and its arguments are given, for
        // example clause "name = ?" with arguments {"Ann"}. The clause is not stored, so
        // toTableLayout runs its own query.
        if (WhereClause != null && WhereConditions != null){
            filter_text = " WHERE " + WhereClause;
        }
        // WhereConditions are bound to the ? placeholders in order; with no filter this is null,
        // which rawQuery accepts for no arguments.
        c = db.rawQuery("SELECT * FROM " + tablename + filter_text, WhereConditions);

        if (c != null) {
            if (COLNAMES == null){
                colnames = new String[c.getColumnCount()];
                for(int ci = 0; ci < colnames.length; ci++) {
                    colnames[ci] = c.getColumnName(ci);
                }
                c.close();
            }
            else{
                // A String[] is cloned and sets the column order; any other type leaves colnames
                // unset.
                if (COLNAMES.getClass().toString().equalsIgnoreCase("class [Ljava.lang.String;")){
                    colnames = ((String[])COLNAMES).clone();
                }
                c.close();
            }
        }
    }

    public void set_header_bkgnd_color(String hexstring){
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException for an unknown string; the other color setters behave the same
        // way.
        header_background_color = Color.parseColor(hexstring);
    }

    /*************************************************************
     *  Grid line width
     * **********************************************************/
    public void set_border_width(int width){
        // Only the header width takes the given positive value; body_border_width keeps its own
        // setting.
        header_border_width = width;
        // A zero or negative width sets both widths to 2 and paints both border colors with the
        // current body background. The gaps then match the rows, so that background color must be
        // set before this call.
        if (header_border_width <= 0){
            header_border_width = 2;
            header_border_color = body_background_color;
            body_border_width = 2;
            body_border_color = body_background_color;
        }
    }

    public void set_header_txt_color(String hexstring){
        header_text_color = Color.parseColor(hexstring);
    }

    public void set_datarow_bkgnd_color(String hexstring){
        // Rows take this color on odd positions counted from one: the first, third and so on.
        body_background_color= Color.parseColor(hexstring);
    }

    public void set_alt_datarow_bkgnd_color(String hexstring){
        // Used for the second, fourth and following even rows.
        alt_body_background_color = Color.parseColor(hexstring);
    }

    public void set_datarow_txt_color(String hexstring){
        body_text_color= Color.parseColor(hexstring);
    }

    /*****************************************************************
     * Set the padding on the table cells (internal padding)
     *@top
     *@left
     *@bottom
     * @right
     * *****************************************************************/
    public void set_padding(int top, int left, int bottom, int right){
        padding_top = top;
        padding_left = left;
        padding_bottom = bottom;
        padding_right = right;
    }

    /*************************************************************************
     * stores the table margins
     * @top
     * @left
     * @bottom
     * @right
     * **********************************************************************/
    public void set_table_margins(int top, int left, int bottom,int right){
        margin_top = top;
        margin_left = left;
         margin_bottom = bottom;
        margin_right = right;
    }

    /**
     * Both header and body take the size, passed to TextView.setTextSize, which reads it in sp
     * units; body size is applied to the text cells of the database path.
     */
    public void set_text_size(int sizein_sp){
        header_text_size = sizein_sp;
        body_text_size = sizein_sp;
    }

    public void set_table_to_dcc_style(int fontsize){

        // Order matters. The data row background is set before set_border_width(0), so the borders
        // take that same color and the grid lines disappear into the rows.
        excelle_grid.this.set_header_bkgnd_color("#2E6697");
        excelle_grid.this.set_header_txt_color( "#FFFFFF");
        excelle_grid.this.set_datarow_bkgnd_color("#FFFFFF");
        excelle_grid.this.set_alt_datarow_bkgnd_color("#C8DEBC");
        excelle_grid.this.set_text_size(fontsize);
        excelle_grid.this.set_border_width(0);
        // Only stores the margin fields.
        excelle_grid.this.set_table_margins(5,7,5,7);
        excelle_grid.this.set_padding(5, 7, 5, 7);
    }

    /*****************************************************************
     *  @Condition
     *  @ColumnNames
     *  @ForeColor
     *  @BackColor - not applied
     *****************************************************************/
    public void add_conditional(conditions condition, String[] ColumnNames,  String ForeColor, String BackColor){
        // Registering a condition again replaces its column names and color. Only the first two
        // names are read, and both must be in colnames or in the cursor for evaluation to work.
        conditionals.put(condition,ColumnNames);
        // BackColor is not stored. ForeColor is parsed only when a matching row is drawn, so a bad
        // color string surfaces as an error inside toTableLayout.
        conditional_fore_color.put(condition,ForeColor);
    }

    /**************************************************************
     * Evaluate a conditional when passed the values of a row.
     *************************************************************/
    public boolean eval_condition(conditions Type,String[] Values){
        // The condition must have been registered with add_conditional; otherwise val is null.
        String[] val = conditionals.get(Type);
        String col_name1 = val[0];
        String col_name2 = val[1];
        int col_indx_1, col_indx_2;

        // Names are looked up in colnames with exact, case-sensitive matching, and Values must
        // follow the same column order. For example, colnames {"qty","target"} with Values
        // {"5","5"} gives indices 0 and 1 and returns true.
        col_indx_1 = Arrays.asList(colnames).indexOf(col_name1);
        col_indx_2 = Arrays.asList(colnames).indexOf(col_name2);


        switch (Type) {
            case P1_EQUAL_P2:
                // A name missing from colnames gives index -1 and the lookup fails with an
                // exception.
                if (Values[col_indx_1].equalsIgnoreCase(Values[col_indx_2]))
                    return true;
        }
        return false;
    }


    /**************************************************************
     * Evaluate a conditional when passed a database cursor
     *************************************************************/
    public boolean eval_condition(conditions Type,Cursor cursor) {
        // The condition must have been registered, and the cursor must be on a row, since the
        // values are read from the current position.
        String[] val = conditionals.get(Type);
        String col_name1 = val[0];
        String col_name2 = val[1];

        // Lookup is by the cursor's column names, so this works whatever order colnames has.
        int col_indx_1 = cursor.getColumnIndex(col_name1);
        int col_indx_2 = cursor.getColumnIndex(col_name2);

        String p1 = "";
        String p2 = "";
        int cursor_index_type;

        //Deal with column1 data
        cursor_index_type = cursor.getType(col_indx_1);
        // Integers are rendered with Long.toString and strings taken as they are; any other type
        // (float, null or blob) leaves the value as the empty string.
        if (cursor_index_type == Cursor.FIELD_TYPE_INTEGER) {
            p1 = Long.toString(cursor.getLong(col_indx_1));
        }
        if (cursor_index_type == Cursor.FIELD_TYPE_STRING) {
            p1 = cursor.getString(col_indx_1);
        }
        // Removes every ".0" substring, so "5.0" becomes "5" and can equal an integer column
        // holding 5.
        p1 = p1.replace(".0","");

        //Deal with column2 data
        cursor_index_type = cursor.getType(col_indx_2);
        if (cursor_index_type == Cursor.FIELD_TYPE_INTEGER) {
            p2 = Long.toString(cursor.getLong(col_indx_2));
        }

        if (cursor_index_type == Cursor.FIELD_TYPE_STRING) {
            p2 = cursor.getString(col_indx_2);
        }
        p2 = p2.replace(".0","");


        switch (Type) {
            case P1_EQUAL_P2:
                // Equality ignores case, so "Open" and "OPEN" match.
                if (p1.equalsIgnoreCase(p2)) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**********************************************************************
     * pass in a comma delimited list of column names that are to be
     * excluded (ie the rowid field).
     *********************************************************************/

    public String[] get_column_names(String excluded_names){
        // The result lists the table's column names in table order minus the excluded ones. For
        // columns {id, name, price} and excluded_names "ID", it returns {name, price}.
        String[] stringToReturn = null;
        try {

            String[] excludes = null;
            // An empty string means nothing is excluded; a null argument throws and takes the
            // catch branch.
            if (!excluded_names.isEmpty()){
                excludes = excluded_names.split(",");
            }
            String qry = "select * from '" + tablename + "'";
            Cursor cursor = this.db.rawQuery(qry,null);

            if (cursor != null) {
                boolean include_column;
                int destination_array_index = 0;
                String[] col_names = cursor.getColumnNames();
                // Sized for every column and trimmed to the kept count by Arrays.copyOf below.
                stringToReturn = new String[col_names.length];
                for (int colindx = 0; colindx < col_names.length;colindx++) {
                    include_column = true;
                    if (excludes != null) {
                        for (int i = 0; i < excludes.length; i++) {
                            // Matching ignores case, and the excluded names are not trimmed, so
                            // "id, name" excludes "id" but not "name" with its leading space.
                            if (col_names[colindx].equalsIgnoreCase(excludes[i])) {
                                include_column = false;
                                break;
                            }
                        }
                    }
                    if (include_column == true) {
                        stringToReturn[destination_array_index] = col_names[colindx];
                        destination_array_index++;
                    }

                }
                stringToReturn = Arrays.copyOf(stringToReturn, destination_array_index);
            }
            cursor.close();
        }
        catch(Exception err){
            // Errors are reported in-band as a single element that starts with '!', followed by
            // the exception message.
            stringToReturn = new String[1];
            stringToReturn[0] = '!' + err.getMessage();
        }
        return stringToReturn;
    }

    /**
     * Loads one image off the UI thread. doInBackground stores the Drawable in d, then
     * onPostExecute, which AsyncTask runs on the UI thread, puts it into the ImageView.
     */
    public class  setImageResource extends AsyncTask<Void, Void, Void> {
        Drawable d = null;
        String fileurl;
        ImageView image;

        public   setImageResource(String fileurl, ImageView image){
            this.fileurl = fileurl;
            this.image = image;
        }

        @Override
        protected Void doInBackground(Void... unused) {

            try {
                 // Failures are logged and leave d null, so the ImageView keeps no image.
                 d = get_remote_image(this.fileurl);
            }catch (Exception err){
                Log.d("DCCERR", err.getMessage() + "\r\n" + err.getStackTrace());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The view is touched only on the UI thread and only when loading produced a Drawable.
            if (d != null){
                image.setImageDrawable(d);
            }
        }
    }

    /**
     * Opens the URL and decodes its content with Drawable.createFromStream. The content is cast to
     * InputStream, so any error, including a different content type, is logged and gives null.
     */
    private Drawable  get_remote_image(String URL_TO_REMOTE_IMAGE){
        try {
            URL url = new URL(URL_TO_REMOTE_IMAGE);
            InputStream is = (InputStream) url.getContent();
            return Drawable.createFromStream(is, "");
        }catch (Exception err){
            Log.d("DCCERR", err.getMessage() + "\r\n" + err.getStackTrace());
        }
        return null;
    }

    /***************************************************************
     *   Sets the attributes of the grid in a single call.
     *  @HEADER_BORDER_COLOR -
     *  @HEADER_BORDER_WIDTH -
     *  @HEADER_BACKGROUND_COLOR -
     *  @HEADER_TEXT_COLOR -
     *  @HEADER_TEXT_SIZE -
     *  @BODY_BORDER_COLOR -
     * @BODY_BORDER_WIDTH -
     * @BODY_BACKGROUND_COLOR -
     * @BODY_TEXT_COLOR -
     * @BODY_TEXT_SIZE -
     ************************************************************** */
    public void set_grid_attributes(int HEADER_BORDER_COLOR,int HEADER_BORDER_WIDTH,int HEADER_BACKGROUND_COLOR,int HEADER_TEXT_COLOR,int HEADER_TEXT_SIZE,int BODY_BORDER_COLOR,int BODY_BORDER_WIDTH,int BODY_BACKGROUND_COLOR,int BODY_TEXT_COLOR, int BODY_TEXT_SIZE){
        // Sets every header and body style value at once and also applies them to the two
        // GradientDrawable fields.
        header_border_color = HEADER_BORDER_COLOR;
        header_border_width = HEADER_BORDER_WIDTH;
        header_background_color = HEADER_BACKGROUND_COLOR;
        header_text_color = HEADER_TEXT_COLOR;
        header_text_size = HEADER_TEXT_SIZE;
        header_drawable.setColor(header_background_color);
        header_drawable.setStroke(header_border_width,header_border_color);

        body_border_color  = BODY_BORDER_COLOR;
        body_border_width = BODY_BORDER_WIDTH;
        body_background_color = BODY_BACKGROUND_COLOR;
        // The alternate color is reset to the body color, so striping returns only if
        // set_alt_datarow_bkgnd_color is called after this method.
        alt_body_background_color = body_background_color;
        body_text_color = BODY_TEXT_COLOR;
        body_text_size = BODY_TEXT_SIZE;
        body_drawable.setColor(body_background_color);
        body_drawable.setStroke(body_border_width,body_border_color);
    }

    /**********************************************************
     *   image options are set apart from the constructor.
     ********************************************************/
    public void set_show_images(boolean bln){
        this.show_images = bln;
    }

    /**
     * Only the width is applied, as each image cell's maximum width; the height is stored.
     */
    public void set_image_size(int height, int width){
        this.image_height = height;
        this.image_width = width;
    }

    /************************************************************************************
     *  Returns true if the column name is in the given list (case insensitive).
     * ***********************************************************************************/
    private boolean is_column_in_viewable_list(String column_name, String[] selected_columns){
        for (int i = 0; i < selected_columns.length; i++){
            if (selected_columns[i].equalsIgnoreCase(column_name))
                return true;
        }
        return false;
    }

    /**
     * Builds the grid with no listeners, no filter and no highlighting; it returns null on
     * failure.
     */
    public TableLayout toTableLayout(){
        return toTableLayout(null, null, "",null,null);
    }
    /******************************************
     *@rowclick  - click listener set on the data cells
     * @rowtouch - touch listener set on the data rows
     * @view_column_list - not applied
     * @sort_order - where clause used when bind_variables are given
     * @bind_variables - arguments for the where clause, also used to highlight matching cells
     ****************************************/
    public TableLayout toTableLayout(View.OnClickListener rowclick, View.OnTouchListener rowtouch,String view_column_list, String sort_order, String[] bind_variables ){
        // One LayoutParams object is shared by every header cell, data cell and data row.
        TableRow.LayoutParams layout_params_ro_cells = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT);

        //Set margins and padding
        try {
            // Margins equal to the body border width leave gaps around each cell and row, through
            // which the TableLayout background shows as grid lines. With a width of 2, cells sit 2
            // pixels apart on each side.
            layout_params_ro_cells.setMargins(body_border_width,body_border_width,body_border_width,body_border_width);

            tl = new TableLayout(con);
            tl.setBackgroundColor(header_border_color);
            // Every column may stretch and none may shrink, so the columns widen to fill the
            // table.
            for(int ci =0; ci < this.colnames.length; ci++) {
                tl.setColumnShrinkable(ci, false);
                tl.setColumnStretchable(ci, true);
            }

            tr = null;
            tr = new TableRow(con);

            ShapeDrawable[] sd_header = new ShapeDrawable[this.colnames.length];

            // The header always has one cell per entry of colnames, whichever source is used.
            for(int ci =0; ci < this.colnames.length; ci++) {
                TextView columnText = new TextView(con);
                if (this.visible_colnames != null)
                    columnText.setText(new SpannableString(' ' + this.visible_colnames[ci] + ' '));
                else
                    columnText.setText(new SpannableString(' ' + this.colnames[ci] + ' '));
                columnText.setTextColor(header_text_color);
                columnText.setBackgroundColor(Color.TRANSPARENT);
                columnText.setTypeface(Typeface.DEFAULT_BOLD);
                columnText.setTextSize(this.header_text_size);

                LinearLayout layout = new LinearLayout(con);
                layout.setBackgroundColor(Color.TRANSPARENT);
                // Header cells get 10 more on top and bottom than data cells.
                layout.setPadding(padding_left,padding_top +10,padding_right,padding_bottom + 10);
                sd_header[ci] = new ShapeDrawable(new RectShape());
                sd_header[ci].getPaint().setStyle(Paint.Style.STROKE);
                sd_header[ci].getPaint().setColor(this.header_border_color);
                layout.setBackground(sd_header[ci]);
                layout.setBackgroundColor(this.header_background_color);
                layout.setGravity(Gravity.CENTER);
                layout.setLayoutParams(layout_params_ro_cells);
                layout.addView(columnText);

                tr.addView(layout);
            }
            tl.addView(tr);

            //without a database the rows come from the string data
            if ((this.db == null) && (this.row_data != null)) {
                boolean alt = true;
                for (int dr = 0; dr < this.row_data.length; dr++) {
                    // The flag flips before use, so rows 0, 1 and 2 get the body, alternate and
                    // body colors.
                    alt= (alt == true) ? false : true;
                    tr = null;
                    tr  = new TableRow(con);
                    // The tag is the row's zero-based index in row_data.
                    tr.setTag(dr);
                    tr.setLayoutParams(layout_params_ro_cells);
                    if (alt)
                        tr.setBackgroundColor(this.alt_body_background_color);
                    else
                        tr.setBackgroundColor(this.body_background_color);

                    //a trailing space keeps the last empty value in the split
                    if (this.row_data[dr].endsWith(","))
                        this.row_data[dr] = this.row_data[dr] + " ";

                    // The cell count follows the values in this row, not the number of header
                    // columns.
                    String[] col_values = this.row_data[dr].split(",");
                    for (int ci =0; ci < col_values.length; ci++) {
                        TextView columnText = null;
                        ImageView image_holder = null;
                        if (col_values[ci].toUpperCase().startsWith("HTTPS://") && (col_values[ci].toUpperCase().endsWith("JPG") || col_values[ci].toUpperCase().endsWith("PNG"))) {
                            image_holder = new ImageView(con);
                            image_holder.setMaxWidth(image_width);
                            // Spaces are encoded as %20 before the URL is built; the task fills
                            // the ImageView after this method has returned.
                            new setImageResource((col_values[ci].replaceAll(" ", "%20")),image_holder).execute();
                            if (alt)
                                image_holder.setBackgroundColor(this.alt_body_background_color);
                            else
                                image_holder.setBackgroundColor(this.body_background_color);
                        }
                        else{
                            columnText = new TextView(con);
                            columnText.setTextColor(this.body_text_color);
                            columnText.setBackgroundColor(Color.TRANSPARENT);

                            String strValue = col_values[ci];
                            // A trailing ".0" is cut, so "12.0" shows as "12".
                            if (strValue.endsWith(".0"))
                                strValue =strValue.substring(0, strValue.length() - 2);

                            columnText.setText(' ' + strValue + ' ');


                            //loop and evaluate colors
                            for (Map.Entry<conditions, String[]> entry : this.conditionals.entrySet()) {
                                if (eval_condition(entry.getKey(), col_values) == true) {
                                    columnText.setTextColor(Color.parseColor(conditional_fore_color.get(entry.getKey())));
                                }
                            }
                        }

                        LinearLayout l = new LinearLayout(con);
                        l.setLayoutParams(layout_params_ro_cells);
                        l.setPadding(padding_left,padding_top,padding_right,padding_bottom);
                        ShapeDrawable sd_datacell = new ShapeDrawable(new RectShape());
                        sd_datacell.getPaint().setStyle(Paint.Style.STROKE);
                        sd_datacell.getPaint().setColor(this.body_border_color);
                        l.setBackground(sd_datacell);
                        l.setBackgroundColor(Color.TRANSPARENT);
                        // String-data cells are centered, while database cells below are
                        // left-aligned.
                        l.setGravity(Gravity.CENTER);
                        if (columnText  != null)
                            l.addView(columnText);
                        if (image_holder != null)
                            l.addView(image_holder);
                        tr.addView(l);

                    }
                    tl.addView(tr);
                }
                return tl;
            }

            // The database path needs db set and row_data null, which the database constructors
            // provide.
            if ((this.db != null) && (this.row_data == null)) {
                Cursor c = null;

                // sort_order is used as the WHERE text and bind_variables as its arguments. The
                // filter applies only when both are given, followed by COLLATE NOCASE.
                if (sort_order != null && bind_variables != null) {
                    String qry = "SELECT * FROM " + tablename + " WHERE " + sort_order + " COLLATE NOCASE";
                    c = db.rawQuery(qry, bind_variables);
                } else {
                    c = this.db.rawQuery("SELECT * FROM " + tablename, null);
                }


                if (c != null) {
                    boolean bAlt = true;

                    while (c.moveToNext()) {
                        // Same striping as the string path: the first row gets the body color.
                        bAlt = (bAlt == true) ? false : true;
                        tr = null;
                        tr = new TableRow(con);
                        if (bAlt == true) {
                            tr.setBackgroundColor(this.alt_body_background_color);
                        } else {
                            tr.setBackgroundColor(this.body_background_color);
                        }

                        if (rowtouch != null){
                            // The touch listener goes on the whole row, while the click listener
                            // goes on each text cell.
                            tr.setOnTouchListener(rowtouch);
                        }

                        // The tag is the first column of the query as an int, letting listeners
                        // identify the row.
                        tr.setTag(c.getInt(0));
                        tr.setLayoutParams(layout_params_ro_cells);



                        String columnName = "";
                        // Cells follow the order of colnames, so a String[] passed to a
                        // constructor can reorder or subset the columns. For colnames
                        // {"price","name"} over a table with id, name and price, each row shows
                        // price, then name.
                        for(int ci =0; ci < this.colnames.length; ci++) {

                            columnName = this.colnames[ci];
                            int col_indx = c.getColumnIndex(columnName);
                            // A name not found as given is retried in upper case; if still not
                            // found, no cell is added for it in this row.
                            if (col_indx == -1)
                                col_indx = c.getColumnIndex(columnName.toUpperCase());

                            if (col_indx <= -1 )
                                continue;

                            int cursor_index_type = c.getType(col_indx);
                            // Integers and strings are rendered; any other type (float, null or
                            // blob) shows as a single space.
                            String dbData = " ";
                            if (c.getType(col_indx) == Cursor.FIELD_TYPE_INTEGER) {
                                dbData = Long.toString(c.getLong(col_indx));
                            }
                            if (c.getType(col_indx) == Cursor.FIELD_TYPE_STRING) {
                                dbData = c.getString(col_indx);
                            }

                            TextView columnText = null;
                            ImageView image_holder = null;

                            if (dbData.toUpperCase().startsWith("HTTPS://")&&(dbData.toUpperCase().endsWith("JPG") || dbData.toUpperCase().endsWith("PNG"))) {
                                image_holder = new ImageView(con);
                                image_holder.setMaxWidth(this.image_width);
                                // Spaces are encoded as %20; the image arrives asynchronously
                                // after the table is returned.
                                new setImageResource((dbData.replaceAll(" ", "%20")),image_holder).execute();
                                if (bAlt)
                                    image_holder.setBackgroundColor(this.alt_body_background_color);
                                else
                                    image_holder.setBackgroundColor(this.body_background_color);
                            }
                            else{
                                columnText = new TextView(con);
                                // The column name is the tag, so a click listener can tell which
                                // column was clicked.
                                columnText.setTag(this.colnames[ci]);
                                columnText.setTextColor(this.body_text_color);
                                columnText.setTextSize(this.body_text_size);
                                columnText.setBackgroundColor(Color.TRANSPARENT);


                                //highlight cells that contain the matching bind variable
                                if (bind_variables != null && bind_variables.length > ci) {
                                    String s = bind_variables[ci].replace("%", "");
                                    if (dbData.toUpperCase().contains(s.toUpperCase()))
                                        columnText.setBackgroundColor(Color.YELLOW);
                                }

                                // A trailing ".0" is cut after the highlight test.
                                if (dbData.endsWith(".0"))
                                    dbData = dbData.substring(0, dbData.length() - 2);

                                columnText.setText(' ' + dbData + ' ');

                                if (rowclick != null)
                                    columnText.setOnClickListener(rowclick);

                                //loop and evaluate colors
                                for (Map.Entry<conditions, String[]> entry : this.conditionals.entrySet()) {
                                    // The cursor variant reads the current row, so the result is
                                    // the same for every cell of the row.
                                    if (eval_condition(entry.getKey(), c) == true) {
                                        columnText.setTextColor(Color.parseColor(conditional_fore_color.get(entry.getKey())));
                                    }
                                }
                            }

                            LinearLayout l = new LinearLayout(con);
                            l.setLayoutParams(layout_params_ro_cells);
                            l.setPadding(padding_left,padding_top,padding_right,padding_bottom);
                            ShapeDrawable sd_datacell = new ShapeDrawable(new RectShape());
                            sd_datacell.getPaint().setStyle(Paint.Style.STROKE);
                            sd_datacell.getPaint().setColor(this.body_border_color);
                            l.setBackground(sd_datacell);
                            l.setBackgroundColor(Color.TRANSPARENT);
                            l.setGravity(Gravity.LEFT);
                            if (columnText  != null)
                                l.addView(columnText);
                            if (image_holder != null)
                                l.addView(image_holder);
                            tr.addView(l);
                        }
                        tl.addView(tr);
                    }
                    // The cursor is closed once all rows have been added.
                    c.close();
                    return tl;
                }
            }

        } catch (SQLException err) {
            // Any error is logged and the method falls through to return null, so callers must
            // check the result.
            Log.e("ExcelleGrid-SQLErr", "toTableLayout: ", err);
        } catch (Exception err) {
            Log.e("ExcelleGrid-Err", "toTableLayout", err);
        }
        // Also reached when neither path applies, for example when db and row_data are both null.
        return null;
    }
}
