/*
 * Compiles and runs a small line-based script language for the client's screens and orders. The
 * constructors copy source lines into init_code_lines and code_lines, insert_values_from_trx
 * substitutes bracketed values, and compile_all registers DB and VAR declarations in vars, turns
 * the remaining lines into DCCScript_Statement objects in bin_lines and pairs If/Endif and
 * Scan/Endscan through build_stacks. run then steps through bin_lines, handing each statement to
 * execute_statement, which uses eval for conditions and assignments and drives screen, order,
 * database and printer calls on DCCClientActivity. Results travel as strings: a leading "!" is an
 * error, and "~DCCnormalexit" or "~DCCreject" end the run. compile_all has to run before run,
 * since run reads bin_lines and the stacks it builds.
 */
package com.lanlavo.std_client;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import bsh.Interpreter;

import com.lanlavo.dccinventory.soft_trakker;
import com.lanlavo.dccprnmgr.dcc_prn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DCCScript
{
	/* DCCSL CONST */
	private ProgressDialog pd = null;
	/**
	 * Set true on entry to load_db and cleared on its final success return and in its catch;
	 * waitfor_execution polls it every 100 ms.
	 */
	private boolean wait = false;
	/**
	 * Set by Createorder when a saved order is resumed; from then on Add OrderLineItem returns
	 * "Order Resumed" without adding a line.
	 */
	private boolean order_resumed = false;
	/**
	 * Starts empty and becomes "FOCUSREQUESTED" once a Control FOCUS statement acts; run appends
	 * it to its result string so the caller can tell a field took focus.
	 */
	private String focus_requested = "";
	public String vnum = "11.60";
	/**
	 * These executing_* fields are filled by set_execution_info; execute_statement combines the
	 * script type, script name and Enter flag to detect a Field OnExit run, which limits what
	 * Control may do.
	 */
	public String executing_script_type = "";
	public String executing_field_name = "";
	public String executing_field_script_name = "";
	public boolean executing_was_enter_pressed = true;
	public String executing_transaction_name = "";
	/**
	 * Cleared by parse and parse2 each time they tokenize a line; eval's ERRORSTATE test reports
	 * it and clears it.
	 */
	public boolean error_state = false;
	/**
	 * Outcome of the most recent If; run reads false as the signal to jump to that If's Endif.
	 */
	public boolean ifstatus = true;
	public String error_msg = "";
	/**
	 * Holds "~DCCnormalexit" after a normal end, or the text of a Reject, which run shows on the
	 * status line prefixed with "!".
	 */
	public String dcc_msg = "";
	public String field_name = "";
	/**
	 * Script names live here under prefixes: "VAR-name" maps to the variable's value and "DB-name"
	 * to a DCCdb. Every lookup in this class adds the prefix, so a key stored without one is not
	 * seen as a variable or table.
	 */
	public Map<String, Object> vars = new HashMap<String, Object>();
	public Map<String, Runnable> runners = new Hashtable<String, Runnable>();
	public Context con;
	public DCCScript_commands sc = new DCCScript_commands();
	/**
	 * Supplies valid_statements, the command table that lookup_statement matches and whose limits
	 * and parm_map check_line uses.
	 */
	public DCCScript_Statement_List sl = new DCCScript_Statement_List();
	/**
	 * init_code_lines keeps the lines as constructed and code_lines the form compile_all reads;
	 * insert_values_from_trx writes substituted copies from the first into the second, so it can
	 * run again with new values.
	 */
	public ArrayList<String> init_code_lines = new ArrayList<String>();
	public ArrayList<String> code_lines = new ArrayList<String>();
	/**
	 * A statement's position here equals its code_line_number, which is the value the if and scan
	 * stacks store and run uses as a jump target.
	 */
	public ArrayList<DCCScript_Statement> bin_lines = new ArrayList<DCCScript_Statement>(); // Compiled, ready to run statements
	public ArrayList<String> error_list = new ArrayList<String>();
	/* SCAN VARS */
	public ArrayList<Integer> scan_stack = new ArrayList<Integer>();
	/**
	 * These four lists run in parallel, one slot per Scan in compiled order: scan_stack holds the
	 * Scan's index, end_scan_stack its matching Endscan, scan_stack_row_index the current data row
	 * and scan_stack_rows the row set, which is null while that loop is not running.
	 * scan_stack_pointer selects the slot in use.
	 */
	public ArrayList<Integer> end_scan_stack = new ArrayList<Integer>();
	public ArrayList<Integer> scan_stack_row_index = new ArrayList<Integer>();
	public ArrayList<String[][]> scan_stack_rows = new ArrayList<String[][]>();
	public int scan_stack_pointer = -1;
	/* IF VARS */
	public ArrayList<Integer> if_stack = new ArrayList<Integer>();
	/**
	 * if_resume_stack[k] is the index of the Endif matching if_stack[k]; the If command sets
	 * if_stack_pointer to its own slot so run can find where to resume.
	 */
	public ArrayList<Integer> if_resume_stack = new ArrayList<Integer>();
	public int if_stack_pointer = -1;
	/* TRACE */
	public ArrayList<String> trace = new ArrayList<String>();
	/* PUBLIC */
	public String name;
	/**
	 * True from a Scan until an Endscan finishes its row set.
	 */
	public Boolean scan = false;
	/**
	 * Row 0 holds the column names and data starts at row 1, so the current data row is
	 * rows[row_index + 1]; the get_scan_row_data methods read it.
	 */
	public String[][] rows;
	/**
	 * Zero-based index of the current data row of the active scan; Endscan saves it back into
	 * scan_stack_row_index.
	 */
	int row_index = 0;
	/**
	 * Jump target set by Endscan and reset to -1 at the start of each execute_statement; run
	 * assigns it to its loop index, and the loop's increment then resumes one past the target.
	 * Example: a Scan at index 2 makes Endscan set 2, so the next statement run is index 3 and the
	 * Scan itself is not repeated.
	 */
	int switch_to_line = -1;
	/**
	 * Set when Createorder makes a new order; run then refreshes the order review list before
	 * returning.
	 */
	public boolean ordercreated = false;
	/* END DCCSL CONST */
	
	public DCCScript(Context c, String[] c_lines)
	{
		// Each source line is copied into both lists, so code_lines starts identical to
		// init_code_lines.
		con = c;
		init_code_lines.clear();
		code_lines.clear();
		for(int i=0;i<c_lines.length;i++)
		{
			code_lines.add(c_lines[i]);
			init_code_lines.add(c_lines[i]);
		}
	}
	
	public DCCScript(Context c, String[] c_lines, int f)
	{
		con = c;
		init_code_lines.clear();
		code_lines.clear();
		for(int i=f;i<c_lines.length;i++)
		{
			code_lines.add(c_lines[i]);
			init_code_lines.add(c_lines[i]);
		}
	}
	
	/**
	 * Also preloads vars from parallel lists, pairing keys.get(i) with vals.get(i); vals needs at
	 * least as many entries as keys.
	 */
	public DCCScript(Context c, String[] c_lines, ArrayList<String> keys, ArrayList<String> vals)
	{
		con = c;
		code_lines.clear();
		init_code_lines.clear();
		for(int i=0;i<c_lines.length;i++)
		{
			code_lines.add(c_lines[i]);
			init_code_lines.add(c_lines[i]);
		}
		// Keys go into vars as given, so to be visible to eval they must already carry the "VAR-"
		// or "DB-" prefix.
		for(int i=0;i<keys.size();i++)
			vars.put(keys.get(i), vals.get(i));
	}
	
	/**
	 * Blocks the calling thread until wait is false, checking every 100 ms; the do-while sleeps at
	 * least once even if wait is already false, and an interrupted sleep is logged while polling
	 * goes on.
	 */
	public void waitfor_execution()
	{
		do
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e1)
			{
				Log.e("ThreadInt",e1.getMessage());
			}
		}while(wait == true);
	}
	
	/**
	 * Fills a script table from one of three sources chosen by parms[0] and returns "Loaded OK" or
	 * an error text starting with "!". "SQL <connection> <table> <x>" runs a SQL task that writes
	 * a CSV for the table, "MEMDB" replaces the shared in-memory DB, and the name of a declared DB
	 * loads the file named in parms[1] into it. The three tests are separate ifs, not an else
	 * chain.
	 */
	public String load_db(DCCScript_Statement payload)
	{
		wait=true;
		String sql = "";
		String err = "";
		// Everything from the first parameter starting with SELECT (any case) onward is rejoined
		// with single spaces as the query. Example: parms [Items, items.csv, SELECT, *, FROM,
		// templookup] give sql "SELECT * FROM templookup"; with no SELECT, sql stays empty.
		for(int i=0;i<payload.parms.size();i++)
			if(payload.parms.get(i).toUpperCase().startsWith("SELECT"))
			{
				sql = "";
				for(int j=i;j<payload.parms.size();j++)
					sql += payload.parms.get(j) + " ";
				sql = sql.trim();
				break;
			}
		try
		{
			// SQL form: the connection must be registered in DCCClientActivity.sql_connections and
			// the statement must have exactly four parameters.
			if(payload.parms.get(0).equalsIgnoreCase("SQL"))
			{
				if(DCCClientActivity.sql_connections.containsKey(payload.parms.get(1)) == false)
					return "!Invalid SQL Connection Name:" + payload.parms.get(1);
				if(payload.parms.size() != 4)
					return "!Invalid Paramters!";
				// Blocks up to 10 seconds for the task; a timeout throws, which the catch below
				// turns into a "!" message.
				new Commfuncs.execute_sql_commands_task().execute("CSV",payload.parms.get(1), payload.parms.get(2), payload.parms.get(3)).get(10000, TimeUnit.MILLISECONDS);
				File lf = new File(DCCClientActivity.local_storage + "DCCSL-DB-" + payload.parms.get(2) + ".csv");
				// The table is filled only if the task left its CSV export in local storage; the
				// file is deleted after loading, and with no file this branch loads nothing.
				if(lf.exists())
				{
					DCCdb temp = (DCCdb)vars.get("DB-" + payload.parms.get(2));
					err = temp.create_dbs(lf.getAbsolutePath(),"");
					if(err.startsWith("!") == true)
						return err;
					temp.get_row_count();
					vars.put("DB-" + payload.parms.get(2), temp);
					lf.delete();
					trace.add(create_trace_line(payload) + "Loaded " + payload.parms.get(2) + " From SQL");
				}
			}
			// Replaces DCCClientActivity.memdb with a new DCCdb named MEM_DB built from the file
			// in parms[1] and filtered by sql.
			if(payload.parms.get(0).equalsIgnoreCase("MEMDB"))
			{
				DCCClientActivity.memdb = new DCCdb(DCCClientActivity.app, "MEM_DB", DCCClientActivity.local_storage + payload.parms.get(1), sql, "");
				trace.add(create_trace_line(payload) + "Loaded MEMDB " + payload.parms.get(2) + " to " + payload.parms.get(1));
			}
			if(vars.containsKey("DB-" + payload.parms.get(0)))
			{
				DCCdb temp = (DCCdb)vars.get("DB-" + payload.parms.get(0));
				err = temp.create_dbs(DCCClientActivity.local_storage + payload.parms.get(1),sql);
				if(err.startsWith("!") == true)
					return err;
				temp.get_row_count();
				// The loaded table is also stored under the file name in parms[1], so later
				// statements can refer to it by either name.
				vars.put("DB-" + payload.parms.get(1), temp);
				trace.add(create_trace_line(payload) + "Loaded " + payload.parms.get(1) + " to " + payload.parms.get(0));
			}
			wait=false;
			return "Loaded OK";
		}
		catch(Exception e)
		{
			wait=false;
			return "!" + e.getMessage();
		}
	}
	
	/**
	 * Records which script is about to run; call it before run so Control's OnExit rules see the
	 * current event.
	 */
	public void set_execution_info(String set_type, String trx_name, String fld_name, String fld_executing, boolean was_enter_pressed)
	{
		executing_script_type = set_type;
		executing_transaction_name = trx_name;
		executing_field_name = fld_name;
		executing_was_enter_pressed = was_enter_pressed;
		executing_field_script_name = fld_executing;
	}
	
	/**
	 * For each original line containing "[", Clientfuncs.insert_values substitutes values and the
	 * result replaces the same index of code_lines; lines without "[" are left as code_lines holds
	 * them. It has to run before compile_all to affect the compiled statements.
	 */
	public String insert_values_from_trx()
	{
		String raw_line = "";
		for(int i=0;i<init_code_lines.size();i++)
		{
			raw_line = init_code_lines.get(i);
			if(raw_line.contains("[") == true) //Variables to Eval
			{
				raw_line = Clientfuncs.insert_values(raw_line,"");
				// String.replace is literal, so this turns the two-character sequence backslash-{
				// into backslash-[, and the next line does the same for the closing brace.
				raw_line = raw_line.replace("\\{", "\\[");
				raw_line = raw_line.replace("\\}", "\\]");
				code_lines.set(i, raw_line);
			}
		}
		return "OK";
	}
	
	/**
	 * Resolves ROW.<column> tokens against the current scan row. Tokens are space-separated; the
	 * last token's value goes to vals[1] and earlier ones are appended to vals[0], each followed
	 * by a comma. Example: header [SKU, QTY], rows[1] = [A1, 5], row_index 0, line "ROW.SKU
	 * ROW.QTY" gives vals[0] = "A1," and vals[1] = "5".
	 */
	public String[] get_scan_row_data(String line)
	{
		String[] vals = new String[2];
		String[] parms;
		try
		{
			parms = line.split(" ");
			vals[0] = "";
			vals[1] = "";
			for(int i=0;i<parms.length;i++)
			{
				if(parms[i].indexOf("ROW.") > -1)
				{
					parms[i] = parms[i].replace("ROW.", "");
					// Column lookup is exact and case-sensitive against the header row; an unknown
					// column is skipped.
					int idx = Arrays.asList(rows[0]).indexOf(parms[i]);
					if(idx > -1)
					{
						if(i == parms.length-1)
						{
							vals[1] = rows[row_index+1][idx];
							return vals;
						}
						vals[0] = vals[0] + rows[row_index + 1][idx];
						if(i < parms.length-1)
							vals[0] = vals[0] + ",";
					}
				}
			}
			// Reached when the last token did not resolve to a column; it replaces any values
			// collected so far with the error text.
			vals[0] = "!get_scan_row_data(): Did not end items?";
		}
		catch(Exception e)
		{
			vals[0] = "!" + e.getMessage();
		}
		return vals;
	}
	
	/**
	 * Variant used by Add OrderLineItem that splits on the ROW. prefixes instead of spaces, trims
	 * each name and drops the trailing comma before returning. Example: "ROW.SKU ROW.QTY" becomes
	 * ",SKU ,QTY", then "SKU ,QTY", splitting to SKU and QTY; with rows[1] = [A1, 5] this gives
	 * vals[0] = "A1" and vals[1] = "5".
	 */
	public String[] get_scan_row_data2(String line)
	{
		String[] vals = new String[2];
		String[] parms;
		try
		{
			String fields = line.replace("ROW.", ",");
			if(fields.startsWith(","))
				fields = fields.substring(1);
			parms = fields.split(",");
			vals[0] = "";
			vals[1] = "";
			for(int i=0;i<parms.length;i++)
			{
				if(parms[i].length() > 0)
				{
					parms[i] = parms[i].trim();
					int idx = Arrays.asList(rows[0]).indexOf(parms[i]);
					if(idx > -1)
					{
						if(i == parms.length-1)
						{
							if(vals[0].endsWith(","))
								vals[0] = vals[0].substring(0, vals[0].length()-1);
							vals[1] = rows[row_index+1][idx];
							return vals;
						}
						vals[0] = vals[0] + rows[row_index + 1][idx];
						if(i < parms.length-1)
							vals[0] = vals[0] + ",";
					}
				}
			}
			vals[0] = "!get_scan_row_data(): Not all Required fields found?";
		}
		catch(Exception e)
		{
			vals[0] = "!" + e.getMessage();
		}
		return vals;
	}
	
	/**
	 * Executes the compiled statements in order and returns "OK|" plus focus_requested at the end,
	 * "<name> Executed OK!" plus focus_requested on Exit, "~DCCreject" on Reject, or the first
	 * error text starting with "!". Exceptions thrown by any statement, including ones from eval
	 * or the screen calls, are caught here and returned as a "!" message.
	 */
	public String run()
	{
		DCCScript_Statement temp;
		for(int i=0;i<bin_lines.size();i++)
		{
			// A false If has already moved i to its Endif and the loop's increment past it; this
			// recomputes that same index and clears the flag so later statements run normally.
			if(ifstatus == false)
			{
				i = if_resume_stack.get(if_stack_pointer) + 1;
				ifstatus = true;
			}
			try
			{
				temp = bin_lines.get(i);
				String err = execute_statement(temp);
				if(err.startsWith("!") == true)
					return err;
				if(err.equalsIgnoreCase("~DCCnormalexit"))
				{
					dcc_msg = "~DCCnormalexit";
					if(ordercreated) DCCClientActivity.curr_scr.update_listbox_review();
					return name + " Executed OK!" + focus_requested;
				}
				if(err.equalsIgnoreCase("~DCCreject"))
				{
					DCCClientActivity.curr_scr.set_status_text("!" + dcc_msg);
					return "~DCCreject";
				}
				// After a false If, jump to its matching Endif; the loop increment then continues
				// with the statement after it. Example: If at 3, Endif at 7, false condition, the
				// next statement run is 8.
				if(bin_lines.get(i).command.equalsIgnoreCase("IF"))
				{
					if(ifstatus == false)
						i = if_resume_stack.get(if_stack_pointer);
					if(i >= bin_lines.size())
					{
						dcc_msg = "~DCCnormalexit";
						return name + " Executed OK!";
					}
				}
				if(switch_to_line != -1)
					i = switch_to_line;
			}
			catch(Exception e)
			{
				return "!DCCScript:run() Exception:" + e.getMessage();
			}
		}
		if(ordercreated) DCCClientActivity.curr_scr.update_listbox_review();
		return "OK|" + focus_requested;
	}
	
	/**
	 * Runs one compiled statement by dispatching on its command name, case-insensitively, and
	 * returns a status string: a leading "!" means failure, "~DCCnormalexit" and "~DCCreject" tell
	 * run to stop, and anything else is informational. A command matched by no branch is logged to
	 * error_list and returned as an invalid-command error.
	 */
	public String execute_statement(DCCScript_Statement line)
	{
		String lookup_sql = "";
		ArrayList<String> field_types = new ArrayList<String>();
		ArrayList<String> pass_to_eval = new ArrayList<String>();
		ArrayList<String> temp_parms = new ArrayList<String>();
		// Cleared first so a jump requested by an earlier Endscan is not applied again after this
		// statement.
		switch_to_line = -1;
		
		// True only for a Field script's OnExit run that was not triggered by Enter; in that case
		// Control skips DISABLE and HIDE.
		boolean is_field_onexit = false;
		if(				executing_script_type.equalsIgnoreCase("Field") && 
						executing_field_script_name.equalsIgnoreCase("OnExit") && 
						!executing_was_enter_pressed
		  )
		{
			is_field_onexit = true;
		}
		
		// Add OrderLineItem ROW.<fields>: the remaining parameters are rejoined and resolved
		// against the current scan row by get_scan_row_data2, and add_line_item receives the
		// earlier fields' values joined in vals[0] and the last field's value in vals[1].
		if(line.command.equalsIgnoreCase("Add") && 
		   line.parms.get(0).equalsIgnoreCase("OrderLineItem") 
		  )
		{
			if(order_resumed)
				return "Order Resumed";
			String parms = "";
			for(int i=1;i<line.parms.size();i++)
				parms = parms + line.parms.get(i) + " ";
			parms = parms.trim();
			String[] qty = get_scan_row_data2(parms);
			if(qty != null && qty.length > 0)
			{						
				if(qty[0].startsWith("!"))
					return "!Invalid Parms:\n" + qty[0] + "\nLine:" + line.complete_line;
			}
			DCCClientActivity.order.add_line_item(qty[0], qty[1]);
			trace.add(create_trace_line(line) + " Added Flds:" + parms + " Qty:");
			return "Added Line Item OK";
		}
		// Beep Error and Beep Good pick their sound; any other parameter, or none, plays the error
		// beep.
		if(line.command.equalsIgnoreCase("Beep") == true) //Handle Beep Command
		{
			if(line.parms.size() > 0)
			{
				if(line.parms.get(0).equalsIgnoreCase("Error"))
				{
					DCCClientActivity.sounds.error_beep.start();
					return "Error Beep OK";
				}
				if(line.parms.get(0).equalsIgnoreCase("Good"))
				{
					DCCClientActivity.sounds.good_beep.start();
					return "Good Beep OK";
				}
			}
			DCCClientActivity.sounds.error_beep.start();
			return "Default Beep (Error) OK";
		}
		else if(line.command.equalsIgnoreCase("Control") == true) //Handle Control Command
		{
			// Control #name# <action>: the # marks are removed and the control must exist on the
			// current screen. Each action is tested separately, so an unknown action changes
			// nothing but still returns Control OK after update_field_order.
			if(line.parms.size() < 2)
				return "!Invalid num parms:" + line.complete_line;
			
			String control_name = line.parms.get(0).replaceAll("#", "");
			if(DCCClientActivity.curr_scr.get_control(control_name) == null)
				return "!Invalid Control:[" + control_name + "]\nLine:" + line.complete_line;
			if(line.parms.get(1).equalsIgnoreCase("CLEAR")) //Handle Control Clear
				DCCClientActivity.curr_scr.set_value(control_name, "");
			if(line.parms.get(1).equalsIgnoreCase("DISABLE") && !is_field_onexit) //Handle Control Disable
				DCCClientActivity.curr_scr.set_control(control_name, "DISABLE");
			if(line.parms.get(1).equalsIgnoreCase("ENABLE")) //Handle Control Enable
				DCCClientActivity.curr_scr.set_control(control_name, "ENABLE");
			if(line.parms.get(1).equalsIgnoreCase("HIDE") && !is_field_onexit) //Handle Control Hide
				DCCClientActivity.curr_scr.set_control(control_name, "HIDE");
			if(line.parms.get(1).equalsIgnoreCase("SHOW")) //Handle Control Show
				DCCClientActivity.curr_scr.set_control(control_name, "SHOW");
			// FOCUS acts only inside a Field OnExit script that was reached by pressing Enter.
			if(		line.parms.get(1).equalsIgnoreCase("FOCUS") && 
					!is_field_onexit &&							//not in an onexit
					executing_script_type.equalsIgnoreCase("Field") &&
					executing_field_script_name.equalsIgnoreCase("OnExit") &&
					executing_was_enter_pressed == true
				) //Handle Control Focus
			{
				DCCClientActivity.curr_scr.set_control(control_name, "FOCUS");
				focus_requested = "FOCUSREQUESTED";
			}
			if(line.parms.get(1).equalsIgnoreCase("SELECTALL")) //Handle Control SelectAll
				DCCClientActivity.curr_scr.set_control(control_name, "SELECTALL");
			
			trace.add(create_trace_line(line) + "Control OK");
			DCCClientActivity.curr_scr.update_field_order();
			return "Control OK";
		}
		else if(line.command.equalsIgnoreCase("Createorder") == true)
		{
			try
			{
				String order_filename = "";
				String rqdfields = "";
				AsyncTask<String, String, String> temp_order;
				// When the transaction's Orderques environment variable is set, Createorder first
				// tries to resume that saved order; a "!ERROR:Not Found" result falls through to
				// creating a new order, and any other "!" result is returned.
				if(DCCClientActivity.trxdata().get_env_var("Orderques").length() > 0) //Handle Order Resume
				{
					String orderques = DCCClientActivity.trxdata().get_env_var("Orderques");
					order_filename = Clientfuncs.get_order_filename(orderques);
					temp_order = new Commfuncs.resume_order_task().execute(orderques);
					// get() blocks this thread until the resume task finishes.
					String result = temp_order.get();
					if(result.startsWith("!"))
					{
						if(result.equalsIgnoreCase("!ERROR:Not Found"))
						{
							//No saved order, a new one is created below
						}
						else
							return result;
					}
					else
					{
						order_resumed = true;
						
						DCCClientActivity.order = new soft_trakker(DCCClientActivity.app,
																   soft_trakker.MODES.ORDER,
				                                                   DCCClientActivity.local_storage + order_filename + "-status.csv");
						DCCClientActivity.collected_db = null;
						rqdfields = DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].get_primary_keys();
						// Collected scans come from the order's existing -scans.csv file unless
						// allow_order_variance is set or that file is missing, in which case the
						// DCCdb is built from the transaction's field_transmit_order joined with
						// commas.
						if(DCCClientActivity.trxdata().get_env_var("allow_order_variance").length() == 0
								&& new File(DCCClientActivity.local_storage + order_filename + "-scans.csv").exists())
						{
							DCCClientActivity.collected_db = new DCCdb(DCCClientActivity.app,
									   				  "COLLECTED_DB",
									   				  DCCClientActivity.local_storage + order_filename + "-scans.csv",
									   				  "",rqdfields);
						}
						else //ALLOW VARIANCE!! or no scans yet
						{
							DCCClientActivity.collected_db = new DCCdb(DCCClientActivity.app,
					   				  "COLLECTED_DB",
					   				  DCCClientActivity.dcc.str.join(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].field_transmit_order, ","),
					   				  "",rqdfields);
						}
						Clientfuncs.setup_options_menu();
						DCCClientActivity.curr_scr.update_listbox_review();
						DCCClientActivity.curr_scr.set_status_text(result);
						DCCClientActivity.curr_scr.set_device_status_text(Clientfuncs.get_device_status_string());
						return result;
					}
				}

				// New order: every parameter but the last is a required key field and the last is
				// the order file name. Example: "Createorder SKU LOT ord1" gives rqdfields
				// "SKU,LOT" and file "ord1"; with a single parameter the substring below gets -1
				// and the exception is returned as a Createorder error.
				for(int i=0;i<line.parms.size()-1;i++) //User has Required Keys To Create Order
					rqdfields = rqdfields + line.parms.get(i) + ",";
				rqdfields = rqdfields.substring(0,rqdfields.length()-1);
				order_filename = line.parms.get(line.parms.size()-1);
				DCCClientActivity.order = new soft_trakker(  DCCClientActivity.app, 
                        				                 soft_trakker.MODES.ORDER,
                        				                 rqdfields,
                        				                 order_filename,"");
				trace.add(create_trace_line(line) + "Order Created OK");
				Clientfuncs.setup_options_menu();
				ordercreated = true;
				return "Createorder OK";
			}
			catch(Exception ex)
			{
				return "!DCCSL ERROR Createorder " + ex.getMessage();
			}
		}
		else if(line.command.equalsIgnoreCase("Endif") == true)
		{
			trace.add(create_trace_line(line) + "Endif OK");
			return "Endif OK";
		}
		else if(line.command.equalsIgnoreCase("Endscan") == true)
		{
			// Endscan finds its own slot, which build_stacks gave the same position as the
			// matching Scan, and reloads that scan's rows and row index from it.
			try
			{
				scan_stack_pointer = end_scan_stack.indexOf(line.code_line_number);
				rows = scan_stack_rows.get(scan_stack_pointer);
				row_index = scan_stack_row_index.get(scan_stack_pointer);
				if(rows != null) //its Scan is running
				{
					if(row_index < rows.length)
					{
						row_index++;
						scan_stack_row_index.set(scan_stack_pointer,row_index);
						// Data rows are rows[1] to rows[length-1], so the loop ends once row_index
						// reaches length-1. Example: a header plus three rows (length 4) runs the
						// body with row_index 0, 1 and 2, and the third Endscan ends the scan and
						// jumps past itself.
						if(row_index >= rows.length-1)
						{
							row_index = 0;
							switch_to_line = end_scan_stack.get(scan_stack_pointer);
							// Clearing the slot marks this scan as not running.
							scan_stack_rows.set(scan_stack_pointer,null);
							scan = false;
							return "Endscan(Scan ended)";
						}
						else
						{
							switch_to_line = scan_stack.get(scan_stack_pointer);
							return "Endscan(Loop back to:" + scan_stack.get(scan_stack_pointer) + ")";
						}
					}
					else
						return "!Endscan ERROR:No loop material";
				}
			}
			catch(Exception ex)
			{
				return "!" + ex.getMessage();
			}
		}
		else if(line.command.equalsIgnoreCase("Exit") == true)
		{
			return "~DCCnormalexit";
		}
		else if(line.command.equalsIgnoreCase("If") == true) //Handle IF Command
		{
			// Finds this If's slot in if_stack and evaluates its parameters with eval: 0 sets
			// ifstatus false, a positive result sets it true.
			if((if_stack_pointer = if_stack.indexOf(line.code_line_number)) == -1)
			{
				add_error(line.file_line_number, line.complete_line, "RUNTIME ERROR: IF Stack problem! Entry not found?");
				trace.add(create_trace_line(line) + "If Stack ERROR");
				return "!If ERROR";
			}
			else
			{
				int res = eval(line.parms);
				if(res < 0)
				{
					add_error(line.file_line_number, line.complete_line, "RUNTIME ERROR:" + line.complete_line);
					trace.add(create_trace_line(line) + "If ERROR!:" + ifstatus);
					return "!If ERROR";
				}
				else if(res == 0)
					ifstatus = false;
				else
					ifstatus = true;
				trace.add(create_trace_line(line) + "If Result:" + ifstatus);
				return "If Status:" + ifstatus;
			}
		}
		else if(line.command.equalsIgnoreCase("Load") == true) //Handle Load Command
		{				
			try
			{
				String r = load_db(line);
				if(r.startsWith("!"))
					return r;
			}
			catch(Exception e3)
			{
				trace.add(create_trace_line(line) + e3.getMessage());
				return "!" + e3.getMessage();
			}
			return "Load OK";
		}
		else if(line.command.equalsIgnoreCase("Lookup") == true) //Handle Lookup Command
		{
			try
			{ 
				// Collects screen targets named before the SELECT: "ListItems <control>" adds a
				// LISTITEMS target for that control, any other parameter naming a valid control
				// adds a VALUE target, and other words are ignored.
				for(int i=1;i<line.parms.size();i++)
					if(line.parms.get(i).toUpperCase().startsWith("SELECT"))
						break;
					else
					{
						if(line.parms.get(i).equalsIgnoreCase("ListItems") && i < line.parms.size()-1 &&
						   DCCClientActivity.curr_scr.is_valid_control(line.parms.get(i+1)))
						{
							field_types.add("LISTITEMS");
							pass_to_eval.add(line.parms.get(++i));
						}
						else if(DCCClientActivity.curr_scr.is_valid_control(line.parms.get(i)))
						{
							field_types.add("VALUE");
							pass_to_eval.add(line.parms.get(i));
						}
					}
				for(int i=0;i<line.parms.size();i++)
				{
					if(line.parms.get(i).toUpperCase().startsWith("SELECT"))
					{
						lookup_sql = "";
						for(int j=i;j<line.parms.size();j++)
							lookup_sql = lookup_sql + line.parms.get(j) + " ";
						lookup_sql = lookup_sql.trim();
						break;
					}
				}
				// Queries not already in SELECT * FROM templookup WHERE form are rewritten by
				// dropping their first six characters and prefixing that form. Example: "SELECT
				// SKU = 'A1'" becomes "SELECT * FROM templookup WHERE  SKU = 'A1'". With no SELECT
				// parameter lookup_sql is empty, substring(6) throws, and the catch returns it as
				// an error.
				if(lookup_sql.toUpperCase().contains("* FROM TEMPLOOKUP WHERE") == false) //Check if user has SELECT * 
					lookup_sql = "SELECT * FROM templookup WHERE " + lookup_sql.substring(6);
				// The source is chosen by parms[0]: MEMDB, a declared DB name, or a file name in
				// local storage; with targets the DB sets those controls, otherwise fill_screen
				// fills the screen from the query.
				if(line.parms.get(0).equalsIgnoreCase("SQL"))
				{
					trace.add(create_trace_line(line) + "SQL Lookup (Code Needed!)");
					return "SQL Lookup (Code Needed!)";
				}
				else if(line.parms.get(0).equalsIgnoreCase("MEMDB"))
				{
					// The placeholder table name is swapped for the in-memory DB's name; replace
					// is case-sensitive, so only lowercase templookup is changed.
					if(DCCClientActivity.memdb != null)
						lookup_sql = lookup_sql.replace("templookup", DCCClientActivity.memdb.name);
					if(DCCClientActivity.memdb != null && DCCClientActivity.memdb.get_row_count() > 0)
						if(pass_to_eval.size() > 0)
							DCCClientActivity.memdb.set_field_values(pass_to_eval, field_types, lookup_sql);
						else
							DCCClientActivity.memdb.fill_screen(lookup_sql);
					trace.add(create_trace_line(line) + "Looked up from MEMDB");
					return "Looked up from MEMDB";
				}
				else if(vars.containsKey("DB-" + line.parms.get(0)))
				{
					String err;
					DCCdb db = (DCCdb)vars.get("DB-" + line.parms.get(0));
					// The declared table is reloaded from the file named in parms[1] with the
					// lookup query before counting rows, and the screen is filled only if that
					// gives at least one row.
					db.create_dbs(DCCClientActivity.local_storage + line.parms.get(1),lookup_sql);
					int rc = db.get_row_count();
					lookup_sql = lookup_sql.replace("templookup", db.name);
					if(rc > 0)
					{
						if(pass_to_eval.size() > 0)
							err = db.set_field_values(pass_to_eval, field_types, lookup_sql);
						else
							err = db.fill_screen(lookup_sql);
						if(err.startsWith("!") == true)
							return err;
					}
					trace.add(create_trace_line(line) + "Looked up from DB:" + line.parms.get(0));
					return "Looked up from DB:" + line.parms.get(0);
				}
				else if(new File(DCCClientActivity.local_storage + line.parms.get(0)).exists())
				{
					String err;
					// A file named in parms[0] is loaded into a temporary DCCdb named templookup,
					// so the query's table name matches it without replacement.
					DCCdb db = new DCCdb(con,"templookup",DCCClientActivity.local_storage + line.parms.get(0),"","");
					if(pass_to_eval.size() > 0)
						err = db.set_field_values(pass_to_eval,field_types,lookup_sql);
					else
						err = db.fill_screen(lookup_sql);
					if(err.startsWith("!") == true)
						return err;
					trace.add(create_trace_line(line) + "Looked up from File:" + line.parms.get(0));
					return "Looked up from file:" + line.parms.get(0);
				}
				else
					return "!RUNTIME ERROR\nLookup File Not Found:\n" + line.parms.get(0) + "\nCommand:" + line.command + "\nLine#" + line.file_line_number;
			}
			catch(Exception e3)
			{
				trace.add(create_trace_line(line) + e3.getMessage());
				return "!" + Clientfuncs.get_dcc_error_detail("DCCScript=>EXE=>Lookup",e3);
			}
		}
		else if(line.command.equalsIgnoreCase("PrintLabel") == true)
		{
			// PrintLabel <printer> <label> <values...>: parameters from index 2 on become the
			// values array. Example: "PrintLabel P1 ship A B" sends label "ship" with values [A,
			// B] to printer P1.
			dcc_prn dest_printer = DCCClientActivity.prn_mgr.get_printer(line.parms.get(0));
			if(dest_printer != null)
			{
				String[] values = new String[line.parms.size()-2];
				for(int i=2;i<line.parms.size();i++)
					values[i-2] = line.parms.get(i);
				String print_result = Clientfuncs.print_label(dest_printer.name, line.parms.get(1), values);
				if(print_result.startsWith("!"))
					return print_result;
			}
			else
				return "!Printer not found (" + line.parms.get(0) + ")";
			return "PrintLabel OK";
		}
		else if(line.command.equalsIgnoreCase("Progress") == true)
		{
			if(line.parms.size() > 0)
				DCCClientActivity.curr_scr.set_progressbar(line.parms.get(0));
			else
				DCCClientActivity.curr_scr.set_progressbar("");
			return "StatusText OK";
		}
		else if(line.command.equalsIgnoreCase("Reject") == true)
		{
			dcc_msg = line.parms.get(0);
			return "~DCCreject";
		}
		else if(line.command.equalsIgnoreCase("Scan") == true)
		{
			// MEMDB and COLLECTEDDB are aliased into vars first so the declared-DB lookup below
			// also covers those shared databases.
			if(line.parms.get(0).equalsIgnoreCase("MEMDB"))
				vars.put("DB-MEMDB", DCCClientActivity.memdb);
			if(line.parms.get(0).equalsIgnoreCase("COLLECTEDDB"))
				vars.put("DB-COLLECTEDDB", DCCClientActivity.collected_db);
			if(vars.containsKey("DB-" + line.parms.get(0)) == false)
				return "!DB is not a valid DB:" + line.parms.get(0);
			DCCdb temp = (DCCdb)vars.get("DB-" + line.parms.get(0));
			// Reads every row of the table; ROW.<column> lookups treat row 0 of the result as the
			// header.
			rows = temp.get_data_rows("SELECT * FROM " + temp.name, null);
			scan_stack_pointer = scan_stack.indexOf(line.code_line_number); //a nested Scan keeps its own rows and place
			row_index = 0;
			scan_stack_row_index.set(scan_stack_pointer,0);
			scan_stack_rows.set(scan_stack_pointer,rows);
			scan = true;
			return "Scan OK";
		}
		else if(line.command.equalsIgnoreCase("Set") == true)
		{
			// search_arraylist gives the position of a parameter matching "_FUNC(", or -1; with a
			// function present the parameters are rebuilt as [variable, value] for eval, otherwise
			// the statement's own parameters go to eval unchanged.
			int func_pos = DCCClientActivity.dcc.str.search_arraylist("_FUNC(", line.parms);
			String no_loc_value = "";
			if(func_pos > -1)
			{
				temp_parms.clear(); //Build the set <var> readable for eval function 
				// GETGPSLOCATION_FUNC(fallback) stores the current geo location in the variable,
				// "GPSERROR!" if the lookup answers with "!", or the fallback text if it reports
				// NOLOC. The first string returned by get_outside_bracketed_strings is used as the
				// fallback.
				if(line.parms.get(func_pos).toUpperCase().startsWith("GETGPSLOCATION_FUNC("))
				{
					temp_parms.add(line.parms.get(0)); //The Var to store the location
					no_loc_value = line.parms.get(func_pos);
					String[] bstrings = DCCClientActivity.dcc.str.get_outside_bracketed_strings('(', ')', no_loc_value);
					no_loc_value = bstrings[0];
					// With no location service, temp_parms holds just the variable, so eval takes
					// its single-parameter path and assigns nothing.
					if(DCCClientActivity.dccloc != null)
					{
						String loc = DCCClientActivity.dccloc.get_geo_location(DCCClientActivity.dccloc.latlng);
						if(loc.startsWith("!"))
							temp_parms.add("GPSERROR!");
						else if(loc.equalsIgnoreCase("NOLOC"))
							temp_parms.add(no_loc_value);
						else
							temp_parms.add(loc);
					}
				}//GETGPSLOCATION FUNCTION
				// MATH_FUNC(expr) joins the remaining parameters without spaces, takes the first
				// bracketed string as the expression and evaluates it with a BeanShell
				// Interpreter. Example: if that string is "2+3" the variable gets "5"; an
				// expression failing the pattern check or the evaluation stores an empty string.
				if(line.parms.get(func_pos).toUpperCase().startsWith("MATH_FUNC("))
				{
					String full_fx = "";
					for(int i=func_pos;i<line.parms.size();i++)
						full_fx += line.parms.get(i);
					String[] bstrings = DCCClientActivity.dcc.str.get_outside_bracketed_strings('(', ')', full_fx);
					String cmd = bstrings[0];
					Interpreter matheval = new Interpreter();
					Object res = null;
					try
					{
						if(!cmd.matches("[0-9.+\\-*/%()\\s]*")) //numbers and operators only, never code
							throw new Exception("Not a number expression:" + cmd);
						res = matheval.eval(cmd);
					}
					catch(Exception e)
					{
						res = "!" + e.getMessage();
					}
					// Errors were turned into "!" strings above; here they become an empty value,
					// so the assignment still runs.
					if(res.getClass().equals(String.class))
						if(((String)res).startsWith("!"))
							res = "";
					temp_parms.add(line.parms.get(0));  //The Var to store the result
					temp_parms.add(res.toString());
				} //MATH FUNCTION
			}
			else
				temp_parms = line.parms;
			// A two-element list makes eval assign; see eval for the forms accepted.
			int ret_val = eval(temp_parms);
			if(ret_val < 0)
			{
				add_error(line.file_line_number, line.complete_line, "RT ERROR:" + line.complete_line);
				trace.add(create_trace_line(line) + "RT ERROR Return:" + ret_val);
				return "!Set ERROR";
			}
			return "Set OK";
		}
		else if(line.command.equalsIgnoreCase("StatusText") == true)
		{
			if(line.parms.size() > 0)
				DCCClientActivity.curr_scr.set_status_text(line.parms.get(0));
			else
				DCCClientActivity.curr_scr.set_status_text("");
			return "StatusText OK";
		}
		// Reached by unknown commands and by any branch above that ends without returning.
		add_error(line.file_line_number, line.complete_line, "RUNTIME ERROR!\nInvalid Command:\n" + line.complete_line);
		return "!RUNTIME ERROR\nInvalid Command:\n" + line.complete_line;
	}
	
	/**
	 * Builds bin_lines from code_lines: declarations are registered first, then each other
	 * non-empty, non-# line is matched to a statement, parsed and checked, and finally the If/Scan
	 * stacks are built. Problems go into error_list rather than the return value, which is a count
	 * summary unless an exception occurs, so callers have to inspect error_list.
	 */
	public String compile_all()
	{
		DCCScript_Statement temp;
		try
		{
			error_list.clear();
			add_all_vars();
			for (int i = 0; i < code_lines.size(); i++)
			{
				String line = code_lines.get(i).trim();
				// replace removes every <br> in the line, not only the trailing one.
				if(line.endsWith("<br>"))
					line = line.replace("<br>", "");
				// Declarations were handled by add_all_vars and lines starting with # are
				// comments, so neither becomes a statement.
				if (line.length() != 0 && line.startsWith("#") == false && is_declare_statement(line) == false)
				{
					temp = lookup_statement(line);
					if (temp == null)
						add_error(i, line, "Invalid Command");
					else
					{
						temp = check_line(i, temp, line);
						// code_line_number is the index in bin_lines and file_line_number the
						// source index, so skipped lines make the two differ.
						temp.code_line_number = bin_lines.size();
						temp.file_line_number = i;
						if (temp != null)
							bin_lines.add(temp);
						else
							error_list.add("Compile ERROR:" + line);
					}
				}
			}

			//Handle scan and if stacks
			build_stacks();
		}
		catch (Exception e)
		{
			return "!" + e.getMessage();
		}

		return bin_lines.size() + " Lines compiled from " + code_lines.size() + " Errors:" + error_list.size();
	}
	
	/**
	 * Pairs each If with the first later Endif at the same nesting depth and each Scan with its
	 * Endscan, appending to the stacks in source order. Example: If(0) If(1) Endif(2) Endif(3)
	 * gives if_stack [0, 1] and if_resume_stack [3, 2]. Unequal stack lengths mean an unmatched
	 * opener and are reported through add_error and a "!" result.
	 */
	public String build_stacks()
	{
		int i = 0;
		int nested_if = 0;
		int nested_scan = 0;

		try
		{
			for (i = 0; i < bin_lines.size(); i++)
			{
				if (bin_lines.get(i).command.equalsIgnoreCase("If"))
				{
					if_stack.add(bin_lines.get(i).code_line_number);
					// The depth counter restarts for each If, so the search counts only Ifs opened
					// after this one.
					nested_if = 0;
					for (int j = i + 1; j < bin_lines.size(); j++)
					{
						if (bin_lines.get(j).command.equalsIgnoreCase("If"))
							nested_if++;
						else if (bin_lines.get(j).command.equalsIgnoreCase("Endif"))
						{
							if (nested_if == 0)
							{
								if_resume_stack.add(bin_lines.get(j).code_line_number);
								break;
							}
							else
								nested_if--;
						}
					}
				}
				if (bin_lines.get(i).command.equalsIgnoreCase("Scan"))
				{
					scan_stack.add(bin_lines.get(i).code_line_number);
					scan_stack_row_index.add(0);
					scan_stack_rows.add(null);
					for (int j = i + 1; j < bin_lines.size(); j++)
					{
						if (bin_lines.get(j).command.equalsIgnoreCase("Scan"))
							nested_scan++;
						else if (bin_lines.get(j).command.equalsIgnoreCase("Endscan"))
						{
							if (nested_scan == 0)
							{
								end_scan_stack.add(bin_lines.get(j).code_line_number);
								break;
							}
							else
								nested_scan--;
						}
					}
				}
			}

			//i is past the end here, report against the last compiled line
			if (if_stack.size() > if_resume_stack.size())
			{
				add_error((if_stack.size() - 1), bin_lines.get(i - 1).complete_line, "IF without ENDIF\n");
				return "!IF without ENDIF";
			}

			if (if_stack.size() < if_resume_stack.size())
			{
				add_error((if_resume_stack.size() - 1), bin_lines.get(i - 1).complete_line, "ENDIF without IF\n");
				return "!ENDIF without IF";
			}

			if (scan_stack.size() > end_scan_stack.size())
			{
				add_error((scan_stack.size() - 1), bin_lines.get(i - 1).complete_line, "SCAN without ENDSCAN\n");
				return "!SCAN without ENDSCAN";
			}

			if (scan_stack.size() < end_scan_stack.size())
			{
				add_error((end_scan_stack.size() - 1), bin_lines.get(i - 1).complete_line, "ENDSCAN without SCAN\n");
				return "!ENDSCAN without SCAN";
			}
		}
		catch (Exception e)
		{
			return "!" + e.getMessage();
		}

		return "OK";
	}
	
	/**
	 * Tokenizes the line with parse2 and keeps each parameter that verify_parm accepts. Count
	 * limits and rejected parameters are recorded in error_list, but the statement is still
	 * returned, with only the accepted parameters in its parms list.
	 */
	public DCCScript_Statement check_line(int line_number, DCCScript_Statement scan_line, String code_line)
	{
		ArrayList<String> parms = parse2(line_number, code_line);
		if (parms != null)
		{
			if (parms.size() < scan_line.min_parms)
				add_error(line_number, code_line, "Too few parameters");
			if (parms.size() > scan_line.max_parms)
				add_error(line_number, code_line, "Too many parameters");
		}

		String[] pm;
		boolean parm_ok;
		for (int i = 0; parms != null && i < parms.size(); i++)
		{
			// Parameters beyond the map's length reuse its last entry, so a variable-length tail
			// shares one type; the type list is field 3 of the comma-split entry.
			if(i >= scan_line.parm_map.size())
				pm = scan_line.parm_map.get(scan_line.parm_map.size()-1).split(",");
			else
				pm = scan_line.parm_map.get(i).split(",");
			parm_ok = verify_parm(pm[3], parms.get(i));
			if (parm_ok)
				scan_line.parms.add(parms.get(i));
			else
				add_error(line_number, code_line, "Invalid Parm:\n" + parms.get(i));
		}

		scan_line.complete_line = code_line;

		return scan_line;
	}
	
	/**
	 * Checks a parameter against a "|"-separated list of allowed types: a quoted literal matches
	 * that word in any case, Control needs #name#, Constant accepts anything and Var needs a
	 * declared VAR or DB. Example: the list "Error"|"Good" (quotes included) accepts good but not
	 * Bad.
	 */
	public boolean verify_parm(String type, String parm)
	{
		// With no current transaction (index -1) every parameter passes.
		if (DCCClientActivity.current_transaction_index == -1)
			return true;
			
		String[] types = type.split("\\|");
		for(int i=0;i<types.length;i++)
		{
			if(types[i].startsWith("\"") && types[i].endsWith("\"")) //expected Value
			{
				if(parm.equalsIgnoreCase(types[i].replaceAll("\"","")))
					return true;
			}
			if (types[i].equals("Control"))
			{
				if(parm.startsWith("#") && parm.endsWith("#"))
					return true;
			}
			if (types[i].equalsIgnoreCase("Constant"))
				return true;
			if (types[i].equalsIgnoreCase("Var"))
				if (vars.containsKey("VAR-" + parm) || vars.containsKey("DB-" + parm))
					return true;
		}
		return false;
	}
	
	public void add_error(int loc, String line, String desc)
	{
		error_list.add("ERROR AT LINE:" + loc + "\nDESC:\n" + desc + "\nCODE:\n" + line);
	}
	
	/**
	 * Registers every declaration in code_lines before compilation, so verify_parm's Var check
	 * also accepts names declared further down the script.
	 */
	public String add_all_vars()
	{
		for (int i = 0; i < code_lines.size(); i++)
		{
			String line = code_lines.get(i).trim();
			if(line.endsWith("<br>"))
				line = line.replace("<br>", "");
			if (line.length() != 0 && line.startsWith("#") == false)
			{
				if (is_declare_statement(line))
					add_var(line);
			}
		}
		return "Added " + vars.size() + " Tables/Vars";
	}
	
	/**
	 * DB <name> creates an empty DCCdb under "DB-name"; VAR <name> [value] stores the third
	 * space-separated token, or an empty string, under "VAR-name". Example: "VAR msg hello world"
	 * stores only "hello". A first word other than exactly DB or VAR returns the failure text,
	 * which add_all_vars ignores.
	 */
	public String add_var(String line)
	{
		String[] parms = line.split(" ");
		if (parms[0].equalsIgnoreCase("DB"))
		{
			DCCdb temp_table = new DCCdb(con,parms[1],"","","");
			vars.put("DB-" + parms[1], temp_table);
			return parms[1] + " Created OK";
		}
		if (parms[0].equalsIgnoreCase("VAR"))
		{
			if(parms.length >= 3)
				vars.put("VAR-" + parms[1], parms[2]);
			else
				vars.put("VAR-" + parms[1], "");
			return parms[1] + " Created OK";
		}
		return "!DB/VAR Failed To Create/Init!";
	}
	
	/**
	 * A case-insensitive prefix test, so any line whose first letters are DB or VAR counts as a
	 * declaration and is left out of bin_lines.
	 */
	public boolean is_declare_statement(String line)
	{
		if (line.toUpperCase().startsWith("DB"))
			return true;
		if (line.toUpperCase().startsWith("VAR"))
			return true;
		return false;
	}
	
	/**
	 * Matches the first space-separated word against valid_statements in any case and copies that
	 * entry's command, limits and parm_map reference into a new statement; returns null when no
	 * command matches.
	 */
	public DCCScript_Statement lookup_statement(String line)
	{
		DCCScript_Statement result = new DCCScript_Statement();

		String[] tokens = line.split(" ");

		for (int i = 0; i < sl.valid_statements.size(); i++)
			if (tokens[0].equalsIgnoreCase(sl.valid_statements.get(i).command))
			{
				result.command = sl.valid_statements.get(i).command;
				result.max_parms = sl.valid_statements.get(i).max_parms;
				result.min_parms = sl.valid_statements.get(i).min_parms;
				result.parm_map = sl.valid_statements.get(i).parm_map;
				result.complete_line = line;
				return result;
			}
		return null;
	}
	
	/**
	 * Splits the parameters after the command word. Reject, StatusText and Progress take the rest
	 * of the line as one parameter (Reject trimmed, the other two cut at a fixed offset just past
	 * the word and its space); a line with no space and no quote has none; an odd quote count is
	 * recorded as an error and returns null.
	 */
	public ArrayList<String> parse2(int line_number, String txt)
	{
		ArrayList<String> tokens = new ArrayList<String>();
		error_state = false;
		if(txt.toUpperCase().startsWith("REJECT"))
		{
			tokens.add(txt.substring(6).trim());
			return tokens;
		}
		if(txt.toUpperCase().startsWith("STATUSTEXT"))
		{
			if(txt.length() > 11)
				tokens.add(txt.substring(11));
			return tokens;
		}
		if(txt.toUpperCase().startsWith("PROGRESS"))
		{
			if(txt.length() > 9)
				tokens.add(txt.substring(9));
			return tokens;
		}
		if(txt.contains(" ") == false && txt.contains("\"") == false)
			return tokens;

		
		int quote_count = (txt.length() - txt.replace("\"", "").length());
		if(quote_count > 0 && quote_count % 2 != 0)
		{
			add_error(line_number, txt, "Invalid number of quote chars!");
			return null;
		}
		
		int startpos = txt.indexOf(" ") + 1;
		int end_entity;
		boolean last = false;
		char last_char;
		// A token is closed by the delimiter that came right before it: a quote opens a token that
		// runs to the next quote, spaces included, and a space opens one that ends at the next
		// space; reaching the line's last character ends the final token.
		if(txt.charAt(startpos) == '"')
		{
			startpos = startpos + 1;
			end_entity = '"';
		}
		else
			end_entity = ' ';
		
		int start_entity = startpos;
		last_char = (char)end_entity;
		// Example: "Set #Qty# "a b"" gives [#Qty#, a b]; "Set x 5" gives [x, 5], the
		// single-character last token being added by the branch below.
		for(int i=startpos;i<txt.length();i++)
		{
			if(txt.charAt(i) == ' ' || txt.charAt(i) == '"' || 
					i == txt.length()-1)
			{
				if(i == txt.length()-1)
					last = true;
				if(start_entity == -1)
				{
					last_char = txt.charAt(i);
					if(last_char != ' ' && last_char != '"' &&
							last == true)
					{
						tokens.add("" + txt.charAt(i)); //Last entry in string and its only 1 char
					}
				}
				else
				{
					if(txt.charAt(i) == last_char || last == true)
					{
						String extract = "";
						if(last == true)
						{
							if(txt.charAt(i) == last_char)
								extract = txt.substring(start_entity,i);
							else
								extract = txt.substring(start_entity);
						}
						else
							extract = txt.substring(start_entity,i);
						tokens.add(extract.trim());
						if(last == true)
							return tokens;
						start_entity = -1;
					}
				}
			}
			else if(start_entity == -1) //First char of the next token
				start_entity = i;
		}

		return tokens;
	}
	
	/**
	 * Older tokenizer with the same special cases, except that Reject is not trimmed. The first
	 * delimiter starts the first token, so the command word is skipped, and each later delimiter
	 * either closes the open token when it matches the one that opened it or starts a quoted one.
	 * Example: "Set x 5" gives [x, 5].
	 */
	public ArrayList<String> parse(int line_number, String txt)
	{
		ArrayList<String> tokens = new ArrayList<String>();
		boolean start_token = false;
		int start_location = -1;
		char last_char = ' ';
		boolean ignore_last_token = false;

		error_state = false;
		
		if(txt.toUpperCase().startsWith("REJECT"))
		{
			tokens.add(txt.substring(6));
			return tokens;
		}
		if(txt.toUpperCase().startsWith("STATUSTEXT"))
		{
			if(txt.length() > 11)
				tokens.add(txt.substring(11));
			return tokens;
		}
		if(txt.toUpperCase().startsWith("PROGRESS"))
		{
			if(txt.length() > 9)
				tokens.add(txt.substring(9));
			return tokens;
		}
		
		int quote_count = (txt.length() - txt.replace("\"", "").length());
		if(quote_count > 0 && quote_count % 2 != 0)
		{
			add_error(line_number, txt, "Invalid number of quote chars!");
			return null;
		}
		for (int i = 0; i < txt.length(); i++)
		{
			if (txt.charAt(i) == ' ' || txt.charAt(i) == '"' || i == txt.length()-1)
			{
				if(i == txt.length()-1)
					ignore_last_token = true;
				if (start_token == false)
				{
					start_location = i + 1;
					start_token = true;
				}
				else if(start_location == -1)
				{
					start_location = i + 1;
					last_char = txt.charAt(i);
				}
				else if(txt.charAt(i) == last_char || ignore_last_token)
				{
					String extract;
					if(ignore_last_token)
					{
						if(txt.charAt(i) == last_char)
							extract = txt.substring(start_location,i);
						else
							extract = txt.substring(start_location);
					}
					else
						extract = txt.substring(start_location,i);
					tokens.add(extract.trim());
					if(ignore_last_token)
						return tokens;
					if(txt.charAt(i+1) == '"') //Quoted token follows directly
					{
						last_char = '"';
						start_location = i + 2;
						i++;
						continue;
					}
					if(last_char == '"' && txt.charAt(i+1) == ' ')
						start_location = -1;
					else
					{
						last_char = txt.charAt(i);
						start_location = i + 1;
					}
				}
			}
		}

		return tokens;
	}
	
	/**
	 * Evaluates a parameter list as a condition or an assignment, returning 0 for false and a
	 * positive number, usually the list size, for true. One parameter is a truth test, two are an
	 * assignment, and three or more are scanned left to right as operand, operator, operand groups
	 * joined by AND or OR, each comparison or math step using the operand two places back as its
	 * left side.
	 */
	public int eval(ArrayList<String> parms)
	{
		ArrayList<Boolean> conditions = new ArrayList<Boolean>();
		String[] finds = new String[parms.size()];
		int[] int_values = new int[parms.size()];
		Date[] dates = new Date[parms.size()];

		String predicate = "";
		String conjunction = "";
		String dest_var = "";
		String src_var = "";
		String type = "str";
		// Truth test: a leading ! inverts the result; null is false; a declared VAR is false when
		// null, empty or "0"; a declared DB is true when it has rows; ERRORSTATE tests and clears
		// error_state; any other word is true.
		if(parms.size() == 1)
		{
			String single_parm = parms.get(0);
			boolean inverse_logic = false;
			// replaceAll strips every ! in the token, not just the leading one.
			if(single_parm.startsWith("!"))
			{
				inverse_logic = true;
				single_parm = single_parm.replaceAll("!", "");
			}
			if(single_parm.equalsIgnoreCase("null"))
			{
				if(inverse_logic)
					return parms.size();
				else
					return 0;
			}
			if(vars.containsKey("VAR-" + single_parm))
			{
				if(vars.get("VAR-" + single_parm) == null || 
				   vars.get("VAR-" + single_parm).toString().length() <= 0 ||
				   vars.get("VAR-" + single_parm).toString().equalsIgnoreCase("0") == true)
				{
					if(inverse_logic)
						return parms.size();
					return 0;
				}
				if(inverse_logic)
					return 0;
				return parms.size();
			}
			if(vars.containsKey("DB-" + single_parm)) //DB
			{
				DCCdb temp = (DCCdb)vars.get("DB-" + single_parm);
				int row_count = temp.get_row_count();
				if(row_count > 0)
				{
					if(inverse_logic)
						return 0;
					return row_count;
				}
				// An inverted empty table returns 1 rather than the list size; either way it
				// counts as true.
				if(inverse_logic)
					return 1;
				return 0;
			}
			else
			{
				// Compares the unstripped parameter, so !ERRORSTATE is not matched here and falls
				// to the default true.
				if(parms.get(0).equalsIgnoreCase("ERRORSTATE"))
				{
					if(error_state)
					{
						error_state = false;
						return parms.size();
					}
					return 0;
				}
			}
			return parms.size();
		}
		// Assignment: a declared VAR receives the second parameter as written, with no variable
		// lookup. A #control# target gets the named variable's value, an empty string for null, or
		// the literal, both on screen and in the current transaction's field data. Any other
		// target is left alone and still returns 2.
		if(parms.size() == 2)
		{
			dest_var = parms.get(0);
			if(vars.containsKey("VAR-" + parms.get(0)))
			{
				vars.put("VAR-" + parms.get(0), parms.get(1));
				
				return parms.size();
			}
			else if(parms.get(0).startsWith("#") && parms.get(0).endsWith("#"))
			{
				dest_var = dest_var.replaceAll("#", "");
				if(vars.containsKey("VAR-" + parms.get(1)))
					DCCClientActivity.curr_scr.set_value(dest_var, vars.get("VAR-" + parms.get(1)).toString());
				else
				{
					if(parms.get(1).equalsIgnoreCase("null"))
					{
						DCCClientActivity.curr_scr.set_value(dest_var, "");
					}
					else
						DCCClientActivity.curr_scr.set_value(dest_var, parms.get(1));
				}
				DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].set_field_data(dest_var, vars.containsKey("VAR-" + parms.get(1)) ? vars.get("VAR-" + parms.get(1)).toString() : parms.get(1).equalsIgnoreCase("null") ? "" : parms.get(1));
				return parms.size();
			}
			else
			{
				
				return parms.size();
			}
		}
		// Example: with VAR-qty "5" and parms [qty, =, 5], index 0 resolves qty to "5" and makes
		// it dest_var, index 1 sets the predicate, and index 2 compares "5" with "5" and, with
		// fewer than seven parameters, returns 3.
		for (int i = 0; i < parms.size(); i++)
		{
			String token = parms.get(i);
			int plusIndex = token.indexOf("+");
			// A token is an operator if it is exactly one of the operator symbols, or if it sits
			// at an odd index and contains one of those characters.
			if (plusIndex > -1 && (i % 2 != 0) || 
				token.indexOf("-") > -1 && (i % 2 != 0) ||
				token.indexOf("<") > -1 && (i % 2 != 0) ||
				token.indexOf(">") > -1 && (i % 2 != 0) ||
				token.indexOf("=") > -1 && (i % 2 != 0) ||
				token.indexOf("/") > -1 && (i % 2 != 0) ||
				token.equalsIgnoreCase("+") || 
				token.equalsIgnoreCase("-") || 
				token.equalsIgnoreCase("<") || 
				token.equalsIgnoreCase(">") || 
				token.equalsIgnoreCase("<>") ||
				token.equalsIgnoreCase("=") ||
				token.equalsIgnoreCase("/"))
			{
				predicate = token;
			}
			else if(token.toUpperCase().equalsIgnoreCase("AND"))
			{
				conjunction = "AND";
				predicate = "";
				type = "str";
			}
			else if(token.equalsIgnoreCase("OR"))
			{
				conjunction = "OR";
				predicate = "";
				type = "str";
			}
			else if(token.startsWith("#") && token.endsWith("#"))
			{
				// Only a local copy loses its # marks; finds keeps no value at this index.
				token = token.replaceAll("#","");
			}
			else
			{
				// [name] operands mark the group as a date comparison; the first one seen before
				// any variable becomes src_var, and [Today] is not recorded.
				if(token.startsWith("[") && token.endsWith("]"))
				{
					if(token.equalsIgnoreCase("[Today]") == false)
					{
						String tmp = token.replaceAll("\\[","");
						tmp = tmp.replaceAll("\\]","");
						if(src_var.equalsIgnoreCase("") && dest_var.equalsIgnoreCase(""))
							src_var = tmp;
					}
					type = "date";
				}
				else if(vars.containsKey("VAR-" + token) == true) //VAR
				{
					// The first declared variable met, if no [name] came before it, becomes
					// dest_var, the target of the math operators below.
					finds[i] = vars.get("VAR-" + token).toString();
					if(dest_var.equalsIgnoreCase("") && src_var.equalsIgnoreCase(""))
						dest_var = token;
				}
				else
				{
					finds[i] = token;
				}
				try
				{
					// type becomes int once an operand parses as an integer and stays so until AND
					// or OR resets it; int_values stays 0 for non-numeric operands.
					int_values[i] = Integer.parseInt(finds[i]);
					type = "int";
				}
				catch (Exception e)
				{
					
				}
				//LOGIC
				if (predicate.equalsIgnoreCase("="))
				{
					if (type.equalsIgnoreCase("str") || 
						type.equalsIgnoreCase("date") ||
						type.equalsIgnoreCase("int"))
					{
						// Case-insensitive equality, or a prefix match when the right side ends in
						// *. Example: "A1-77" = "A1*" is true.
						if(finds[i-2].equalsIgnoreCase(finds[i]))
							conditions.add(true);
						else if(finds[i].endsWith("*"))
						{
							if(finds[i-2].startsWith(finds[i].replaceAll("\\*","")))
								conditions.add(true);
							else
								conditions.add(false);
						}
						else	
							conditions.add(false);
						
						// With AND the result is returned at index 6, the second comparison of "a
						// = b AND c = d"; with fewer than seven parameters the first comparison
						// decides.
						if(conjunction.equalsIgnoreCase("AND") && (i%6)==0)
						{
							if(conditions.contains(false))
								return 0;
							else
								return parms.size();
						}
						
						if(parms.size() < 7)
						{
							if(conditions.contains(false))
								return 0;
							else
								return parms.size();
						}
					}
				}
				else if (predicate.equalsIgnoreCase("<>"))
				{
					if (type.equalsIgnoreCase("str") ||
						type.equalsIgnoreCase("int"))
					{
						// An operand containing * adds no condition, so a lone wildcard comparison
						// leaves conditions empty and returns true.
						if(finds[i-2].indexOf("*") > -1 || 
						   finds[i].indexOf("*") > -1)
						{
							//Wildcards are not compared here
						}
						else 
						{
							if(finds[i-2].equalsIgnoreCase(finds[i]) == false)
								conditions.add(true);
							else
								conditions.add(false);
						}
						
						if(conjunction.equalsIgnoreCase("AND") && (i%6)==0)
						{
							if(conditions.contains(false))
								return 0;
							else
								return parms.size();
						}

						if(parms.size() < 7)
						{
							if(conditions.contains(false))
								return 0;
							else
								return parms.size();
						}
					}
					if (type.equalsIgnoreCase("date"))
					{
						if(dates[i-2] != dates[i])
							conditions.add(true);
						else
							conditions.add(false);
						
						if(conjunction.equalsIgnoreCase("AND") && (i%6)==0)
						{
							if(conditions.contains(false))
								return 0;
							else
								return parms.size();
						}

						if(parms.size() < 7)
						{
								return parms.size();
						}
					}
				}
				else if (predicate.equalsIgnoreCase(">"))
				{
					if (type == "date")
					{
						if (dates[i-2].after(dates[i]))
							conditions.add(true);
						else
							conditions.add(false);

						if(conjunction.equalsIgnoreCase("AND") && (i%6)==0)
						{
							if(conditions.contains(false))
								return 0; //False indicates its over.
							else
								return parms.size();
						}
						
						if(parms.size() < 7)
						{
							if(conditions.contains(false))
								return 0; //False indicates its over.
							else if(conditions.contains(true))
								return parms.size(); //True indicates could be ok
						}
					}
					if (type.equalsIgnoreCase("str") || 
						type.equalsIgnoreCase("int"))
					{
						// Greater-than compares the integer values, so non-numeric operands
						// compare as 0. Example: qty "5" > 3 is true.
						if (int_values[i-2] > int_values[i])
							conditions.add(true);
						else
							conditions.add(false);

						if(conjunction.equalsIgnoreCase("AND") && (i%6)==0)
						{
							if(conditions.contains(false))
								return 0; //False indicates its over.
							else
								return parms.size();
						}
						
						if(parms.size() < 7) //Standalone
						{
							if(conditions.contains(false))
								return 0; //False indicates its over.
							else if(conditions.contains(true))
								return parms.size(); //True indicates could be ok
						}
					}
				}
				else if (predicate.equalsIgnoreCase("<"))
				{
					if (type == "date")
					{
						if (dates[i-2].before(dates[i]) == true)
							conditions.add(true);
						else
							conditions.add(false);

						if(conjunction.equalsIgnoreCase("AND") && (i%6)==0)
						{
							if(conditions.contains(false))
								return 0;
							else
								return parms.size();
						}
						
						if(parms.size() < 7)
						{
							if(conditions.contains(false))
								return 0;
							else
								return parms.size();
						}

					}
					if (type.equalsIgnoreCase("str") ||
						type.equalsIgnoreCase("int"))
					{
						if (int_values[i-2] < int_values[i])
							conditions.add(true);
						else
							conditions.add(false);

						if(conjunction.equalsIgnoreCase("AND") && (i%6)==0)
						{
							if(conditions.contains(false))
								return 0;
							else
								return parms.size();
						}
						
						if(parms.size() < 7)
						{
							if(conditions.contains(false))
								return 0;
							else
								return parms.size();
						}
					}
				}
				//MATH
				else if (predicate.equalsIgnoreCase("+"))
				{
					// Addition stores the sum of the operand two places back and this one in
					// dest_var and returns. Example: with total and qty declared and VAR-qty "4",
					// parms [total, qty, +, 1] make total dest_var, and index 3 stores 4 + 1 = "5"
					// in VAR-total.
					if (type.equalsIgnoreCase("int"))
					{
						try
						{ 
							int_values[i] = Integer.parseInt(finds[i]); 
						} 
						catch (Exception e) 
						{
							
						}
						if (dest_var.length() > 0)
							vars.put("VAR-" + dest_var, Integer.toString(int_values[i-2] + int_values[i]));
					}
					if (type.equalsIgnoreCase("date"))
					{
						try
						{
							int_values[i] = Integer.parseInt(finds[i]);
						} 
						catch(Exception e)
						{
							
						}
						if(dest_var.length() > 0)
						{
							
						}
					}
					return parms.size();
				}
				else if (predicate.equalsIgnoreCase("-"))
				{
					if (type == "int")
					{
						try
						{ 
							int_values[i] = Integer.parseInt(finds[i]);
						} 
						catch (Exception e) 
						{
							
						}
						if (dest_var.length() > 0)
							vars.put("VAR-" + dest_var, Integer.toString(int_values[i-2] - int_values[i]));
					}
					if (type.equalsIgnoreCase("date"))
					{
						try
						{
							int_values[i] = Integer.parseInt(finds[i]);
						}
						catch (Exception e)
						{
							
						}
						if (dest_var.length() > 0)
							vars.put("VAR-" + dest_var, dates[i-2].toString());
					}
					return parms.size();
				}
				else if (predicate.equalsIgnoreCase("/"))
				{
					if (type.equalsIgnoreCase("int"))
					{
						try
						{
							int_values[i] = Integer.parseInt(finds[i]);
						}
						catch (Exception e)
						{
							
						}
						// Integer division truncates; a zero divisor throws ArithmeticException,
						// which eval does not catch and run returns as a "!" message.
						if (dest_var.length() > 0)
							vars.put("VAR-" + dest_var, Integer.toString(int_values[i-2] / int_values[i]));
					}
					return parms.size();
				}//LOGIC
			}
		}
		// OR lists are decided after the scan, true if any comparison held; any other list
		// reaching this point counts as true.
		if (conjunction.equalsIgnoreCase("OR") && conditions.size() > 0)
			return conditions.contains(true) ? parms.size() : 0;

		return parms.size();
	}
	
	/**
	 * Builds the trace prefix from the command and its declared parm_map entries, not the actual
	 * parameter values.
	 */
	public String create_trace_line(DCCScript_Statement statement)
	{
		String out = statement.command + " ";
		for(int i=0;i<statement.parm_map.size();i++)
			out = out + statement.parm_map.get(i) + " ";
		return out;
	}
	
	/**
	 * AsyncTask that passes its first argument through doInBackground so that onPostExecute, which
	 * runs on the main thread, sets the status text.
	 */
	public class statustext extends AsyncTask<String,String,String>
	{
		@Override
		protected String doInBackground(String... st)
		{
			return st[0];
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if(result.length() > 0)
				DCCClientActivity.curr_scr.set_status_text(result);
			else
				DCCClientActivity.curr_scr.set_status_text("");
		}		
	}
	
	/**
	 * Runs load_db off the main thread for the DCCScript_Statement passed as the first argument,
	 * with a ProgressDialog created before and dismissed after.
	 */
	public class load_task extends AsyncTask<Object,String,String>
	{
		/**
		 * This field shadows the outer class's pd.
		 */
		ProgressDialog pd = null;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = new ProgressDialog(DCCClientActivity.app);
		}
		@Override
		protected String doInBackground(Object... parms)
		{
			publishProgress("Searching/Loading Pleas Wait...");
			return load_db((DCCScript_Statement)parms[0]);
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			pd.dismiss();
		}
	}
}
