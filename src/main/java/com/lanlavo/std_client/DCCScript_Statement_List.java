/*
 * Builds the fixed table of script commands this list recognises, one DCCScript_Statement per
 * command, appended to valid_statements in alphabetical order. Each entry sets only the command
 * name, the min_parms and max_parms bounds and the parm_map, so description and example keep their
 * empty defaults. A parm_map string has four comma-separated fields: a position index, a role of
 * Value, Object or Name, a "!" or "?" flag, and a "|"-separated list of accepted sources, where
 * quoted words keep their quote characters inside the string. The table is filled once in the
 * constructor, and nothing here alters it afterwards.
 */
package com.lanlavo.std_client;

import java.util.ArrayList;

public class DCCScript_Statement_List {
	
	
	/**
	 * Lookup order is insertion order, so index 0 is Add and the last index, 16, is Var.
	 */
	public ArrayList<DCCScript_Statement> valid_statements;
	
	
	public DCCScript_Statement_List (){
		
		
		valid_statements = new ArrayList<DCCScript_Statement>();
		
		// Reused for every entry; each block assigns a new instance before filling it, so no two
		// commands share a parm_map.
		DCCScript_Statement this_statement = null;
		
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Add";
		this_statement.min_parms = 1;
		// Up to 255 parameters are allowed, but parm_map lists only positions 0 to 13, so
		// positions from 14 onward have no entry.
		this_statement.max_parms = 255;
		// Position 0 accepts a constant, a variable or the literal "OrderLineItem", with the
		// quotes included in the string.
		this_statement.parm_map.add("0,Value,!,Constant|Var|\"OrderLineItem\"");
		this_statement.parm_map.add("1,Value,!,Constant");
		this_statement.parm_map.add("2,Value,?,Constant");
		this_statement.parm_map.add("3,Value,?,Constant");
		this_statement.parm_map.add("4,Value,?,Constant");
		this_statement.parm_map.add("5,Value,?,Constant");
		this_statement.parm_map.add("6,Value,?,Constant");
		this_statement.parm_map.add("7,Value,?,Constant");
		this_statement.parm_map.add("8,Value,?,Constant");
		this_statement.parm_map.add("9,Value,?,Constant");
		this_statement.parm_map.add("10,Value,?,Constant");
		this_statement.parm_map.add("11,Value,?,Constant");
		this_statement.parm_map.add("12,Value,?,Constant");
		this_statement.parm_map.add("13,Value,?,Constant");
		valid_statements.add(this_statement);
		// =====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Beep";
		this_statement.min_parms = 0;
		// Zero or one parameter, with a single "?"-flagged entry for position 0.
		this_statement.max_parms = 1;
		this_statement.parm_map.add("0,Value,?,Constant");
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Control";
		this_statement.min_parms = 2;
		this_statement.max_parms = 2;
		// Position 0 is an Object restricted to Control; position 1 is a constant value.
		this_statement.parm_map.add("0,Object,!,Control");
		this_statement.parm_map.add("1,Value,?,Constant");	
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Createorder";
		this_statement.min_parms = 2;
		this_statement.max_parms = 10;
		// All ten entries, positions 0 to 9, carry the "!" flag.
		this_statement.parm_map.add("0,Value,!,Constant");
		this_statement.parm_map.add("1,Value,!,Constant");
		this_statement.parm_map.add("2,Value,!,Constant");
		this_statement.parm_map.add("3,Value,!,Constant");
		this_statement.parm_map.add("4,Value,!,Constant");
		this_statement.parm_map.add("5,Value,!,Constant");
		this_statement.parm_map.add("6,Value,!,Constant");
		this_statement.parm_map.add("7,Value,!,Constant");
		this_statement.parm_map.add("8,Value,!,Constant");
		this_statement.parm_map.add("9,Value,!,Constant");
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		// Endif, Endscan and Exit take no parameters, so min and max are both 0 and their parm_map
		// stays empty.
		this_statement.command = "Endif";
		this_statement.min_parms = 0;
		this_statement.max_parms = 0;
		valid_statements.add(this_statement);		
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Endscan";
		this_statement.min_parms = 0;
		this_statement.max_parms = 0;
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Exit";
		this_statement.min_parms = 0;
		this_statement.max_parms = 0;
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "If";
		this_statement.min_parms = 1;
		this_statement.max_parms = 7;
		// Eight entries, positions 0 to 7, with only position 0 flagged "!".
		this_statement.parm_map.add("0,Value,!,Constant");
		this_statement.parm_map.add("1,Value,?,Constant");
		this_statement.parm_map.add("2,Value,?,Constant");
		this_statement.parm_map.add("3,Value,?,Constant");
		this_statement.parm_map.add("4,Value,?,Constant");
		this_statement.parm_map.add("5,Value,?,Constant");
		this_statement.parm_map.add("6,Value,?,Constant");
		this_statement.parm_map.add("7,Value,?,Constant");
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Load";
		this_statement.min_parms = 2;
		// Load, Lookup and PrintLabel each need at least 2 parameters and flag positions 0 and 1
		// with "!"; Load and Lookup map positions up to 7, PrintLabel up to 13.
		this_statement.max_parms = 255;
		this_statement.parm_map.add("0,Value,!,Constant");
		this_statement.parm_map.add("1,Value,!,Constant");
		this_statement.parm_map.add("2,Value,?,Constant");
		this_statement.parm_map.add("3,Value,?,Constant");
		this_statement.parm_map.add("4,Value,?,Constant");
		this_statement.parm_map.add("5,Value,?,Constant");
		this_statement.parm_map.add("6,Value,?,Constant");
		this_statement.parm_map.add("7,Value,?,Constant");
		valid_statements.add(this_statement);	
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Lookup";
		this_statement.min_parms = 2;
		this_statement.max_parms = 255;
		this_statement.parm_map.add("0,Value,!,Constant");
		this_statement.parm_map.add("1,Value,!,Constant");
		this_statement.parm_map.add("2,Value,?,Constant");
		this_statement.parm_map.add("3,Value,?,Constant");
		this_statement.parm_map.add("4,Value,?,Constant");
		this_statement.parm_map.add("5,Value,?,Constant");
		this_statement.parm_map.add("6,Value,?,Constant");
		this_statement.parm_map.add("7,Value,?,Constant");
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "PrintLabel";
		this_statement.min_parms = 2;
		this_statement.max_parms = 255;
		this_statement.parm_map.add("0,Value,!,Constant");
		this_statement.parm_map.add("1,Value,!,Constant");
		this_statement.parm_map.add("2,Value,?,Constant");
		this_statement.parm_map.add("3,Value,?,Constant");
		this_statement.parm_map.add("4,Value,?,Constant");
		this_statement.parm_map.add("5,Value,?,Constant");
		this_statement.parm_map.add("6,Value,?,Constant");
		this_statement.parm_map.add("7,Value,?,Constant");
		this_statement.parm_map.add("8,Value,?,Constant");
		this_statement.parm_map.add("9,Value,?,Constant");
		this_statement.parm_map.add("10,Value,?,Constant");
		this_statement.parm_map.add("11,Value,?,Constant");
		this_statement.parm_map.add("12,Value,?,Constant");
		this_statement.parm_map.add("13,Value,?,Constant");
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Progress";
		this_statement.min_parms = 0;
		this_statement.max_parms = 1;
		// Progress, Reject and StatusText each map one position that accepts a constant, a control
		// or a variable; only Reject demands it, through min_parms 1.
		this_statement.parm_map.add("0,Value,?,Constant|Control|Var");
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Reject";
		this_statement.min_parms = 1;
		this_statement.max_parms = 1;
		this_statement.parm_map.add("0,Value,?,Constant|Control|Var");
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Scan";	
		this_statement.min_parms = 1;
		this_statement.max_parms = 1;
		// Position 0 accepts a variable or the quoted names MEMDB or COLLECTEDDB; parm_map also
		// holds a position 1 entry while max_parms is 1.
		this_statement.parm_map.add("0,Object,!,Var|\"MEMDB\"|\"COLLECTEDDB\"");
		this_statement.parm_map.add("1,Value,?,Constant");	
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Set";
		this_statement.min_parms = 1;
		// Position 0 is an Object that must be a control or a variable; parm_map runs through
		// position 20, giving 21 entries, each later one accepting a constant, control or
		// variable.
		this_statement.max_parms = 20;
		this_statement.parm_map.add("0,Object,!,Control|Var");
		this_statement.parm_map.add("1,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("2,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("3,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("4,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("5,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("6,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("7,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("8,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("9,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("10,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("11,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("12,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("13,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("14,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("15,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("16,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("17,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("18,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("19,Value,?,Constant|Control|Var");
		this_statement.parm_map.add("20,Value,?,Constant|Control|Var");
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "StatusText";
		this_statement.min_parms = 0;
		this_statement.max_parms = 1;
		this_statement.parm_map.add("0,Value,?,Constant|Control|Var");
		valid_statements.add(this_statement);
		//=====
		this_statement = new DCCScript_Statement();
		this_statement.command = "Var";
		this_statement.min_parms = 1;
		this_statement.max_parms = 2;
		// Position 0 uses the Name role with source Text, the only entry of that kind in the
		// table; position 1 is a constant.
		this_statement.parm_map.add("0,Name,!,Text");
		this_statement.parm_map.add("1,Value,?,Constant");	
		valid_statements.add(this_statement);
		
		
		
		
		
		}

}
