/*
 * Holds the client's whole shared state in public static fields and runs the single activity that
 * hosts every screen. onCreate measures the display, builds the helper objects through
 * init_classes and takes the host from a saved preference or the flavor's default list. Depending
 * on the flavor, it then shows provisioning, login or the main menu, or a splash screen while
 * files download. Screens are swapped into one LinearLayout by set_screen and restore_screen,
 * which keep curr_scr, save_screen and current_transaction_index in step. Menu items, BACK presses
 * and camera or speech results act on those shared screens and databases, and exit_screen decides
 * from the display tag whether to post data, warn, change screen or end the process.
 */
package com.lanlavo.std_client;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lanlavo.dccinventory.soft_trakker;
import com.lanlavo.dccprnmgr.dcc_prn_mgr;
import com.lanlavo.devmon.devmon;
import com.lanlavo.doogle.doogledrive;
import com.google.android.libraries.maps.model.PolygonOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DCCClientActivity extends Activity
{
  public static DCCdb memdb = null;
  public static DCCdb answer_db = null;
  public static DCCdb collected_db = null;
  public static DCCdb targetfile_db = null;
  public static String version = "";

  public static Clientfuncs.DCPcompanyinfo company_info = null;
  public static Clientfuncs.DCPtransactiondata transaction_data[] = null;
  public static Clientfuncs.DCCSLTransactiondata sltransactiondata[] = null;
  public static Clientfuncs.DCPQBtransactiondata qbtransactiondata[] = null;
  public static Clientfuncs.DCPtransaction transaction[] = null;
  public static Clientfuncs.DCCSLTransaction sltransaction[] = null;
  public static Clientfuncs.DCPQBtransaction qbtransaction[] = null;
  public static Clientfuncs.DCPfields field[] = null;
  /**
   * trxdata() and trx() index the arrays with current_transaction_index, which is -1 whenever no
   * transaction screen is showing, so calling them then throws ArrayIndexOutOfBoundsException.
   */
  public static Clientfuncs.DCPtransactiondata trxdata(){ return transaction_data[current_transaction_index]; }
  public static Clientfuncs.DCPtransaction trx(){ return transaction[current_transaction_index]; }
  public static Map<String,Clientfuncs.DCPfields> fields = new HashMap<String, Clientfuncs.DCPfields>();
  public static DCCPrinter printers[] = null;
  public static dcc_prn_mgr prn_mgr = null;
  public static DCCLoc dccloc = null;
  public static dccgeomaps dccmap = null;
  public static Map<String,PolygonOptions> fences = new HashMap<String,PolygonOptions>();
  public static soft_trakker order = null;
  public static Clientfuncs.taskbar_options tb = null;

  public static String product_caption = null;
  public static String selected_host = "";
  public static Screens prov = null;
  public static Screens menu = null;
  public static Screens login = null;
  public static Screens tmenu = null;
  public static Screens selecthost = null;

  /**
   * The screen whose view is in display, set by set_screen and restore_screen; the configuration
   * menu item also points it at the config dialog while display keeps the previous view, so status
   * text goes to that dialog until the next set_screen.
   */
  public static Screens curr_scr = null;
  public static Screens splash = null;
  public static Screens print_manager = null;
  public static Screens datareview_collecteddb = null;
  public static Screens datareview_memdb = null;
  public static Screens datareview_orderdb = null;
  public static Screens datareview_query = null;
  public static Screens config = null;
  public static Screens helppage = null;
  /**
   * The screen that was showing before the last set_screen call; restore_screen clears it. BACK on
   * the map and BACK on the Help screen return to it. Example: menu, then a transaction, then Help
   * leaves save_screen on the transaction, so leaving Help shows the transaction again.
   */
  public static Screens save_screen = null;
  /**
   * A transaction screen kept when a manually completed transaction was backed up in exit_screen;
   * the next set_screen of a batch transaction with backuptrxtodisk restores it once and then sets
   * it back to null.
   */
  public static Screens trx_save = null;
  /**
   * When not null, leaving a transaction screen goes here instead of tmenu, and the field is
   * cleared as it is used.
   */
  public static Screens return_to = null;
  public static Screens exitscreen = null;
  public static Screens map = null;
  public static Screens enteradmin = null;
  public static Screens viewfiles = null;
  /**
   * The screen to go back to when leaving LOGIN or SELECTHOST; the select-host admin item stores
   * curr_scr here, and exit_screen falls back to the main menu when it is null.
   */
  public static Screens returnscreen = null;
  public static Screens scantest = null;
  public static Map<String,Screens> trx_screens = new HashMap<String, Screens>();
  public static String calling_page = "";

  /**
   * Index into transaction, transaction_data and the other per-transaction arrays; set_screen
   * copies the screen's trx_num into it, and every exit path sets it back to -1.
   */
  public static int current_transaction_index = -1;

  public static String company = "";
  public static String product = null;
  public static String user = "";
  public static String passwd = "";
  public static Clientfuncs.user_info current_user = null;
  public static String root = "";
  public static String ext_root = "";
  public static String local_storage = "";
  public static String system_storage = "";
  public static String out_dir = "";
  public static String trx_dir = "";
  public static String img_dir = "";
  public static String log_dir = "";
  public static String sql_trx_dir = "";
  public static String location = "";
  public static String appname = "";
  public static ArrayList keys = new ArrayList();
  public static ArrayList maps = new ArrayList();
  public static ArrayList rfid_controllers = new ArrayList();
  public static ArrayList rfid_readers = new ArrayList();

  public static String hhclientversion = "";
  public static String checkhost = "";
  public static String startapp = "";
  public static String default_host = "";
  public static ArrayList<String> hostlist = new ArrayList<String>();

  public static String[] symbologies = null;
  public static boolean camera_scanner_enabled = true;

  public static String voice_prompting = "";
  public static String voice_commands = "";
  public static String voice_language = "English";

  public static boolean skip_main_menu = false;
  public static String autologin_user = "";
  public static boolean autologin = false;
  public static boolean force_users_location = false;

  public static ArrayList menu_items = new ArrayList();
  public static ArrayList<String> files_to_load = new ArrayList<String>();
  public static ArrayList<String> format_files = new ArrayList<String>();

  public static String[] query_results = null;

  public static String mode = "DEV";
  public static String os = "Android";
  public static String devid = "";
  public static volatile String prog = "";
  public static Context app = null;
  public static Activity activity = null;
  public static int saved_orientation = 0;
  public static int battery_level = 1;
  public static dcc_laser dcclaser = null;
  public static dcc_sounds  beeps = null;
  public static dcc_funcs dcc = new dcc_funcs();
  public static boolean host_up = false;
  public static Timer pinger = null;
  public static dcc_sounds sounds = null;

  public static LinearLayout display = null;
  public static boolean android_show_action_bar = true;
  public static ActionBar dcc_ab = null;
  public static Menu mainmenu = null;
  public static boolean android_show_options_menu = false;
  public static Point screen_size = new Point();
  public static boolean bt_printers_exist = false;
  public static boolean gps_fields_exist = false;
  public static boolean printers_exist = false;
  public static boolean ip_printers_exist = false;
  /**
   * Name of a private SharedPreferences file, separate from prefs, that set_remember_entry and
   * get_remember_entry use for values such as the last Bluetooth printer.
   */
  public static String remember = "Remember.txt";
  public static Map<String, String[]> sql_connections = new HashMap<String, String[]>();

  public static ProgressDialog progress_dlg = null;
  public static boolean screen_ready = false;
  /**
   * Request codes passed with started activities and matched in onActivityResult; the Google
   * sign-in result is recognised by its own code 1000, which is checked before these.
   */
  public static int intent_code_camera = 102;
  public static int intent_code_folderpicker = 2;
  public static int intent_code_speech = 3;
  /**
   * Counts BACK presses while exit_screen is warning about an incomplete order, missing images or
   * missing signatures: at 0 it warns and increments, at 1 it clears the collected data.
   */
  public static int exit_tries = 0;
  public static dcc_gestures gestures = null;
  public static GestureDetector mgesturedetector = null;
  /**
   * Fling and long-press thresholds handed to the dcc_gestures constructor in onCreate; changing
   * them here only has an effect if it is done before onCreate runs.
   */
  public static float dcc_min_fling_velocity_y = 7000;
  public static float dcc_min_fling_velocity_X = 7000;
  public static float dcc_min_fling_dist_x_perc = 75;
  public static float dcc_min_fling_dist_y_perc = 75;
  public static float dcc_min_millisec_longpress = 2000; //milliseconds

  public static dcc_and_rfid rfid = null;

  public static Map<String, String> web_data = new HashMap<String, String>();

  /**
   * Keys in the default preferences; the configuration menu item fills either key with a storage
   * path or a dated file-name pattern only when the stored value is blank.
   */
  public static String[] app_preference_names = {"FileStorage","FileName"};
  public static SharedPreferences prefs = null;
  public static speech dcc_speech = null;
  public static Map<String, EditText> timefields = new HashMap< String, EditText>();
  public static Timer timefieldupdater = null;
  public static doogledrive dcc_googledrive = null;
  public static boolean enter_pressed = false;
  public static EditText field_in_error = null;

  public static devmon dccmon = null;
  public static boolean posting_devmon = false;

  public static String msg = "";

  //----------- ADMIN MODE VARS ---------------------------------
  public static boolean admin_mode = false;
  //-------------------------------------------------------------
  public static boolean exit_after_provision = false;

  public static AsyncTask<String, String, String> sql_asynctask = null;

  //------------------------------ SPEECH --------------------------------------------------
  public static boolean cancel_next_speech = false;
  /**
   * Timer started by init_classes that looks for pending files in out_dir every 10,000 ms.
   */
  public static Timer xmitter = null;

  //-------------------------------- TESTING -------------------------------------------------
  public static boolean test_disconnected = false;

  /**
   * Filled in onCreate from the package manager so that versionName can be copied into version.
   */
  public PackageInfo pi;
  public PackageManager pm;

  /**
   * Writes the message to logcat and appends "yyyy/MM/dd HH:mm:ss>msg" to <logname>.log. It then
   * records a devmon event. Errors are only logged and never reach the caller.
   */
  public static void dcclog(String logname, String msg)
  {
    String log_string = "";
    // A new SimpleDateFormat is made on each call because the class is not thread-safe and dcclog
    // can be called from the transmit timer's thread as well as the UI thread.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    Date dt = new Date();
    log_string += sdf.format(dt) + ">" + msg;
    try
    {
      Log.d(logname,msg);
      // A "/" in the log name would name a missing folder.
      String filename = logname.replace("/", "-") + ".log";
      // The file is opened in append mode, so each call adds one line; log_dir is joined to the
      // name directly and needs a trailing separator, for example log_dir ".../logs/" and logname
      // "DCCERR" give ".../logs/DCCERR.log".
      OutputStreamWriter sw = new OutputStreamWriter(new FileOutputStream(DCCClientActivity.log_dir + filename, true));
      sw.write(log_string + "\r\n");
      sw.flush();
      sw.close();
      // Every logged message also becomes a devmon CODE_ERROR event; it runs after the file write,
      // so if dccmon is null the line is still written and the exception only reaches the catch
      // below.
      DCCClientActivity.dccmon.add_event(dccmon.CODE_ERROR,"Potential Code Error", "Log:" + logname + " Msg:" + msg);
    }
    catch (Exception ex)
    {
      Log.d("DCCERR",ex.getMessage());
    }
  }

  //---------------------------------------------- ACTIVITY RESULTS ------------------------------------------------------------------
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    String picture_name = "";
    // A sign-in result from the drive helper (request 1000) is handled only while that helper
    // exists, and handling then stops here.
    if (dcc_googledrive != null)
    {
      // Google sign-in result
      if (requestCode == 1000)
      {
        dcc_googledrive.googlelogin_rcv_intent(data);
        return;
      }
    }
    if (requestCode == intent_code_folderpicker)
    {
      data.getData();
    }
    else if (requestCode == intent_code_camera)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        String tempPath = "";
        try
        {
          // The camera result is read from temp.jpg on external storage, so the capture must have
          // been started with that file as its output.
          tempPath = Environment.getExternalStorageDirectory() + "/temp.jpg";
          Bitmap original = BitmapFactory.decodeFile(tempPath);
          // Scaling to a fixed 640 by 480 keeps saved images small but ignores the source aspect
          // ratio, so a portrait photo is stretched.
          Bitmap im = Bitmap.createScaledBitmap(original, 640, 480, true);
          // The saved file name comes from the current transaction's image field, so this path
          // needs current_transaction_index to point at an open transaction.
          Clientfuncs.DCPfields img_field = trxdata().get_img_field();
          if (img_field != null)
          {
            picture_name = trxdata().get_img_filename(img_field.name);
          }
          String filename = DCCClientActivity.img_dir + picture_name;
          File try_file = new File(filename);
          FileOutputStream out = new FileOutputStream(try_file);
          im.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.close();
          // process_img_files runs only after the stream is closed, so it sees the complete JPEG
          // under img_dir.
          transaction_data[current_transaction_index].process_img_files(img_field.name);
          Toast.makeText(this, "Image has been saved!", Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
          Log.e("DCCERR", "OnActResult:Could not write JPG", e);
          Toast.makeText(this, "Image Capture FAILED!", Toast.LENGTH_LONG).show();
        }
        // The temporary capture is deleted whether or not the save succeeded, because the catch
        // above falls through to here.
        File tempFile = new File(tempPath);
        if (tempFile.exists())
        { // check if the file is available
          tempFile.delete();
        }
      }
      else if (resultCode == Activity.RESULT_CANCELED)
        Toast.makeText(this, "Image Capture Canceled!", Toast.LENGTH_LONG).show();
      else
        Toast.makeText(this, "Image Capture FAILED!", Toast.LENGTH_LONG).show();
    }
    // Recognised phrases go to the speech helper only while a screen is showing; a cancelled
    // recognition or one with no data does nothing.
    if (requestCode == intent_code_speech)
    {
      if (resultCode == RESULT_OK && null != data)
      {
        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (curr_scr != null)
          dcc_speech.do_command(result);
      }
    }
  }

  /**
   * Builds the shared helpers and starts the transmit timer. onCreate calls it only after app and
   * devid are set, because the splash screen and devmon are built from them, and before it reads
   * SelectedHost, because prefs is created here.
   */
  public static void init_classes(Context ctx)
  {
    dcclaser = new dcc_laser(ctx);
    sounds = new dcc_sounds(ctx);
    splash = new Screens(DCCClientActivity.app,"Splash","Splash",null,null,false);
    prn_mgr = new dcc_prn_mgr(ctx);
    prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    dcc_speech = new speech();
    dccmon = new devmon(app,devid,"NONE");

    xmitter = new Timer();
    // The task first runs with no delay and then at a 10,000 ms period on the timer's own thread;
    // get() blocks that thread until the upload finishes, so a slow upload delays the next check
    // instead of overlapping it.
    xmitter.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        try
        {
          File f = new File(DCCClientActivity.out_dir);
          // An empty out_dir skips the upload; if the folder cannot be listed, list() returns null
          // and the resulting exception is shown as a status message.
          String[] files = f.list();
          if (files.length > 0)
          {
            AsyncTask<String, String, String> xmit_task = new Commfuncs.xmit_out_dir_task();
            xmit_task.execute().get();
          } //end if
        } //end try
        catch (Exception e)
        {
          // Failures become status text with a leading "!", the marker this code uses everywhere
          // for an error string.
          if (DCCClientActivity.curr_scr != null)
            DCCClientActivity.curr_scr.set_status_text("!" + e.getMessage());
        }
      } //end run
    }, 0, 10000);
  }

  /**
   * commit() writes the entry before returning; set_screen later reads the BTPrinter and
   * BTPrintername entries through get_remember_entry.
   */
  public static void set_remember_entry(String key, String value)
  {
    SharedPreferences sp = app.getSharedPreferences(remember, MODE_PRIVATE);
    SharedPreferences.Editor spe = sp.edit();
    spe.putString(key,value);
    spe.commit();
  }

  /**
   * Returns "" for a key that was never stored, which callers test with length() > 0.
   */
  public static String get_remember_entry(String key)
  {
    String value="";
    SharedPreferences sp = app.getSharedPreferences(remember, MODE_PRIVATE);
    value = sp.getString(key, "");
    return  value;
  }

  //---------------------- UTILS ----------------------------------------------------------------------------------
 public static void toast(String msg)
 {
   // Uses the activity held in app, so it only works after onCreate has set it.
   Context context = app;
   Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
   toast.show();
 }

  /**
   * Unlike dcclog, this writes to logcat only: no log file and no devmon event.
   */
  public static void deverr(String method, String description, Exception e)
  {
    Log.e("DCCERR", "Method:" + method + " Msg:" + description + " EX:" + e.getMessage());
    e.printStackTrace();
  }

  /**
   * Records the error with devmon and the log file, then either replaces the activity content with
   * a fresh ExitMsg screen (report_error true) or shows a non-cancelable alert over the current
   * screen. onCreate uses the first form for fatal configuration errors and returns straight after
   * it.
   */
  public static void dcc_dlg_msg(String type, String msg, boolean report_error)
  {
    try
    {
      dccmon.add_event(dccmon.APP_ERROR,type, msg);
      dcclog(type,msg);
      DCCClientActivity.msg = msg;
      if (report_error == true)
      {
        exitscreen = null;
        // A new ExitMsg screen is built on every call and set directly as the activity content,
        // bypassing display, curr_scr and save_screen.
        exitscreen = new Screens(DCCClientActivity.app, "Exit Message", "ExitMsg", null, null,false);
        activity.setContentView(exitscreen.result);
      }
      else
      {
        // setCancelable(false) means the alert can only be closed through its own buttons, not
        // with BACK or a tap outside.
        AlertDialog dlg = Clientfuncs.alert(app,type,msg);
        dlg.setCancelable(false);
        dlg.show();
      }
      //end if
    }//end try
    catch (Exception e)
    {
      String err_msg = e.getMessage();
      dcclog("DCCERR",err_msg);
    }//end catch
  }//end dcc_dlg_msg

  /**
   * Puts an already built screen back into display without remembering the outgoing one:
   * save_screen is cleared. Returns the screen name, or "!" plus the exception message. Unlike
   * set_screen, it does none of the transaction setup, such as rebuilding collected_db, restoring
   * from disk or selecting printers, so collected data stays in place.
   */
  public static String restore_screen(Screens scr)
  {
    String result = "";
    View v = scr.result;
    try
    {
      DCCClientActivity.display.removeAllViews();
      DCCClientActivity.display.addView(v);
      // The display tag mirrors the view's tag, and onBackPressed and exit_screen branch on it
      // (MAP, TRX..., MENU, PROV, SPLASH, LOGIN, SELECTHOST, CUSTMENU), so each screen view must
      // carry a String tag.
      DCCClientActivity.display.setTag(v.getTag());
      current_transaction_index = scr.trx_num;
      save_screen = null;
      curr_scr = scr;
      screen_ready = true;
      scr.reset();

      // The options menu is hidden only on LOGIN and MAIN MENU. On those screens a saved Location
      // preference is selected in the login screen's Location list, but only when the value is
      // non-empty and getPosition finds it (index above -1).
      if (! (scr.screen_name.equalsIgnoreCase("LOGIN") || scr.screen_name.equalsIgnoreCase("MAIN MENU")) )
        android_show_options_menu = true;
      else
      {
        android_show_options_menu = false;
        if (scr.containsField("Location"))
        {
          String loc = prefs.getString("Location","");
          int i = login.get_control("Location").adapter.getPosition(loc);
          if (loc != "")
          {
            if (i > -1)
            {
              login.set_value("Location", loc);
            }
          }
        }
      }
      curr_scr.set_device_status_text(Clientfuncs.get_device_status_string());

      // Only transaction screens (trx_num above -1) with a source file trigger check_source_file.
      if ((curr_scr.trx_num > -1) && (transaction[curr_scr.trx_num].source_file.length() > 0))
        Filefuncs.check_source_file(false);
      // Asks the platform to rebuild the options menu, so onCreateOptionsMenu returns the
      // android_show_options_menu value just chosen for this screen.
      ActivityCompat.invalidateOptionsMenu(activity);
      result = curr_scr.screen_name;
    }//end try
    catch (Exception e)
    {
      Log.d("DCCERR",e.getMessage());
      result = "!" + e.getMessage();
    }//end catch
    return result;
  }//end restore_screen

  /**
   * Shows scr, keeps the outgoing screen in save_screen and, for a transaction screen (trx_num
   * above -1), prepares the transaction. That means checking its source file, downloading target
   * files for DataView types, marking first_transaction, rebuilding collected_db for batch
   * transactions with an optional restore from disk, and selecting its printer. It always returns
   * "OK"; any exception is only logged and ends the setup where it happened.
   */
  public static String set_screen(Screens scr)
  {
    View v = null;
    v = scr.result;
    try
    {
      DCCClientActivity.display.removeAllViews();
      DCCClientActivity.display.addView(v);
      DCCClientActivity.display.setTag(v.getTag());
      ActivityCompat.invalidateOptionsMenu(activity);
      current_transaction_index = scr.trx_num;
      // Calling set_screen twice in a row keeps only the most recent outgoing screen, so a screen
      // opened from Help cannot lead back past Help.
      save_screen = DCCClientActivity.curr_scr;
      curr_scr = scr;
      screen_ready = true;
      scr.reset();

      if (! (scr.screen_name.equalsIgnoreCase("LOGIN") || scr.screen_name.equalsIgnoreCase("MAIN MENU")) )
        android_show_options_menu = true;
      else
      {
        android_show_options_menu = false;
        if (scr.containsField("Location"))
        {
          String loc = prefs.getString("Location","");
          int i = login.get_control("Location").adapter.getPosition(loc);
          if (loc != "")
          {
            if (i > -1)
            {
              login.set_value("Location", loc);
            }
          }
        }
      }
      curr_scr.set_device_status_text(Clientfuncs.get_device_status_string());

      // Everything below applies only to screens that belong to a transaction; menus, login,
      // splash and help skip it.
      if (scr.trx_num > -1)
      {
        if (transaction[scr.trx_num].source_file.length() > 0)
          Filefuncs.check_source_file(false);
        if (trx().type == Clientfuncs.transaction_types.DataView)
        {
          AsyncTask<String, String, String> download_task = new Commfuncs.download_all_files_task();
          // The DataView download waits up to 10,000 ms; a timeout throws, and the outer catch
          // then skips the batch and printer setup below.
          download_task.execute("TargetFile").get(10000, TimeUnit.MILLISECONDS);
        } //end if
        transaction[scr.trx_num].first_transaction = true;
        if (Clientfuncs.is_batch_trx(scr.trx_num))
        {
          // collected_db is replaced with an empty database each time a batch transaction screen
          // is shown, so scans held only in memory are dropped. Its columns are
          // field_transmit_order joined with commas, for example [Item, Qty] gives "Item,Qty", and
          // its keys are the transaction's primary key fields.
          DCCClientActivity.collected_db = null;
          String key_fields = transaction[current_transaction_index].get_primary_keys();
          collected_db = new DCCdb(DCCClientActivity.app,"COLLECTED_DB",dcc.str.join(transaction[current_transaction_index].field_transmit_order,","), "", key_fields);
          //---------------------- Check to see if we should restore from disk ---------------------------------
          if (transaction_data[current_transaction_index].get_env_var("backuptrxtodisk").equalsIgnoreCase("true"))
          {
            // The restore result is shown only when it is not an error, so a failed restore leaves
            // the status line unchanged.
            String result = Clientfuncs.restore_trx_from_disk();
            if (! result.startsWith("!"))
            curr_scr.set_status_text(result);
            if (trx_save != null)
            {
              // trx_save, stored when exit_screen backed up a manually completed transaction, is
              // put back whole and used once; otherwise the field values are read from
              // "<transaction name>_Screen.scr", the file exit_screen writes when the data is
              // saved to the device.
              restore_screen(trx_save);  //This will restore the values on the screen from a saved copy
              trx_save = null;
            }
            else
              curr_scr.get_screen_values_and_control_states_fromdisk(transaction[current_transaction_index].name + "_Screen.scr");
            //---------------------------- Set the signature button text ----------------------------------
            Clientfuncs.DCPfields signature_field = transaction_data[current_transaction_index].get_sig_field();
            // A SignatureClearComplete button has a two-part label split on "/": the second part
            // is shown when confirm_all_signatures succeeds and the first when it returns "!". For
            // example "Sign/Done" shows "Done" once every signature is present.
            int index = transaction[current_transaction_index].button_actions.indexOf("SignatureClearComplete");
            if ((signature_field != null) && (index > -1))
            {
              String neutralized = transaction_data[current_transaction_index].confirm_all_signatures();
              String n[] = transaction[current_transaction_index].buttons.get(index).toString().split("/");
              if (! neutralized.startsWith("!"))
                curr_scr.set_button_text(index, n[1]);
              else
                curr_scr.set_button_text(index, n[0]);
            }
          }
        }
        //--------------------------- Now, check if there is a specific printer required or requested for this transaction-------------------------
        if (transaction[scr.trx_num].printers.length() > 0)
        {
          // The saved SelectedPrinter is selected first; a transaction that lists exactly one
          // printer overrides it. For example "P1|P2" splits into two entries and leaves the saved
          // choice, while "P1" alone selects P1.
          String default_printer = prefs.getString("SelectedPrinter","");
          if (default_printer.length() > 0)
            prn_mgr.select_printer(default_printer);
          String p[] = transaction[scr.trx_num].printers.split("\\|");
          if (p.length == 1)
          {
            prn_mgr.select_printer(p[0]);
            // For a single Bluetooth printer, the remembered address and name replace the
            // configured ones when they are non-empty, so the device reconnects to the printer it
            // last used.
            if (prn_mgr.selected_printer.is_bluetooth())
            {
              String lastbt = get_remember_entry("BTPrinter");
              if (lastbt.length() > 0)
                prn_mgr.selected_printer.address = lastbt;
              String bt_printername = get_remember_entry("BTPrintername");
              if (bt_printername.length() > 0)
                prn_mgr.selected_printer.bt_name = bt_printername;
            }
          }
        }
      }
    }//end try
    catch (Exception e)
    {
      Log.e("DCCERR", "set_screen: ", e);
    }//end catch
    return "OK";
  }//end set_screen

  /**
   * Shows scr, then fills its fields from the current context-menu pass list and returns "OK", or
   * "!" plus the exception message.
   */
  public static String set_screen(Screens scr, HashMap<String, String> hm)
  {
    try
    {
      set_screen(scr);
      for (int i=0;i < scr.current_context_menu_item_fields_to_pass.length;i++)
      {
        // A plain entry copies the trimmed value stored under the same key in hm, and keys missing
        // from hm (or a null hm) are skipped. Values go to curr_scr, which set_screen has just
        // made scr.
        if (scr.current_context_menu_item_fields_to_pass[i].contains("(") == false)
        {
          String key = scr.current_context_menu_item_fields_to_pass[i];
          if (hm != null)
          {
            if (hm.containsKey(key))
            {
              String val = hm.get(key).trim();
              curr_scr.set_value(key, val);
            }
          }
        }
        else
        {
          String temp = scr.current_context_menu_item_fields_to_pass[i];
          // An entry of the form name(value) splits on the parentheses, for example "Qty(5)" gives
          // Qty and 5; an entry with nothing inside the parentheses makes nextToken throw, and the
          // method returns the "!" error.
          StringTokenizer st = new StringTokenizer(temp,"()");
          String field_name = st.nextToken();
          String field_val = st.nextToken();
          // The DCC test is case-sensitive while the switch upper-cases its argument, so
          // "DCCfocus" focuses the field, but "dccfocus" is written into it as a literal value. An
          // unknown DCC word does nothing.
          if (field_val.startsWith("DCC"))
          {
            switch (field_val.toUpperCase())
            {
              case "DCCFOCUS":
              {
                curr_scr.set_control(field_name,"Focus");
                break;
              }
              case "DCCENTER":
              {
                curr_scr.press_enter();
                break;
              }
            }
          }
          else
            curr_scr.set_value(field_name,field_val);
        }
      }
      return "OK";
    }
    catch (Exception e)
    {
      return "!" + e.getMessage();
    }
  }

  /**
   * The flavor name comes from the generated BuildConfig; the three is_ helpers below compare it
   * case-insensitively, and they decide which startup and exit paths run.
   */
  public static String getFlavor()
  {
    return BuildConfig.FLAVOR;
  }
  public static boolean is_std_client()
  {
    String flavor = getFlavor();
    if ((flavor.equalsIgnoreCase("standardClient")) ||
        (flavor.equalsIgnoreCase("danstandardClient")) ||
        (flavor.equalsIgnoreCase("quickrigsstandardClient")))
      return true;
    else
      return false;
  }
  public static boolean is_express_inventory()
  {
    String flavor = getFlavor();
    if (flavor.equalsIgnoreCase("expressInventory"))
      return true;
    else
      return false;
  }
  public static boolean is_scanncompare()
  {
    String flavor = getFlavor();
    if (flavor.equalsIgnoreCase("scanncompare"))
      return true;
    else
      return false;
  }
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      // activity and app both hold this instance; static code throughout the client reaches the UI
      // and the context through them, so they are set before anything else uses them.
      activity = this;
      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      StrictMode.setVmPolicy(builder.build());
      requestWindowFeature(Window.FEATURE_ACTION_BAR);
      Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      defaultDisplay.getSize(screen_size);
      // The current display orientation is kept so that exit paths can pass it to
      // setRequestedOrientation before they end the process.
      saved_orientation = defaultDisplay.getOrientation();
      // The orientation is then locked against the sensor for as long as the app runs.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
      app = this;
      gestures = new dcc_gestures(dcc_min_fling_velocity_X, dcc_min_fling_velocity_y, dcc_min_fling_dist_x_perc, dcc_min_fling_dist_y_perc, dcc_min_millisec_longpress);
      mgesturedetector = new GestureDetector(app, gestures);
      mgesturedetector.setOnDoubleTapListener(gestures);
      // devid is the device's ANDROID_ID; init_classes hands it to devmon, so it has to be read
      // first.
      devid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //Stop keyboard from coming up!
      init_classes(app);
      //--------------------- Get the device version ---------------------------------------------------------------------
      pm = getPackageManager();
      try
      {
        pi = pm.getPackageInfo(getPackageName(), 0);
      }
      catch (PackageManager.NameNotFoundException e)
      {
        e.printStackTrace();
        System.exit(0);
      }
      pi = pm.getPackageInfo(getPackageName(), 0);
      version = pi.versionName;
      // The host list resource is chosen by flavor name. A flavor not listed leaves the array
      // null, the loop below then throws, and the outer catch only logs it.
      String[] default_host_list = null;
      if (getFlavor().equalsIgnoreCase("danstandardClient"))
        default_host_list = getResources().getStringArray(R.array.dan001_default_host_list);

      if (getFlavor().equalsIgnoreCase("standardClient"))
        default_host_list = getResources().getStringArray(R.array.dcc002_default_host_list);

      if (getFlavor().equalsIgnoreCase("quickrigsstandardClient"))
        default_host_list = getResources().getStringArray(R.array.quickrigs001_default_host_list);

      if (getFlavor().equalsIgnoreCase("expressInventory"))
        default_host_list = getResources().getStringArray(R.array.dcc002_default_host_list);

      if (getFlavor().equalsIgnoreCase("scanncompare"))
        default_host_list = getResources().getStringArray(R.array.dcc002_default_host_list);

      for (int i=0;i < default_host_list.length;i++)
      {
        hostlist.add(default_host_list[i]);
      }
      // On first run no SelectedHost is stored, so the first list entry is saved and used; for
      // example a list [hostA, hostB] stores and selects hostA.
      String host = prefs.getString("SelectedHost","");
      if (host.equalsIgnoreCase(""))
      {
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString("SelectedHost", hostlist.get(0));
        spe.commit();
        host = hostlist.get(0);
      }//end if
      selected_host = host;
      // root is the internal files folder with a trailing "/", and ext_root is an app-specific
      // external folder named after the data directory path; create_dir_struct runs only after
      // both are known.
      root = getApplicationContext().getFilesDir().toString() + "/";

      File extRoot = getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
      ext_root = extRoot.getAbsolutePath() + "/";
      Clientfuncs.create_dir_struct(this);
      setContentView(R.layout.mainlayout);
      // display is the LinearLayout that set_screen and restore_screen fill; it exists only after
      // setContentView, so no screen can be shown before this point.
      display = findViewById(R.id.mainLayout);
      // -------------------------------------Set up the Action Bar or dcc App--------------------------------
      if (android_show_action_bar == true)
      {
        // The icon is set once for the default and then overridden for the matching flavor; the
        // title shows the device status string in black.
        dcc_ab = getActionBar();
        dcc_ab.setIcon(R.drawable.android_dcc_logo_v3);
        if (getFlavor().equalsIgnoreCase("danstandardClient"))
          dcc_ab.setIcon(R.drawable.android_dan_logo_v1);
        if (getFlavor().equalsIgnoreCase("standardClient"))
          dcc_ab.setIcon(R.drawable.android_dcc_logo_v3);
        if (getFlavor().equalsIgnoreCase("quickrigsstandardClient"))
          dcc_ab.setIcon(R.drawable.android_quickrigs_logo_v1);
        dcc_ab.setTitle(Html.fromHtml("<font color=" + "\"black\">" + Clientfuncs.get_device_status_string() + "</font>"));
        dcc_ab.setDisplayShowHomeEnabled(true);
        dcc_ab.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        // getIdentifier returns 0 when the platform has no action_bar_title id, and the view may
        // still be missing, so both cases skip the title styling.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (titleId > 0)
        {
          TextView titleTextView = findViewById(titleId);
          if (titleTextView != null)
          {
            titleTextView.setTextColor(Color.BLACK);
            titleTextView.setTextSize(15.0f);
          }
        }
        dcc_ab.show();
      }
        // Permissions are requested before provisioning and file downloads start.
        Clientfuncs.get_all_required_permissions();
      if (is_std_client())
      {
        // Host checking starts before the provisioning test, so both the provisioning screen and
        // the normal flow have host status.
        Commfuncs.start_checking_host(10);
        //device provisioned?
        String provisioned = Clientfuncs.is_device_provisioned();
        // A "!" result means the device is not provisioned, and the provisioning screen is shown
        // instead of login or menu.
        if (provisioned.startsWith("!"))   //If it has not, provision device
        {
          prov = new Screens(app, "Provision", "Prov", null, null, false);
          set_screen(prov);
        }
        else        // Has it been already provisioned?
        {
          //==========get company-product from config file here and update company/product vars ==========
          String result = Filefuncs.get_company_and_product_from_company_file();
          if (result.startsWith("!"))
          {
            dcc_dlg_msg("CONFIG ERROR", "Could not locate company and/or product from company file?", true);
            return;
          }
          else
          {
            // The company file yields "company,product"; for example "A,B" sets company A and
            // product B, and any further values are ignored.
            String[] values = result.split(",");
            company = values[0];
            product = values[1];
          }//end if
          //----------------------- Check if we can talk to the host and download the config file----------------------
          AsyncTask<String, String, String> download_task = new Commfuncs.download_all_files_task();
          // The config download is awaited without a timeout before load_config_local reads the
          // local copy, so startup waits on the host.
          download_task.execute("CONFIG").get();
          String config_result = Clientfuncs.load_config_local();
          // "!CRITICALERROR" ends startup on the exit screen showing the static msg. Any other "!"
          // sets the provisioning view directly as the content, outside display, and startup
          // continues to the login or menu step.
          if (config_result.startsWith("!"))
          {
            if (config_result.equalsIgnoreCase("!CRITICALERROR"))
            {
              dcc_dlg_msg("CONFIG/APP ERROR!", msg, true);
              return;
            }
            prov = new Screens(app, "Provision", "Prov", null, null, false);
            setContentView(prov.result);
          } //end if
          //----------------------------------Show the login screen ------------------------------------------------
          if (DCCClientActivity.skip_main_menu)
          {
            // With skip_main_menu, autologin logs autologin_user in straight away with a fixed
            // password argument; otherwise the login screen becomes the first screen.
            if (DCCClientActivity.autologin)
            {
              Clientfuncs.perform_login(DCCClientActivity.autologin_user,  "~51773");
            }
            else
            {
              login = new Screens(app, "Login", "Login", null, null, false);
              set_screen(login);
            }
          }
          else
          {
            menu = new Screens(app, "Main Menu", "Menu", null, null, false);
            set_screen(menu);
          }
          // Device monitoring starts only once a provisioned device has loaded its configuration
          // and devmon reports itself active.
          if ((dccmon != null) && (dccmon.active == true))
          {
            dccmon.start_monitor();
          }
        }//end if
      }
      // These flavors skip provisioning and login: they show the splash screen, set a fixed
      // company and product and start downloading all files without waiting, so onCreate returns
      // while the download runs.
      if (is_express_inventory())
      {
        if (splash != null)
          set_screen(splash);
        Commfuncs.start_checking_host(10);
        company = "Express Inventory";
        product = "CSVCollector";
        AsyncTask<String, String, String> download_task = new Commfuncs.download_all_files_task();
        download_task.execute("ALL","","ei","11111");
      }
      if (is_scanncompare())
      {
        if (splash != null)
          set_screen(splash);
        Commfuncs.start_checking_host(10);
        company = "Scan-N-Compare";
        product = "CSVCollector";
        AsyncTask<String, String, String> download_task = new Commfuncs.download_all_files_task();
        download_task.execute("ALL","","snc","11111");
      }
    }
    catch (Exception e)
    {
      // Any exception during startup is only logged; the app stays on whatever content was last
      // set.
      Log.e("ERROR","ERROR IN CODE: " + e.toString());
      e.printStackTrace();
    }
  } //end OnCreate

  @Override
  public void onDestroy()
  {
    // The RFID reader is released, monitoring stops and devmon is dropped so that a new activity
    // instance builds its own.
    if (rfid != null)
    {
      rfid.release();
    }
    if (dccmon != null)
    {
      dccmon.stop_monitor();
      dccmon = null;
    }
    // GPS updates stop with the activity; the next start's configuration load makes a new DCCLoc.
    if (dccloc != null)
    {
      dccloc.lm.removeUpdates(dccloc.ll);
      dccloc = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Pause and resume are forwarded only to readers that report is_tsl_reader(); other readers
    // keep running across pauses.
    if (rfid != null)
    {
      if (rfid.is_tsl_reader())
        rfid.onPause();
    }
  }
  @Override
  protected void onResume()
  {
    super.onResume();
    if (rfid != null)
    {
      if (rfid.is_tsl_reader())
        rfid.onResume();
    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The menu is kept so that Clientfuncs.setup_options_menu can change its items; returning
    // false hides it, which is how LOGIN and MAIN MENU show no options menu.
    DCCClientActivity.mainmenu = menu;
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return DCCClientActivity.android_show_options_menu;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    // setup_options_menu runs every time the menu is about to open, so items follow admin_mode and
    // the current data.
    Clientfuncs.setup_options_menu();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Items either build or reuse a Screens object: those built with a true last argument are
    // dialogs shown over the current screen with dlg.show(), and the rest replace it with
    // set_screen.
    switch (item.getItemId())
    {
      case R.id.admin:
      {
        // Entering admin mode asks for a password in a dialog; leaving it only clears the flag and
        // refreshes the menu items.
        if (DCCClientActivity.admin_mode == false)
        {
          enteradmin = new Screens(DCCClientActivity.app, "Admin Password", "ADMIN", null, null,true);
          enteradmin.dlg.show();
        }
        else
        {
          DCCClientActivity.admin_mode = false;
          Clientfuncs.setup_options_menu();
        }//end if
        break;
      }
      case R.id.adminprovision:
      {
        // The provisioning screen is built once and reused, and exit_after_provision is set before
        // it is shown.
        if (prov == null)
          prov = new Screens(DCCClientActivity.app, "Provision", "Prov", null, null,false);
        DCCClientActivity.exit_after_provision = true;
        set_screen(prov);
        break;
      }
      case R.id.adminselecthost:
      {
        // The current screen is kept in returnscreen so that BACK from SELECTHOST returns to it
        // rather than to the main menu.
        returnscreen = curr_scr;
        if (selecthost == null)
          selecthost = new Screens(DCCClientActivity.app, "Select Host", "SELECTHOST", null, null,false);
        set_screen(selecthost);
        break;
      }
      case R.id.adminviewimagefiles:
      {
        viewfiles = null;
        viewfiles = new Screens(DCCClientActivity.app, "Images", "DATAREVIEW-IMGFILES", null, null,true);
        viewfiles.dlg.setTitle("Image Files");
        viewfiles.dlg.show();
        break;
      }
      case R.id.adminxmit:
      {
        // Admin transmit acts only with an open transaction that has collected rows. Missing
        // required signatures are filled with blanks, then exit_screen runs the same path as a
        // BACK press without complete-and-send.
        if (DCCClientActivity.current_transaction_index > -1)
        {
          if (DCCClientActivity.collected_db.get_row_count() > 0)
          {
            if (transaction_data[current_transaction_index].signature_required == true) //Wants to send and hasn't collected all the signatures?
              transaction_data[current_transaction_index].fill_in_no_signatures();

            DCCClientActivity.exit_screen(false, false);
          }
        }
        break;
      }
      case R.id.clear:
      {
        if (collected_db != null)
        {
          if (collected_db.get_row_count() > 0)
          {
            // Clearing scans needs confirmation; Yes empties collected_db, resets the screen and
            // both scan counters and refreshes the menu.
            new AlertDialog.Builder(this).setTitle("CLEAR ALL DATA").setMessage("Do you really want to clear the scanned data?").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                DCCClientActivity.collected_db.clear();
                DCCClientActivity.curr_scr.reset();
                DCCClientActivity.curr_scr.set_status_text("All scans cleared!");
                DCCClientActivity.collected_db.bad_scans = 0;
                DCCClientActivity.collected_db.good_scans = 0;
                Clientfuncs.setup_options_menu();
              }//end onClick
            }).show();//end positive button handler
          }//end if
        }//end if
        break;
      }//end case
      case R.id.configuration:
      {
        String filestorage = "";
        // The storage default is the external storage folder, or the data folder when no state is
        // reported. FileName defaults to a pattern with [Year], [Month] and [Day] placeholders,
        // and values already stored are kept.
        if (Environment.getExternalStorageState() == null)
        {
          filestorage = Environment.getDataDirectory().toString();
        }
        else
          filestorage = Environment.getExternalStorageDirectory().toString();
        if (prefs.getString(app_preference_names[0], "").equalsIgnoreCase(""))
        {
          SharedPreferences.Editor spe = prefs.edit();
          spe.putString(app_preference_names[0], filestorage);
          spe.commit();
        }//end if
        if (prefs.getString(app_preference_names[1], "").equalsIgnoreCase(""))
        {
          SharedPreferences.Editor spe = prefs.edit();
          spe.putString(app_preference_names[1], "Inventory-[Year]-[Month]-[Day].csv");
          spe.commit();
        }//end if
        if (config == null)
          config = new Screens(DCCClientActivity.app, "Configuration", "CONFIG", null, null,true);
        // curr_scr is pointed at the config dialog without calling set_screen, so display,
        // save_screen and the transaction index stay as they were.
        curr_scr = config;
        curr_scr.dlg.show();
        break;
      }
      case R.id.help:
      {
        if (helppage == null)
          helppage = new Screens(DCCClientActivity.app, "Help", "WEBPAGE", null, null, false);
        // The help address is the selected host string followed by the app label and "_Help.htm",
        // for example host "H/" and label "App" give "H/App_Help.htm".
        helppage.set_value("Help", DCCClientActivity.selected_host + getApplicationInfo().loadLabel(getPackageManager()).toString() + "_Help.htm");
        set_screen(helppage);
        break;
      }
      case R.id.printmanager:
      {
        print_manager = null;
        print_manager = new Screens(DCCClientActivity.app, "Printer Manager", "PRINT_MANAGER", null, null,true);
        // Bluetooth discovery callbacks are tied to the newly built print manager only when
        // Bluetooth printers exist.
        if (bt_printers_exist)
        {
          prn_mgr.bt_utils.setOnBluetoothEndDiscoverListener(print_manager.bt_end_discover);
          prn_mgr.bt_utils.setOnBluetoothStartDiscoverListener(print_manager.bt_start_discover);
        }//end if
        print_manager.dlg.show();
        break;
      }
      case R.id.reprint:
      {
        try
        {
          // Reprint sends the last print stream raw to the selected printer and waits for it; a
          // non-empty errs list reports "!Print Error!", and an exception such as a missing
          // selected printer goes to deverr and the status line.
          prn_mgr.selected_printer.print(DCCClientActivity.activity, DCCClientActivity.app, "RAW", prn_mgr.last_print_stream, false);
          prn_mgr.selected_printer.wait_for_print();
          if (prn_mgr.selected_printer.errs.size() > 0)
            curr_scr.set_status_text("!Print Error!");
          else
            curr_scr.set_status_text(prn_mgr.selected_printer.result_message);
        }//end try
        catch (Exception e)
        {
          deverr("print label","Print Error",e);
          curr_scr.set_status_text("Print Error (Exception Logged:" + e.getMessage());
        }//end catch
        break;
      }
      case R.id.reset:
      {
        // Reset needs an open transaction and a collected_db: it zeroes the counters, clears field
        // data, marks the transaction as first and drops the cached transaction screens before
        // showing the splash screen.
        collected_db.bad_scans = 0;
        collected_db.good_scans = 0;
        transaction_data[current_transaction_index].clear_field_data();
        transaction[current_transaction_index].first_transaction=true;
        DCCClientActivity.trx_screens.clear();
        DCCClientActivity.set_screen(splash);
        //--------------------- Now download all files again ---------------------------------
        new Commfuncs.download_all_files_task().execute("ALL", "", "snc", "11111");
        break;
      }
        case R.id.scantest:
        {
          if (scantest == null)
            scantest = new Screens(DCCClientActivity.app, "Barcode Test Scans", "SCANTEST", null, null,true);
          // The soft keyboard stays hidden while the test dialog's Editor field takes focus to
          // receive scans.
          getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          scantest.dlg.show();
          scantest.set_control("Editor","FOCUS");
          break;
        }
        case R.id.sysinfo:
        {
          Screens s = new Screens(DCCClientActivity.app, "System Information", "SYSINFO", null, null,true);
          s.dlg.show();
          break;
        }
      case R.id.transmit:
      {
        // Transmit starts only when transaction files, saved images or SQL transaction files are
        // waiting, and the SHOWRESULTS argument is passed to the task.
        if ((Clientfuncs.get_num_trxfiles_on_device() > 0) ||
            (Clientfuncs.get_num_images_saved() > 0) ||
            (Clientfuncs.get_num_sqltrxfiles_on_device() > 0))
        {
          new Commfuncs.xmit_all_files_task().execute("SHOWRESULTS");
        }
        break;
      }
      case R.id.viewcollecteddb:
      {
        datareview_collecteddb = null;
        datareview_collecteddb = new Screens(DCCClientActivity.app, "Scans", "DATAREVIEW-COLLECTEDDB", null, null,true);
        datareview_collecteddb.dlg.setTitle("Scanned Items");
        datareview_collecteddb.update_data_views();
        datareview_collecteddb.dlg.show();
        break;
      }
      case R.id.viewmemdb:
      {
        // The dialog title is the transaction's source-file search field plus "s", for example
        // "Part" gives "Parts", or "Items" when there is no field; the dialog is reused, with its
        // search filters cleared before the refresh.
        String name="";
        name = "Items";
        if (transaction[current_transaction_index].source_file_search_field.length() > 0)
        {
          name = transaction[current_transaction_index].source_file_search_field + "s";
        }
        if (datareview_memdb == null)
          datareview_memdb = new Screens(DCCClientActivity.app, name, "DATAREVIEW-MEMDB", null, null,true);
        datareview_memdb.memdb_search_fields = null;
        datareview_memdb.memdb_search_values = null;
        datareview_memdb.dlg.setTitle(name);
        datareview_memdb.update_data_views();
        datareview_memdb.dlg.show();
        break;
      }
      case R.id.vieworderdb:
      {
        // The order dialog is built once and refreshed each time it opens.
        if (datareview_orderdb == null)
          datareview_orderdb = new Screens(DCCClientActivity.app, "Items", "DATAREVIEW-ORDERDB", null, null,true);
        datareview_orderdb.dlg.setTitle("Order");
        datareview_orderdb.update_data_views();
        datareview_orderdb.dlg.show();
      }
      break;
    }
    // Every handled item still reaches the base class, whose result is returned.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed()
  {
    //Check to see if we are on the map - go back if so
    if (((String) display.getTag()).equalsIgnoreCase("MAP") == true)
    {
      // Leaving the map restores the screen saved before it, reloads its data and lets GPS updates
      // change it again; the display tag is cast to String, so every screen needs a String tag.
      restore_screen(save_screen);
      curr_scr.restore_screen_data();
      curr_scr.clear_to_update_gps = true;
      return;
    }
    //Check to see if we are on a screen associated with a transaction
    if (((String) display.getTag()).startsWith("TRX"))
    {
      //check if transaction requires the user to complete the transaction manually and if so pop up the dlg to ask them
      if (transaction_data[current_transaction_index].get_env_var("prompt_send_resume").equalsIgnoreCase("True"))
      {
        // With prompt_send_resume set and rows collected, BACK asks first: No leaves the user on
        // the screen, Yes runs exit_screen without complete-and-send, which posts the data. The
        // return stops the default exit below.
        if (collected_db != null)
        {
          if (collected_db.get_row_count() > 0)
          {
            new AlertDialog.Builder(this).setTitle("COMPLETE AND SEND").setMessage("Do you want to complete and send your scanned " + Clientfuncs.get_item_name(true) + "?").setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
            }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                exit_screen(false,false);
              }
            }).show();
            return;
          }//end if
        }//end if
      }//end if
    }//end if
    //If the transaction has a complete button, leave the screen and keep the collected data on the device
    if (current_transaction_index > -1)
    {
      // complete_and_send true sends exit_screen past the posting checks into the backup block,
      // which writes the data and screen values to disk and then leaves.
      if (transaction[current_transaction_index].complete_button_present == true)
        exit_screen(true, false);
      else
        exit_screen(false, false);
    }
    else
      exit_screen(false, false);
  }

  public static  String post_and_send()
  {
    // Posts the current transaction and shows the result; on "!" it returns the error and changes
    // nothing else. Otherwise it starts sending transaction files unless the action is savetofile,
    // and returns "OK".
    String result = "";
    result = Clientfuncs.post();
    curr_scr.set_status_text(result);
    if (result.startsWith("!"))
      return result;
    if (transaction[current_transaction_index].action != Clientfuncs.transaction_action.savetofile)
    {
      if (Clientfuncs.get_num_trxfiles_on_device() > 0)
      {
        new Commfuncs.xmit_all_files_task().execute("Doit");
      }
    }
    else
      curr_scr.set_status_text("Transaction saved to device!");
    return "OK";
  }
  /**
   * Leaves the current screen according to the display tag. MENU, PROV and SPLASH end the process;
   * LOGIN and SELECTHOST go to returnscreen or the main menu; CUSTMENU logs out; TRX screens run
   * the order, image and signature checks, then post or back up and move to return_to or tmenu;
   * Help restores save_screen. complete_and_send true means back up rather than post, and
   * hide_dialog true skips the complete-and-send prompt.
   */
  public static void exit_screen(boolean complete_and_send, boolean hide_dialog)
  {
    String s = display.getTag().toString();
    if (((String) display.getTag()).equalsIgnoreCase("MENU") || ((String) display.getTag()).equalsIgnoreCase("PROV") || ((String) display.getTag()).equalsIgnoreCase("SPLASH") == true)
    {
      // The orientation saved in onCreate is restored before the process ends.
      activity.setRequestedOrientation(DCCClientActivity.saved_orientation);
      System.exit(0);
    }
    if (s.equalsIgnoreCase("LOGIN") || s.equalsIgnoreCase("SELECTHOST"))
    {
      // With skip_main_menu the login screen is the first screen, so BACK there ends the app
      // instead of opening a menu.
      if ((DCCClientActivity.skip_main_menu == true) && (s.equalsIgnoreCase("LOGIN")))
        System.exit(0);

      if (returnscreen == null)
      {
        if (menu == null)
          menu = new Screens(DCCClientActivity.app, "Main Menu", "Menu", null, null, false);
        set_screen(menu);
      }
      else
      {
        set_screen(returnscreen);
        returnscreen = null;
      }
    }
    else
    {
      if (((String) display.getTag()).equalsIgnoreCase("CUSTMENU") == true)
      {
        // Leaving the custom menu logs out; with both skip_main_menu and autologin there is
        // nothing to return to, so the process ends, otherwise autologin goes to the main menu and
        // others to login.
        Clientfuncs.clean_for_log_out();
        if ((skip_main_menu == true) && (autologin == true))
          System.exit(0);
        if (DCCClientActivity.autologin)
        {
          if (menu == null)
            menu = new Screens(DCCClientActivity.app, "Main Menu", "Menu", null, null, false);
          set_screen(menu);
        }
        else
        {
          if (DCCClientActivity.login == null)
            DCCClientActivity.login = new Screens(DCCClientActivity.app, "Login", "Login", null, null, false);
          set_screen(DCCClientActivity.login);
        }
      }//end if
      else
      {
        if (((String) display.getTag()).startsWith("TRX"))
        {
          if (Clientfuncs.is_batch_trx(current_transaction_index) == true)
          {
            // The checks below run only for batch transactions with collected rows when
            // complete-and-send was not requested.
            if (collected_db != null)
            {
              //check to see if complete was pressed
              if ((collected_db.get_row_count() > 0) && (complete_and_send == false))
              {
                //check orderdb for incomplete order
                if ((order != null) && (order.status().startsWith("Stat:Open")))
                {
                  //----------------------- Check Order Var to see if variance allowed globally---------------------
                  String allow_order_variance = transaction_data[current_transaction_index].get_env_var("allow_order_variance");
                  // A non-empty allow_order_variance variable turns on variance for the open
                  // order, whatever the order held before.
                  if (allow_order_variance.isEmpty() == false)
                  {
                    order.allow_order_variance = true;
                    Clientfuncs.get_field_num(allow_order_variance);
                  }
                  //------------------------------------------------------------------------------------------------
                  if ((order.allow_order_variance == false) || (trxdata().get_env_var("Orderques").length() > 0))
                  {
                    //---------------- Variance is not allowed, ask the user if they want to save the file that is complete and send back to host ---------
                    if (trxdata().get_env_var("Orderques").length() > 0)
                    {
                      // With Orderques set, an open order prompts Save, Cancel or Clear, and the
                      // return below keeps the screen until a button navigates. Save writes the
                      // order status to out_dir, for example a file name "ORD1" gives
                      // "ORD1-status.csv", plus "ORD1-scans.csv" when variance is off; when
                      // variance is on it posts and sends instead.
                      AlertDialog.Builder build = new AlertDialog.Builder(app);
                      build.setTitle("ORDER NOT COMPLETE!");
                      build.setPositiveButton("Save", new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          dialog.dismiss();
                          //------------------- Save the collectedDB to a file -------------------------------------------------------
                          String save_file_name = Clientfuncs.get_order_filename(trxdata().get_env_var("Orderques"));
                          order.save_to_disk(DCCClientActivity.out_dir + save_file_name + "-status.csv");
                          if (order.allow_order_variance == false)
                            DCCClientActivity.collected_db.save_to(DCCClientActivity.out_dir + save_file_name + "-scans.csv", false, true);
                          else
                          {
                            if (post_and_send().startsWith("!")) //will post and force send aka complete and send
                              return; // a failed post keeps the scans on the screen with its error
                          }
                          //---------------------------- Clean up -------------------------------------------------------------------
                          collected_db = null;
                          // The out_dir upload starts without waiting; the timer from init_classes
                          // would also pick these files up within 10,000 ms.
                          new Commfuncs.xmit_out_dir_task().execute();
                          current_transaction_index = -1;
                          order = null;
                          set_screen(DCCClientActivity.tmenu);
                        }
                      });
                      build.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          dialog.dismiss();
                        }
                      });
                      build.setNeutralButton("Clear", new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          dialog.dismiss();
                          // Clear needs a second confirmation; Yes drops pictures, signatures,
                          // collected_db and the order and goes to tmenu, and No only closes the
                          // dialog.
                          AlertDialog.Builder build2 = new AlertDialog.Builder(DCCClientActivity.app);
                          build2.setTitle("ARE YOU SURE?");
                          build2.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                          {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                              //---- Dump vars -------------------------------------
                              transaction_data[current_transaction_index].clear_pics_and_sigs();
                              DCCClientActivity.curr_scr.set_status_text(Clientfuncs.get_item_name(true) + " Cleared!");
                              current_transaction_index = -1;
                              collected_db = null;
                              order = null;
                              set_screen(DCCClientActivity.tmenu);
                            }
                          });
                          build2.setNegativeButton("No", new DialogInterface.OnClickListener()
                          {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                              dialog.dismiss();
                            }
                          });
                          build2.show();
                        }
                      });
                      AlertDialog alert = build.create();
                      alert.show();
                      return;
                    }
                    else
                    {
                      //No file to write to - no way to write collecteddb to a file without an input file that has filename in it? -> warn user and dump vars
                      if (exit_tries == 0)
                      {
                        // Without Orderques there is no file name to save the order under, so the
                        // first BACK beeps and warns and the second clears the collected data and
                        // returns to tmenu.
                        DCCClientActivity.sounds.error_beep.start();
                        curr_scr.set_status_text("!Order not complete! Pressing BACK again will exit and clear all " + Clientfuncs.get_item_name(true) + "!");
                        exit_tries++;
                        return;
                      }
                      if (exit_tries == 1)
                      {
                        //---- Dump vars -------------------------------------
                        transaction_data[current_transaction_index].clear_pics_and_sigs();
                        curr_scr.set_status_text(Clientfuncs.get_item_name(true) + " Cleared!");
                        current_transaction_index = -1;
                        collected_db = null;
                        order = null;
                        set_screen(tmenu);
                        return;
                      }
                    }//end if
                  }//end if
                  else
                  {
                    //---------------- Variance is allowed, add the missing order items ---------
                    String[] underage = order.get_underage();
                    // With variance allowed, the missing order items are added only when
                    // get_underage returns more than one element.
                    if ((underage != null) && (underage.length > 1))
                      Clientfuncs.add_underage(underage);
                  }
                }//end if
                //-------------------------- Check Image Validation ----------------------------------------------
                String result = transaction_data[current_transaction_index].confirm_all_images();
                if (result.startsWith("!"))   //Image is required but none are found and/or saved
                {
                  if (exit_tries == 0)
                  {
                    curr_scr.set_status_text("!Image(s) REQUIRED! Press BACK AGAIN to exit and clear all collected data OR get pic(s)!");
                    exit_tries++;
                    return;
                  }
                  if (exit_tries == 1)
                  {
                    //---- Dump vars -------------------------------------
                    transaction_data[current_transaction_index].clear_pics_and_sigs();
                    current_transaction_index = -1;
                    collected_db = null;
                    order = null;
                    set_screen(tmenu);
                    return;
                  }
                } //end if
                //--- Check Signatures if they are required --------------------------------------------------------
                result = transaction_data[current_transaction_index].confirm_all_signatures();
                // Because result is replaced by fill_in_no_signatures' return value, a "!" from
                // filling in blanks is also handled as an unsigned form below.
                if (result.startsWith("!Missing Signatures!"))  //Signature is required but were not/none found
                {
                    result = transaction_data[current_transaction_index].fill_in_no_signatures();  //No signature field exists on the form, just add empty transmit field
                }
                if (result.startsWith("!"))   //Sig field exists but has not been signed
                {
                  //check to see if this is a manually completed transaction
                  if ((transaction_data[current_transaction_index].is_manually_completed() == true) && (transaction_data[current_transaction_index].is_backing_up() == true))
                  {
                    // A manually completed transaction that is backing up is not blocked by
                    // missing signatures: it is saved to disk and kept in trx_save, so the next
                    // set_screen of it brings it back.
                    Clientfuncs.backup_trx_to_disk();
                    trx_save = curr_scr;
                    curr_scr.set_status_text("!Signature(s) are missing!");
                    current_transaction_index = -1;
                    collected_db = null;
                    order = null;
                    set_screen(tmenu);
                    return;
                  }
                  // Other transactions with unsigned signature fields follow the two-press rule:
                  // warn first, then clear and return to tmenu.
                  if (exit_tries == 0)
                  {
                    curr_scr.set_status_text("!Signature REQUIRED! Press BACK AGAIN to exit and clear all collected data OR get signature!");
                    exit_tries++;
                    return;
                  }
                  if (exit_tries == 1)
                  {
                    //---- Dump vars -------------------------------------
                    transaction_data[current_transaction_index].clear_pics_and_sigs();
                    current_transaction_index = -1;
                    collected_db = null;
                    order = null;
                    set_screen(tmenu);
                    return;
                  }
                } //end if
                  //--------------------------Check to see if we can backup the collecteddb if a manually-completed transaction and the user hasn't
                  //------------------------decided to complete the transaction already
                if ((transaction_data[current_transaction_index].is_manually_completed() == true) &&
                    (transaction_data[current_transaction_index].is_backing_up() == true) &&
                    (hide_dialog == false))
                {
                  // For manually completed, backing-up transactions, the user is asked whether to
                  // complete and send. No leaves everything in place, and Yes posts, sends unless
                  // the action is savetofile, keeps the screen in trx_save and goes to tmenu.
                  sounds.attention.start();
                  new AlertDialog.Builder(app).setTitle("Complete and Send Data").setMessage("Do you wish to complete and send all of your data?").setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                  }).setPositiveButton(R.string.completeandsend, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                      // A failed post keeps the user on the transaction with the error shown.
                      String resp = Clientfuncs.post();
                      if (resp.startsWith("!"))
                      {
                        curr_scr.set_status_text(resp);
                        return;
                      }
                      if (transaction[current_transaction_index].action != Clientfuncs.transaction_action.savetofile)
                      {
                        if (Clientfuncs.get_num_trxfiles_on_device() > 0)
                        {
                          new Commfuncs.xmit_all_files_task().execute("Doit");
                        }
                      }
                      else
                        curr_scr.set_status_text("Transaction saved to device!");
                      trx_save = curr_scr;
                      current_transaction_index = -1;
                      collected_db = null;
                      order = null;
                      set_screen(tmenu);
                    }//end onclick
                  }).show();//end positive button handler

                  return; //This exits the batch_trx handling because the below code will be executed on exit
                }//end if
                 //Just post it and worry about offloading and deleting the file(s) from the directory. Fail and we can xmit and offload the file(s)
                String resp = Clientfuncs.post();
                curr_scr.set_status_text(resp);
                if (resp.startsWith("!"))
                  return;
                if (transaction[current_transaction_index].action != Clientfuncs.transaction_action.savetofile)
                {
                  if (Clientfuncs.get_num_trxfiles_on_device() > 0)
                  {
                    new Commfuncs.xmit_all_files_task().execute("Doit");
                  }
                }
                else
                  curr_scr.set_status_text("Transaction saved to device!");

                // The two single-purpose flavors end the process once their one transaction has
                // posted.
                if (is_scanncompare() || is_express_inventory())
                {
                  activity.setRequestedOrientation(DCCClientActivity.saved_orientation);
                  System.exit(0);
                }
              }//end if
            }//end if
          }//end if
          //--------------------------- Save the transaction to disk if backing up -------------------------------------------
          if (Clientfuncs.is_batch_trx(current_transaction_index) == true)
          {
            if (collected_db != null)
            {
              // Complete-and-send backs up collected_db and writes the screen values to
              // "<transaction name>_Screen.scr", the file set_screen reads back for batch
              // transactions that back up to disk.
              if ((collected_db.get_row_count() > 0) && (complete_and_send == true))
              {
                Clientfuncs.backup_trx_to_disk();
                curr_scr.save_screen_values_and_control_states_todisk(transaction[current_transaction_index].name + "_Screen.scr");
                curr_scr.set_status_text("Data Saved to Device!");
              }//end if
            }//end if
          }//end if
          // The RFID reader is released whenever a transaction screen is left, so the next
          // transaction must set it up again.
          if (rfid != null)
          {
            rfid.release();
            rfid = null;
          }//end if

          // The index is reset before the next screen is shown, so set_screen then takes the index
          // from that screen.
          current_transaction_index = -1;
          if ((is_express_inventory() || is_scanncompare()))
          {
            activity.setRequestedOrientation(DCCClientActivity.saved_orientation);
            System.exit(0);
          }
          // A pending return_to screen takes precedence over tmenu and is used only once.
          if (return_to != null)
          {
            curr_scr = return_to;
            return_to = null;
            set_screen(curr_scr);
          }
          else
            set_screen(tmenu);
        }
        else
        {
          // Outside transactions and the named menus, BACK acts only on the Help screen; on any
          // other screen it does nothing.
          if (curr_scr.screen_name.equalsIgnoreCase("Help") == true)
          {
            restore_screen(save_screen);
          }//end if
        } //end if
      }//end if
    }//end if
  }

  private Object getStringArray(int topic_data_ide_default_host_list)
  {
    return null;
  }

 }//end class
