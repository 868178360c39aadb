/*
 * Keeps one order in a SQLite table named OrderDB whose columns are the part-number fields, then a
 * quantity column and a count column, all stored as text. init, run by both constructors, deletes
 * any existing OrderDB database and recreates the table from those field names; the file
 * constructor takes the names from a CSV header and loads the remaining lines through insert_data
 * and add_line_item. Scanning takes two steps: prepare_item checks a scan against its row and
 * stages the new count in que, que_where and que_parts, and add_qued_item writes it. status,
 * get_underage, get_current_row, toStringArray and save_to_disk read the table back, and most
 * methods report failure as a string starting with "!".
 */
package com.lanlavo.dccinventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class soft_trakker 
{


	public enum MODES
	{
		ORDER,
		COUNT
	}


	/**
	 * Opened by init and used by the query methods; left null if the helper could not open it.
	 */
	public SQLiteDatabase db;
	private DBHelper dbhelper;
	public int dbversion = 1;
	/**
	 * Their order sets the table's column order and which value of a parts CSV binds to which
	 * column in get_where_clause and the insert methods.
	 */
	public String[] part_number_fields = null;
	public String quantity_field = "";
	public String count_field = "";

	public MODES mode;
	
	Context con = null;

	public boolean allow_order_variance = false;
	
	
	
	/**
	 * Loads order data from a file on disk.
	 */
	public soft_trakker( Context con, MODES mode, String filename )
	{
		// load_from_disk returns either the file's lines or one element starting with "!", which
		// the check on lines[0] below passes on as the error.
		String[] lines = load_from_disk( filename );
		if( lines == null )
		{
			error_msg = "!Could not load file! No Error Info! lines = null";
			return;
		}
		if( lines.length == 0 )
		{
			error_msg = "!File was blank??? lines.length was 0";
			return;
		}
		if (lines.length > 0 )
		{
			if( lines[0].startsWith("!") == true )
			{
				error_msg = lines[0];
				return;
			}
			// The header names the columns: all but the last two are part fields, the second last
			// is the quantity field and the last is the count field, so "Part,Rev,Qty,Count" gives
			// init "Part,Rev", "Qty" and "Count".
			String[] cols = lines[0].split(",");
			String part = "";
			// 0 thru X
			for( int x=0; x < cols.length -2 ; x++ )
			{
				part += cols[x] + ",";
			}
			String mess = init( con, mode, part.substring( 0, part.length() - 1), cols[  (  cols.length - 2 ) ],  cols[ ( cols.length-1 ) ] );
			if( mess.startsWith("!") == true )
			{
				error_msg = mess;
				return;
			}
			// insert_data skips lines[0], the header just consumed.
			mess = insert_data( lines );
			if( mess.startsWith("!") == true )
				error_msg = mess;
		}
	}	
	
	
	/**
	 * Builds an empty order table with the given columns; failure is left in error_msg rather than
	 * thrown.
	 */
	public soft_trakker( Context con, MODES mode, String part_id_fields_csv, String quantity_field, String count_field )
	{
		String mess = init( con, mode, part_id_fields_csv, quantity_field, count_field );
		if( mess.startsWith("!") == true )
			error_msg = mess;
	}
	
	
	/**
	 * Returns "OK" or "!" plus the exception message. The field assignments must come before
	 * DBHelper is built, because its onCreate reads part_number_fields, quantity_field and
	 * count_field to lay out the table.
	 */
	public String init( Context con, MODES mode, String part_id_fields_csv, String quantity_field, String count_field )
	{
		this.mode = mode;
		String dbdir = con.getFilesDir().toString();
		// Derives the databases directory from the files directory, e.g. "/x/files" becomes
		// "/x/databases/"; every occurrence of "files" in the path is replaced.
		dbdir = dbdir.replace("files", "databases/");
		File db;
		
		try 
		{
			this.con  = con;
			this.part_number_fields = part_id_fields_csv.split(",");
			this.quantity_field = quantity_field;
			if( count_field.length() == 0 )
				this.count_field = "Count";
			else
				this.count_field = count_field;
			db = new File( dbdir + "OrderDB" );
			// Deleting the earlier OrderDB makes the helper run onCreate, so the table gets the
			// columns just given and starts with no rows.
			if( db.exists() )
				this.con.deleteDatabase("OrderDB");
			try
			{
				dbhelper = new DBHelper( this.con );
				this.db = dbhelper.getWritableDatabase();
			}
			catch( SQLiteException ex )
			{				
				// A failed open leaves db null, yet init still returns "OK".
				this.db = null;				
			}
			// que carries the update staged by prepare_item until add_qued_item writes it.
			que = new ContentValues();
			
		}
		catch( Exception ex )
		{
			return "!" + ex.getMessage();
		}
		return "OK";
	}
	
	
	
	/**
	 * Stops at the first row add_line_item rejects, leaving the rows before it in the table.
	 */
	public String insert_data( String[] data )
	{
		String parts_csv = "";
		String quantity = "";		
		String count = "";
		String ret = "OK";
		
		try
		{
			// take the data array and pull it apart into parts_csv, quantity and count;
			String cols[] = get_column_names("");			
			int i= 1;
			while(  i < data.length )
			{
				// The -1 limit keeps trailing empty values, so "A,B,5," still yields an empty
				// count rather than a shorter array.
				String[] parts = data[i].split(",", -1);
				if( data[i].length() == 0 )
				{
					i++;
					continue;
				}

				parts_csv = "";
				for( int y=0; y < ( cols.length - 2 ) ; y++ )
				{					
					parts_csv += parts[y] + ",";
				}
				parts_csv = parts_csv.substring(0, parts_csv.length() -1 );
				// Quantity and count come from the last two values of the line, whatever its
				// length.
				quantity = parts[  ( parts.length-2 ) ];
				count = parts[ ( parts.length-1 ) ];

				ret = add_line_item( parts_csv, quantity, count );
				if( ret.startsWith("!") == true )
				{
					return ret;
				}
				i++;
			}
		}
		catch( Exception ex )
		{
			return "!" + ex.getMessage();
		}
		
		return "OK";
	}
	
	
	/**
	 * Builds one "field" = ? condition per value, joined by AND and matched to part_number_fields
	 * by position; "A,B" with fields Part and Rev gives "Part" = ? AND "Rev" = ?. split drops
	 * trailing empty values, so "A," yields only one condition.
	 */
	public String get_where_clause( String parts_csv )
	{
		String[] parts = parts_csv.split(",");
		String where ="";		
		for( int i=0; i < parts.length; i++ )
		{
			where += "\"" + part_number_fields[i] + "\" = ?";			
			where += ( i < parts.length -1 ) ? " AND " : "";
		}		
		return where;		
	}
	
	
	/**
	 * Names of the last two table columns, which are the quantity and count columns in the layout
	 * onCreate builds.
	 */
	public String[] get_quantity_count_cols()
	{
		String cols[] = get_column_names("");
		return( new String[] { cols[cols.length-2], cols[cols.length-1] } );
	}
	
	
	/**
	 * Names to ignore match case-insensitively. The result holds only the columns kept, so a
	 * name that matches no column is passed over. On failure it returns a single element
	 * starting with "!".
	 */
	public String[] get_column_names( String list_cols_to_ignore )
	{
		try
		{
			String[] cols = null;
			
			String[] get_cols_not_array = null;
			
			if( list_cols_to_ignore.isEmpty() != true )
			{
				get_cols_not_array = list_cols_to_ignore.split(",");
			}
			
			// select * reports the column names even when the table has no rows.
			Cursor cur = this.db.rawQuery("select * from 'OrderDB'", null );
			if( cur != null )
			{
				String[] tmp = cur.getColumnNames();
				cols = new String[ tmp.length ];
				int colum_id = 0;
				boolean good = true;
				for( int i=0; i < tmp.length; i++ )
				{
					good = true;
					if( get_cols_not_array != null )
					{
						for( int x=0; x < get_cols_not_array.length; x++ )
						{
							if( tmp[i].equalsIgnoreCase( get_cols_not_array[x] ) == true )
							{
								good = false;
								break;
							}
						}
					}				
					if( good == true )
					{
						cols[colum_id] = tmp[i];					
						colum_id++;
					}
				}
				// Trims the unused tail left by ignored columns.
				cols = Arrays.copyOf( cols, colum_id );
			}
			cur.close();
			return cols;
			
		}
		catch( Exception ex )
		{
			return (new String[] { "!" + ex.getMessage() } );
		}
	}
	
	
	/**
	 * The part values are bound as arguments in the same order as the where clause; the caller
	 * moves and closes the cursor. Returns null after logging on failure.
	 */
	public Cursor get_row( String parts_csv )
	{
		try
		{
			String q = "select * from 'OrderDB' where " + get_where_clause( parts_csv );
			String[] parts = parts_csv.split(",");
			return this.db.rawQuery( q, parts );
		}
		catch( Exception ex )
		{
			Log.e( "soft_trakker:get_row", ex.getMessage() );
			return null;
		}
	}

	
	/**
	 * True when at least one row matches the part values; false when none do or the query fails.
	 */
	public boolean does_row_exist( String parts )
	{
		
		try
		{
			String query = "select * from 'OrderDB' where " + get_where_clause( parts );
			String[] parts2 = parts.split(",");
			Cursor cur = this.db.rawQuery( query, parts2 );
			if( cur.getCount() > 0 )
			{
				return true; 
			}
		}
		catch( Exception ex )
		{
			Log.e( "SoftTrakker-001", "SQL ERR", ex );
		}
		return false;
	}
	
	
	/**
	 * Rewrites the row matching previous_parts with the replacement part values and quantity,
	 * resets its count to "0", and inserts a new row when none matches. Only String arguments are
	 * split; any other type leaves an array null and the call returns a "!" message.
	 */
	public String substitute_item( Object previous_parts,Object replacement_parts, String quantity, String count )
	{
		try
		{ 
			String[] prev_parts = null;
			String[] repl_parts = null;
			if( previous_parts instanceof String )
			{
				prev_parts = ( (String)previous_parts ).split(",");
			}
			if( replacement_parts instanceof String )
			{
				repl_parts = ( (String)replacement_parts ).split(",");
			}
			ContentValues que = new ContentValues();
			for( int i=0; i < repl_parts.length; i++ )
			{
				// Keys are wrapped in double quotes so SQLite reads each field name as an
				// identifier.
				que.put( "\"" + this.part_number_fields[i] + "\"", repl_parts[i] );
			}
			que.put( "\"" + this.quantity_field + "\"", quantity );
			que.put( "\"" + this.count_field + "\"", "0" );
			String where = "";
			try
			{
				where = get_where_clause( (String)previous_parts );
				int affected = this.db.update( "OrderDB", que, where, prev_parts );
				if( affected < 1 )
				{
					this.db.insertOrThrow( "'OrderDB'", null, que );
				}
	 		}
			catch( SQLException ex )
			{
				return "!" + ex.getMessage();
			}
			que.clear();
			return "Substitution OK!";
		}
		catch( Exception ex )
		{
			return "!" + ex.getMessage();
		}
	}
	

	/**
	 * Upserts one row: every row matching the part values gets the given quantity and count, and a
	 * new row is inserted only when the update touched none.
	 */
	public String add_line_item( String parts_csv, String quantity, String count )
	{
		try
		{

			String[] parts = parts_csv.split(",");
			ContentValues que = new ContentValues();
			for( int i=0; i < parts.length; i++ )
			{
				que.put( "\"" + this.part_number_fields[i] + "\"", parts[i] );
			}
			que.put( "\"" + this.quantity_field + "\"", quantity );
			que.put( "\"" + this.count_field + "\"", count );
			String where = "";
			try
			{
				where = get_where_clause( parts_csv );
				int affected = this.db.update( "OrderDB", que, where, parts );
				if( affected < 1 )
				{
					this.db.insertOrThrow( "'OrderDB'", null, que );
				}
	 		}
			catch( SQLException exx )
			{
				return "!" + exx.getMessage();
			}
			que.clear();
			return "OK";
		}
		catch( Exception exx )
		{
			Log.e( "Soft_Trakker-003", "add_line_item", exx );
			return "!" + exx.getMessage();
		}
	}

	
	
	/**
	 * Adds quantity to an existing row's quantity instead of replacing it and resets that row's
	 * count to "0"; a new item is inserted with the quantity as given. Values that do not parse as
	 * integers count as 0, so stored "5" plus "3" gives "8" and stored "5" plus "x" gives "5".
	 */
	public String add_line_item( String parts_csv, String quantity )
	{
		try
		{
			String query = "select * from 'OrderDB' where " + get_where_clause( parts_csv );
			String[] parts2 = parts_csv.split(",");
			Cursor cur = this.db.rawQuery( query, parts2 );
			String col = "";
			int qty = 0;
			int val = 0;
			if( cur.getCount() > 0 ) // existing item? Update it and add the quantity passed - write update.
			{
				cur.moveToFirst();
				col = this.quantity_field;
				// getColumnIndex returns -1 when the quantity column is not found, and quantity is
				// then written unchanged.
				int index = cur.getColumnIndex( col );
				if( index > -1 )
				{
					try
					{
						qty = Integer.parseInt( quantity );
					}
					catch( Exception ex )
					{
						qty = 0;
					}
					try
					{
						val = Integer.parseInt( cur.getString( index ) );
					}
					catch( Exception ex )
					{
						val = 0;
					}
					quantity = Integer.toString( val + qty );
				}
			}
			String[] parts = parts_csv.split(",");
			
			ContentValues que = new ContentValues();
			for( int i=0; i < parts.length; i++ )
			{
				que.put( "\"" + this.part_number_fields[i] + "\"", parts[i] );
			}
			que.put( "\"" + this.quantity_field + "\"", quantity );
			que.put( "\"" + this.count_field + "\"", "0" );
			String where = "";
			try
			{
				where = get_where_clause( parts_csv );
				int affected = this.db.update( "OrderDB", que, where, parts );
				if( affected < 1 )
				{
					this.db.insertOrThrow( "'OrderDB'", null, que );
				}
	 		}
			catch( SQLException exx )
			{
				return "!" + exx.getMessage();
			}
			que.clear();
			return "OK";
		}
		catch( Exception exx )
		{
			Log.e( "Soft_Trakker-002", "add_line_item", exx );
			return "!" + exx.getMessage();
		}
	}	
			
			
	/**
	 * Returns null for an empty table; an empty sql reads all of OrderDB, and a NULL value appears
	 * as the text "null".
	 */
	public String[] toStringArray( String sql, boolean include_col_names )
	{
		if( this.get_row_count() == 0 )
			return null;
		if( sql.length() > 0 )
			sql += " ";
		else
			sql = "SELECT * FROM OrderDB";
		
		Cursor ac = this.db.rawQuery( sql, null );
		String[] ret = null;
		if( ac != null )
		{
			int col_count = ac.getColumnCount();
			// loc starts at 1 when element 0 holds the header.
			int loc = 1;
			
			if( include_col_names == true )
			{
				ret = new String[ac.getCount() + 1];				
				ret[0] = "";
				for( int i=0; i < ac.getColumnCount(); i++ )
				{
					ret[ 0 ] += ac.getColumnName(i);
					if( i < ac.getColumnCount()-1 )
						ret[ 0 ] += ",";
				}								
			}
			else
			{
				ret = new String[ac.getCount()];
				loc = 0;
			}			
			while( ac.moveToNext() == true )
			{
				ret[ loc ] = "";
				for( int i=0; i < col_count; i++ )
				{					
					ret[ loc ] += ac.getString(i);
					if( i < col_count -1 )
						ret[ loc ] += ",";
				}
				loc++;
			}
		}
		return ret;
	}
	

	/**
	 * Returns -1 on an SQLException.
	 */
	public int get_row_count()
	{
		int cnt = 0;
		try
		{
			Cursor ac = this.db.rawQuery("SELECT * FROM OrderDB", null );
			cnt = ac.getCount();
			ac.close();
		}
		catch( SQLException mySQLException )
		{
			Log.e("SQLiteError", "get_row_count: " , mySQLException);
			return -1;
		}
		return cnt;
	}

	

	/**
	 * A field missing from the map leaves null at its position in the result.
	 */
	public String[] get_current_part_field_values( Map<String, String> current_data )
	{
		try
		{
			String[] ret = new String[ this.part_number_fields.length ];
			for( int i=0; i < this.part_number_fields.length; i++ )
			{
				if( current_data.containsKey( this.part_number_fields[i] ) == true )
				{
					ret[i] = current_data.get(this.part_number_fields[i]);
				}
			}
			return ret;
		}
		catch( Exception ex )
		{
			return new String[] { "!" + ex.getMessage() };
		}
	}
	


	
	/**
	 * Checks one scan without writing it. The map must hold every part field and the scanned
	 * amount under quantity_field. Unknown items, filled items and scans that would push the count
	 * past the quantity are rejected; otherwise the new count is staged for add_qued_item and the
	 * reply is "*Item Completed!" or the part values with the amount still open.
	 */
	public String prepare_item( Map<String, String> prepare_item )
	{
		String parts = "";
		try
		{
			for( int i=0; i < this.part_number_fields.length; i++ )
			{
				if( prepare_item.containsKey( this.part_number_fields[i] ) == true )
				{
					parts += prepare_item.get( this.part_number_fields[i] );
					if( i < this.part_number_fields.length -1 )
						parts += ",";
				}
				else
					return "!" + this.part_number_fields[i] + " not an order item!";				
			}
			// qty is the scanned amount, not the ordered quantity read from the row below.
			float qty = Float.parseFloat( prepare_item.get( this.quantity_field ) );			
			Cursor row = get_row( parts );
			if( row == null || row.getCount() == 0 )
				return "!Invalid " + TextUtils.join( "/", this.part_number_fields );
			row.moveToFirst();
			float count = row.getFloat( row.getColumnIndex( this.count_field ) );
			float quantity = Float.parseFloat( row.getString( row.getColumnIndex( this.quantity_field ) ) );
			if( count == quantity )
				return "!Item Already Filled!";
			float prev = count;
			count += qty;
			if( count > quantity && prev < quantity ) // this scan would over-fill the item
			{
				// E.g. quantity 10, count 7, scan 5: 12 exceeds 10 and 7 is below it, so the reply
				// is "Only 3 Remain!" once the ".0" of "3.0" is cut. A row whose count already
				// exceeds its quantity is not stopped here.
				String remain = Float.toString(quantity-prev);
				return  "!Too Many Items! Only " + ( remain.endsWith(".0") == true ? remain.substring(0,remain.length()-2) : remain ) + " Remain!";
			}

	
			// Staging overwrites anything an earlier prepare_item left in que that add_qued_item
			// did not write.
			que.clear();
			for( int i=0; i < this.part_number_fields.length; i++ )
			{
				que.put("\"" + this.part_number_fields[i] + "\"", prepare_item.get( this.part_number_fields[i] ));
			}
			que.put( "\"" + this.count_field + "\"", count );
			que_where = get_where_clause( parts ); // this is the exact same where clause we used above so we know we are going back to the same row.
			que_parts = parts.split(",");
			if( count == quantity )
				return "*Item Completed!";
			// E.g. quantity 10, count 2, scan 3 returns the part values, a newline and "5
			// Remain!".
			String diff = Float.toString( quantity - prev - qty );
			return parts + "\n" + ( diff.endsWith(".0" ) ? diff.substring(0,diff.length()-2) : diff ) + " Remain!";
		}
		catch( Exception ex )
		{
			return "!Prepare_item:" + ex.getMessage();
		}
	}	
	

	/**
	 * Writes the update staged by the last prepare_item, so it must follow one that did not return
	 * "!". Returns "OK:" plus the part values joined by "/", e.g. "OK:A/B", then clears the staged
	 * state.
	 */
	public String add_qued_item()
	{
		try
		{
			this.db.update( "OrderDB", que, que_where, que_parts );
			String ret = "OK:" + TextUtils.join( "/", que_parts );
			que.clear();
			que_parts = null;
			que_where = "";
			return ret;
		}
		catch( Exception ex )
		{
			return "!add_qued_item:" + ex.getMessage();
		}
	}
	
	
	/**
	 * Returns a header line of column names, then a CSV line for each row whose count is below its
	 * quantity; an empty table gives just "Order Empty" and a failure a single "!" message.
	 */
	public String[] get_underage()
	{
		java.text.DecimalFormat f = new java.text.DecimalFormat();
		ArrayList<String> under_count = new ArrayList<String>();
		Cursor ac = null;
		try
		{
			ac = this.db.rawQuery("SELECT * FROM OrderDB", null );
			if( ac.getCount() == 0 )
				return ( new String[] { "Order Empty" } );

			String header = "";
			for( int i=0; i < ac.getColumnCount(); i++ )
			{
				header += ac.getColumnName(i) + ",";
			}
			under_count.add( header.substring(0, header.length()-1));
			
			f.setDecimalSeparatorAlwaysShown(false);
			while( ac.moveToNext() == true )
			{
				float quantity = ac.getFloat( ac.getColumnIndex( this.quantity_field ) );
				float count = ac.getFloat( ac.getColumnIndex( this.count_field ) );					
				if( count < quantity )
				{
					
					String csv = "";
					// Values of any type other than string, integer or float, such as NULL, add
					// nothing to the line.
					for( int i=0; i < ac.getColumnCount(); i++ )
					{
						if( ac.getType(i) == Cursor.FIELD_TYPE_STRING )
							csv += ac.getString(i) + ",";
						else if( ac.getType(i) == Cursor.FIELD_TYPE_INTEGER )
							csv += Integer.toString( ac.getInt(i) ) + ",";
						else if( ac.getType(i) == Cursor.FIELD_TYPE_FLOAT )
							csv += f.format(Float.toString( ac.getFloat(i))) + ",";
					}
					under_count.add( csv.substring(0,csv.length()-1));
				}
			}
			String[] ret = under_count.toArray( new String[ under_count.size() ] );
			ac.close();
			return ret;
		}
		catch( Exception ex )
		{
			return ( new String[] { "!get_underage:" + ex.getMessage() } );
		}
	}

	
	/**
	 * Sums quantity and count over all rows: quantities 10 and 5 with counts 10 and 2 give
	 * "Stat:Open 12 of 15 Items Scanned", while equal sums give "Order Complete!".
	 */
	public String status()
	{
		java.text.DecimalFormat f = new java.text.DecimalFormat();
		float total = 0;
		float count = 0;
		Cursor ac = null;
		try
		{
			ac = this.db.rawQuery("SELECT * FROM OrderDB", null );
			if( ac.getCount() == 0 )
				return "Order Empty";

			f.setDecimalSeparatorAlwaysShown(false);
			while( ac.moveToNext() == true )
			{
				total += ac.getFloat( ac.getColumnIndex( this.quantity_field ) );			
				count += ac.getFloat( ac.getColumnIndex( this.count_field ) );			
			}
			ac.close();			
			if( total != count )
				return "Stat:Open " + f.format(count) + " of " + f.format(total) + " Items Scanned";				
		}
		catch( Exception ex )
		{
			return "!status:" + ex.getMessage();
		}
		return "Order Complete!";
	}
	
	
	
	/**
	 * Last failure text from the constructors or get_current_row; get_current_row clears it at the
	 * start of each call.
	 */
	String error_msg = "";
	
	/**
	 * Returns column name to value for the row at position index, or null with error_msg set.
	 * Quantity and count keys get a "~" prefix and their values are reformatted, so a stored "8.0"
	 * in a column named Qty comes back as "8" under "~Qty".
	 */
	public Map<String,String> get_current_row()
	{
		java.text.DecimalFormat f = new java.text.DecimalFormat();
		Map<String, String> ret = new HashMap<String, String>();
		try
		{
			f.setDecimalSeparatorAlwaysShown(false);
			error_msg = "";
			if( index == -1 )
			{
				error_msg = "Current row is -1";
				return null;
			}
			if( this.get_row_count() == 0 )
			{
				error_msg = "No Order Data";
				return null;
			}
			// There is no ORDER BY, so index counts rows in the order SQLite returns them.
			Cursor ac = db.rawQuery("SELECT * FROM " + "OrderDB", null);
			if( ac != null )
			{
				// An index past the last row leaves the cursor off a row; getString then throws
				// into the catch, which returns null.
				ac.moveToPosition( index );
				int col_count = ac.getColumnCount();
				for( int i=0; i < col_count; i++ )
				{					
					String data = "";
					String key = "";
					if( ac.getColumnName(i).equalsIgnoreCase(this.quantity_field) || ac.getColumnName(i).equalsIgnoreCase(this.count_field)) // hopefully this handles .0  
					{
						key = "~";
						data = f.format(Float.parseFloat( ac.getString(i)) );
					}
					else
					{
						data = ac.getString(i);
					}
					ret.put( key + ac.getColumnName(i), data );							
				}
			}
			else
			{
				error_msg = "Unknown Error ac returned null";
				return null;
			}
		}
		catch( Exception ex )
		{
			error_msg = ex.getMessage();
			return null;
		}		
		return ret;
	}


	
		
	/**
	 * Returns an empty array for an empty file and one element of "!" plus the exception message
	 * on failure.
	 */
	public String[] load_from_disk( String filename )
	{
		String ret[] = null;
		try
		{
			ArrayList<String> lines = new ArrayList<String>();
			File fi = new File( filename );
			BufferedReader bufread = new BufferedReader(new FileReader( fi ) );
			// filename is reused to hold each line read.
			while(( filename = bufread.readLine()) != null)
			{
				lines.add(filename);      
			}
			bufread.close();
			return lines.toArray( new String[ lines.size()] );
		}
		catch( Exception ex )
		{
			ret = new String[] { "!" + ex.getMessage() };
		}
		return ret;		
	}
	
	/**
	 * State shared by prepare_item and add_qued_item: the where clause, its bound part values and
	 * the staged column values.
	 */
	String que_where = "";
	String[] que_parts = null;
	ContentValues que = null;
	/**
	 * Row position read by get_current_row; -1 means no current row.
	 */
	public int index = -1;
	
	
	
	/**
	 * Writes the table as CSV in the layout the file constructor reads: a header of column names,
	 * then one line per row, each ended by CR LF. The file is overwritten, and a NULL value is
	 * written as "null".
	 */
	public String save_to_disk( String filename )
	{
		ArrayList<String> lines = new ArrayList<String>();		
		Cursor ac = null;
		try
		{
			String[] cols = this.get_column_names("");
			lines.add( String.join(",", cols ));
			ac =  db.rawQuery("SELECT * FROM OrderDB", null );
			while( ac.moveToNext() == true )
			{
				String line = "";					
				for( int x=0; x < cols.length; x++ )
				{
					line += ac.getString(x);
					// Only the quantity and count columns (the last two) lose a trailing ".0", so
					// part numbers such as "V1.0" are kept whole.
					if( x >= cols.length - 2 && line.endsWith(".0") == true )
						line = line.substring(0,line.length()-2);
					line += ",";
				}
				lines.add( line.substring(0,line.length()-1));
			}
				
			File file = new File(filename);
			FileOutputStream f = new FileOutputStream( file.getAbsolutePath(), false );
			OutputStreamWriter osw = new OutputStreamWriter( f );
			if( lines.size() > 0 )
			{
				for( int i=0; i < lines.size(); i++ )
				{
					osw.write ( lines.get(i) + "\r\n" );
				}
			}
			f.flush();			
			osw.flush();
			osw.close();
			f.close();
			return "Saved OK";
		}
		catch( Exception ex )
		{
			return "!" + ex.getMessage();
		}
	}
	

	
	
	
	
	/**
	 * Opens the OrderDB database and, when it is first created, builds its table from the outer
	 * instance's field names.
	 */
	public class DBHelper extends SQLiteOpenHelper
	{
		public DBHelper( Context con ) 
		{
			super( con, "OrderDB", null, dbversion );
		}

		@Override
		public void onCreate( SQLiteDatabase db ) 
		{
			// Every column is text, named by single-quoted field names with the part fields first,
			// e.g. create table 'OrderDB'('Part' text,'Rev' text,'Qty' text,'Count' text).
			String q = "create table 'OrderDB'(";
			for( int i=0; i < part_number_fields.length; i++ )
			{
				q += "'" + part_number_fields[i] + "' text";
				if( i < part_number_fields.length -1 )
					q += ",";
			}				
			q += ",'" + quantity_field + "' text";
			q += ",'" + count_field + "' text";
			q += ")";
			// An SQLiteException here is ignored, so the database opens without the table and
			// later queries against OrderDB fail.
			try
			{
				db.execSQL( q );
			}
			catch( SQLiteException ex )
			{				
			}

		}

		/**
		 * Method is called during an upgrade of the database e,g. if you increase
		 * the database version
		 */
		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion,
				int newVersion ) 
		{
			Log.w( DBHelper.class.getName(),
					"Upgrading from " + oldVersion + " to "
							+ newVersion + " Old Data Destroyed" );
			// Drops every row along with the table; onCreate then rebuilds it empty from the
			// current field names.
			db.execSQL("drop table if exists " + "OrderDB" );
			onCreate( db );
		}

	} // end of dbhelper
	
	
}
