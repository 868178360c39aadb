package com.lanlavo.std_client;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DCCsql {
	public String connection_string="";
	public Connection conn=null;
	public String driver="";
	public String last_result="";
	public String backup_dir="";

	public DCCsql(String engine) {
		try {
			if (engine.equalsIgnoreCase("SQL")) {
				//SQL SERVER
				Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
				driver="jdbc:jtds:sqlserver://";
			}
		} catch (Exception ex) {
			Log.e("DCCsql","Constructor/ERR",ex);
		}
	}
	public DCCsql(String engine,String backupdir) {
		try {
			if (engine.equalsIgnoreCase("SQL")) {
				//SQL SERVER
				Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
				driver="jdbc:jtds:sqlserver://";
			}
			
			backup_dir=backupdir;

		} catch (Exception ex) {
			Log.e("DCCsql","Constructor/ERR",ex);
		}
	}
	//methods-functions
	public boolean open(String conn_string) {
		//Open a SQL Connection
		
		String cur_conn_string=convert_connection_string_from_dotnet(conn_string);
		
		try {
			if (conn!=null) {
				if (!conn.isClosed()) {
					//already connected with the same connection string
					if (connection_string.equalsIgnoreCase(cur_conn_string)) {
						return true;
					}
				}
			}
			
			connection_string = convert_connection_string_from_dotnet(conn_string);

			//-------------------------------------------
			close(); //drop the connection to the other source first
			conn=null;
			
			DriverManager.setLoginTimeout(5);
			conn = DriverManager.getConnection(driver+connection_string);
			//-------------------------------------------
			return true;
		} catch (SQLException ex) {
			Log.e("DCCsql","Open ERR",ex);
		}
		return false;
	}
	public boolean close() {
		try {
			if (conn == null) {
				return true;
			}
			if (conn.isClosed()) {
				return true;
			}
			//else conn was not null and still open
			conn.close();
			return true;
		} catch (Exception ex) {
			Log.e("DCCsql","Close ERR",ex);
		}
		return false;
	}
	public DCCdb get_dccdb(String dbname, String connection, String sqlstatement) {
		//return an in-memory database for a device transaction
		DCCdb tempdb=null;
		
		try {
			ArrayList<String> items=exe_sql_query(connection,sqlstatement);
			if (items==null || items.size()==0 || items.get(0).startsWith("!")) {
				if (items==null) {
					Log.e("DCCsql ERROR",last_result); //error already set
					last_result="items were null after attempt to get_dccdb";
					return null;
				}
				else if (items.size()>0 && items.get(0).startsWith("!")){
					//error reported in item 0
					Log.e("DCCsql ERROR",items.get(0));
					last_result=items.get(0);
					return null;
				}
				else if (items.size()==0) {
					last_result="Empty! Query:"+sqlstatement+" returned 0 records";
					return null;
				}
			}
			last_result="Data! Query:"+sqlstatement+" returned "+items.size()+" records!";
			tempdb=new DCCdb(DCCClientActivity.app,dbname,items,"");
		} catch (Exception ex) {
			Log.e("DCCsql ERROR",ex.getMessage());
			last_result=ex.getMessage();
			return null;
		} 
		return tempdb;
	}
	public ArrayList<String> exe_sql_query(String connection, String sqlstatement) {
		ArrayList<String> outbuffer=new ArrayList<String>();
		//returns a string array of rows(returns nothing if data contains less than 2 rows,...headers and atleast 1 row of data)
		try {
			if (!open(connection)) {
				outbuffer.add("!Could not connect to SQL DB:"+connection);
				return outbuffer;
			}
			Statement sql_statement = conn.createStatement();
			ResultSet rs = sql_statement.executeQuery(sqlstatement);
			ResultSetMetaData rsmd= rs.getMetaData();
			
			//Write CSV-like Rows
			int numberofcolumns=rsmd.getColumnCount();
			String currentrow="";
			boolean first=true;
			while (rs.next()) {
				currentrow="";
				//Add Headers ONLY ONCE
				if (first) {
					int x=0;
					while (x<numberofcolumns) {
						x++;
						currentrow+=rsmd.getColumnName(x)+",";
					}
					//clean up stray comma
					currentrow=currentrow.substring(0,currentrow.length()-1);
					//write headers
					outbuffer.add(currentrow);
					currentrow="";
					first=false; //set first to false
				}
				int x=0;
				while (x<numberofcolumns) {
					x++;
					currentrow+=(rs.getString(x)==null ? "" : rs.getString(x).trim())+","; //a NULL is an empty value
				}
				//clean up stray comma
				currentrow=currentrow.substring(0,currentrow.length()-1);
				//write in-memory, formatted as CSV-like array .split(",")
				outbuffer.add(currentrow);
			}
			rs.close();
			sql_statement.close();
			
			last_result="Data! Read "+outbuffer.size()+" Records from SQL!";
			return outbuffer;
			
		}
		catch (Exception ex) {
			outbuffer.clear();
			//return the Error message
			outbuffer.add("!"+ex.getMessage());
			last_result="!"+ex.getMessage();
			return outbuffer;
		}
	}
	
	public String load_source_db(Context context, String connection, String sqlstatement) {
		try {
			ArrayList<String> items=exe_sql_query(connection,sqlstatement);
			
			if (items!=null && items.size()>0 && !items.get(0).startsWith("!")) {
				DCCClientActivity.memdb=null;
				
				DCCClientActivity.memdb=new DCCdb(context,"MEM_DB",items,"");

				last_result="Created:SourceLookup";
				return "Created SourceDB OK!";
			}
			else {
				if (items!=null && items.size()>0 && items.get(0).startsWith("!")) {
					last_result=items.get(0);
				}
				else {
					last_result="!Generic SQL Error!";
				}
				return last_result;
			}

		} catch (Exception ex) {
			last_result=ex.getMessage();
			return last_result;
		} 
	}
	
	public DCCdb exe_source_lookup(Context context, String connection, String sqlstatement) {
		try {
			ArrayList<String> items=exe_sql_query(connection,sqlstatement);
			
			if (items!=null && items.size()>0 && !items.get(0).startsWith("!")) {
				DCCdb temp_src=new DCCdb(context,"SourceLookup",items,"");
				last_result="Created:SourceLookup";
				return temp_src;
			}
			else {
				//0 rows or !error
				if (items.size()>0 && items.get(0).startsWith("!Could not connect")) {
					last_result="!Could not Connect to SQL DB";
				}
				else {
					last_result="!SQL Query Returned 0 Rows!";
				}
				return null;
			}

		} catch (Exception ex) {
			last_result=ex.getMessage();
			return null;
		} 
	}
	
	public String exe_saved_transactions() {
		//read files from the default directory
		//prepare individual SQL statements from
		//each file
		//each file is one trx
		//remove files once successful
		//otherwise rewrite them with the failed statements only
		ArrayList<String> saved=new ArrayList<String>();
		
		try {
			String[] files=null;
			String[] lines=null;
			String[] items=null;
			String current_con_string="";
			int errcount=0;
			int rowcount=0;
			
			files=new File(DCCClientActivity.sql_trx_dir).list();
			if (files.length==0) {
				//no files
				return "0 File(s) Found!";
			}
			
			for (int g=0;g<files.length;g++) { //loop through each file.
				//full path is [datadir]+files[g]
				lines=Filefuncs.read_file(DCCClientActivity.sql_trx_dir+files[g]);
				current_con_string=lines[0].split("\\|")[0]; //connstring|0
				//open the connection(assume all the same)
				if (!open(current_con_string)) {
					return "!Could not connect to SQL DB!";
				}
				conn.setAutoCommit(false);
				conn.setSavepoint();
				
				for (int h=0;h<lines.length;h++) {
					rowcount++;
					items=lines[h].split("\\|");
					try {
						conn.createStatement().execute(items[1]);
					}
					catch (Exception ex) {
						//keep the failed statement for a later retry
						errcount++;
						rowcount--;
						saved.add(current_con_string+"|"+items[1]);
					}
				}
				conn.commit();
				close();
				if (saved.size()>0){
					Filefuncs.write_file(DCCClientActivity.sql_trx_dir+files[g],saved,false);
					saved.clear();
				}
				else {
					Filefuncs.delete_file(DCCClientActivity.sql_trx_dir+files[g]);
				}
			}
			//done
			return "SQL: Executed "+rowcount+" out of "+(rowcount+errcount);
		}
		catch (Exception ex) {
			Log.e("DCCsql","exe_saved_transactions",ex);
			close();
			return "!"+ex.getMessage();
		}
	}
	public String exe_trx_sql(int transaction) {
		//returns "!"+message on error
		boolean CACHE_IF_NOT_CONNECTED_TO_WIFI=false;
		ArrayList<String> saved_statements=new ArrayList<String>();
		String result="!Invalid Code Area(exe_trx_sql";
		
		try {
			//check connectivity and action
			if (DCCClientActivity.transaction[transaction].action==Clientfuncs.transaction_action.savetofile) {
				CACHE_IF_NOT_CONNECTED_TO_WIFI=true;
			}
			String current_sql_statement;
			String[] items;
			String current_conn_string="";
			
			String[] fields_to_insert=null;
			
			//Prepare individual SQL inserts as SQL TRX
			for (int g=0;g<DCCClientActivity.transaction[transaction].sql.size();++g) {
				//split

				items = DCCClientActivity.transaction[transaction].sql.get(g).toString().split(";");  //first is the connection key
				current_sql_statement = items[1].replaceAll("~",",");
				current_conn_string=DCCClientActivity.sql_connections.get(items[0])[2].replaceAll("~",",");
				if (!open(current_conn_string)) {
					//not connected, save the statements to the device instead
					CACHE_IF_NOT_CONNECTED_TO_WIFI=true;
				}

				fields_to_insert=DCCClientActivity.transaction[transaction].field_names_in_xmit_order_regular();
				if (!Clientfuncs.is_batch_trx(transaction)) {
					//NORMAL 1 TO 1 TRANSACTION
					//1 to 1 operations are raw-data and normal database operations proper
					//proper insert and upate statements can instead reference values directly
					try {
						if (!open(current_conn_string)) {
							CACHE_IF_NOT_CONNECTED_TO_WIFI=true;
						}
						String[] datalist=DCCClientActivity.transaction_data[transaction].rawdata.split(",");
						current_sql_statement = bind_values(current_sql_statement, fields_to_insert, datalist);
						
						if (CACHE_IF_NOT_CONNECTED_TO_WIFI) {
							saved_statements.add(current_conn_string+"|"+current_sql_statement);
						}
						else {
							conn.createStatement().execute(current_sql_statement);
							close();
							result="SQL OK!";
						}
					}
					catch (Exception ex) {
						Log.e("DCCsql/Inner/NONBatch","exe_trx_sql ERR",ex);
						close();
						return "!"+ex.getMessage();
					}
				}
				else {
					//BATCH TRANSACTION
					//Loop through records inserting
					//This is BATCH
					try {
						String[] tempitems;
						String[] batch_records=DCCClientActivity.collected_db.toStringArray(true); //first row is headers
						if (batch_records==null || batch_records.length==0) {
							return "!No Data!";
						}
						String temp_sql_statement=current_sql_statement;
						if (!CACHE_IF_NOT_CONNECTED_TO_WIFI) {
							conn.setAutoCommit(false);
							conn.setSavepoint();
						}
						for (int y=1;y<batch_records.length;++y) { //skip headers				
							//for each row, prepare a separate statement
							tempitems=batch_records[y].split(",");
							//fill in the fields
							current_sql_statement=bind_values(temp_sql_statement, fields_to_insert, tempitems);
							//now save or insert current_sql_statement
							if (!CACHE_IF_NOT_CONNECTED_TO_WIFI) {
								//normal 1o1 execute
								conn.createStatement().execute(current_sql_statement);
							}
							else {
								//add to save qualifier
								saved_statements.add(convert_connection_string_from_dotnet(current_conn_string)+"|"+current_sql_statement);
							}
						}
						if (!CACHE_IF_NOT_CONNECTED_TO_WIFI) {
							conn.commit();
							close();
							result="SQL Batch OK!";
						}
					}
					catch (Exception ex) {
						Log.e("DCCsql/Inner/Batch","exe_trx_sql ERR",ex);
						conn.rollback();
						close();
						return "!"+ex.getMessage();
					}
				}
			}
			if (CACHE_IF_NOT_CONNECTED_TO_WIFI) {
				//write to the dedicated sql transaction directory
				String full_fn=Clientfuncs.gettrxfilename().replace(".trx", ".sqltrx");
				Filefuncs.write_file(DCCClientActivity.sql_trx_dir+full_fn,saved_statements,false);
				return "SQL Command(s) Saved to Device!";
			}
		} 
		catch (Exception ex) {
			Log.e("DCCsql","exe_trx_sql ERR",ex);
			close();
			return "!"+ex.getMessage();
		}
		return result;
	}
	
	private static String bind_values(String statement, String[] fields, String[] values) {
		//each [field] placeholder becomes a string literal holding its value
		StringBuilder out=new StringBuilder();
		int pos=0;
		while (pos<statement.length()) {
			int match=-1;
			if (statement.charAt(pos)=='[') {
				for (int x=0;x<fields.length && match==-1;++x) {
					if (statement.startsWith("["+fields[x]+"]",pos)) {
						match=x;
					}
				}
			}
			if (match==-1) {
				out.append(statement.charAt(pos));
				pos++;
				continue;
			}
			int end=pos+fields[match].length()+2;
			String value=values[match].replace("'","''");
			boolean quoted=pos>0 && statement.charAt(pos-1)=='\'' && end<statement.length() && statement.charAt(end)=='\'';
			if (quoted) {
				out.append(value);
			}
			else {
				out.append('\'').append(value).append('\'');
			}
			pos=end;
		}
		return out.toString();
	}
	
	public String convert_connection_string_from_dotnet(String conn_string) {
		try {
			int x;
			String[] parts=conn_string.split(";");
			for (x=0;x<parts.length;x++) {
				if (parts[x].startsWith("Data Source=")) {
					//convert from: Data Source=host,port\instance
					parts[x]=parts[x].replaceAll("Data Source=","");
					parts[x]=parts[x].replaceAll(",",":");
					if (parts[x].indexOf("\\")>-1) {
						//separate out the instance name from the host
						String instance_name=parts[x].substring(parts[x].indexOf("\\")+1);
						parts[x]=parts[x].replace("\\"+instance_name,"");
						if (parts[x].indexOf(":")==-1) {
							parts[x]+=":1433"; //no port given, use the default
						}
						parts[x]+=";instanceName="+instance_name;
					}
				}
				else if (parts[x].startsWith("User ID=")) {
					parts[x]=parts[x].replaceAll("User ID=","user=");
				}
				else if (parts[x].startsWith("Password=")) {
					parts[x]=parts[x].replaceAll("Password=","password=");
				}
				else if (parts[x].startsWith("Initial Catalog=")) {
					parts[x]=parts[x].replaceAll("Initial Catalog=","databaseName=");
				}
			}
			return DCCClientActivity.dcc.str.join(parts,";");
		}
		catch (Exception ex) {
			Log.e("DCCsql","convert_conn_str",ex);
			return "!"+ex.getMessage();
		}
	}
}
