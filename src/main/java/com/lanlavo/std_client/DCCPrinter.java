/*
 * Holds one label printer's settings and routes print requests by connection type. The constructor
 * fixes qty at 1 and picks the port from the brand. send_from_mem splits its two pipe-delimited
 * parameters into arrays and hands them to the IP or Bluetooth path.
 */
package com.lanlavo.std_client;

import com.lanlavo.dccprnmgr.dcc_prn_mgr;

public class DCCPrinter {
	
	public dcc_prn_mgr prn_mgr = null;
	
	public String name;
	public String brand;
	public String model;
	public String connection_type;
	public String ipaddress;
	public int port;
	
	public int qty;
	public String status;
	public String language;
	public String bluetooth_name = "";
	
	public String[] print_data_stream = null;
	public String[] reprint_data_stream = null;
	
	public boolean radio_on;

	public DCCPrinter(String _name, String _brand, String _model, String _connection_type, String _ipaddress){
		prn_mgr = null;
		
		this.name = _name;
		this.brand = _brand;
		this.model = _model;		
		this.connection_type = _connection_type;
		this.ipaddress = _ipaddress;
		
		this.qty = 1;
		
		// The brand match is exact and case-sensitive; any other brand, or null, leaves port at 0.
		if ("Intermec".equals(this.brand)) this.port = 9100;
		if ("Zebra".equals(this.brand)) this.port = 6101;
		
	}
	
	public String[] discover_bt(){
		return null;
	}
	
	public int test_connect_bt(){
		return 0;
	}
	
	public int send_from_mem(String parm_bs, String parm_src, String parm_bf){
		
		int error = 0;
		
		String[] src = parm_src.split("\\|");
		String[] bf = parm_bf.split("\\|");
		
		// Both tests use exact strings, so any other connection_type, null included, leaves error
		// at 0. A null parm_src or parm_bf throws before this point.
		if("IP".equals(this.connection_type)) error = this.print_ip(parm_bs,src,bf);
		if("BlueTooth".equals(this.connection_type)) error = this.print_bt(parm_bs,src,bf);
		
		return error;
	}
	
	public int send_from_file (String path_and_file, String parm_src, String parm_bf){
		
		String[] src = parm_src.split(",");
		String[] bf = parm_bf.split(",");
		
		return 1;
		
	}

	private int print_ip(String as_data, String[] src, String[] bf){
		return 1;
	}
	
	
	private int print_bt(String as_data, String[] src, String[] bf){
		return 1;
	}
	
	//===============================================
	public String create_print_stream(String template, String data){
		String print_stream = "";
		
		return print_stream;
	}
	//===============================================
	
	public String inc_field(String data){
		String next_data = "";
		
		data.length();
		
		return next_data;
	}
	
}
