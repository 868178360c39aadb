/*
 * Carries one script command's definition (name, parameter bounds, help text, parm_map) plus
 * per-line run state. The constructor empties description, example, output, result and log, leaves
 * command and complete_line null, creates fresh lists and sets every line, loop and fail index to
 * -1.
 */
package com.lanlavo.std_client;

import java.util.ArrayList;

public class DCCScript_Statement {
	  public String command;
	  public int min_parms, max_parms;
	  public String description;
	  public String example;
	  public ArrayList<String> parms;
	  
	  //internal stuff
	  public int file_line_number;
	  public int code_line_number;
	  public int next_code_line_number;
	  public String output;
	  public String result;
	  public String log;
	  public int loop_start;
	  
	  public String complete_line;
	  public int if_fail;
	  public ArrayList<String> parm_map;
	  public Runnable runner;
	  
	  public DCCScript_Statement (){
		  min_parms = 0;
		  max_parms = 0;
		  description = "";
		  example = "";
		  parms = new ArrayList<String>();
		  file_line_number = -1;
		  code_line_number = -1;
		  next_code_line_number = -1;
		  output = "";
		  result = "";
		  log = "";
		  loop_start = -1;
		  if_fail= -1;
		  parm_map= new ArrayList<String>();
		  runner = null;
	  }

	}
