/*
 * Runs a manual check from the static softtrakker_test: it builds a soft_trakker in ORDER mode
 * using the inherited app, adds three line items, logs any exception, then ends the process with
 * System.exit(0) whether or not one was caught.
 */
package com.lanlavo.std_client;

import android.util.Log;

import com.lanlavo.dccinventory.soft_trakker;

public class DCCTests extends DCCClientActivity {
	  
	public static void softtrakker_test(){
			
			try {
				soft_trakker stor = new soft_trakker(app,soft_trakker.MODES.ORDER,
						"PartNumber,Description","Quantity","");
				
				stor.add_line_item("P1111,Big Thing","100");
				stor.add_line_item("P2222,Medium Thing","100");
				stor.add_line_item("P3333,Small Thing","100");
				
			} catch (Exception e) {
				Log.e("ERROR", "ERROR IN CODE: " + e.toString());
			}
			
			System.exit(0);
		}
	
  
}
