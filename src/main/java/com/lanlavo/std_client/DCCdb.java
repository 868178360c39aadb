/*
 * Keeps a CSV-shaped data set in a per-instance SQLite database. It holds one main table named by
 * `name` plus a `temp_` twin, both built by DBHelper.onCreate with a ROWID autoincrement key, one
 * text column per entry in fieldnames and an optional UNIQUE clause over keynames. The
 * constructors delete any database file already under that name and call create_dbs, which takes
 * the field list from CSV lines, a comma header or a file path, opens the database and bulk-loads
 * data rows through load_table. Query, add, update and export methods then work on the handle in
 * db and report failures as strings beginning with "!". The fill methods copy a matching row into
 * the controls of DCCClientActivity.curr_scr and into DCCClientActivity.transaction_data at
 * current_transaction_index, which is static state shared with the rest of the client. fieldnames
 * and keynames must be set before the helper first opens the database, because onCreate reads
 * them.
 */
package com.lanlavo.std_client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DCCdb {
    /**
     * Context used to open the helper and to delete database files by name.
     */
    public Context db_con;
    public String name = "";
    /**
     * Directory tested by create_dbs for an existing database file before the helper opens it.
     */
    public String db_path = "";
    /**
     * Open handle set by create_dbs. It stays null if opening failed or create_dbs was never
     * reached, and every query method dereferences it.
     */
    public SQLiteDatabase db;
    public int dbversion = 1;
    private DBHelper dbhelper;
    /**
     * Column names of the main and temp tables, taken from the first CSV line. load_table maps
     * values onto them by position and add maps them by name.
     */
    public String []fieldnames;
    /**
     * CSV lines with the header first, as loaded by create_dbs. toStringArray overwrites the array
     * with the table's current contents.
     */
    public String []items;
    public Object data;
    /**
     * Columns joined in one UNIQUE constraint by onCreate; null means no constraint is added.
     */
    public String []keynames;
    /**
     * Name of the staging table that load_table(String[],String) fills before copying filtered
     * rows into the main table.
     */
    public String temp_name = "";
    public SQLiteDatabase temp_db;
    /**
     * Holds the source path when fields came from a file, or name plus ".csv" when they came from
     * a header string. A ".txt" suffix makes the column methods treat the data as plain lines.
     */
    public String filename = "";
    /**
     * Filled only by is_record_present, with the message of an exception it swallowed.
     */
    public String status_from_last_op = "";
    public int edit_index = -1, edit_rowid = -1;
    public int good_scans = 0,bad_scans = 0;


    /**
     * Builds the table from a list of CSV lines whose first entry is the header; for example
     * ["sku,qty","A1,5"] makes columns sku and qty and inserts one row. upkey_field is a
     * comma-separated list of unique key columns, and a null or empty value gives no UNIQUE
     * clause.
     */
    public DCCdb(Context con, String name, ArrayList<String> items, String upkey_field) {
        // The databases directory is derived from the app files directory, so
        // "/data/user/0/app/files" becomes "/data/user/0/app/databases/"; it is used to look for
        // an existing database file.
        String db_path = con.getFilesDir().toString().replace("files", "databases/");
        this.db_con = con;
        this.db_path = db_path;

        this.name = name;
        this.temp_name = "temp_" + this.name;
        if (upkey_field != null){
            if (upkey_field.length() > 0) this.keynames = upkey_field.split(",");
        }

        // Any earlier database under this name is dropped so that DBHelper.onCreate runs again
        // with the current fieldnames and keynames. Rows from a previous session are lost.
        File file = new File(db_path + name);
        if (file.exists()) {
            con.deleteDatabase(name);
        }
        create_dbs(items,"");
    }

    /**
     * Variant that takes the field source as one string, either a comma-separated header or a file
     * path. It also takes a filter clause that create_dbs hands to load_table, so only matching
     * rows reach the main table. upkey_field is used without a null check, so callers pass "" for
     * no key.
     */
    public DCCdb(Context con, String name, String items,String where,String upkey_field) {
        String db_path = con.getFilesDir().toString().replace("files", "databases/");
        this.db_con = con;
        this.db_path = db_path;

        this.name = name;
        this.temp_name = "temp_" + this.name;
        if (upkey_field.length() > 0) this.keynames = upkey_field.split(",");

        File file = new File(db_path + name);
        if (file.exists()) {
            con.deleteDatabase(name);
        }
        // An empty items string skips create_dbs entirely, leaving db null and no table created.
        if (items.length() > 0) create_dbs(items,where);
    }

    /**
     * Lists every table in the open database from sqlite_master. Besides the main and temp tables,
     * this includes SQLite's sqlite_sequence (created for AUTOINCREMENT) and Android's
     * android_metadata. Returns an empty list when there are no tables, and null after logging any
     * exception.
     */
    public ArrayList<String> get_table_names() {
        Cursor c = null;
        String tablename = "";
        ArrayList<String> tables = new ArrayList<String>();
        try {
            c = this.db.rawQuery("SELECT name from  sqlite_master WHERE type='table'", null);
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    tablename = c.getString(c.getColumnIndex("name"));
                    tables.add(tablename);
                }
            }
            return tables;
        } catch (Exception exec) {
            Log.e("DCCDB ERROR", exec.getMessage());

        }
        return null;
    }

    /**
     * Writes the table as CRLF-terminated CSV lines built by toStringArray(true). The header at
     * index 0 is skipped when appending to an existing file or when first_row is false. So
     * append=true onto an existing file adds only data rows, while a new file with first_row=true
     * gets the header plus rows. An empty table gives null, so nothing is written, but a
     * non-append call still truncates the file. Returns "Saved to ..." or "!" plus the error.
     */
    public String save_to(String filename,boolean append,boolean first_row) {
        FileOutputStream fos;
        try {
            File f = new File(filename);
            int start_index = 0;
            if (f.exists() && append) {
                fos = new FileOutputStream(f.getAbsolutePath(), true);
                start_index = 1;
            } else {
                fos = new FileOutputStream(f.getAbsolutePath(), false);
            }
            // first_row=false drops the header even when the file is new or being overwritten.
            if (first_row == false) start_index = 1;
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            String []my_items = toStringArray(true);
            if(my_items != null && my_items.length > 0){
                for (int h = start_index; h < my_items.length; h++) {
                    osw.write(my_items[h] + "\r\n");
                }
            }
            // osw.flush pushes the writer's buffered characters into fos, and closing osw also
            // closes fos, so the final fos.close has nothing left to release.
            fos.flush();
            osw.flush();
            osw.close();
            fos.close();
            return "Saved to " + filename;
        } catch (Exception ext) {
            return "!" + ext.getMessage();
        }
    }

    /**
     * Builds a plain SELECT with the match value inlined as a literal; ("inv","*","sku","A'1")
     * gives SELECT * FROM inv WHERE sku='A''1'. Only the value passes through
     * DatabaseUtils.sqlEscapeString, while the table, column list and field name go in unchanged.
     * The WHERE part is added only when both the field name and the value are non-empty.
     */
    public String create_raw_non_query_string(String table,String where_fields,String where_fieldnames,String where_values){
        String calc = "";
        try {
            calc = "SELECT " + where_fields + " FROM " + table;
            if (where_fieldnames.length() != 0 && where_values.length() != 0)
                calc += " WHERE " + where_fieldnames + "=" + DatabaseUtils.sqlEscapeString(where_values);
            return calc;
        }catch(Exception ex){
            return "!" + ex.getMessage();
        }
    }

    /**
     * Builds a parameterised SELECT and its bind values; ("inv","*","sku,loc","A1,B2") gives
     * SELECT * FROM inv WHERE "sku" = ? AND "loc" = ? with values ["A1","B2"]. Names and values
     * may each be a comma-separated String or a String[], and a value containing a comma is split
     * like any other. With an empty table or column list only the "col" = ? clause is produced,
     * which update and add use as a whereClause. On exception, select holds "!" plus the message
     * and values stays null.
     */
    public query_string_values_return create_raw_query_string(String table, String where_fields, Object where_fieldnames, Object where_values) {
        String calc = "";
        query_string_values_return results = new query_string_values_return();
        String []fieldnames = null;
        String []values = null;
            try {
            if(table.length() > 0 && where_fields.length() > 0) calc = "SELECT " + where_fields + " FROM " + table + " WHERE ";
            if (where_fieldnames.getClass().equals(String.class)) fieldnames = ((String)where_fieldnames).split(",");
            if (where_values.getClass().equals(String.class)) values = ((String)where_values).split(",");
            if (where_fieldnames instanceof String []) fieldnames = (String []) where_fieldnames;
            if (where_values instanceof String []) values = (String []) where_values;
            // Each name gets one placeholder, and values are bound by position, so value i pairs
            // with name i.
            for (int p = 0; p < fieldnames.length; p++) {
                calc +="\"" + fieldnames[p] + "\""+" = ?";
                if (p < fieldnames.length - 1) calc += " AND ";
            }
            results.select = calc;
            results.values = values;
            return results;
        }catch(Exception ex){
            results.select = "!"+ex.getMessage();
            return results;
        }
    }

    /**
     * Runs a query with bind arguments and returns a grid whose row 0 holds the column names and
     * whose rows 1..n hold the data, so two matching rows over three columns give a 3x3 array.
     * Integer cells are converted with getInt and text cells are copied; NULL, float and blob
     * cells stay null. No rows returns null. An exception returns a 1x1 grid holding "!" plus the
     * message, which callers such as is_record_present tell apart by its length.
     */
    public String [][] get_data_rows(String select,String []where) {
        try {
            String[][] rows;
            Cursor c = this.db.rawQuery(select, where);
            if (c.getCount() > 0) {
                rows = new String[c.getCount() + 1][c.getColumnCount()];
                for (int i = 0; i < c.getColumnCount(); i++) {
                    rows[0][i] = c.getColumnName(i);
                }
                int row_c = 0;
                int col_c = rows[0].length;
                while (c.moveToNext()) {
                    row_c += 1;
                    for (col_c = 0; col_c < c.getColumnCount(); col_c++) {
                        if (c.getType(col_c) == Cursor.FIELD_TYPE_INTEGER) {
                            rows[row_c][col_c] = Integer.toString(c.getInt(col_c));
                        }
                        if (c.getType(col_c) == Cursor.FIELD_TYPE_STRING) {
                            rows[row_c][col_c] = c.getString(col_c);
                        }
                    }
                }
            } else rows = null;
            return rows;
        }catch(Exception ex){
            String [][]errors = new String[1][1];
            errors[0][0] = "!"+ex.getMessage();
            return errors;
        }
    }

    /**
     * Same grid layout as the overload above, for a query with no bind arguments.
     */
    public String [][] get_data_rows(String select) {
        try {
            String[][] rows;
            Cursor c = this.db.rawQuery(select, null);
            if (c.getCount() > 0) {
                rows = new String[c.getCount() + 1][c.getColumnCount()];
                for (int i = 0; i < c.getColumnCount(); i++) {
                    rows[0][i] = c.getColumnName(i);
                }
                int row_c = 0;
                int col_c = rows[0].length;
                while (c.moveToNext()) {
                    row_c += 1;
                    for (col_c = 0; col_c < c.getColumnCount(); col_c++) {
                        if (c.getType(col_c) == Cursor.FIELD_TYPE_INTEGER) {
                            rows[row_c][col_c] = Integer.toString(c.getInt(col_c));
                        }
                        if (c.getType(col_c) == Cursor.FIELD_TYPE_STRING) {
                            rows[row_c][col_c] = c.getString(col_c);
                        }
                    }
                }
            } else rows = null;
            return rows;
        }catch(Exception ex){
            String [][]errors = new String[1][1];
            errors[0][0] = "!"+ex.getMessage();
            return errors;
        }
    }

    /**
     * Returns a map from column name to text for the row with the given ROWID, with the ROWID
     * column included. Every cell is read with getString, so values come back as text and NULL
     * cells as null. Any exception is logged and gives a null result.
     */
    public Map<String, String> get_data_row(int rowid) {
        Map<String, String> row = new HashMap<String, String>();
        try {
            Cursor c = this.db.rawQuery("SELECT * FROM [" + this.name + "] WHERE ROWID = ?", new String[]{Integer.toString(rowid)});
            if(c != null) {
                c.moveToFirst();
                for(int y =0; y < c.getColumnCount();y++) {
                    row.put(c.getColumnName(y),c.getString(y));
                }
            }
        }catch(Exception ex){
            Log.d("DCCERR",ex.getMessage()+"\r\n"+ex.getStackTrace());
            return null;
        }
        return row;
    }

    /**
     * Fetches the row with the highest ROWID; with AUTOINCREMENT keys this is the most recently
     * inserted row still present.
     */
    public Map<String, String> get_last_data_row() {
        Map<String, String> row = new HashMap<String, String>();
        try {
            Cursor c = this.db.rawQuery("SELECT * FROM [" + this.name + "] WHERE ROWID = (SELECT MAX(ROWID) FROM [" + this.name + "])", null);
            if(c != null) {
            c.moveToFirst();
                for(int y =0; y < c.getColumnCount();y++) {
                    row.put(c.getColumnName(y),c.getString(y));
                }
            }
        }catch(Exception ex){
            Log.d("DCCERR",ex.getMessage()+"\r\n"+ex.getStackTrace());
            return null;
        }
        return row;
    }

    /**
     * Same map as get_data_row(int), for the first row whose column equals fieldvalue. The column
     * name is bracket-quoted into the SQL while the value is bound.
     */
    public Map<String, String> get_data_row(String fieldname,String fieldvalue) {
        Map<String, String> row = new HashMap<String, String>();
        try {
            Cursor c = this.db.rawQuery("SELECT * FROM [" + this.name + "] WHERE ["+fieldname+"] = ?", new String[]{fieldvalue});
            if(c != null) {
                c.moveToFirst();
                for(int y =0; y < c.getColumnCount();y++) {
                    row.put(c.getColumnName(y),c.getString(y));
                }
            }
        }catch(Exception ex){
            Log.d("DCCERR",ex.getMessage()+"\r\n"+ex.getStackTrace());
            return null;
        }
        return row;
    }

    /**
     * Sets up fields, opens the database and loads rows. field_src may be an ArrayList of CSV
     * lines (header first), a path to a CSV file read into items, or a comma header string that
     * defines columns only and sets filename to name plus ".csv". A non-empty temp_sql routes the
     * rows through the temp table filter. Returns "OK", "Text File", or "!name Not Found!" when
     * the path does not exist.
     */
    public String create_dbs(Object field_src,String temp_sql) {
        File file = new File(db_path+name);
        if(file.exists()){ //del
            db_con.deleteDatabase(db_path+name);
        }

        if (field_src.getClass().equals(ArrayList.class)) {
            ArrayList<String> al = (ArrayList<String>)field_src;
            items = new String[al.size()];
            items = al.toArray(items);
            fieldnames = items[0].split(",");
        }

        if (field_src.getClass().equals(String.class)) {
            String filedefs = (String) field_src;
            if (filedefs.length() > 0) {
                // A string without commas is taken as a file path, so a single-column header
                // cannot be given this way.
                if (!filedefs.contains(",")) { //init from @filename
                    filename = filedefs;
                    File f = new File(filedefs);
                    if (!f.exists()) {
                        return "!"+filedefs.substring(filedefs.lastIndexOf("/") + 1) + " Not Found!";
                    } else {
                            items = Filefuncs.read_file(filedefs);
                        // A first line starting with "!" is treated as a failure report from
                        // Filefuncs.read_file. items then becomes one message line, which
                        // load_table skips as a header, and fieldnames stays as it was.
                        if (!items[0].startsWith("!")) {
                            fieldnames = items[0].split(",");
                        } else {
                            items = new String[1];
                            items[0] = this.name+" Not found!";
                        }
                    }
                } else {
                    fieldnames = filedefs.split(",");
                    this.filename = this.name+".csv";
                }
            }
        }

        // Names ending in ".TXT" (any case) return before the database is opened, so db stays null
        // for text-file instances.
        if (name.toUpperCase().endsWith(".TXT"))
            return "Text File";

        try {
                // Opening the helper runs DBHelper.onCreate on a fresh file, so fieldnames and
                // keynames must already be set above. Later inserts go through this same handle,
                // which getReadableDatabase returns writable unless the database can only be
                // opened read-only.
                dbhelper = new DBHelper(db_con);
                db = dbhelper.getReadableDatabase();
        } catch (SQLiteException ex) {
            db = null;
        }

        // items still holds the header at index 0, and both load_table variants start at index 1.
        if(items != null && items.length > 0) {
            if (temp_sql.length() >0){
                load_table(items,temp_sql);
            } else load_table(items);
        }
        return "OK";
    }

    /**
     * Deletes every row of the main table and returns "OK". It returns "TABLE EMPTY" when there
     * were no rows, when the count failed with -1, or when db is null. Deleting rows leaves the
     * AUTOINCREMENT counter in sqlite_sequence as it was, so new rows keep getting higher ROWIDs.
     */
    public String clear() {
        String qry = "delete from ["+name+"]";
        try {
            if(this.db != null) {
                if (get_row_count() > 0) {
                    this.db.execSQL(qry);
                    return "OK";
                }
                return "TABLE EMPTY";
            }
        }catch(Exception ex){
            return "!"+ex.getMessage();
        }
        return "TABLE EMPTY";
    }

    /**
     * All rows, with no filter.
     */
    public String[] toStringArray(boolean include_fieldnames){
            return toStringArray(null,null,true,include_fieldnames);
    }

    /**
     * Returns the main table as CSV lines without the ROWID column, optionally with a header line
     * at index 0, and stores the same array in items. Filters are passed as two String[] or two
     * ArrayList<String> of names and values, and are ANDed through create_raw_query_string.
     * Returns null when get_row_count reports an empty table.
     */
    public String[] toStringArray(Object where_fieldnames,Object where_values,boolean return_all,boolean include_fieldnames) {
        if(get_row_count() == 0) return null;
        Cursor c;
        String select = "*";
        query_string_values_return return_object = null;

        // A null name list or value list means no filter and a plain SELECT *.
        if (where_fieldnames == null || where_values == null)
            c = this.db.rawQuery("SELECT * FROM " + this.name, null);
        else {
            if (where_fieldnames instanceof String[] && where_values instanceof String[]) {
                return_object = create_raw_query_string(this.name, select,where_fieldnames, where_values);
            }
            else{
                if (where_fieldnames instanceof ArrayList && where_values instanceof ArrayList) {
                    String []ar_fieldnames;
                    ArrayList<String> al_fieldnames = (ArrayList<String>) where_fieldnames;
                    ar_fieldnames = new String[al_fieldnames.size()];
                    ar_fieldnames = al_fieldnames.toArray(ar_fieldnames);
                    String []ar_fieldvalues;
                    ArrayList<String> al_fieldvalues = (ArrayList<String>) where_values;
                    ar_fieldvalues = new String[al_fieldvalues.size()];
                    ar_fieldvalues = al_fieldvalues.toArray(ar_fieldvalues);
                    return_object = create_raw_query_string(this.name, select,ar_fieldnames, ar_fieldvalues);
                }
            }
            c = this.db.rawQuery(return_object.select, return_object.values);
        }
        if (c != null) {
            // Column 0 is ROWID, so the header and each line cover columns 1 through col_count
            // only.
            int col_count = c.getColumnCount() - 1;
            String []settings = new String[col_count];
            int i = 0,h = 0;
            // With the header present, data rows start at index 1, hence the offset h added to i.
            if(include_fieldnames) {
                items = new String[c.getCount()+1];
                //Add Col Headers
                items[0] ="";
                for(int x=1;x<c.getColumnCount();x++){
                    items[0] +=c.getColumnName(x);
                    if(x < c.getColumnCount()-1) items[0] +=",";
                }
                h=1;
            } else {
                items = new String[c.getCount()];
            }
            // All columns are declared text, so values stored in them come back as strings and are
            // appended, and a NULL cell adds nothing but its separating comma. For example, the
            // row (1,"A1",NULL,"5") becomes "A1,,5".
            while (c.moveToNext()) {
                items[i+h] = "";
                for (int setting_counter = 1; setting_counter <= col_count; setting_counter++) {
                    if (c.getType(setting_counter) == Cursor.FIELD_TYPE_INTEGER)
                        items[i+h] = Integer.toString(c.getInt(setting_counter));
                    if (c.getType(setting_counter) == Cursor.FIELD_TYPE_STRING)
                        items[i+h] += c.getString(setting_counter);
                    if (setting_counter < col_count) items[i+h] += ",";
                }
                i++;
            }
            c.close();
        }
        return items;
    }

    /**
     * Returns one column's value from every row, in cursor order. When filename ends in ".txt",
     * the raw lines in items are returned instead, since such data has no columns.
     */
    public String[] get_column_items(String fieldname) {
        if (filename.endsWith(".txt")) {
            return items;
        }
        String []col_items = null;
        Cursor c = this.db.rawQuery("select * from '"+name+"'", null);
        if (c != null) {
            col_items = new String[c.getCount()];
            int i = 0;
            while(c.moveToNext()){
                col_items[i] = c.getString(c.getColumnIndex(fieldname));
                i++;
            }
            c.close();
        }
        return col_items;
    }

    /**
     * Sets fieldname to value on the rows matched by where_fields, a whereClause with ?
     * placeholders such as "\"sku\" = ?", bound to where_values split on commas. Without
     * where_fields every row is updated. The reported count re-scans the whole table and counts
     * rows now holding value, ignoring case, so rows that already held it are included. Errors
     * come back as "!" plus the message.
     */
    public String set_column_items(String fieldname, String value,String where_fields,String where_values) {
        String return_str = "";
        ContentValues vals = new ContentValues();
        try {
            if (filename.endsWith(".txt")) {
                return "!No Columns in Text File!";
            }
            vals.put(fieldname,value);
            if (where_fields != null && (!(where_fields.isEmpty()))){
                String []val_array = where_values.split(",");
                db.update(name, vals, where_fields, val_array);
            }
            else
               db.update(name, vals, "", null);
            Cursor q = db.rawQuery("select * from '"+name+"'",null);
            if(q != null) {
                int colindex = q.getColumnIndex(fieldname);
                int value_count = 0;
                while (q.moveToNext()) {
                    if (q.getString(colindex).equalsIgnoreCase(value)) value_count++;
                }
                return_str = "Updated "+value_count+" Rows!";
                q.close();
            } else {
                Log.e("DCCerr","DCCdb-SetColumns-Could not get row count!",null);
                return_str = "!Could not update "+this.name;
            }
        } catch (Exception ex) {
            Log.e("DCCerr","DCCdb-SetColumns",ex);
            return_str = "!"+ ex.getMessage();
        }
        return return_str;
    }

    /**
     * Counts rows of the main table by running SELECT * and reading the cursor count. A
     * SQLException, such as one from a missing table, is logged and yields -1.
     */
    public int get_row_count() {
        int return_value = -1;
        try {
            Cursor cursor = this.db.rawQuery("SELECT * FROM [" + this.name+"]", null);
            return_value = cursor.getCount();
            cursor.close();

        } catch (SQLException sqle) {
            Log.e("SQLiteError", "get_row_count: ", sqle);
        }
        return return_value;
    }

    /**
     * Result of create_raw_query_string: the SQL text (or "!" plus an error) and the positional
     * bind values.
     */
    public class query_string_values_return{
        String select = "";
        String []values;
    }

    /**
     * Opens the database file named name at version dbversion. Both come from the enclosing
     * instance, so they must be set before construction.
     */
    public class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context con) {
            super(con, name, null, dbversion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // A column declared integer PRIMARY KEY becomes the alias of SQLite's rowid, so the
            // explicit ROWID column is the key that get_data_row and update match on. For
            // fieldnames [sku,qty] and keynames [sku], the main statement is create table
            // 'inv'('ROWID' integer PRIMARY KEY AUTOINCREMENT,'sku' text,'qty' text,
            // UNIQUE('sku')).
            String sql = "create table '" + name + "'" + "(\'ROWID\' integer PRIMARY KEY AUTOINCREMENT,";
            String temp_sql = "create table '" + temp_name + "'" + "(\'ROWID\' integer PRIMARY KEY AUTOINCREMENT,";
            int i;
            for (i = 0; i < fieldnames.length; i++) {
                sql += "\'" + fieldnames[i] + "\'" + " text";
                temp_sql += "\'" + fieldnames[i] + "\'" + " text";
                if (i < fieldnames.length - 1) {
                    sql += ",";
                    temp_sql += ",";
                }
            }

            // Several key names form one composite constraint, so only the combination must be
            // unique; keynames [sku,loc] yields UNIQUE('sku','loc').
            if(keynames != null && keynames.length > 0) {
                sql += ", UNIQUE('";
                temp_sql += ", UNIQUE('";
                for (i = 0; i < keynames.length; i++) {
                            sql += keynames[i];
                            temp_sql += keynames[i];
                            if (i < keynames.length - 1) {
                                sql += "','";
                                temp_sql += "','";
                            }
                }
                sql += "')";
                temp_sql += "')";
            }
            sql += ")";
            temp_sql += ")";
            // A failed CREATE is only logged, so later queries on the missing table fail in their
            // own catch blocks.
            try {
                db.execSQL(sql);
                db.execSQL(temp_sql);
            } catch (SQLiteException exec) {
                Log.e("DCCDB ERROR", exec.getMessage());

            }
        }

        /**
         * Runs only when dbversion is raised above the version stored in the file. The main table
         * is dropped with its rows and onCreate rebuilds the schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldver,int newver){
            Log.w(DBHelper.class.getName(),"Upgrading from "+oldver+" to "+newver+" Old Data Destroyed");
            db.execSQL("drop table if exists ["+name+"]");
            onCreate(db);
        }
    }

    /**
     * Inserts one row from parallel name and value lists, each a comma-separated String or a
     * String[]. For example, names "sku,qty,extra" with values "A1,5,x" and fieldnames [sku,qty]
     * insert sku=A1 and qty=5 and drop extra. When both key arguments are non-empty, an existing
     * row with that key value is rejected before inserting. Fewer values than names, or null key
     * arguments, raise exceptions that are reported as "!" plus the message.
     */
    public String add(Object field_names,Object values,String key_field,String key_field_value) {
        ContentValues vals = new ContentValues();
        Map<String, String> mapped_values = new HashMap<String, String>();
        try {
            if(!(key_field.isEmpty()) && !(key_field_value.isEmpty())){
                if(is_record_present(key_field,key_field_value)) return "!Key Field Value:"+key_field+"="+key_field_value+" Already Exist!";
            }
            String []field_names_array = null;
            String []values_array = null;
            if (field_names instanceof String) field_names_array = ((String) field_names).split(",");
            if (field_names instanceof String[]) field_names_array = (String[]) field_names;
            if (values instanceof String) values_array = ((String)values).split(",");
            if (values instanceof String[]) values_array = (String[]) values;

            for (int q = 0; q < field_names_array.length; q++) {
                mapped_values.put(field_names_array[q], values_array[q]);
            }
            // Only names that are real columns are copied, so unknown names are ignored rather
            // than failing the insert.
            for (int y = 0; y < fieldnames.length; y++) {
                if (mapped_values.containsKey(fieldnames[y])) {
                    vals.put("\"" + fieldnames[y] + "\"", mapped_values.get(fieldnames[y]));
                }
            }

            try {
                this.db.insertOrThrow("\'" + name + "\'", null, vals);
                return "Inserted OK!";
            } catch (SQLException sqlexec) {
                // SQLite extended result codes 1555 (primary key) and 2067 (unique constraint)
                // appear in the exception message, and both are reported as a duplicate record.
                if (sqlexec.getMessage().contains("code 1555") || sqlexec.getMessage().contains("code 2067")) {
                    return "!Record Already Exist!";
                }
                return "!" + sqlexec.getMessage();
            }
        } catch (Exception ex) {
            return "!" + ex.getMessage();
        }
    }

    /**
     * Inserts or accumulates from one encoded string,
     * "names|values|whereField=whereValue|accField=amount". When the where part matches a row and
     * an accumulation part is given, the amount is added to that field of the first matching row
     * and the row is written back to all matches instead of inserting. Otherwise the values are
     * inserted by position. A string without "|" is inserted as a single value into the first
     * column. Only String input is handled; anything else returns "OK" untouched.
     */
    public String add(Object values) {
        ContentValues vals = new ContentValues();
        boolean has_filters = false, has_accumelation = false;
        String[] values_array = null;
        String []values_field_names = null;
        String []where_field_names_values = null;
        String []accumelation_field_names_values = null;

        if (values.getClass().equals(String.class)) {
            if (((String) values).contains("|")) {
                String[] values_parts = TextUtils.split((String) values, "\\|");
                values_field_names = TextUtils.split(values_parts[0],"\\,");
                values_array = TextUtils.split(values_parts[1], ",");
                // The third and fourth parts are split on "=", so "sku=A1" gives the match name
                // and value, and "qty=3" gives the field and the amount to add.
                if(values_parts.length>2) {
                    where_field_names_values = TextUtils.split(values_parts[2], "\\=");
                    has_filters = true;
                }
                if(values_parts.length>3) {
                    accumelation_field_names_values = TextUtils.split(values_parts[3], "\\=");
                    has_accumelation = true;
                }
            } else {
                values_array = new String[1];
                values_array[0] = (String) values;
                values_field_names = this.fieldnames;
            }
            if (has_filters){
                query_string_values_return qsvr = null;
                    qsvr = create_raw_query_string(this.name,"*",where_field_names_values[0],where_field_names_values[1]);
                String [][]rows = get_data_rows(qsvr.select,qsvr.values);
                // The accumulation branch runs only when the filter found at least one row; with
                // no match the code falls through to a normal insert.
                if(rows != null && rows.length > 1)
                    if (has_accumelation){
                        // The accumulated field must also appear among the value names, otherwise
                        // the call returns an error without changing anything.
                        List<String> list_values_field_names = Arrays.asList(values_field_names);
                        if (list_values_field_names.indexOf(accumelation_field_names_values[0]) == -1)
                            return "!Could not find Quantity Field in Field Values!";
                        List<String> list_accum = Arrays.asList(rows[0]);
                        int index_of_field = list_accum.indexOf(accumelation_field_names_values[0]);
                        if(index_of_field > -1 && rows.length > 1){
                            // Integer addition is tried first and float addition is the fallback.
                            // Stored "5" plus "3" gives "8", and stored "2.5" plus "1" gives
                            // "3.5"; text that parses as neither is reported as an invalid number.
                            try{
                                int accum = Integer.parseInt(rows[1][index_of_field]);
                                int this_accum = Integer.parseInt(accumelation_field_names_values[1]);
                                accum += this_accum;
                                rows[1][index_of_field] = Integer.toString(accum);
                            }catch(NumberFormatException nfe){
                                try {
                                    float accum = Float.parseFloat(rows[1][index_of_field]);
                                    float this_accum = Float.parseFloat(accumelation_field_names_values[1]);
                                    accum += this_accum;
                                    rows[1][index_of_field] = Float.toString(accum);
                                } catch (NumberFormatException nf) {
                                        return "!Invalid Number Format in:"+accumelation_field_names_values[0];
                                }
                            }
                            // The updated row is rebuilt from the first matching row, with header
                            // names from rows[0] as keys, so every column including ROWID is
                            // written back, not just the accumulated one.
                            vals.clear();
                            for(int h=0;h<rows[0].length;h++){
                                vals.put(rows[0][h],rows[1][h]);
                            }
                            // Empty table and column arguments make create_raw_query_string return
                            // just the "field" = ? clause needed as the update's whereClause.
                            qsvr = create_raw_query_string("","",where_field_names_values[0],where_field_names_values[1]);
                            int rows_updated = db.update(this.name,vals,qsvr.select,qsvr.values);
                            if(rows_updated < 1) return "!No rows were updated!";
                            else return rows_updated+" Row(s) were Updated!";
                        }
                    }
            }
            // Values pair with value names by position; when the string had no "|", this is one
            // value for fieldnames[0].
            for (int a = 0; a < values_array.length; a++) {
                vals.put("\'" + values_field_names[a] + "\'", values_array[a]);
                }
            try {
                this.db.insertOrThrow("\'" + name + "\'", null, vals);
            } catch (SQLException sqlexec) {
                if (sqlexec.getMessage().contains("code 1555") || sqlexec.getMessage().contains("code 2067")) {
                    return "!Record Already Exist!";
                }
                return "!" + sqlexec.getMessage();
            }
            vals.clear();
        }
        return "OK";
    }

    /**
     * Updates the row with the given ROWID from a "names|values" string, so
     * update(3,"qty,loc|7,B2") sets qty=7 and loc=B2 on ROWID 3. Returns how many rows changed,
     * "!No rows were updated!" when no row has that ROWID, or "!" plus a SQL error. Non-String
     * input returns "!UNKNOWN EXIT".
     */
    public String update(int rowid,Object values) {
        ContentValues vals = new ContentValues();
        String[] values_array = null;
        String []field_names_array = null;

        if (values.getClass().equals(String.class)) {
            // Names and values come only from the "|" form, so the string must contain "|".
            if (((String) values).contains("|")) {
                String[] values_parts = TextUtils.split((String) values, "\\|");
                field_names_array = TextUtils.split(values_parts[0],"\\,");
                values_array = TextUtils.split(values_parts[1], ",");
            }
            for (int a = 0; a < values_array.length; a++) {
                vals.put(field_names_array[a], values_array[a]);
            }
            query_string_values_return qsvr = create_raw_query_string("","","ROWID",Integer.toString(rowid));
            try {
                int rows_updated = this.db.update(this.name,vals,qsvr.select,qsvr.values);
                if(rows_updated < 1) return "!No rows were updated!";
                else return rows_updated+" Row(s) were Updated!";
            } catch (SQLException sqlexec) {
                return "!" + sqlexec.getMessage();
            }
        }
        return "!UNKNOWN EXIT";
    }

    /**
     * Replaces the table contents with a CSV file: the file is read, the table cleared, and the
     * lines loaded with the first one skipped as a header. fieldnames is not re-read from the
     * file, so the file's columns must be in the table's existing order.
     */
    public String load_table(String filename) {
        try {
            String[] temp = null;
            File f = null;
            f = new File(filename);
            if (!f.exists()) {
                return "!File does not exist!";
            }
            temp = Filefuncs.read_file(filename);
            clear();
            return load_table(temp);
        }catch(Exception ex){
            return "!"+ex.getMessage();
        }
    }

    /**
     * Loads data lines (index 1 onward) into the temp table inside one transaction, then copies
     * the rows that pass the condition into the main table with INSERT ... SELECT *, which also
     * copies their ROWID values. insert_into loses its first six characters, so a clause such as
     * "WHERE qty > 0" becomes the condition "qty > 0". The temp table is not emptied here, so rows
     * staged by an earlier call on the same database also take part in the copy.
     */
    public String load_table(String []items,String insert_into) {
        try {
            ContentValues vals = new ContentValues();
            String []interim_values;
            int row_c = 1;
            this.db.beginTransaction();
            while (row_c < items.length) {
                // String.split drops trailing empty fields, so "A1,," supplies only the first
                // column and the rest stay NULL. A line with more fields than fieldnames throws,
                // and the outer catch reports it.
                interim_values = items[row_c].split(",");
                for (int val_cnt = 0; val_cnt < interim_values.length; val_cnt++) {
                    vals.put("\'" + this.fieldnames[val_cnt] + "\'", interim_values[val_cnt]);
                }
                try {
                    this.db.insertOrThrow("\'" + this.temp_name + "\'", null, vals);
                    Cursor tmp_data = this.db.rawQuery("SELECT * FROM ["+this.temp_name+"]", null);
                } catch (SQLException sqle) {
                    // Ending the transaction without setTransactionSuccessful rolls back every row
                    // staged by this call.
                    this.db.endTransaction();
                    return "!"+sqle.getMessage();
                }
                vals.clear();
                row_c++;
            }
            String qry = "INSERT INTO "+this.name+" SELECT * FROM "+this.temp_name
                            +" WHERE "+insert_into.substring(6);
            this.db.execSQL(qry);
            this.db.setTransactionSuccessful();
            this.db.endTransaction();
        }catch(Exception ex){
            return "!" + ex.getMessage();
        }
        return "OK";
    }

    /**
     * Inserts data lines from index 1 onward into the main table in one transaction, each value
     * going to the column at the same position in fieldnames. A failing insert ends the
     * transaction unmarked, which rolls back the whole batch, and returns the line index with the
     * SQL message.
     */
    public String load_table(String[] items) {
        int row_c = 1;

        ContentValues vals = new ContentValues();
        String interim_values[];
        this.db.beginTransaction();
        while (row_c < items.length) {
            interim_values = items[row_c].split(",");
            // An empty line, or one made only of commas, splits into zero elements and is skipped.
            if (interim_values != null && interim_values.length != 0) {
                for (int val_cnt = 0; val_cnt < interim_values.length; val_cnt++) {
                    vals.put("\'" + this.fieldnames[val_cnt] + "\'", interim_values[val_cnt]);
                }

                try {
                    this.db.insertOrThrow("\'" + this.name + "\'", null, vals);

                } catch (SQLException sqle) {
                    this.db.endTransaction();
                    return "!_ItemsLine:"+row_c+" Ex:"+sqle.getMessage();
                }
                vals.clear();
            }
            row_c++;
        }
        this.db.setTransactionSuccessful();
        this.db.endTransaction();
        return "OK "+row_c+" Records Inserted!";
    }

    /**
     * Looks up the first row whose field equals field_value and copies each column named in the
     * transaction's field_name list into that transaction, through set_field_data and into its
     * values map. The fieldnames argument is only checked for null. Null selects
     * DCCClientActivity.current_transaction_index and fails when it is negative; anything else
     * uses transaction 0. Returns how many fields were filled, or "!field=value Not Found!".
     */
    public String fill_transaction(Object fieldnames,String field,String field_value) {
        String qry = "";
        int trx_index = 0,updated_fields = 0;
        Cursor rset;
        try{
            if(fieldnames == null) {
                trx_index = DCCClientActivity.current_transaction_index;
                if (trx_index < 0) return "!Transaction cannot be found";
            }
            String []interim_value = new String[1];
            interim_value[0] = field_value;

            qry = "select * from \'" + name + "\' where "+"\"" + field + "\"" + " = ?";
            rset = this.db.rawQuery(qry,interim_value);
            if(rset.moveToFirst()){
                String temp = "";
                int column_index = 0;
                for(int m=0;m<DCCClientActivity.transaction_data[trx_index].field_name.size();m++) {
                    column_index = rset.getColumnIndex(DCCClientActivity.transaction_data[trx_index].field_name.get(m).toString());
                    // Transaction fields with no matching column are skipped and not counted.
                    if(column_index > -1) {
                        temp = rset.getString(column_index); //get data
                        DCCClientActivity.transaction_data[trx_index].set_field_data(DCCClientActivity.transaction_data[trx_index].field_name.get(m).toString(), temp);
                        DCCClientActivity.transaction_data[trx_index].values.put(DCCClientActivity.transaction_data[trx_index].field_name.get(m).toString(),temp);
                        updated_fields++;
                    }
                }
                return updated_fields+" Fields filled";
            }
            else return "!"+field+"="+field_value+" Not Found!";
        }catch(SQLiteException except){
            return "!"+except.getMessage();
        }
    }

    /**
     * Copies a map of name to value into the current screen, setting only keys the screen reports
     * as fields. The class is matched by its exact name, so only a plain HashMap is handled; other
     * Map types return "OK" without changes.
     */
    public String fill_screen(Object items) {
        //Non table Based Filling..
        try {
            if (items.getClass().toString().equalsIgnoreCase("class java.util.HashMap")) {
                Map<String, String> map = ((Map<String, String>) items);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (DCCClientActivity.curr_scr.containsField(entry.getKey()))
                        DCCClientActivity.curr_scr.set_value(entry.getKey(), entry.getValue());
                }
            }
        }catch(Exception ex){
            Log.d("DCCERR",ex.getMessage()+"\r\n"+ex.getStackTrace());
            return "!"+ex.getMessage();
        }
        return "OK";
    }

    /**
     * Runs select and spreads its first row over the current screen's controls, matching each
     * control's name to a column. Every value set is mirrored into the current transaction when
     * current_transaction_index is not -1. Returns "Found n Records", or "!No data for:" when the
     * query is empty.
     */
    public String fill_screen(String select) {
        //Fills the current screen's controls from the first row of the query
        Cursor cursor;
        try{
            cursor = this.db.rawQuery(select,null);
            if(!cursor.moveToFirst()) return "!No data for:"+select;
            int column_index = 0;
            for (int i = 0; i < DCCClientActivity.curr_scr.controls.size(); i++) {
                column_index = cursor.getColumnIndex(DCCClientActivity.curr_scr.controls.get(i).name);
                if (column_index > -1) {
                    String temp = cursor.getString(column_index); //get data
                    // A control marked retain keeps any text it already has; only empty or
                    // non-retained edit fields are overwritten.
                    if (DCCClientActivity.curr_scr.controls.get(i).et != null) {
                        if(DCCClientActivity.curr_scr.controls.get(i).et.getText().length() > 0
                                && DCCClientActivity.curr_scr.controls.get(i).retain) continue;
                        DCCClientActivity.curr_scr.controls.get(i).et.setTextIsSelectable(false);
                        try {
                            DCCClientActivity.curr_scr.controls.get(i).et.setText(temp);
                            if (DCCClientActivity.current_transaction_index > -1)
                                DCCClientActivity.transaction_data
                                        [DCCClientActivity.current_transaction_index].
                                        set_field_data(DCCClientActivity.curr_scr.controls.get(i).name, temp);
                        } catch (Exception ex) {
                            Clientfuncs.deverr("Ctrl-SetAttribs", "Could not set text", ex);
                        }
                    }
                    if (DCCClientActivity.curr_scr.controls.get(i).sp != null) {
                        // A spinner is set only when the value is one of its adapter entries. A
                        // retained spinner ignores values at any position other than 0, and
                        // auto_next is cleared before the selection changes.
                        int idx = DCCClientActivity.curr_scr.controls.get(i).adapter.getPosition(temp);
                        if (idx > -1) {
                            if(idx > 0 && DCCClientActivity.curr_scr.controls.get(i).retain) continue;
                            DCCClientActivity.curr_scr.controls.get(i).auto_next = false;
                            DCCClientActivity.curr_scr.controls.get(i).sp.setSelection(idx);
                            if (DCCClientActivity.current_transaction_index > -1)
                                DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].
                                        set_field_data(DCCClientActivity.curr_scr.controls.get(i).name, temp);
                        }
                    }
                    if (DCCClientActivity.curr_scr.controls.get(i).ibutton != null) {
                        // For type "W" image buttons, a value like "LatLng:12.5~77.1" is shown as
                        // "Lat/Lng:\n12.5\n77.1". A "Loc:" address line from get_geo_location is
                        // added when fences exist and dccloc is set. Other image buttons take the
                        // value as an image resource, but only when read-only.
                        if(DCCClientActivity.curr_scr.controls.get(i).type.equalsIgnoreCase("W")){ //Weblocation
                            if(DCCClientActivity.curr_scr.controls.get(i).latlon != null && temp.startsWith("LatLng:")) {
                                if (DCCClientActivity.current_transaction_index > -1)
                                DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index]
                                        .set_field_data(DCCClientActivity.curr_scr.controls.get(i).name,temp);
                                String[] latlon_parts = temp.replace("LatLng:","").split("~");
                                if(DCCClientActivity.fences != null
                                        && DCCClientActivity.fences.size() > 0
                                        && DCCClientActivity.dccloc != null){
                                    String addr = DCCClientActivity.dccloc.get_geo_location(temp);
                                    DCCClientActivity.curr_scr.controls.get(i).latlon.setText("Lat/Lng:\n" + latlon_parts[0] + "\n" + latlon_parts[1]
                                            +"\nLoc:"+addr);
                                }else DCCClientActivity.curr_scr.controls.get(i).latlon.setText("Lat/Lng:\n" + latlon_parts[0] + "\n" + latlon_parts[1]);
                            }
                        }else {
                            if (DCCClientActivity.curr_scr.controls.get(i).readonly) {
                                DCCClientActivity.curr_scr.controls.get(i).setImageResource(temp);
                                if (DCCClientActivity.current_transaction_index > -1)
                                    DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].
                                            set_field_data(DCCClientActivity.curr_scr.controls.get(i).name, temp);
                            }
                        }
                    }
                }
            }
        }catch(SQLiteException except){
            return "!"+except.getMessage();
        }
        return "Found "+cursor.getCount()+" Records";
    }

    /**
     * Tries the lookup on field first, then on each "|"-separated alternative column with the same
     * value. For example, field "sku" with otherfields "barcode|alt" tries sku, barcode and alt in
     * turn and stops at the first success. A success on an alternative marks the primary field's
     * lookup status true, if the status map already has that key.
     */
    public String fill_screen(String field,String field_value,String otherfields) {
        try {
            String stat = fill_screen(field, field_value);
            if (stat.startsWith("!") && otherfields != null && otherfields.length() > 0) {
                String[] tries = otherfields.split("\\|");
                for (int i = 0; i < tries.length; i++) {
                    stat = fill_screen(tries[i], field_value);
                    if(!stat.startsWith("!")) {
                        if(DCCClientActivity.trxdata().lookup_field_statuses.containsKey(field)) {
                            DCCClientActivity.trxdata().lookup_field_statuses.put(field, true);
                        }
                        return stat;
                    }
                }
            }
            return stat;
        }catch(Exception ex){
            return "!"+ex.getMessage();
        }
    }

    /**
     * Finds the first row where field equals field_value and fills the current screen's controls
     * from it like fill_screen(String), setting the field's lookup status where that key already
     * exists. When Clientfuncs.is_sourcefile_for_checking_duplicate_append reports duplicate
     * checking, the result is inverted. A found row then returns "!field already exist!" with
     * status false, and no row returns "OK".
     */
    public String fill_screen(String field,String field_value) {
        Cursor cursor;
        String qry = "";
        boolean previous_rec_exist = false,skipping_above = true;
        int fillbelow = 0; //0-Replace 1-FillBelow

        if(DCCClientActivity.current_transaction_index > -1) {
            previous_rec_exist = Clientfuncs.is_sourcefile_for_checking_duplicate_append();
            // A non-empty "fillbelowonly" setting switches to fill-below mode, where controls up
            // to and including the one named field are left untouched.
            fillbelow = (DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("fillbelowonly").isEmpty()?0:1);
        }
        String []interim = new String[1];
        interim[0] = field_value;
        try{
            qry = "select * from \'"+name+"\' where "+"\"" + field + "\"" +" = ?";
            cursor = this.db.rawQuery(qry,interim);
            if(cursor.moveToFirst()){
                if(previous_rec_exist){
                    if(DCCClientActivity.trxdata().lookup_field_statuses.containsKey(field)){
                            DCCClientActivity.trxdata().lookup_field_statuses.put(field,false);
                    }
                    return "!"+field+" already exist!";
                } else {
                    if(DCCClientActivity.trxdata().lookup_field_statuses.containsKey(field)) {
                        DCCClientActivity.trxdata().lookup_field_statuses.put(field, true);
                    }
                }
                int column_index = 0;
                for (int i = 0; i < DCCClientActivity.curr_scr.controls.size(); i++) {
                    // skipping_above turns false at the control named field, but the continue
                    // still skips that control, so filling starts with the next one.
                    if (fillbelow == 1 && skipping_above){
                        if (DCCClientActivity.curr_scr.controls.get(i).name.equalsIgnoreCase(field)) skipping_above = false;
                        continue;
                    }
                    column_index = cursor.getColumnIndex(DCCClientActivity.curr_scr.controls.get(i).name);
                    if (column_index > -1) {
                        String temp = cursor.getString(column_index); //get data
                        if (DCCClientActivity.curr_scr.controls.get(i).et != null) {
                            if(DCCClientActivity.curr_scr.controls.get(i).et.getText().length() > 0
                                    && DCCClientActivity.curr_scr.controls.get(i).retain) continue;
                            DCCClientActivity.curr_scr.controls.get(i).et.setTextIsSelectable(false);
                            try {
                                DCCClientActivity.curr_scr.controls.get(i).et.setText(temp);
                                if (DCCClientActivity.current_transaction_index > -1)
                                    DCCClientActivity.transaction_data
                                            [DCCClientActivity.current_transaction_index].
                                            set_field_data(DCCClientActivity.curr_scr.controls.get(i).name, temp);
                            } catch (Exception ex) {
                                Clientfuncs.deverr("Ctrl-SetAttribs", "Could not set text", ex);
                            }
                        }
                        if (DCCClientActivity.curr_scr.controls.get(i).sp != null) {
                            int idx = DCCClientActivity.curr_scr.controls.get(i).adapter.getPosition(temp);
                            if (idx > -1) {
                                if(idx > 0 && DCCClientActivity.curr_scr.controls.get(i).retain) continue;
                                DCCClientActivity.curr_scr.controls.get(i).auto_next = false;
                                DCCClientActivity.curr_scr.controls.get(i).sp.setSelection(idx);
                                if (DCCClientActivity.current_transaction_index > -1)
                                    DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].
                                            set_field_data(DCCClientActivity.curr_scr.controls.get(i).name, temp);
                            }
                        }
                        if (DCCClientActivity.curr_scr.controls.get(i).ibutton != null) {
                            if(DCCClientActivity.curr_scr.controls.get(i).type.equalsIgnoreCase("W")){ //Weblocation
                                    if(DCCClientActivity.curr_scr.controls.get(i).latlon != null) {
                                        if (temp.startsWith("LatLng:")) {
                                            DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index]
                                                    .set_field_data(DCCClientActivity.curr_scr.controls.get(i).name,temp);
                                                    String addr = "";
                                            String latlon = temp.replace("LatLng:","");
                                            String[] latlon_parts = latlon.split("~");
                                            if(DCCClientActivity.fences != null
                                                    && DCCClientActivity.fences.size() > 0
                                                    && DCCClientActivity.dccloc != null){
                                                addr = DCCClientActivity.dccloc.get_geo_location(temp);
                                                DCCClientActivity.curr_scr.controls.get(i).latlon.setText("Lat/Lng:\n" + latlon_parts[0] + "\n" + latlon_parts[1]
                                                     +"\nLoc:"+addr);
                                            }else DCCClientActivity.curr_scr.controls.get(i).latlon.setText("Lat/Lng:\n" + latlon_parts[0] + "\n" + latlon_parts[1]);
                                            }
                                    }
                            }else {
                                if (DCCClientActivity.curr_scr.controls.get(i).readonly) {
                                    DCCClientActivity.curr_scr.controls.get(i).setImageResource(temp);
                                    if (DCCClientActivity.current_transaction_index > -1)
                                        DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].
                                                set_field_data(DCCClientActivity.curr_scr.controls.get(i).name, temp);
                                }
                            }
                        }
                    }
                }
                return "OK";
            } else if(previous_rec_exist) return "OK";
            else return "!"+field+" Not Found!";
        }catch(SQLiteException except){
            return "!"+except.getMessage();
        }
    }

    /**
     * Fills screen controls from one query. For each name in fieldnames, type "LISTITEMS" gives
     * the control every row's value of that column as its list items (edit and spinner controls
     * only). Type "VALUE" sets the first row's value like fill_screen(String). A name wrapped as
     * "#city#" is unwrapped to "city" in the caller's list itself. A missing control returns
     * "!Field no found:", and an empty result is an error only for VALUE entries.
     */
    public String set_field_values(ArrayList<String> fieldnames,ArrayList<String> types, String select){
        Cursor cursor;
        try {
        cursor = this.db.rawQuery(select,null);
        String []list_items = null;
        String temp = "";
        for(int h=0;h<fieldnames.size();h++){
            if(types.get(h).equalsIgnoreCase("LISTITEMS")){
                if(fieldnames.get(h).startsWith("#") && fieldnames.get(h).endsWith("#")){
                    fieldnames.set(h,fieldnames.get(h).substring(1,fieldnames.get(h).length()-1));
                }
                if (cursor.moveToFirst()) {
                    // One entry per row; a missing column leaves the entries null.
                    list_items = new String[cursor.getCount()];
                    for (int i = 0; i < cursor.getCount(); i++) {
                        int column_index = cursor.getColumnIndex(fieldnames.get(h));
                        if(column_index > -1) {
                            list_items[i] = cursor.getString(column_index); //get data
                        }
                        cursor.moveToNext();
                    }
                    Control c = DCCClientActivity.curr_scr.get_control(fieldnames.get(h));
                    if(c != null){
                        if (c.et != null || c.sp != null){
                            c.set_list_items(list_items);
                        }
                    } else return "!Field no found:"+fieldnames.get(h);
                }
            } else if (types.get(h).equalsIgnoreCase("VALUE")) {
                int column_index = 0;
                    if(fieldnames.get(h).startsWith("#") && fieldnames.get(h).endsWith("#")){
                        fieldnames.set(h,fieldnames.get(h).substring(1,fieldnames.get(h).length()-1));
                    }
                    if(cursor.moveToFirst()) {
                        Control c = DCCClientActivity.curr_scr.get_control(fieldnames.get(h));
                        if(c == null) return "!Field no found:"+fieldnames.get(h);
                        column_index = cursor.getColumnIndex(fieldnames.get(h));
                        if (column_index > -1) temp = cursor.getString(column_index); //get data

                        if (c.et != null) {
                            c.et.setTextIsSelectable(false);
                            try {
                                c.et.setText(temp);
                                if (DCCClientActivity.current_transaction_index > -1)
                                    DCCClientActivity.transaction_data
                                            [DCCClientActivity.current_transaction_index].
                                            set_field_data(c.name, temp);
                            } catch (Exception ex) {
                                Clientfuncs.deverr("Ctrl-SetAttribs", "Could not set text", ex);
                            }
                        }
                        if (c.sp != null) {
                            int idx = c.adapter.getPosition(temp);
                            if (idx > -1) {
                                c.auto_next = false;
                                c.sp.setSelection(idx);
                                if (DCCClientActivity.current_transaction_index > -1)
                                    DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].
                                            set_field_data(c.name, temp);
                            }
                        }
                        if (c.ibutton != null) {
                            if(c.type.equalsIgnoreCase("W")){ //Weblocation
                                if(c.latlon != null) {
                                    if (temp.startsWith("LatLng:")) {
                                        DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index]
                                                .set_field_data(c.name,temp);
                                        String latlon_value = temp;
                                        temp = temp.replace("LatLng:","");
                                        String[] latlon_parts = temp.split("~");
                                        if(DCCClientActivity.fences != null
                                                && DCCClientActivity.fences.size() > 0
                                                && DCCClientActivity.dccloc != null){
                                            String addr = DCCClientActivity.dccloc.get_geo_location(latlon_value);
                                            c.latlon.setText("Lat/Lng:\n" + latlon_parts[0] + "\n" + latlon_parts[1]
                                                    +"\nLoc:"+addr);
                                        }else c.latlon.setText("Lat/Lng:\n" + latlon_parts[0] + "\n" + latlon_parts[1]);
                                    }
                                }
                            } else {
                                if (c.readonly) {
                                    c.setImageResource(temp);
                                    if (DCCClientActivity.current_transaction_index > -1)
                                        DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].
                                                set_field_data(c.name, temp);
                                }
                            }
                        }
                    }
                    else return "!No data for:"+select;
                }
            }
        }catch(SQLiteException except){
            return "!"+except.getMessage();
        }
        return "Found "+cursor.getCount()+" Records";
    }

    /**
     * Returns the main table's column names, ROWID included, minus those in the comma-separated
     * exclude list, compared case-insensitively; columns [ROWID,sku,qty] with "ROWID" give
     * [sku,qty]. The result is sized by subtracting the exclude count, so each excluded name is
     * expected to match exactly one column. An exception returns a single entry of "!" plus the
     * message.
     */
    public String []get_column_names(String exclude_fieldnames){
        try {
            String[] exclude = null;
            String[] columns = null;
            int exc_cnt = 0;
            if (!exclude_fieldnames.isEmpty()) {
                exclude = exclude_fieldnames.split(",");
                exc_cnt = exclude.length;
            }
            Cursor resultSet = db.rawQuery("select * from \'" + this.name + "\'", null);
            if (resultSet != null) {
                columns = resultSet.getColumnNames();
                String[] tmp = new String[columns.length - exc_cnt];
                int cnt = 0;
                boolean include = false;
                for (int i = 0; i < columns.length; i++) {
                    include = true;
                    if (exclude != null)
                        for (int x = 0; x < exclude.length; x++) {
                            if (columns[i].equalsIgnoreCase(exclude[x])) {
                                include = false;
                                break;
                            }
                        }
                    if (include) {
                        tmp[cnt] = columns[i];
                        cnt++;
                    }
                }
                resultSet.close();
                columns = tmp;
            }
            return columns;
        }catch(Exception ex){
            String []r = new String[1];
            r[0] = "!"+ex.getMessage();
            return r;
        }
    }

    /**
     * True when at least one row has field_name equal to field_value. The error grid from
     * get_data_rows has length 1 and so reads as false. Other exceptions also give false and leave
     * their message in status_from_last_op.
     */
    public boolean is_record_present(String field_name,String field_value){
        try {
            String[][] data = null;
            query_string_values_return qsvr = null;
            qsvr = create_raw_query_string(this.name, "*", field_name, field_value);
            data = get_data_rows(qsvr.select, qsvr.values);
            if (data != null) {
                if (data.length > 1) {
                    return true;
                }
            }
            return false;
        }catch (Exception ex){
            status_from_last_op = ex.getMessage();
            return false;
        }
    }

}
