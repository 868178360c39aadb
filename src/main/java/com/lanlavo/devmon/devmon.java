package com.lanlavo.devmon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class devmon
{
 // Class to Aid Developers in Monitoring, Diagnosing Problems with deployed apps on Android. Logs what happened where and when, so that you know before they do
 
 
    // Android Stuff
	Context con=null; 
	private SQLiteDatabase db;
	private DBHelper dbhelper; 
	
	// Identify Device & Present User - these can be set on calling class and passed in to devmon Constructor
	String deviceid="";
	public String username="";
 	 
	String tablename="Dev_Mon_Events";
 
	// To use this Class create an instance and pass in the context, the deviceid & username from your app
	// NB: Remember to set what you want to monitor at the start

	// Monitoring Starts When True
	public boolean active=false;


	// Which events to monitor
    public boolean drops=false;
    public boolean wifi_drops=false;
    public boolean wifi_weak_signal=false;
    public boolean logins=false;
	public boolean app_errors=false;
	public boolean code_errors=false;


	
	 ///////////////////// Working Vars 
	 
	 // Accelerometer first and foremost - detect device drops
	 private SensorManager sensorManager =null;
 	 private  SensorEventListener sensorEventListener=null;
	 private boolean fallstarted=false;
	 private long fallstarttime_ns=0;
     private long fallstoptime_ns=0;
     private float fall_duration=0; 
     /**
      * This is compared against whole seconds since the last settled fall.
      */
     public long fall_min_interval=5; // min interval between drops (secs)
 
     
	 
	 // Next WiFi Stats
	private WifiManager wifiManager=null;
    private WifiInfo currWifi=null; 
    public int wifi_sample_secs=5;
    /**
     * RSSI is in dBm. Readings below -50 start the weak signal timer.
     */
    public int wifi_min_signal_strength=-50;
    public int wifi_min_disconnect_time=5;
   
    public long  wifi_disconnect_time=0;
    public long  wifi_low_signal_time=0;
    /**
     * Low signal must last more than this many whole secs before it is logged.
     */
    public int   wifi_min_low_signal_strength_time=10;
     
 	// Handler Task used for WiFi                     
 	private Handler wifiwatcher=null;
 	private Runnable wifiwatcher_runnable=null;

	 
	 ///////////////////// Database Vars
	 public  int dbversion=1;                               // DO NOT CHANGE
	 public  String name="Dev_Mon_DB"; 	// Database Name
	 public  String filename=""; 			// File Name for DB to Reside

	 
	 
	// An SQLite Table is used to store the events
	//  i e Device;User;Event No;Title;Date;Time;Error Text/Extra Info;Location;Screen Capture File if any;Notes,Number of Events
    //  Location,Screen Cap,Notes default to "NA"
	//  Error Text can be blank Strings
    
    // Results can be returned through toStringArray and processed manually
	////////////////////////////// 
		
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	 	 
	
	
	
	
	
   // Event Constants
	
	public int DROP=0;  		         		// Accelerometry says u've dropped the device!
	public int WIFICONNECTIONLOSS=100;   		// WiFi connection loss for > threshold
	public int WIFIWEAKSIGNAL=101;           	// Implies 'Hairy' Conditions - Weak WiFi Signal Levels for > threshold
	public int LOGIN=102;         	     		// On Entering app
	public int APP_ERROR=103;	                // Application Error
    public int CODE_ERROR=104;              	// Error Logged (By Catching Exceptions using this method)
	public int USER=200;				 		// User Defined
	public int EVENT_ERROR=1024;

	 
		 
	/**
	 * The database is opened here, so events can be stored before start_monitor. add_event still
	 * requires active to be true.
	 */
	public devmon(Context con,String deviceid,String username)
	{
 
		this.con=con;
		this.deviceid=deviceid;
		this.username=username;
		 
   
		 create_db(); // Initialise Event Logger

	 
	}
	 
  
	public String start_monitor()
	{
		try
		{
		 
			 /////////// Monitor Accelerometer
			 sensorManager=(SensorManager)con.getSystemService(Context.SENSOR_SERVICE);
			 sensorEventListener=new SensorEventListener() {

				 float values[]=null; // Gravity estimate, kept from event to event

				 @Override
				 public void onAccuracyChanged(Sensor sensor, int accuracy) {
	 		
				 }

				 @Override
				 public void onSensorChanged(SensorEvent event) {

					 
					 // Drop if Y acceleration falls sharply and then settles quickly
					 Sensor sensor = event.sensor;
					 // The gravity estimate starts from GRAVITY_EARTH on the first event and then
					 // follows the readings, so linear acceleration is the reading less the
					 // gravity the device has settled on. For example, lying flat (Y near 0), a Y
					 // reading of -30 on impact gives about -24, which passes the -15 start threshold.
					 float linear_acceleration[]=new float[3];
					 
	 	             
					 if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

						final float alpha = 0.8f;
						
						// Isolate the force of gravity with the low-pass filter.
						if (values==null)
						{
						values=new float[3];
						values[0]= SensorManager.GRAVITY_EARTH;
						values[1]= SensorManager.GRAVITY_EARTH;
						values[2]= SensorManager.GRAVITY_EARTH;
						}
						
						 values[0] = alpha * values[0] + (1 - alpha) * event.values[0];
						 values[1] = alpha * values[1] + (1 - alpha) * event.values[1];
						 values[2] = alpha * values[2] + (1 - alpha) * event.values[2];
 										 
						 // Remove the gravity contribution with the high-pass filter.
 						 linear_acceleration[0]= event.values[0] - values[0];
						 linear_acceleration[1]= event.values[1] - values[1];
						 linear_acceleration[2]= event.values[2] - values[2]; 
						 
						 // Both values are in nanoseconds since boot. The integer division
						 // truncates to whole seconds, and the test needs more than
						 // fall_min_interval. Because fallstoptime_ns starts at 0, the first fall
						 // can only be detected more than 5 secs after boot.
						 long deltat=event.timestamp-fallstoptime_ns;             // Stamp gives elapsed time since boot
   		  	 		 
					    if (linear_acceleration[1]<-15 &&  fallstarted==false && (deltat/1000000000)>fall_min_interval)
					     {			
						     fallstarted=true;    	 
       			         fallstarttime_ns=event.timestamp;
         					    
       			 	     }
 					 
					    if ((linear_acceleration[1]>-2 && linear_acceleration[1]<2) && fallstarted==true)
					    {
					 	   fallstoptime_ns=event.timestamp;
					 	   fall_duration=((float)fallstoptime_ns-fallstarttime_ns)/1000000000; // Secs
				 		   
					 	   // For example, a start at 1,000,000,000 ns and a stop at 1,300,000,000
					 	   // ns give 0.3 secs, which is recorded. Longer settles are dropped
					 	   // silently.
					 	   if (fall_duration<.5) // Less than .5 Secs must have been a drop!
					 	   {
   				 		   Log.d("SensorEvent", "FALL STOPPED->Fall Duration(secs):"+fall_duration+" Drop-> X:"+linear_acceleration[0]+" Y:"+linear_acceleration[1]+" Z:"+linear_acceleration[2]);
					    
				 	 	    add_event(DROP,"Potential Device Drop","Device Drop->Duration:"+fall_duration+" Secs LinAcc(Stop):"+linear_acceleration[1]);	
					       }
					 
					 // A fall is reset whether or not it was logged. fallstoptime_ns has already
					 // moved on, so the minimum interval counts from the last settle, not from the
					 // last recorded drop.
					 fallstarted=false;
					    }
					   
					 
				     } 
				 }
			     };
			 
			    sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);	 
			    
				  
			    
			 //////////// WiFi Event Monitor
			    
			  wifiManager = (WifiManager)con.getSystemService(Context.WIFI_SERVICE);
			  currWifi=wifiManager.getConnectionInfo();
			 
				wifiwatcher_runnable=new Runnable()
				 {
					 @Override
					 public void run()
					 {
					currWifi=wifiManager.getConnectionInfo(); // The state now, not at start_monitor
					
				    // WiFi Connection Loss Start
					if(currWifi.getSupplicantState()==SupplicantState.DISCONNECTED && wifi_disconnect_time==0) 
					{
				    wifi_disconnect_time=Calendar.getInstance().getTime().getTime();
				    wifiwatcher.postDelayed(wifiwatcher_runnable, wifi_sample_secs*1000);
				    // This return skips the rest of the pass, including the weak signal checks,
				    // but still schedules the next sample.
				    return;
					}
					
					ConnectivityManager connectivityManager = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);    
					
					if(networkInfo.isConnected() && wifi_disconnect_time>0)
					{ 
					
					  long msec_secs=Calendar.getInstance().getTime().getTime()-wifi_disconnect_time;
						 
					  // The event needs a reconnect more than wifi_min_disconnect_time whole secs
					  // after the loss. wifi_disconnect_time is cleared on every reconnect, so a
					  // shorter loss is forgotten.
					  if((msec_secs/1000)>wifi_min_disconnect_time)
					  {
							 wifi_disconnect_time=0;   
							 add_event(WIFICONNECTIONLOSS,"WiFi Connection Loss","WiFi Disconnect of Longer than 5 Secs Detected");
					     }
					  wifi_disconnect_time=0;
					
					  }
					
					 // WiFi Weak Signal
					if(currWifi.getRssi()<wifi_min_signal_strength && wifi_low_signal_time==0)
					{
						wifi_low_signal_time=Calendar.getInstance().getTime().getTime();
						wifiwatcher.postDelayed(wifiwatcher_runnable, wifi_sample_secs*1000);
						return;
					}
					
					if(currWifi.getRssi()>=wifi_min_signal_strength && wifi_low_signal_time>0)
					{
						  long msec_secs=Calendar.getInstance().getTime().getTime()-wifi_low_signal_time;
							 
						  if((msec_secs/1000)>wifi_min_low_signal_strength_time)
						  {
						     wifi_low_signal_time=0; 
 						 	 add_event(WIFIWEAKSIGNAL,"WiFi Weak Signal","WiFi Signal Less than:"+wifi_min_signal_strength+"db");
 						  }
						  wifi_low_signal_time=0;
						
					}
	 
					 // Every path through run reposts itself, so sampling continues every
					 // wifi_sample_secs until stop_monitor removes it. For example, 5 gives 5000
					 // ms.
					 wifiwatcher.postDelayed(wifiwatcher_runnable, wifi_sample_secs*1000);	
					
					 } // run
					
				 }; // Runnable
				 
				  // The no-argument Handler binds to the calling thread's Looper, so start_monitor
				  // must be called on a Looper thread. Otherwise the exception becomes a "!"
				  // reply, but the accelerometer listener stays registered.
				  wifiwatcher=new Handler(); 
				  wifiwatcher.postDelayed(wifiwatcher_runnable, wifi_sample_secs*1000);
				  
		    
   			
 			
			
			return "Started OK"; 		
			
		}
		  catch(Exception e)
		  {
			// Failures across this class are reported as the exception message prefixed with "!",
			// not thrown.
			return "!" +e.getMessage();  
		  }
		
	}
   
	public String stop_monitor()
	{
		try
		{
			// If called before start_monitor, the fields are null and the resulting exception
			// comes back as a "!" reply.
			sensorManager.unregisterListener(sensorEventListener);	 
			wifiwatcher.removeCallbacks(wifiwatcher_runnable); 
 			return "Stopped OK";
	    }
		catch(Exception e)
		{
		 return "!" +e.getMessage();	
		}	
	}
	
 	private void create_db()
	{
		   try
		   {
	          dbhelper=new DBHelper(con);
		      // On failure the error is only logged and db stays null.
		      db=dbhelper.getReadableDatabase();
		        	   
		   }
		   catch(SQLiteException e)
		   {
	       Log.e("SQL",e.getMessage());
		   }
	       catch(Exception e)
		   {
		   Log.e("GEN",e.getMessage());
		   }
	}
	private String insert_event(String Device,String User,int Event,String Title,String Error_Text,String Location,String Screen_Capture_File,String Notes)
	{

		 ContentValues values=new ContentValues(); 	
		
		 try
		    {
		     values.put("Device", Device);
		     values.put("User",User);		  
			 values.put("Event", Event); 
			 values.put("Title", Title); 
			 values.put("Date", dateFormat.format(Calendar.getInstance().getTime())); 
			 // "HH" is a 24-hour clock, so 13:05 is stored as "13:05".
			 values.put("Time", timeFormat.format(Calendar.getInstance().getTime())); 
		     values.put("Error_Text", Error_Text);
		     values.put("Location",Location);
		     values.put("Screen_Capture_File",Screen_Capture_File);
		     values.put("Notes",Notes);
		     // Stored as the text "1" for every row.
		     values.put("Num_Events","1");
		     
		    
 		    // This literal must match tablename and the name created in onCreate.
 		    db.insert("Dev_Mon_Events", null, values);
		    return "Inserted OK";
		    }
		    catch(Exception e)
		    {
		     Log.e("GEN",e.getMessage());
			 return "!" +e.getMessage();
		    }
			  
	}

	public int get_event_count()
	 {
	  	// This counts by fetching every row.
	  	Cursor cursor=db.rawQuery("select *  from '"+tablename+"'",null);
			 
	 	   if (cursor!=null  && cursor.getCount()>0)
	 		return   cursor.getCount();
	 	   else
	 	    return 0;
	 }

	public String clear()
	  {
	  	try
		  {
	 		db.delete(tablename,null,null);
			
			 
			return tablename+": All Rows Deleted";
		      
		  }
	  	  catch(Exception e)
	  	  {
	  		  return "!" +e.getMessage(); 
	  	  }
	  		   
	  		
	  }
	
 	
	public String [] toStringArray(boolean bHeaderFlig)
	 {  
			 // Stays null if rawQuery returns no cursor. Any exception instead yields a single
			 // element holding "!" plus the message.
			 String [] strAllRows=null;  // One comma-separated line per row
			
			 try
			 {
		     
			  
		       	  Cursor cursor=db.rawQuery("SELECT * FROM "+tablename,null);
		       	       	  
				    if ( cursor!=null)
				    {
			
				    int cols=cursor.getColumnCount();

				    int row_index=0;
				    int header_offset=0;
				    
				    if (bHeaderFlig==true)
				    {
				        // With the header, element 0 holds the column names joined by commas, such
				        // as "Device,User,...,Num_Events". Data rows start at index 1.
				        strAllRows =new String[cursor.getCount()+1];
			      		header_offset=1;
  			         
				        strAllRows[row_index]="";
				        for (int idx=0;idx<cursor.getColumnCount();idx++)
			            {
 				        strAllRows[row_index]=strAllRows[row_index]+cursor.getColumnName(idx);
				        if (idx<cursor.getColumnCount()-1)
					    strAllRows[row_index]=strAllRows[row_index]+","; 
			 			}
				
				    }
				    else
				    strAllRows =new String[cursor.getCount()];
			    
				    // Now write all data into the Array of Strings
			
			         while(cursor.moveToNext())   // Start of Records
				     {
			         strAllRows[row_index+header_offset]="";
				 
			         for (int col=0;col<cols;col++)
				     {
			         if (cursor.getType(col)==Cursor.FIELD_TYPE_INTEGER)
  			         strAllRows[row_index+header_offset]=Integer.toString(cursor.getInt(col));	
					
					 if (cursor.getType(col)==Cursor.FIELD_TYPE_STRING)
			         strAllRows[row_index+header_offset]=strAllRows[row_index+header_offset]+cursor.getString(col);
						
			  	     if (col<cols-1)
					 strAllRows[row_index+header_offset]=strAllRows[row_index+header_offset]+",";
				     } // End of Line
			
			      row_index++;
			         }   
					cursor.close();		
		     	   }
			 }
					
			 catch(Exception e)
			 {
			 strAllRows =new String[1];
			 strAllRows[0]="!"+ e.getMessage();  
			 }
			    return strAllRows;
		 }
	
	/////////////////////////////////////////////////Public versions to call external users for logging events
	public String add_event(int Event,String Title,String Error_Text,String Location,String Screen_Capture_File,String Notes )   // Can change defaults
	{
		try
		    {
		      return insert_event(deviceid,username,Event,Title,Error_Text,Location,Screen_Capture_File,Notes);
		      
		    }
		    catch(Exception e)
		    {
		     Log.e("GEN",e.getMessage());
			 return "!" +e.getMessage();
		    }
			  
	}
	public String add_event(int Event,String Title,String Error_Text)	
	{
		try
		    {     
			  // Checks run in order and the first match returns. USER and any other code only need
			  // active. The six-argument overload bypasses all of these flags.
			  if (active==false)  // Can't add if not enabled
				return "Device Monitoring Not Active"; 
			  
			  else if (Event==DROP && drops==false)
				return "Drops Not Being Monitored!"; 
		        
			  else if (Event==WIFICONNECTIONLOSS && wifi_drops==false)
			    return "WIFI Connection Losess Not Being Monitored"; 
			      
			  else if (Event==WIFIWEAKSIGNAL && wifi_weak_signal==false)
				return "WIFI Weak Signal Levels Not Being Monitored"; 
			  
			  else if (Event==LOGIN && logins==false)
				return "Logins Not Being Monitored"; 
			  
			  else if (Event==APP_ERROR && app_errors==false)
			    return "Application Errors Not Being Monitored"; 
	  
			  else if (Event==CODE_ERROR && code_errors==false)
				return "Code Errors Not Being Monitored"; 
		  	  
  			  else
		      return insert_event(deviceid,username,Event,Title,Error_Text,"NA","NA","NA");
		      
		    }
		    catch(Exception e)
		    {
		     Log.e("GEN",e.getMessage());
			 return "!" +e.getMessage();
		    }
			  
	}
 
	/////////////////////////////////////////////////////Data Base Helper Class
	public class DBHelper extends SQLiteOpenHelper
	{

		public DBHelper(Context con) 
		{   

			// name and dbversion are read when the helper is built in the devmon constructor.
			// Changing them afterwards has no effect on the open database.
			super(con,name,null,dbversion); 
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{   String query;
	
			query="create table 'Dev_Mon_Events'(";
			query+="Device"+" TEXT,";
			query+="User"+" TEXT,";
			// Declared TEXT, so the integer event codes are stored by SQLite as text.
			query+="Event"+" TEXT,";
			query+="Title"+" TEXT,";
			query+="Date"+" TEXT,";
			query+="Time"+" TEXT,";
			query+="Error_Text"+" TEXT,";
			query+="Location"+" TEXT,";
			query+="Screen_Capture_File"+" TEXT,";
			query+="Notes"+" TEXT,";
			query+="Num_Events"+" TEXT";  // Should Always Be 1
			query+=")"; 
	
			try
			{
				// Creation errors are ignored, so a failed create leaves no table and later
				// inserts fail into their catch blocks.
				db.execSQL(query);
		
			} 
			catch(SQLiteException se) 
			{       
			   
			 }	
			
	
	     }
	
	    @Override
	    public void onUpgrade(SQLiteDatabase db,int oldversion,int newversion)
	    {
		  // Any version change discards all logged events.
		  Log.w(DBHelper.class.getName(),"Upgrading from "+oldversion+" to "+newversion+
			 " Old Data Destroyed");
		  String query="drop table if exists Dev_Mon_Events";
		  db.execSQL(query);
		  onCreate(db);
     	}
	}	
	
	
	 
}
