/*
 * Moves data between the handheld client and its HTTP host, which is reached at selected_host, and
 * keeps each company's files under a product/company folder. Static helpers send GET, PUT and
 * DELETE requests with HttpURLConnection. They return results as strings, where a leading "!"
 * marks an error, and callers check that prefix before going on. The AsyncTask subclasses call
 * these helpers off the UI thread, usually after is_host_up, then update progress dialogs, alerts
 * and the current screen in onPostExecute. State is shared through static fields inherited from
 * DCCClientActivity, such as curr_scr, local_storage, company, the transaction arrays and memdb.
 */
package com.lanlavo.std_client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lanlavo.upcfinder.upc_info;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

///////////////////////////////////////
//   COMMFUNS CLASS
///////////////////////////////////////
public class Commfuncs extends DCCClientActivity {

    //   refreshes the device status text of the current screen
    public static Runnable updater = new Runnable() {
        @Override
        public void run() {
            // curr_scr is tested first because the runnable can be posted while no screen is
            // current, and dereferencing it then would throw.
            if (curr_scr != null) {
                curr_scr.set_device_status_text(Clientfuncs.get_device_status_string());
            }
        }
    };

    /**
     * Returns null on a non-200 status, an empty body or any exception, after logging an event
     * through dccmon for the status and exception cases. The dir argument plays no part in the
     * request, because the whole URL comes from ip_address.
     */
    public static Map<String, String> get_remote_dir(String ip_address, String dir) {
        ArrayList<String> errs = new ArrayList<>();
        ArrayList<String> trxs = new ArrayList<>();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        Map<String, String> answer = new HashMap<String, String>();
        String remote_listing = "";
        //   Fetch the html directory listing at the given url and map each file name to "date,size"
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        URL url = null;
        try {
            // Only spaces are escaped, so a host path such as "Prod A/Co" becomes "Prod%20A/Co";
            // other characters are passed through as they are.
            url = new URL(ip_address.replace(" ", "%20"));
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("GET");
            urlc.setConnectTimeout(5000);
            urlc.connect();
            String ret_msg = urlc.getResponseMessage();
            // The reason phrase is read before the status check so that it can go into the logged
            // event, for example "Not Found" for a 404.
            if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                urlc.disconnect();
                dccmon.add_event(dccmon.CODE_ERROR, "Remote Dir ERROR!", "Could not get remote DIR: REturn Code:" + ret_msg);
                return null;
            }
            InputStream buffer = urlc.getInputStream();
            // The body is copied in 2048-byte chunks into an in-memory buffer until read returns
            // -1, so the whole listing is held in memory before any parsing.
            byte[] data = new byte[2048];
            int nRead;
            while ((nRead = buffer.read(data, 0, data.length)) != -1) {
                result.write(data, 0, nRead);
            }
            buffer.close();
            urlc.disconnect();
            if (result.size() == 0) {
                return null;
            }
            // The bytes are decoded with the platform default charset. If either <pre> tag is
            // absent, the substring on the next line throws and the catch returns null.
            String str = new String(result.toByteArray());
            // this assumes a <pre> block holds the directory list.   It only parses that part of the returned data
            remote_listing = str.substring(str.indexOf("<pre>") + 5, str.indexOf("</pre>"));
            String recs[] = remote_listing.split("<br>");
            String date_txt = "";
            String bytes = "";
            String file = "";
            int cursor = 0;
            for (int i = 0; i < (recs.length); i++) {
                // A listing line looks like "<date>  9:15 AM        1024 <A HREF=...>a.csv</A>".
                // Lines without " AM " or " PM " (headers, parent links) are skipped.
                if (recs[i].indexOf(" AM ") != -1 || recs[i].indexOf(" PM ") != -1) {   //  Skip non-file listings
                    // If a line holds both " AM " and " PM " (for example in a file name), the PM
                    // branch runs second and its positions win.
                    if (recs[i].indexOf(" AM ") > -1) {
                        // The +3 keeps "AM" in the date text, while cursor moves 4 past the match
                        // so that it starts just after the trailing space.
                        date_txt = recs[i].substring(0, recs[i].indexOf(" AM ") + 3).trim();
                        cursor = recs[i].indexOf(" AM ") + 4;
                    }
                    if (recs[i].indexOf(" PM ") > -1) {
                        date_txt = recs[i].substring(0, recs[i].indexOf(" PM ") + 3).trim();
                        cursor = recs[i].indexOf(" PM ") + 4;
                    }
                    // Double spaces are collapsed so the date text matches the "M/d/yyyy hh:mm a"
                    // pattern that download_all_files_task parses, e.g. "<date>  9:15 AM" becomes
                    // "<date> 9:15 AM".
                    date_txt = date_txt.replace("  ", " ");
                    // The size column lies between the time and the anchor. Folder rows carry
                    // "<dir>" there and are stored as "DIR"; file rows are trimmed, e.g. "
                    // 1024 " becomes "1024".
                    bytes = recs[i].substring(cursor, recs[i].indexOf("<A"));
                    if (bytes.toUpperCase().contains("DIR")) {
                        bytes = "DIR";
                    } else {
                        bytes = bytes.trim();
                    }
                    if (recs[i].indexOf("\">") > -1) {
                        // The name is the anchor text between the end of the HREF attribute and
                        // "</A>", e.g. "a.csv" in the example line.
                        file = recs[i].substring(recs[i].indexOf("\">") + 2, recs[i].indexOf("</A>"));
                    }
                    // The value becomes e.g. "<date> 9:15 AM,1024"; callers split it at the first
                    // comma. A repeated name replaces the earlier entry.
                    answer.put(file, date_txt + "," + bytes);
                }
            }
            return answer;
        } catch (Exception ex) {
            dccmon.add_event(dccmon.CODE_ERROR, "Remote Dir EXCEPTION!", "EXCEPTION:" + ex.getMessage());
            return null;
        }
    }

    /**
     * Sends an HTTP DELETE to ip_address + filename. The result is "DELETED <escaped name>" on a
     * 200 status and "!ERROR:" plus the reason phrase otherwise; only 200 counts as success.
     */
    public static String delete_remote_file(String ip_address, String filename) {
        try {
            // The name is escaped before it is appended to the URL, so the success text also shows
            // %20 in place of spaces.
            filename = filename.replace(" ", "%20");
            URL url = new URL(ip_address.replace(" ", "%20") + filename);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("DELETE");
            urlc.setConnectTimeout(5000);
            urlc.connect();
            String ret_msg = urlc.getResponseMessage();
            if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                urlc.disconnect();
                return "!ERROR:" + ret_msg;
            } else {
                urlc.disconnect();
            }
            return "DELETED " + filename;
        } catch (Exception ex) {
            deverr("get_bin_file", "", ex);
            return "!ERROR:" + ex.getMessage();
        }
    }

    /**
     * Downloads ip_address + filename and returns the body split into CRLF lines. On failure it
     * returns a one-element array whose text starts with "!ERROR:". When local_dest is non-empty,
     * the raw bytes are also written either to local_dest, or when encrypt is set to local_dest +
     * filename + ".enc" as IV followed by AES ciphertext.
     */
    public static String[] get_bin_file(String ip_address, String filename, String local_dest, boolean encrypt) {
        ArrayList<String> errs = new ArrayList<>();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            // filename is escaped before use, so the encrypted output path also contains %20 where
            // the name had spaces.
            filename = filename.replace(" ", "%20");
            URL url = new URL(ip_address.replace(" ", "%20") + filename);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("GET");
            urlc.setConnectTimeout(5000);
            // Both connect and read are limited to 5 seconds. A slow host therefore surfaces as an
            // exception message rather than a hang.
            urlc.setReadTimeout(5000);
            urlc.connect();
            String ret_msg = urlc.getResponseMessage();
            // A 404 yields "!ERROR:Not Found" built from the reason phrase; download_order
            // compares against exactly that text.
            if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                urlc.disconnect();
                return new String[]{"!ERROR:" + ret_msg};
            }
            InputStream buffer = urlc.getInputStream();
            byte[] data = new byte[2048];
            int nRead;
            while ((nRead = buffer.read(data, 0, data.length)) != -1) {
                result.write(data, 0, nRead);
            }
            buffer.close();
            urlc.disconnect();
            // An empty body counts as an error, so callers never get an empty array from a
            // successful request.
            if (result.size() == 0) {
                return new String[]{"!ERROR: No data in file:" + local_dest};
            }
            String text = new String(result.toByteArray());
            //   Save file
            String recs[] = text.split("\r\n");
            // A null or empty local_dest skips saving, which lets callers such as
            // read_client_version use this method as a plain fetch.
            if (local_dest != null && !local_dest.equals("")) {
                if (encrypt) {
                    //   Save encrypted data (IV first, then the AES encrypted content)
                    File file = new File(local_dest + filename + ".enc");
                    FileOutputStream fos = new FileOutputStream(file);
                    // The key is the first 16 bytes of the SHA-256 hash of Filefuncs.pass in
                    // UTF-8, which gives an AES-128 key that any reader must derive the same way.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.update(Filefuncs.pass.getBytes("UTF-8"));
                    byte[] keyBytes = new byte[16];
                    System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);
                    // The cipher and key are stored in shared static fields of Filefuncs, so later
                    // code using them sees this key and a cipher left in encrypt mode.
                    Filefuncs.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    Filefuncs.key = new SecretKeySpec(keyBytes, "AES");
                    // The IV is one block long (16 bytes for AES) and freshly random for each
                    // file. It is written unencrypted before the ciphertext, so a reader takes the
                    // first block as the IV and decrypts the rest.
                    byte[] iv = new byte[Filefuncs.cipher.getBlockSize()];
                    SecureRandom randomSecureRandom = new SecureRandom();
                    randomSecureRandom.nextBytes(iv);
                    IvParameterSpec ivParams = new IvParameterSpec(iv);
                    fos.write(iv);
                    Filefuncs.cipher.init(Cipher.ENCRYPT_MODE, Filefuncs.key, ivParams);
                    CipherOutputStream cipherOutputStream = new CipherOutputStream(fos, Filefuncs.cipher);
                    cipherOutputStream.write(result.toByteArray());
                    // Closing the CipherOutputStream writes the final padded block, which would
                    // otherwise be lost; the close also passes to fos.
                    cipherOutputStream.close();
                    fos.close();
                } else {
                    //   Save unencrypted data to file
                    File file = new File(local_dest);
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(result.toByteArray());
                    fos.close();
                }
            }
            // The CRLF lines are returned whether or not a copy was saved, so callers can parse
            // the content directly.
            return recs;
        } catch (Exception ex) {
            deverr("get_bin_file", "", ex);
            return new String[]{"!ERROR:" + ex.getMessage()};
        }
    }

    /**
     * Parses the first three fields of a get_file_listing record (date, time and AM/PM) with
     * "M/d/yyyy h:mm aa". Returns null when the name is not listed or when anything throws.
     */
    public static Date get_remote_file_date(String ip_address, String filename) {
        String[] fileinfo;
        SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:mm aa");
        try {
            Map<String, String[]> files = get_file_listing(ip_address);
            // get_file_listing never returns null; an exception there gives a map holding only an
            // "!ERROR" key, which misses every real file name here.
            if (files != null) {
                if (files.containsKey(filename)) {
                    fileinfo = files.get(filename);
                } else {
                    return null;
                }
                return df.parse(fileinfo[0] + " " + fileinfo[1] + " " + fileinfo[2]);
            }
        } catch (Exception ex) {
            Log.e("DCCERR", "COMMFUNCS>GET_REMOTE_FILE_DATE:" + ex.getMessage());
        }
        return null;
    }

    /**
     * The listing URL is built from selected_host, product and company. The HTML is converted to
     * plain text with Html.fromHtml, split into lines and then into single-space tokens, and only
     * lines with exactly five tokens are kept, keyed by the fifth.
     */
    public static Map<String, String[]> get_file_listing(String ip_address) {
        String[] dir_listing;
        Map<String, String[]> answer = new HashMap<String, String[]>();
        String cr = "\r\n";
        try {
            dir_listing = get_bin_file(
                    selected_host + product + "/" + company + "/", "", "", false);
            // The lines are re-joined with CRLF before conversion. Html.fromHtml drops the tags,
            // leaving rows such as "<date> 9:15 AM 1024 a.csv".
            final String formatted_data = Html.fromHtml(dcc.str.join(dir_listing, cr)).toString();
            final String fields[] = formatted_data.split("\n");
            for (int i = 0; i < fields.length; i++) {
                String[] rec = fields[i].split(" ");
                // A row like that becomes the key "a.csv" with the five tokens as its value. Rows
                // with padding that leaves empty tokens, names containing spaces, and error lines
                // such as "!ERROR:Not Found" (two tokens) are all dropped.
                if (rec.length == 5) {
                    answer.put(rec[4], rec);
                }
            }
        } catch (Exception ex) {
            // The exception message is returned under the "!ERROR" key with a "!" prefix, keeping
            // the usual error marker.
            answer.put("!ERROR", new String[]{"!" + ex.getMessage()});
            return answer;
        }
        return answer;
    }

    /**
     * Returns true only when the file is in the remote listing, exists at local_path + filename,
     * and shares the remote file's day, hour and minute and its byte length. Any exception returns
     * false.
     */
    public static boolean is_file_synced(String filename, String local_path, String ip_address) {
        Map<String, String> dirlist = new HashMap<String, String>();
        SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:mm aa");
        Date d2 = null;
        String[] fileinfo;
        try {
            Map<String, String[]> files = get_file_listing(ip_address);
            if (files.containsKey(filename)) {
                // A listed file with no local copy counts as unsynced, which makes callers fetch
                // it.
                File local_file = new File(local_path + filename);
                if (!local_file.exists()) {
                    return false;
                }
                Date d1 = new Date(local_file.lastModified());
                fileinfo = files.get(filename);
                // Remote records are (date, time, AM/PM, size, name), so indexes 0 to 2 form text
                // such as "<date> 9:15 AM" for the parser.
                d2 = df.parse(fileinfo[0] + " " + fileinfo[1] + " " + fileinfo[2]);
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                cal1.setTime(d1);
                cal2.setTime(d2);
                long len1 = local_file.length();
                long len2 = 0;
                // Folder entries show "<dir>" in place of a size, so their remote length stays 0
                // for the comparison below.
                if (!fileinfo[3].equalsIgnoreCase("<dir>")) {
                    len2 = Long.parseLong(fileinfo[3]);
                }
                //  not sure if we need to test if the file sizes match, but it does not hurt;
                cal1.setTimeZone(TimeZone.getTimeZone("CST"));
                // Both calendars are moved to the same zone after setTime, so their fields are
                // read on the same clock. Seconds are not compared because the listing only has
                // minute precision.
                cal2.setTimeZone(TimeZone.getTimeZone("CST"));
                int h1 = cal1.get(Calendar.HOUR);
                int m1 = cal1.get(Calendar.MINUTE);
                int h2 = cal2.get(Calendar.HOUR);
                int m2 = cal2.get(Calendar.MINUTE);
                boolean same_time = false;
                if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                        cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                        cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
                    // Calendar.HOUR is the 12-hour field (0 to 11). Equal hours here therefore
                    // mean the same position on the 12-hour clock, and the file lengths must match
                    // as well.
                    same_time = (cal1.get(Calendar.HOUR) == cal2.get(Calendar.HOUR) &&
                            cal1.get(Calendar.MINUTE) == cal2.get(Calendar.MINUTE) &&
                            (len2 == len1));
                } else {
                    same_time = false;
                }
                return (same_time);
            } else {
                return false;
            }
        } catch (Exception ex) {
            Log.e("DCCERR", "(COMMFUNCS>IS_FILE_SYNCED) EXCEPTION" + ex.getMessage());
            return false;
        }
    }

    /**
     * Uploads a local file by HTTP PUT to uri + the file's name, sending a Basic Authorization
     * header. A 200, 201 or 204 status returns "OK", any other status returns "!ERROR:" plus the
     * reason phrase, and exceptions return "!" plus the message.
     */
    public static String send_bin_file(String filename, String uri) {
        ArrayList<String> errs = new ArrayList<>();
        OutputStream out = null;
        HttpURLConnection urlc = null;
        try {
            // The whole file is read into memory first and written as a single body, so memory use
            // grows with the file size.
            byte[] file_bytes = Filefuncs.read_file_to_bytes(filename);
            //   "dest" is the name part without path or URI data in it
            String dest = filename.substring(filename.lastIndexOf("/") + 1);
            dest = dest.replace(" ", "%20");
            uri = uri.replaceAll(" ", "%20");
            URL url = new URL(uri + dest);
            urlc = (HttpURLConnection) url.openConnection();
            String usrpass = "<USERNAME>:<PASSWORD>";
            // NO_WRAP keeps the Base64 text on one line; a line break inside the header value
            // would corrupt the request.
            String basicAuth = "Basic " + Base64.encodeToString(usrpass.getBytes(), Base64.NO_WRAP);
            urlc.setRequestProperty("Authorization", basicAuth);
            urlc.setRequestMethod("PUT");
            // setDoOutput(true) is needed before getOutputStream can supply a request body for the
            // PUT.
            urlc.setDoOutput(true);
            urlc.setConnectTimeout(5000);
            urlc.connect();
            out = urlc.getOutputStream();
            out.write(file_bytes);
            out.close();
            // Reading the reason phrase after the body is closed completes the exchange and
            // fetches the server's status line.
            String ret_msg = urlc.getResponseMessage();
            int code = urlc.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED &&
                    code != HttpURLConnection.HTTP_NO_CONTENT) {
                urlc.disconnect();
                return "!ERROR:" + ret_msg;
            }
            urlc.disconnect();
            return "OK";
        } catch (Exception ex) {
            try {
                // If closing the stream throws, that message is returned instead, and the
                // connection is left without a disconnect call.
                if (out != null) {
                    out.close();
                }
            } catch (Exception exx) {
                return "!" + exx.getMessage();
            }
            if (urlc != null) {
                urlc.disconnect();
            }
            return "!" + ex.getMessage();
        }
    }


    /**
     * Returns true when the Wi-Fi network info reports connected, or failing that the mobile one.
     * Every other path, including any exception such as a missing info object, returns false. The
     * network count that follows has no effect on the result.
     */
    public static boolean connected_to_network() {
        boolean connected = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isConnected = (activeNetwork.isConnected());
            if (!isConnected) {
                activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                isConnected = (activeNetwork.isConnected());
            }
            if (isConnected) {
                return true;
            }
            Network[] networks = cm.getAllNetworks();
            int network_count = 0;
            if (networks != null) {
                network_count = networks.length;
            }
        } catch (Exception ex) {
            return connected;
        }
        return connected;
    }

    /**
     * Starts a Timer whose first run is immediate and which then repeats every
     * interval_in_seconds, launching a check_host_task each time. A zero or negative interval
     * makes schedule throw, and that exception is only logged.
     */
    public static void start_checking_host(int interval_in_seconds) {
        try {
            pinger = new Timer();
            pinger.schedule(new TimerTask() {
                @Override
                public void run() {
                    // "Test" contains no "ALERT", so these periodic checks only refresh the device
                    // status text and never beep or set a status message.
                    new check_host_task().execute(new String[]{"Test"});
                }
            }, 0, interval_in_seconds * 1000);
        } catch (Exception ex) {
            Log.e("CODE ERR:", "start_checking_host-" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Needs a prior start_checking_host; with pinger null, the cancel call throws a
     * NullPointerException. Cancelling stops future runs of the timer, but tasks already launched
     * still finish.
     */
    public void stop_checking_host() {
        pinger.cancel();
        pinger = null;
    }

    /**
     * Probes the host in the background and stores the answer in the shared host_up flag. An
     * argument containing "ALERT" (any case) also makes onPostExecute report the outcome with a
     * status message, plus a beep on success.
     */
    public static class check_host_task extends AsyncTask<String, Integer, Boolean> {
        boolean alert=false;
        @Override
        protected Boolean doInBackground(String... urls) {
            if (urls[0].toUpperCase().contains("ALERT")) {
                alert = true;
            }
            host_up = Commfuncs.is_host_up();
            return host_up;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (curr_scr != null) {
                curr_scr.set_device_status_text(Clientfuncs.get_device_status_string());
                if (alert) {
                    if (result) {
                        curr_scr.set_status_text("Host Responded OK!");
                        sounds.connect_beep.start();
                    } else {
                        curr_scr.set_status_text("!Host not Responding!");
                    }
                }
            }
        }
    }


    /**
     * Treats the host as up only if a GET of selected_host + "dcpshell.htm" answers 200 within 2.5
     * seconds for both connect and read. When test_disconnected is set, it reports down without
     * touching the network.
     */
    public static boolean is_host_up() {
        URL url = null;
        HttpURLConnection urlc = null;
        try {
            if (test_disconnected) {
                return false;
            }
            url = new URL(selected_host + "dcpshell.htm");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("GET");
            urlc.setConnectTimeout(2500);
            urlc.setReadTimeout(2500);
            urlc.connect();
            if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                urlc.disconnect();
                return false;
            }
            urlc.disconnect();
            return true;
        } catch (Exception ex) {
            // Connection failures are expected whenever the device is offline; they are logged and
            // reported as false rather than rethrown.
            Clientfuncs.deverr("IS_HOST_UP", "Cannot Connect", ex);
            if (urlc != null) {
                urlc.disconnect();
            }
            return false;
        }
    }

    /**
     * Fetches Clients/ClientVersions.txt without saving it and scans "name=value" lines for
     * Android_Std_Client. A line such as "Android_Std_Client = 2.15" returns "2.15".
     */
    public static String read_client_version() {
        String msg = "";
        String recs[];
        String fields[];
        try {
            recs = get_bin_file(selected_host + "Clients/", "ClientVersions.txt", null, false);
            // On a download error, get_bin_file returns "!ERROR:Not Found", which has no "=". It
            // therefore splits into one field and the result is "!Format error" rather than the
            // download message.
            if (recs != null && recs.length > 0) {
                for (int i = 0; i < recs.length; i++) {
                    fields = recs[i].split("=");
                    // Any line without exactly one "=", including a blank line, stops the scan
                    // with "!Format error", even if a matching line comes later.
                    if (fields.length != 2) {
                        msg = "!Format error";
                        return msg;
                    }
                    fields[0] = fields[0].trim();
                    fields[1] = fields[1].trim();
                    if (fields[0].equals("Android_Std_Client")) {
                        return fields[1];
                    }
                }
            }
            msg = "!Client not found";
            return msg;
        } catch (Exception ex) {
            return "!ERROR:" + ex.getMessage();
        }
    }

    /**
     * Checks the host's client version and, when it is newer, downloads the matching APK and
     * launches the package installer (API level above 23), or otherwise marks the loader web page
     * to be opened in onPostExecute. Flags set in doInBackground decide which message
     * onPostExecute shows.
     */
    public static class dcc_update_task extends AsyncTask<String, String, String> {
        //   Attempt to update the running version of the client (if a new version is found in the
        //   IIS File Services
        ///////////////////////
        //   MEMBERS
        ///////////////////////
        ArrayList<String> errs = new ArrayList<>();
        private String command_string = "";
        private boolean login_result = true;
        private boolean update_failed = false;
        private boolean client_up_to_date = false;
        private boolean client_updated = false;
        private boolean referring_to_download_poage = false;
        private String rets[];
        private String ver = "";
        private File fullpath = null;
        String downloadlink = "";
        /**
         * The dialog is built with app when the task object is created, so app must already be set
         * at that point.
         */
        private ProgressDialog dlg = new ProgressDialog(app);

        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setMessage("Connect to Host...");
            dlg.show();
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            dlg.setMessage(progress[0]);
        }

        protected String doInBackground(String... args) {
            Boolean host_up = false;
            command_string = args[0].toUpperCase();
            //   test if online...
            host_up = Commfuncs.is_host_up();
            if (!host_up) {
                errs.add("Cannot Update!");
                errs.add("Not Connected!");
                update_failed = true;
                // Being offline is a hard failure: errs is filled so that onPostExecute shows the
                // error alert instead of an update message.
                return "!Not Connected!";
            }
            publishProgress("Checking for update...");
            ver = Commfuncs.read_client_version();
            // The "!" is stripped before the text goes into errs, since the alert shows plain
            // messages.
            if (ver.startsWith("!")) {
                errs.add(ver.replaceFirst("!", ""));
                return ver;
            }
            // Versions are compared as floats. "2.9" is newer than "2.15" because 2.9 > 2.15, and
            // "2.10" parses equal to "2.1".
            float newver_float = Float.parseFloat(ver);
            float oldver_float = Float.parseFloat(version);
            if (oldver_float >= newver_float) {
                menu.set_status_text("Client Up to Date!");
                //   continue anyway, not an error
                client_up_to_date = true;
            } else {
                try {
                    String fn = "";
                    // Devices above API level 23 download and install directly. Older ones fall
                    // through to the browser path through referring_to_download_poage.
                    if (Build.VERSION.SDK_INT > 23) {
                        if (getFlavor().equalsIgnoreCase("quuickrigsstandardClient")) {
                            // Each recognised flavor gives its own prefix, with the version's dots
                            // removed: version "2.15" becomes "...-v215.apk". With an unmatched
                            // flavor, fn stays empty.
                            fn = "quickrigs-std_client-v" + ver.replaceAll("\\.", "") + ".apk";
                        }
                        if (getFlavor().equalsIgnoreCase("danstandardClient")) {
                            fn = "dan-std_client-v" + ver.replaceAll("\\.", "") + ".apk";
                        }
                        if (getFlavor().equalsIgnoreCase("standardClient")) {
                            fn = "dcc-std_client-v" + ver.replaceAll("\\.", "") + ".apk";
                        }
                        publishProgress("Downloading version " + ver + " update...");
                        String download_path =  app.getFilesDir() + "/";
                        // The APK is saved unencrypted into the app's private files directory, the
                        // same place fullpath points to below.
                        rets = get_bin_file(selected_host + "Clients/", fn, app.getFilesDir() + "/" + fn, false);
                        if (rets[0].startsWith("!")) {
                            errs.add(rets[0].replaceFirst("!", ""));
                            return rets[0];   //  errored
                        }
                        publishProgress("Installing version " + ver + " update...");
                        /////////////////////////
                        //     Start the installer for the new client
                        /////////////////////////
                        fullpath = new File(download_path+fn);
                        boolean exists = fullpath.exists();
                        Intent in = new Intent("android.intent.action.VIEW");
                        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A FileProvider content URI with the package name + ".provider" authority
                        // is needed because the installer cannot open a private file path
                        // directly.
                        Uri uri = FileProvider.getUriForFile(app,app.getApplicationContext().getPackageName() + ".provider", fullpath);
                        in.setDataAndType(uri,"application/vnd.android.package-archive");
                        // The read grant lets the installer read the APK through the content URI.
                        in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        app.startActivity(in);
                        // The flag means the installer was started, not that installation
                        // finished.
                        client_updated = true;
                        return "Installed OK";
                    } else {
                        referring_to_download_poage = true;
                    }
                } catch (Exception ex) {
                    menu.set_status_text("!ERROR:" + ex.getMessage());
                    errs.add(ex.getMessage());
                    return "!ERROR:" + ex.getMessage();
                }
            }
            // Both the up-to-date case and the browser case end here; those paths are told apart
            // by the flags, not by this value.
            return "ONLINE";
        }

        /**
         * Any entry in errs wins and shows a single error alert. Otherwise each flag set during
         * the run adds its own alert or browser launch.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dlg.setMessage(result);
            AlertDialog alert;
            if (errs.size() > 0) {
                dlg.dismiss();
                alert = Clientfuncs.alert(app, "ERROR", errs);
                alert.show();
            } else {
                if (dlg.isShowing()) {
                    dlg.dismiss();
                }
                if (client_updated) {
                    sounds.good_beep.start();
                    alert = Clientfuncs.alert(app, "UPDATE MESSAGE!", "Client was updated successfully!");
                    alert.show();
                }
                if (referring_to_download_poage) {
                    try {
                        downloadlink = selected_host + "AndroidLoader.htm";
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadlink));
                        app.startActivity(browse);
                    } catch (ActivityNotFoundException ex) {
                        alert = Clientfuncs.alert(app, "Browswer Not Found!", "Browser needed for Update!");
                        alert.show();
                    }
                }
                if (client_up_to_date) {
                    sounds.good_beep.start();
                    alert = Clientfuncs.alert(app, "UPDATE MESSAGE!", "Client is current! No update needed!");
                    alert.show();
                }
            }
        }
    }

    //   sends every file in the out dir to the host, deleting each one once sent
    public static String xmit_out_dir() {
        try {
            String dir = out_dir;
            // File.list returns null when the folder does not exist; the resulting
            // NullPointerException is caught below and reported as "!" plus its message.
            String[] filelist = new File(dir).list();
            if (filelist.length == 0) {
                return "No files";
            }
            int num_files = filelist.length;
            String dest = selected_host + product + "/" + company + "/";
            int files_sent = 0;
            for (int i = 0; i < filelist.length; i++) {
                String result = send_bin_file(dir + filelist[i], dest);
                // The first failure stops the loop. Files already sent were deleted, while the
                // failed one and any later ones stay for the next run.
                if (result.startsWith("!")) {
                    return result;
                }
                // A file is removed only after a successful send, so nothing is lost on error; the
                // delete's own result is not checked.
                new File(dir + filelist[i]).delete();
                files_sent++;
            }
            // Only a run with no failure reaches here, so the two counts are equal, e.g.
            // "Files(s):3 of 3 sent OK!".
            return "Files(s):" + files_sent + " of " + num_files + " sent OK!";
        } catch (Exception ex) {
            return "!" + ex.getMessage();
        }
    }

    //   sends every saved transaction to the host, deleting each one once sent
    public static String xmit_trx_dir() {
        try {
            String dir = trx_dir;
            // As with the out folder, a missing transaction folder gives a null list and is
            // reported through the catch.
            String[] filelist = new File(dir).list();
            if (filelist.length == 0) {
                return "No transactions";
            }
            int num_files = filelist.length;
            String dest = selected_host + product + "/" + company + "/";
            int files_sent = 0;
            for (int i = 0; i < filelist.length; i++) {
                String result = send_bin_file(dir + filelist[i], dest);
                // An error such as "!ERROR:Unauthorized" from a 401 is passed up unchanged;
                // xmit_all_files_task inspects it for that word.
                if (result.startsWith("!")) {
                    return result;
                }
                new File(dir + filelist[i]).delete();
                files_sent++;
            }
            // For example, two saved transactions both sent give "Transaction(s):2 of 2 sent OK!".
            return "Transaction(s):" + files_sent + " of " + num_files + " sent OK!";
        } catch (Exception ex) {
            return "!" + ex.getMessage();
        }
    }

    //   sends every image to the host; failed files are kept and listed in the result
    public static String xmit_img_dir() {
        try {
            String dir = img_dir;
            String[] filelist = new File(dir).list();
            if (filelist.length == 0) {
                return "No images";
            }
            int num_files = filelist.length;
            // Images go to the Images subfolder of the company folder rather than to the folder
            // itself.
            String dest = selected_host + product + "/" + company + "/Images/";
            String errlist = "";
            int files_failed = 0;
            int files_sent = 0;
            for (int i = 0; i < filelist.length; i++) {
                String result = send_bin_file(dir + filelist[i], dest);
                // Unlike the other transmit helpers, a failure here does not stop the loop. Each
                // failure adds a line such as "a.pngErr:!ERROR:Forbidden" and leaves the image on
                // the device.
                if (result.startsWith("!")) {
                    errlist = errlist + filelist[i] + "Err:" + result + "\n";
                    files_failed++;
                } else {
                    new File(dir + filelist[i]).delete();
                    files_sent++;
                }
            }
            String msg;
            if (files_failed == 0) {
                msg = "Image(s):" + files_sent + " of " + num_files + " sent OK!";
            } else {
                // For example, 5 images with 1 failure give "Images(s):4 of 5 sent with ERRORS!"
                // followed by the error lines. The word "ERRORS" is what xmit_all_files_task looks
                // for.
                msg = "Images(s):" + files_sent + " of " + num_files + " sent with ERRORS!" + "\n" + errlist;
            }
            return msg;
        } catch (Exception ex) {
            return "!" + ex.getMessage();
        }
    }

    /**
     * Fetches DataFiles/Masterusers.txt and keeps the comma-separated lines whose fourth field
     * equals company_code. Those lines are written to Localusers.txt in system_storage.
     */
    public static String download_user_list(String company_code) {
        String recs[];
        String fields[];
        ArrayList<String> users = new ArrayList<String>();
        boolean got_users = false;

        try {
            // The empty local_dest means nothing is saved to disk, so the encrypt flag has no
            // effect; only the returned lines are used.
            recs = Commfuncs.get_bin_file(selected_host + "DataFiles/", "Masterusers.txt", "", true);
            if (recs[0].startsWith("!")) {
                return recs[0];
            }
            for (int i = 0; i < recs.length; i++) {
                fields = recs[i].split(",");
                // Lines with fewer than four fields are skipped. A line "u1,a,b,C01" is kept when
                // company_code is "C01".
                if (fields.length >= 4) {
                    if (fields[3].equals(company_code)) {
                        users.add(recs[i]);
                        got_users = true;
                    }
                }
            }
            // With no matching user the file is not rewritten, so any earlier Localusers.txt stays
            // in place, and "OK" is still returned.
            if (got_users) {
                String[] arr = new String[users.size()];
                users.toArray(arr);
                Filefuncs.write_file(system_storage + "Localusers.txt", arr, true);
            }
            return "OK";
        } catch (Exception ex) {
            return "!ERROR:" + ex.getMessage();
        }
    }

    /**
     * Saves the company file to system_storage as company.txt and returns whatever
     * parse_company_data makes of its lines; a download error is returned as-is.
     */
    public static String download_company_file(String company_code) {
        //  Downloads and parses the company info (name, etc)
        String recs[];
        try {
            recs = Commfuncs.get_bin_file(selected_host + "DataFiles/", company_code + "Company.txt"
                    , system_storage + "company.txt", false);
            if (recs[0].startsWith("!")) {
                return recs[0];
            }
            return Clientfuncs.parse_company_data(recs);
        } catch (Exception ex) {
            return "!ERROR:" + ex.getMessage();
        }
    }

    /**
     * Saves and parses the company's menu definition, then fetches the company logo into
     * system_storage.
     */
    public static String download_menu_file(String company_code) {
        //  This section initializes the getting of Menu
        String recs[];
        String ret = "";
        try {
            recs = Commfuncs.get_bin_file(selected_host + "DataFiles/", company_code + "dcp_shell.txt"
                    , system_storage + "dcp_shell.txt", false);
            if (recs[0].startsWith("!")) {
                return recs[0];
            }
            ret = Clientfuncs.parse_handheld_menu_data(recs);
            //  Save local copy of company logo
            recs = Commfuncs.get_bin_file(selected_host + "Images/", company_code + "Logo.png"
                    , system_storage + company_code + "Logo.png", false);
            return ret;
        } catch (Exception ex) {
            deverr("Download_menu_file", "Download Error!", ex);
            return "!ERROR:" + ex.getMessage();
        }

    }

    /**
     * Downloads one file from the company folder into local_storage and returns its name on
     * success. Names that would resolve outside local_storage, such as "../x", are rejected before
     * any request is made.
     */
    public static String download_source_file(String source_file) {
        String recs[];
        if (!is_inside_dir(local_storage, source_file)) {
            return "!ERROR:Invalid file name:" + source_file;
        }
        //   save each line of file as one entry in the Record Array (accss as String array
        recs = Commfuncs.get_bin_file(selected_host + product + "/" + company + "/", source_file
                , local_storage + source_file, false);
        if (recs[0].startsWith("!")) {
            return recs[0];
        } else {
            return source_file;
        }
    }

    public static String download_geofences() {
        String recs[];
        //   save each line of file as one entry in the Record Array (accss as String array
        recs = Commfuncs.get_bin_file(selected_host + product + "/" + company + "/GEOFences/", "Fences.csv"
                , local_storage + "Fences.csv", false);
        if (recs[0].startsWith("!")) {
            return recs[0];
        } else {
            return "OK";
        }
    }

    /**
     * Downloads an order's status and scans CSV files into local_storage. The status file is
     * required; the scans file may be absent.
     */
    public static String download_order(String order) {
        String orderfilename;
        String status_file;
        String scans_file;
        String recs[];

        if (!is_host_up()) { // only call if necesaey
            return "!Not Connected!";
        }
        orderfilename = Clientfuncs.get_order_filename(order);
        status_file = orderfilename + "-status.csv";
        scans_file = orderfilename + "-scans.csv";
        // Without the status file the order cannot load, so its error is returned at once.
        recs = Commfuncs.get_bin_file(selected_host + product + "/" + company + "/", status_file
                , local_storage + status_file, false);
        if (recs[0].startsWith("!")) {
            return recs[0];
        }
        recs = Commfuncs.get_bin_file(selected_host + product + "/" + company + "/", scans_file
                , local_storage + scans_file, false);
        // A scans error is tolerated when it is exactly "!ERROR:Not Found" (a 404), or when the
        // allow_order_variance variable is non-empty; any other error is returned.
        if (recs[0].startsWith("!") && !recs[0].equalsIgnoreCase("!ERROR:Not Found") && trxdata().get_env_var("allow_order_variance").length() == 0) {
            return recs[0];
        }
        return "Order Loaded OK";
    }

    /**
     * Downloads every name listed in the company's downloadlist.txt, then every entry of
     * files_to_load, and reports successes over attempts. With 4 names and 1 failure the result is
     * "Downloaded 3 of 4".
     */
    public static String download_all_lookups() {
        String recs[];
        String rets[];
        int good = 0;
        int count = 0;
        recs = Commfuncs.get_bin_file(selected_host + product + "/" + company + "/", "downloadlist.txt", local_storage + "downloadlist.txt", false);
        // If downloadlist.txt itself fails, only files_to_load is attempted and counted.
        if (!recs[0].startsWith("!")) {
            for (int i = 0; i < recs.length; i++) {
                count++;
                // A rejected name still counts toward the total, so it shows as a failure in the
                // summary.
                if (!is_inside_dir(local_storage, recs[i])) {
                    continue;
                }
                rets = Commfuncs.get_bin_file(selected_host + product + "/" + company + "/", recs[i], local_storage + recs[i], false);
                if (!rets[0].startsWith("!")) {
                    good++;
                }
            }
        }
        for (int i = 0; i < files_to_load.size(); i++) {
            count++;
            rets = Commfuncs.get_bin_file(selected_host + product + "/" + company + "/", files_to_load.get(i), local_storage + "/" + files_to_load.get(i), false);
            if (!rets[0].startsWith("!")) {
                good++;
            }
        }
        return "Downloaded " + String.valueOf(good) + " of " + String.valueOf(count);
    }

    //   true if base + name resolves to a file inside the base folder
    private static boolean is_inside_dir(String base, String name) {
        try {
            String dir = new File(base).getCanonicalPath();
            // getCanonicalPath resolves ".." and symbolic links, so "sub/../../x" is judged by
            // where it really lands.
            String target = new File(base + name).getCanonicalPath();
            // The trailing separator stops a sibling folder with a longer name, e.g. "/data/lk2/x"
            // against base "/data/lk", from passing the prefix test. An empty name resolves to the
            // base itself and is rejected.
            String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
            return target.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Each name in format_files gets ".fmt" appended and is fetched from DataFiles/Formats into
     * local_storage. The result counts successes over attempts, e.g. "Downloaded 2 of 3".
     */
    static public String download_printer_formats() {
        String recs[];
        int good = 0;
        int count = 0;
        for (int i = 0; i < format_files.size(); i++) {
            count++;
            recs = Commfuncs.get_bin_file(selected_host + "DataFiles/Formats/", format_files.get(i) + ".fmt", local_storage + format_files.get(i) + ".fmt", false);
            if (!recs[0].startsWith("!")) {
                good++;
            }
        }
        return "Downloaded " + String.valueOf(good) + " of " + String.valueOf(count);
    }

    static public String download_sql_destinations() {
        String recs[];
        // The file is stored exactly as fetched, with no decryption here. download_all_files_task
        // reads it back from this same "/Destinations.txt.aenc" path to parse the connections.
        recs = Commfuncs.get_bin_file(selected_host + product + "/" + company + "/SQL/", "Destinations.txt.aenc"
                , local_storage + "/Destinations.txt.aenc", false);
        if (recs[0].startsWith("!")) {
            return recs[0];
        } else {
            return "Downloaded Destinations.txt.aenc";
        }
    }

    //   pings an IP or bluetooth address and shows the good/bad message on the passed button or text view
    public static class ping extends AsyncTask<Object, Integer, Boolean> {
        String bad_msg;
        String good_msg;
        String ip_address;
        int count = 0;
        Button btn = null;
        TextView tv = null;
        EditText et = null;
        boolean error_beep = false;
        boolean connect_beep = false;
        ArrayList<String> IPs = new ArrayList<>();
        List<NetworkInterface> interfaces = null;
        private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        private BluetoothSocket bt_socket = null;
        private BluetoothAdapter bta = null;
        private BluetoothDevice bt_dev = null;

        /**
         * Arguments: [0] the Button or TextView to update, [1] the address, [2] the reachable
         * message, [3] the unreachable message, [4] an optional error-beep flag and [5] an
         * optional connect-beep flag.
         */
        protected Boolean doInBackground(Object... args) {
            Boolean result = false;
            // The widget kind is decided by whether its class name contains "Button"; anything
            // else is cast to TextView.
            if (args[0].getClass().toString().contains("Button")) {
                btn = (Button) args[0];
            } else {
                tv = (TextView) args[0];
            }
            ip_address = (String) args[1];
            good_msg = (String) args[2];
            bad_msg = (String) args[3];
            if (args.length >= 5) {
                error_beep = (Boolean) args[4];
            }
            if (args.length >= 6) {
                connect_beep = (Boolean) args[5];
            }
            try {
                // get_address_type classifies the address. A "!" result means it could not be
                // classified and counts as unreachable.
                String address_type = dcc.str.get_address_type(ip_address);
                if (address_type.startsWith("!")) {
                    return result;
                }
                if (address_type.equalsIgnoreCase("BT")) {
                    try {
                        if (ip_address.equalsIgnoreCase("00:00:00:00:00:00")) {
                            return result;
                        }
                        if (bt_dev == null) {
                            bta = BluetoothAdapter.getDefaultAdapter();
                            bt_dev = bta.getRemoteDevice(ip_address);
                        }
                        // A Bluetooth device counts as reachable if an RFCOMM connection opens;
                        // the socket is closed at once because only the connect test matters.
                        bt_socket = bt_dev.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                        bt_socket.connect();
                        bt_socket.close();
                        return true;
                    } catch (IOException ex) {
                        return result;
                    }
                }
                //   find the wlan0 address of this device
                interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                String local_ip = "";
                // Every address of wlan0 is visited and the last one wins, so local_ip holds
                // whichever address the interface lists last.
                for (NetworkInterface ni : interfaces) {
                    if (ni.getDisplayName().equalsIgnoreCase("wlan0")) {
                        for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                            local_ip = addr.getHostAddress().toUpperCase();
                        }
                    }
                }
                //   only ping if the first octet matches our own network
                String[] target_parts = ip_address.split("\\.");
                String[] local_parts = local_ip.split("\\.");
                // Only first octets are compared: a target and a local address that both start
                // with 10 proceed to the ping. When no wlan0 address was found, local_ip is empty
                // and the check fails without pinging.
                if (!target_parts[0].equals(local_parts[0])) {
                    return result;
                }
                // isReachable gets 2000 ms; a timeout gives the unreachable message.
                if (InetAddress.getByName(ip_address).isReachable(2000)) {
                    return true;
                }
                return result;
            } catch (Exception ex) {
                return result;
            }
        }

        /**
         * Runs on the UI thread so it can set widget text. The beep flags from arguments 4 and 5
         * pick the sound for each outcome.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (btn != null) {
                    btn.setText(good_msg);
                }
                if (tv != null) {
                    tv.setText(good_msg);
                }
                if (connect_beep) {
                    sounds.connect_beep.start();
                }
            } else {
                if (btn != null) {
                    btn.setText(bad_msg);
                }
                if (tv != null) {
                    tv.setText(bad_msg);
                }
                if (error_beep) {
                    sounds.error_beep.start();
                }
            }
        }
    }

    /**
     * Runs download_order in the background for the order named in args[0]. The task defines no
     * onPostExecute, so its result message is left to whoever reads the task's result.
     */
    public static class resume_order_task extends AsyncTask<String, String, String> {
        public String orderfilename = "";
        private ProgressDialog dlg = new ProgressDialog(app);

        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setMessage("Checking for Order at Host...");
            dlg.show();
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            dlg.setMessage(progress[0]);
        }

        protected String doInBackground(String... args) {
            String ret_msg = Commfuncs.download_order(args[0]);
            dlg.dismiss();
            return ret_msg;
        }
    }

    //   downloads config, lookup, target and source files as requested in the command string
    public static class download_all_files_task extends AsyncTask<String, String, String> {
        ArrayList<String> errs = new ArrayList<>();
        private String command_string = "";
        private boolean login_result = true;
        private boolean prov_failed = false;
        private File local_source = null;
        private long long_local_modified = 0;
        private long long_remote_modified = 0;
        private boolean download_source = false;
        private SimpleDateFormat df; //M/d/yyyy hh:mm AM
        private Date remote_modified;
        private Date local_modified;
        private String source_file = "";
        private Map<String, String> temp_source_files = new HashMap<String, String>();
        //   These hold the listing of files from the IISWebserver.   if they have not been selected
        //   as downloadable, they won't be downloaded
        private Map<String, String> files = new HashMap<String, String>();

        private ProgressDialog dlg = new ProgressDialog(app);

        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setMessage("Connect to Host...");
            dlg.show();
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            dlg.setMessage(progress[0]);
        }

        protected String doInBackground(String... args) {
            Boolean host_up = false;
            //  arg[0] is command string (if contains "ALL" then download config & lookups)
            //  args[1] is the source file
            //   args[2] is the Username
            //   args[3] is the Password
            String status_msg = "";
            String ret_msg = "";  //  used when testing returns
            // Sections are picked by substring tests on the command, so a command such as
            // "CONFIG,LOOKUP" runs both, and "ALL" covers most sections.
            command_string = args[0].toUpperCase();
            //   test if online...
            host_up = Commfuncs.is_host_up();
            // Being offline is not fatal here: sections that need the host are skipped, and
            // "OFFLINE" becomes the status returned.
            if (!host_up) {
                status_msg = "OFFLINE";
            }
            // CONFIG refreshes company data, the menu, SQL destinations and printer formats.
            // Failures are collected in errs and the remaining steps still run.
            if (args[0].toUpperCase().contains("CONFIG") && host_up) {
                publishProgress("Downloading Config Files...");
                //   get the Company/System info
                ret_msg = Commfuncs.download_company_file(company);
                if (ret_msg.startsWith("!")) {
                    errs.add("ERR:Could not download Company info!");
                }
                //   download the menu + interfaces (Trans defs)
                ret_msg = Commfuncs.download_menu_file(company);
                if (ret_msg.startsWith("!")) {
                    errs.add("ERR:Could not download Menu info!");
                }
                //   download the SQL Destination Definitions
                ret_msg = Commfuncs.download_sql_destinations();
                // The destinations are parsed only after a successful download, so a failed fetch
                // leaves the earlier connections in sql_connections.
                if (!ret_msg.startsWith("!")) {
                    Clientfuncs.parse_sql_connections(Filefuncs.read_file(local_storage + "/Destinations.txt.aenc"));
                }
                //   download the Printer FMT Definitions
                ret_msg = Commfuncs.download_printer_formats();

            }
            if (args[0].toUpperCase().contains("ALL") || args[0].toUpperCase().contains("LOGIN") || args[0].toUpperCase().contains("PROVISION")) {
                // Provisioning needs the username and password in args[2] and args[3] and a
                // reachable host, because it clears local_storage before authenticating.
                if (command_string.contains("PROVISION") && args.length >= 4) {
                    if (!host_up) {
                        //   cannot provision without being online to logon!
                        errs.add("Cannot Provision!");
                        errs.add("Not Connected!");
                        prov_failed = true;
                        return "!Not Connected!";
                    }
                    //   in prov only mode, we delete prior user login data, if any
                    Filefuncs.delete_files(new File(local_storage).list());
                    //   if we are in provisioning mode, we need to login with the prov user name & password
                    //    and download new set of users (to localusers.txt file)
                    publishProgress("Authenticating...");
                    if (host_up) {
                        ret_msg = Commfuncs.download_user_list(company);
                    }
                    // An authentication result starting with "!" ends the task with prov_failed
                    // set, so onPostExecute moves to the provisioning screen.
                    ret_msg = Clientfuncs.authenticate_user(args[2], args[3]);  //  args[2] is the username, args[3] is the passwors
                    if (ret_msg.startsWith("!")) {
                        errs.add("Authentication Failed!");
                        errs.add("Check Company/User Info!");
                        prov_failed = true;
                        return "!Provision Failed!";
                    }
                    // The authenticated name is kept both in user and in dccmon.username for later
                    // events.
                    user = args[2];
                    dccmon.username = user;
                }
                // LOGIN refreshes the user list only when online, but authentication runs either
                // way, so an offline login can still pass using what is already stored.
                if (command_string.contains("LOGIN") && args.length >= 4) {
                    //   if we are in Login/prov mode, need to login with the standard username &
                    //    password and download the latest user file
                    publishProgress("Logging In...");
                    if (host_up) {
                        ret_msg = Commfuncs.download_user_list(company);
                    }
                    ret_msg = Clientfuncs.authenticate_user(args[2], args[3]);  //  args[2] is the username, args[3] is the passwors
                    if (ret_msg.startsWith("!")) {
                        errs.add("ERR:Login Failed!");
                        // login_result set to false sends onPostExecute back to the login screen.
                        login_result = false;
                        return "!Login Failed!";
                    }
                    user = args[2];
                    dccmon.username = user;
                    android_show_options_menu = true;
                    //  cont with below to load in downloadable files...
                }
                // Once authentication is done, an offline run stops here and returns "OFFLINE"
                // instead of downloading.
                if (!host_up) {
                    return status_msg;
                }
                // The same config downloads as the CONFIG section run again, plus geofences, whose
                // result is ignored. A command containing both CONFIG and ALL fetches these files
                // twice.
                publishProgress("Downloading Config Files...");
                //   get the Company/System info
                ret_msg = Commfuncs.download_company_file(company);
                if (ret_msg.startsWith("!")) {
                    errs.add("ERR:Could not download Company info!");
                }
                //   download the menu + interfaces (Trans defs)
                ret_msg = Commfuncs.download_menu_file(company);
                if (ret_msg.startsWith("!")) {
                    errs.add("ERR:Could not download Menu info!");
                }
                //  download SQL destinations (so we can call SQL if needed, when doing SRC 'lookups'
                ret_msg = Commfuncs.download_sql_destinations();
                if (!ret_msg.startsWith("!")) {
                    Clientfuncs.parse_sql_connections(Filefuncs.read_file(local_storage + "/Destinations.txt.aenc"));
                }
                //   download the Printer FMT Definitions
                ret_msg = Commfuncs.download_printer_formats();
                //  download the GEOFenes file
                Commfuncs.download_geofences();
                // After a provisioning download, the configuration is loaded from the files just
                // saved.
                if (command_string.contains("PROVISION") && args.length >= 4) {
                    ret_msg = Clientfuncs.load_config_local();
                }
            }
            if (args[0].toUpperCase().contains("ALL") || args[0].toUpperCase().contains("LOOKUP")) {
                if (host_up) {
                    //   download any lookup files specified (static/ref etc)
                    publishProgress("Downloading Lookup Files...");
                    // download_all_lookups reports "Downloaded x of y" and never starts with "!",
                    // so this error branch is not reached by its own output.
                    ret_msg = Commfuncs.download_all_lookups();
                    if (ret_msg.startsWith("!")) {
                        errs.add("ERR:Could not download all lookup files!");
                    }
                }
            }
            //  below is normally set in EVENT objects that "Download Source File"
            if (args[0].toUpperCase().contains("TARGETFILE")) {
                // The target file is fetched only if the remote copy is newer than the local one
                // or there is no local copy; in either case it ends up loaded into targetfile_db.
                if (host_up) {
                    files = Commfuncs.get_remote_dir(selected_host + product + "/" + company, "");
                    // The pattern reads the date part of a get_remote_dir value, e.g. "<date> 9:15
                    // AM"; parsing accepts a one-digit hour for hh.
                    df = new SimpleDateFormat("M/d/yyyy hh:mm a");
                    source_file = Clientfuncs.insert_values(trx().target_file, "");
                    //   make sure the file exists in IISServer
                    if (files == null || !files.containsKey(source_file)) {
                        return "!Target File not on Server:" + source_file;
                    }
                    //   if it does, see if it has been modified after the date of
                    //    the local copy (or if there is no local copy)
                    local_source = new File(local_storage + source_file);
                    download_source = !local_source.exists();
                    try {
                        String s;
                        //   get the last modified (remote) date
                        s = files.get(source_file).substring(0, files.get(source_file).indexOf(","));
                        remote_modified = df.parse(s);
                        long_remote_modified = remote_modified.getTime();
                    } catch (Exception ex) {
                        dccmon.add_event(dccmon.CODE_ERROR, "TargetFile LastModified EXCEPTION!", "Exception:" + ex.getMessage());
                        status_msg = "!Error getting Remote Modified DAte!";
                    }
                    //   if a local copy exists, we need to download only if the remote
                    //    is newer than local.
                    if (!download_source) {
                        try {
                            //   get the last modified (local) date
                            long_local_modified = local_source.lastModified();
                            local_modified = new Date(long_local_modified);
                            files.get(source_file).substring(files.get(source_file).indexOf(",") + 1);
                            // Only a strictly newer remote time triggers a download. Equal times,
                            // which setLastModified below produces after each download, leave the
                            // local copy in use.
                            download_source = remote_modified.after(local_modified);
                        } catch (Exception ex) {
                            dccmon.add_event(dccmon.CODE_ERROR, "DownLoadTargetFile EXCEPTION!", "Exception:" + ex.getMessage());
                            status_msg = "!Target Download Error";
                        }
                    }
                    if (download_source) {
                        publishProgress("Downloading " + local_source + "...");
                        ret_msg = Commfuncs.download_source_file(local_source.getName());
                        if (ret_msg.startsWith("!")) {
                            errs.add("ERR:Could not download " + local_source.getName());
                            dccmon.add_event(dccmon.CODE_ERROR, "DownLoadTargetFile ERROR!", "File:" + local_source.getName() + " Error:" + ret_msg);
                        } else {
                            try {
                                local_source = new File(local_storage + local_source.getName());
                                // Stamping the local file with the remote time is what lets later
                                // runs compare the two times and skip unchanged files.
                                local_source.setLastModified(long_remote_modified);
                                //   Create in-memory database copy of targetfile
                                targetfile_db = new DCCdb(app, "TARGET_FILE_DB", local_storage + local_source.getName(), "", "");
                                status_msg = "Downloaded Target:" + local_source.getName();
                                publishProgress("Loading " + local_source.getName() + " into Memory...");
                                targetfile_db.filename = local_source.getName();
                            } catch (Exception ex) {
                                errs.add("ERR:Could not set creation date of targetfile!");
                                dccmon.add_event(dccmon.CODE_ERROR, "DownLoadTargetFile EXCEPTION!", "Exception:" + ex.getMessage());
                                status_msg = "!Target Download Error";
                            }
                        }
                    } else {
                        //   the local copy is current: load it
                        targetfile_db = new DCCdb(app, "TARGET_FILE_DB", local_storage + local_source.getName(), "", "");
                        targetfile_db.filename = local_source.getName();
                    }
                }
            }
            //  below is normally set in EVENT objects that "Download Source File"
            if (args[0].toUpperCase().contains("ALL") || args[0].toUpperCase().contains("SOURCEFILE")) {
                temp_source_files.clear();
                //   get list of source files in definitions for those which are downloadable to handheld
                if (args[0].toUpperCase().contains("ALL")) { //  download ALL source files in defnitions
                    // ALL collects the source files of enabled transactions eligible for
                    // "HandHeld" or "All". It skips the SQLSourceDB marker and names containing
                    // "[", and the map removes duplicates.
                    for (int i = 0; i < transaction.length; i++) {
                        if (transaction[i].source_file.length() > 0 &&
                                !transaction[i].source_file.equalsIgnoreCase("SQLSourceDB") &&
                                !transaction[i].source_file.contains("[") &&
                                transaction[i].status.equalsIgnoreCase("Enabled") &&
                                (Arrays.asList(transaction[i].eligible_devices).indexOf("HandHeld") > -1 ||
                                        Arrays.asList(transaction[i].eligible_devices).indexOf("All") > -1)) {
                            temp_source_files.put(transaction[i].source_file, transaction[i].source_file);
                        }
                    }
                } else {
                    //   Check if SQL source db defined.  If valid, load it into memory and return
                    if (current_transaction_index > -1 && transaction_data[current_transaction_index].sqlsourcedb.length() > 0) {
                        publishProgress("Loading Lookup Info from SQL DB...");
                        String[] flds = transaction_data[current_transaction_index].sqlsourcedb.split(";");
                        flds[1] = Clientfuncs.insert_values(flds[1], "");
                        DCCsql sql = new DCCsql("SQL");
                        publishProgress("Loading Source Lookup!...");
                        // Index 2 of a connection entry holds the connection string with "~"
                        // standing for ",", e.g. "a~b" becomes "a,b" before use.
                        String conn_str = sql_connections.get(flds[0])[2].replaceAll("~", ",");
                        ret_msg = sql.load_source_db(app, conn_str, flds[1]);
                        // A non-null memdb after the load is taken as success, whatever
                        // load_source_db returned.
                        if (memdb != null) {
                            ret_msg = "SQL:Loaded Source DB!";
                        } else {
                            if (ret_msg.toUpperCase().startsWith("!COULD NOT CONNECT")) {
                                ret_msg = "!SQL: Connection Error!";
                            }
                        }
                        //   WE ARE DONE at this point, just return result
                        return ret_msg;
                    }
                    //   get list of source files in definitions for those which are downloadable to handheld
                    if (args.length >= 2 && args[1].length() > 0) {
                        // Outside ALL mode, the single file named in args[1] is the only
                        // candidate.
                        temp_source_files.put(args[1], args[1]);
                    }
                }
                //   if we are going online, check for new source files
                if (host_up) {
                    // The listing is fetched once and reused for every candidate file.
                    files = Commfuncs.get_remote_dir(selected_host + product + "/" + company, "");
                    df = new SimpleDateFormat("M/d/yyyy hh:mm a");
                    for (Map.Entry<String, String> entry : temp_source_files.entrySet()) {
                        //  "dccweb:" sources are not downloaded here
                        if (entry.getValue().startsWith("dccweb:")) {
                            continue;
                        }
                        //   reset for each file
                        download_source = false;
                        local_source = new File(local_storage + entry.getValue());
                        try {
                            //   get the last modified (remote) date
                            String s = files.get(entry.getValue()).substring(0, files.get(entry.getValue()).indexOf(","));
                            remote_modified = df.parse(s);
                            long_remote_modified = remote_modified.getTime();
                            files.get(entry.getValue()).substring(files.get(entry.getValue()).indexOf(",") + 1);
                        } catch (Exception ex) {
                            Log.e("DCCERR!", ex.getMessage());
                        }
                        //   Decide if we need to download the file based on local/remote file timendat
                        if (local_source.exists() && !args[0].toUpperCase().contains("ALL")) {
                            if (files != null && files.containsKey(entry.getValue())) {
                                //   see if it has been modified after the date of the local copy
                                long_local_modified = local_source.lastModified();
                                local_modified = new Date(long_local_modified);
                                try {
                                    download_source = remote_modified.after(local_modified);
                                } catch (Exception ex) {
                                    download_source = false;
                                }
                            }
                        } else {
                            download_source = true;
                        }
                        //   If trx has "forceSourceDownload" sys var set, force source file download)
                        if (current_transaction_index > -1) {
                            if (transaction_data[current_transaction_index].envvars.containsKey("forcesourcedownload")) {
                                download_source = true;
                            }
                        }
                        if (download_source) {
                            // memdb is cleared so the reload step below rebuilds it from the new
                            // file rather than keeping stale data.
                            memdb = null;
                            publishProgress("Downloading " + entry.getValue() + "...");
                            ret_msg = Commfuncs.download_source_file(entry.getValue());
                            if (ret_msg.startsWith("!")) {
                                errs.add("ERR:Could not download " + entry.getValue());
                                if (current_transaction_index > -1) {
                                    // Clearing the transaction's source_file after a failed
                                    // download stops it from pointing at a file that is not there.
                                    transaction_data[current_transaction_index].source_file = "";
                                }
                                dccmon.add_event(dccmon.CODE_ERROR, "DownLoadSourceFile ERROR!", "File:" + entry.getValue() + " Error:" + ret_msg);
                            } else {
                                try {
                                    local_source = new File(local_storage + entry.getValue());
                                    local_source.setLastModified(long_remote_modified);
                                } catch (Exception ex) {
                                    errs.add("ERR:Could not set creation date of sourcefile!");
                                    dccmon.add_event(dccmon.CODE_ERROR, "DownLoadSourceFile EXCEPTION!", "Exception:" + ex.getMessage());
                                }
                            }
                        }
                    }
                }
                // After downloads, the file named in args[1] is loaded into memdb, unless memdb
                // already holds a file of that name (compared ignoring case).
                if (args.length >= 2 && args[1].length() > 0) {
                    //   Just Loaded new setfile
                    if (new File(local_storage + args[1]).exists()) {
                        if (memdb == null || !memdb.filename.equalsIgnoreCase(args[1])) {
                            publishProgress("Loading " + args[1] + " into Memory...");
                            memdb = new DCCdb(app, "MEM_DB", local_storage + args[1], "", "");
                            memdb.filename = args[1];
                        }
                    }
                }
            }
            if (getFlavor().equals("expressInventory")) {
                if (args[0].toUpperCase().contains("ALL") || args[0].toUpperCase().contains("GETUPCINFO")) {
                    // Offline, this flavor's section returns the status before any lookup.
                    if (!host_up) {
                        return status_msg;
                    }
                    publishProgress("Getting UPC info...");

                    upc_info upc = new upc_info(app);
                    upc.set_upc_service(upc_info.available_services.UPCDATABASE);
                    Map<String, String> upc_data = new HashMap<String, String>();
                    upc_data = upc.get_upc_info("026200461724", null);
                    if (ret_msg.startsWith("!")) {
                        errs.add("ERR:Could not download all lookup files!");
                    }
                }
            }
            return status_msg;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dlg.setMessage(result);
            AlertDialog alert;
            // Any error dismisses the dialog first. The express-inventory and scan-compare flavors
            // then replace the errors with one generic message, and add a must-exit notice when
            // the local configuration cannot be loaded either.
            if (errs.size() > 0) {
                dlg.dismiss();
                if (is_express_inventory() || is_scanncompare()) {
                    errs.clear();
                    errs.add("Could not update configuration!");
                    if (Clientfuncs.load_config_local().startsWith("!")) {
                        errs.add("Local config files not present!");
                        errs.add("Must exit!");
                        errs.add("Please Retry...");
                    }
                    alert = Clientfuncs.alert(app, "ERROR", errs);
                    // The alert cannot be cancelled, so the user has to acknowledge it before
                    // going on.
                    alert.setCancelable(false);
                    alert.show();
                    return;
                }
                alert = Clientfuncs.alert(app, "ERROR", errs);
                alert.show();
                // After the alert, a failed login returns to the login screen and a LOGIN run that
                // passed authentication still opens the menu. A failed provisioning is checked
                // last, so its screen is the one that stays.
                if (!login_result) { // set to false if login failed
                    set_screen(login);
                } else {
                    if (command_string.contains("LOGIN")) {
                        if (tmenu == null) {
                            tmenu = new Screens(app, "CustMenu", "CustMenu", null, null, false);
                        }
                        set_screen(tmenu);
                    }
                }
                if (prov_failed) { // set to true if provision failed
                    set_screen(prov);
                }
            } else { //  no errors
                if (is_express_inventory()) {
                    if (dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    // With exactly one transaction defined, these flavors skip the menu and open
                    // that transaction's screen, creating it once and caching it in trx_screens by
                    // name. With more transactions, curr_scr is shown unchanged.
                    if (transaction.length == 1) {
                        current_transaction_index = 0;
                        if (trx_screens.get(transaction[current_transaction_index].name) == null) {
                            curr_scr = new Screens(app, transaction[current_transaction_index].name, "Trx", transaction[current_transaction_index], transaction_data[current_transaction_index], false);
                            trx_screens.put(transaction[current_transaction_index].name, curr_scr);
                        } else {
                            curr_scr = trx_screens.get(transaction[current_transaction_index].name);
                        }
                    }
                    set_screen(curr_scr);
                    return;
                }
                if (is_scanncompare()) {
                    if (dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    if (transaction.length == 1) {
                        current_transaction_index = 0;
                        if (trx_screens.get(transaction[current_transaction_index].name) == null) {
                            curr_scr = new Screens(app, transaction[current_transaction_index].name, "Trx", transaction[current_transaction_index], transaction_data[current_transaction_index], false);
                            trx_screens.put(transaction[current_transaction_index].name, curr_scr);
                        } else {
                            curr_scr = trx_screens.get(transaction[current_transaction_index].name);
                        }
                    }
                    set_screen(curr_scr);
                    return;
                }
                if (command_string.contains("LOGIN")) {
                    if (tmenu == null) {
                        tmenu = new Screens(app, "CustMenu", "CustMenu", null, null, false);
                    }
                    set_screen(tmenu);
                }
                if (command_string.contains("PROVISION")) {
                    // Provisioning ends with an app restart after 2000 ms when
                    // exit_after_provision is set; otherwise it opens the login screen, creating
                    // it on first use.
                    if (exit_after_provision) {
                        Clientfuncs.restart_app(2000);
                    } else {
                        if (login == null) {
                            login = new Screens(app, "Login", "Login", null, null, false);
                        }
                        set_screen(login);
                    }
                }
                //   if we downloaded source files (not just Xmit) the refresh options menu
                //     so TxnS appear
                if (command_string.contains("SOURCEFILE") && curr_scr.screen_type.equalsIgnoreCase("TRX")) {
                    Clientfuncs.setup_options_menu();
                }
                if (dlg.isShowing()) {
                    dlg.dismiss();
                }
                //   a start that ended on the exit message has no screen to show the result
                if (curr_scr != null) {
                    curr_scr.set_status_text(
                            result);
                    curr_scr.set_device_status_text(Clientfuncs.get_device_status_string());
                }
            }
        }
    }

    //   given SQL Connection index and field to load (lookup), get the data from the table
    public static class execute_sql_commands_task extends AsyncTask<String, String, String> {
        ////////////////////////
        //   MEMBERS
        ///////////////////////
        public int index = 0;
        public DCCsql sql = null;
        private ArrayList<String> errs = new ArrayList<>();
        String status = "";
        String type = "";
        String search_field = "";
        String search_field_value = "";
        private ProgressDialog dlg = new ProgressDialog(app);

        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setCancelable(true);
            // Cancel closes the dialog, selects the field text, reports the cancel and cancels
            // sql_asynctask with interruption allowed.
            dlg.setButton(dlg.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    curr_scr.select_all();
                    curr_scr.set_status_text("!User Canceled Lookup!");
                    sql_asynctask.cancel(true);
                }
            });
            dlg.setMessage("Executing SQL...");
            dlg.show();
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            dlg.setMessage(progress[0]);
        }

        protected String doInBackground(String... args) {
            //  args[0] is the command type (SRCDB, CSV, SRC or TRX)
            //   args[1] is the SQL connection name
            //   args[2] is the query/lookup name or csv file name
            type = args[0];
            // SRCDB loads the source lookup from the connection named in args[1] using the query
            // in args[2].
            if (args.length >= 2 && args[0].equalsIgnoreCase("SRCDB") ) {
                sql = new DCCsql("SQL");
                publishProgress("Loading Source Lookup!...");
                String conn_str = sql_connections.get(args[1])[2].replaceAll("~", ",");
                status = sql.load_source_db(app, conn_str, args[2]);
            }
            if (args.length >= 3 && args[0].equalsIgnoreCase("CSV") ) {
                // The ".csv" suffix is added only when absent, compared ignoring case: "Items"
                // becomes "Items.csv", while "ITEMS.CSV" is kept.
                if (!args[2].toUpperCase().endsWith(".CSV")) {
                    args[2] += ".csv";
                }
                sql = new DCCsql("SQL");
                publishProgress("Loading SQL Data to " + args[2]  +"!...");
                String conn_str = sql_connections.get(args[1])[2].replaceAll("~", ",");
                ArrayList<String> data = new ArrayList<String>();
                // args[3], when present, is the query; otherwise an empty query is passed.
                if (args.length >= 4) {
                    data = sql.exe_sql_query(conn_str, args[3]);
                } else {
                    data = sql.exe_sql_query(conn_str,"");
                }
                // Rows are saved as "DCCSL-DB-" + file name in local_storage only when last_result
                // starts with "DATA!"; the status is last_result either way.
                if (sql.last_result.toUpperCase().startsWith("DATA!")) {
                    dcc.fil.save_to_file( data,local_storage + "DCCSL-DB-" + args[2], true);
                }
                status=sql.last_result;
            }
            // SRC reads args[3] and args[4] as the search field and value. The lookup result is
            // kept in answer_db, which is cleared to null on any "!" result.
            if (args.length >= 2 && args[0].equalsIgnoreCase("SRC")) {
                //  params are type:"SRC" , connection name, query/lookup name, search field and its value
                sql = new DCCsql("SQL");
                search_field = args[3];
                search_field_value = args[4];
                publishProgress("Looking up " + search_field + "...");
                String conn_str = sql_connections.get(args[1])[2].replaceAll("~", ",");
                answer_db = sql.exe_source_lookup(app, conn_str, args[2]);
                if (sql.last_result.startsWith("!")) {
                    answer_db = null;
                    return sql.last_result;
                }
                status = "Found " + search_field + "!";
            }
            if (args[0].equalsIgnoreCase("TRX")) {
                publishProgress("Executing SQL commands...");
                index = current_transaction_index;
                // A current_transaction_index of -1 means no transaction is active, so there are
                // no SQL commands to run.
                if (index == -1) {
                    return "!Transaction index < 0!";
                }
                sql = new DCCsql("SQL");
                String result = sql.exe_trx_sql(index);
                if (result.startsWith("!")) {
                    return result;
                }
                status = "SQL Executed OK!";
            }
            // The status comes from the branch that matched; an unknown type returns an empty
            // string.
            return status;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dlg.setMessage(result);
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            // Only SRC lookups change the screen. A failure puts the focus back on the searched
            // field, and a success fills the screen from answer_db and moves on.
            if (type.equalsIgnoreCase("SRC")) {
                if (result.startsWith("!")) {
                    //  put focus back on the field we just looked up
                    curr_scr.set_control(search_field, "Focus");
                    curr_scr.select_all();
                    curr_scr.set_status_text(result);
                } else {
                    if (answer_db != null) {
                        // fill_screen copies the looked-up row into the screen's fields; if it
                        // reports "!", the user stays on the current field.
                        result = answer_db.fill_screen(search_field, search_field_value);
                        if (result.startsWith("!")) {
                            curr_scr.select_all();
                            curr_scr.set_status_text(result);
                        } else {
                            curr_scr.move_to_next();
                            curr_scr.set_status_text("");
                        }
                    } else { //   no results found
                        curr_scr.select_all();
                        curr_scr.set_status_text("");
                    }
                }
            }
        }
    }


    public static class get_web_data_task extends AsyncTask<String, String, String> {
        ////////////////////////////////////////
        //   MEMBERS
        ///////////////////////////////////////
        private boolean online = false;
        private int numfiles = 0;
        private boolean showresults = false;
        private String trx_msg = "";
        private String img_msg = "";
        private ArrayList<String> errors = new ArrayList<>();
        private String[] values;
        private String[] fields;
        public Control ctrl = null;
        private ProgressDialog dlg = new ProgressDialog(app);

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * For the UPCDATABASE action, the UPC in urls[1] is looked up, the result is stored in
         * web_data, and its "Description" is returned. Other actions return "No Description".
         */
        protected String doInBackground(String... urls) {
            String desc = "";
            //  urls[0] is the action (UPCDATABASE), urls[1] is the upc to look up
            try {
                // Fewer than two arguments gives a bare "!", which onPostExecute reports as a
                // failure.
                if (urls.length < 2) {
                    errors.add("Invalid # of paramters. should be 3-4, Got:" + urls.length);
                    return "!";
                }
                 if (urls[0].equalsIgnoreCase("UPCDATABASE")) {
                     // The screen's UPCINFO control is found so that its edit box can be passed to
                     // the lookup and later filled with the description.
                     ctrl = curr_scr.get_control_type("UPCINFO");
                     upc_info upc = new upc_info(app);
                     upc.set_upc_service(upc_info.available_services.UPCDATABASE);
                     web_data = upc.get_upc_info(urls[1],ctrl.et);
                     desc = web_data.get("Description");
                 } else {
                     desc="No Description";
                 }
                return desc;
            } catch (Exception ex) {
                return "!" + ex.getMessage();
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.startsWith("!")) {
                if (result.startsWith("!")) {
                    curr_scr.set_device_status_text("!Could not get Web Data!");
                }
            } else { // put the description in the control, if we have one
                // ctrl is set only on the UPCDATABASE path, so other actions change no control
                // text.
                if (ctrl != null && ctrl.et != null) {
                    ctrl.et.setText(result);
                }
            }
        }
    }

    public static class xmit_all_files_task extends AsyncTask<String, String, String> {
        ////////////////////////////////////////
        //   MEMBERS
        ///////////////////////////////////////
        private boolean online = false;
        private int numfiles = 0;
        private boolean showresults = false;
        private String trx_msg = "";
        private String img_msg = "";
        private String sql_msg = "";
        private ArrayList<String> errors = new ArrayList<>();
        private ProgressDialog dlg = new ProgressDialog(app);

        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setMessage("Transmitting Files...");
            dlg.show();
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            dlg.setMessage(progress[0]);
        }

        /**
         * The order is: check the host, send saved transactions, send images, run saved SQL
         * transactions, then send the out folder. The progress text of each step is added to the
         * returned result.
         */
        protected String doInBackground(String... args) {
            String prog = "";
            if (args[0].toUpperCase().contains("SHOWRESULTS")) {
                showresults = true;
            }
            publishProgress("Checking Host...");
            //   test if online...
            online = Commfuncs.is_host_up();
            if (!online) {
                return "OFFLINE";
            }
            // Transactions are sent only when some are saved, so trx_msg stays empty otherwise.
            if (Clientfuncs.get_num_transactions_saved() > 0) {
                publishProgress("Transmitting transaction files...");
                trx_msg = Commfuncs.xmit_trx_dir();
                prog += trx_msg + "\n";
            }
            if (trx_msg.contains("ERRORS")) {
                errors.add(trx_msg);
            }
            // A transaction failure stops everything after it. A 401 becomes "!ERROR:Unauthorized"
            // in send_bin_file and is reported as "UNAUTHORIZED"; any other failure becomes
            // "COMM>".
            if (trx_msg.startsWith("!")) {
                if (trx_msg.toUpperCase().contains("UNAUTHORIZED")) {
                    return "UNAUTHORIZED";
                } else {
                    return "COMM>" + "";
                }
            }
            String dir = img_dir;
            File dirfile = new File(dir);
            String[] filelist = dirfile.list();
            if (filelist.length > 0) {
                publishProgress("Transmitting signature/picture files...");
                img_msg = Commfuncs.xmit_img_dir();
                if (img_msg.contains("ERRORS")) {
                    errors.add(img_msg);
                }
                prog += img_msg + "\n";
            }
            //   check to see if we need to execute any SQL saved transactions, too
            dir = Commfuncs.sql_trx_dir;
            dirfile = new File(dir);
            filelist = dirfile.list();
            if (filelist.length > 0) {
                publishProgress("Executing SQL transactions...");
                DCCsql sql = new DCCsql("SQL");
                sql_msg = sql.exe_saved_transactions();
                prog+=sql_msg;
            }
            dir = Commfuncs.out_dir;
            dirfile = new File(dir);
            filelist = dirfile.list();
            if (filelist.length > 0){
                publishProgress("Sending Files in Out Dir...");
                prog+=Commfuncs.xmit_out_dir();
            }
            return prog;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dlg.setMessage(result);
            AlertDialog alert;
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            boolean got_error = false;
            // OFFLINE, UNAUTHORIZED and COMM> each show an error alert, and any of them suppresses
            // the results alert below.
            if (result.equalsIgnoreCase("OFFLINE")) {
                //  nothing transmitted because not connected to host
                alert = Clientfuncs.alert(app, "ERROR", "Not Connected!");
                alert.show();
                got_error = true;
            }
            if (result.equalsIgnoreCase("UNAUTHORIZED")) {
                //  User is not authorized at server
                alert = Clientfuncs.alert(app, "ERROR", "Unauthorized at server!");
                alert.show();
                got_error = true;
            }
            if (result.startsWith("COMM>")) {
                alert = Clientfuncs.alert(app, "ERROR", result);
                alert.show();
                got_error = true;
            }
            if (showresults && !got_error) {
                alert = Clientfuncs.alert(app, "Results", result);
                alert.show();
            }
            // The options menu and the action bar title are refreshed whatever the outcome, since
            // sent transactions change the saved counts.
            Clientfuncs.setup_options_menu();
            dcc_ab.setTitle(Clientfuncs.get_device_status_string());
            if (curr_scr != null) {
                curr_scr.set_status_text(trx_msg + "\n " + img_msg);
                // The transaction and image messages are also kept in DCCClientActivity.prog for
                // later display.
                DCCClientActivity.prog = trx_msg + "\n " + img_msg;
            }
            if (errors.size() > 0) {
                Clientfuncs.alert(app, "ERRORS", dcc.str.join(errors, "\n"));
                DCCClientActivity.prog = dcc.str.join(errors, "\n");
            }
        }
    }

    public static class delete_files_task extends AsyncTask<String, String, String> {
        ArrayList<String> errs = new ArrayList<>();
        String[] path_filenames;
        String url = "";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * args[0] is the base URL and args[1] holds ";"-separated names. With "a.txt;b.txt" and
         * one failure, the result is "!1 Files DELETED with some errors!"; with no successes it is
         * "!CONNECTED! BUT Could not DELETE?".
         */
        protected String doInBackground(String... args) {
            try {
                String msg = "";
                if (!is_host_up()) {
                    return "!NOT CONNECTED!";
                }
                url = args[0];
                String fns = args[1]; //  ";' separated filenames to delete
                // An empty args[1] still splits into one empty name, so one DELETE is sent to the
                // base URL itself.
                path_filenames = fns.split(";");
                String result = "";
                int files_sent = 0;
                int num_files = path_filenames.length;
                for (int i = 0; i < path_filenames.length; i++) {
                    result = Commfuncs.delete_remote_file(url, path_filenames[i]);
                    if (result.startsWith("!")) {
                        errs.add(result.substring(1));
                    } else {
                        files_sent++;
                    }
                }
                if (files_sent == 0) {
                    msg = "!CONNECTED! BUT Could not DELETE?";
                }  else {
                    if (num_files == files_sent) {
                        msg = String.valueOf(files_sent) + " Files DELETED OK!";
                    } else {
                        msg = "!" + String.valueOf(files_sent) + " Files DELETED with some errors!";
                    }
                }
                return msg;
            } catch (Exception ex) {
                return "!" + ex.getMessage();
            }
        }
    }

    public static class xmit_files extends AsyncTask<String, String, String> {
        ArrayList<String> errs = new ArrayList<>();
        String[] path_filenames;
        String dest = "";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * args[0] holds ";"-separated local paths and args[1] the destination URL. Each file goes
         * through send_bin_file and the counts produce the same kind of summary as
         * delete_files_task.
         */
        protected String doInBackground(String... args) {
            try {
                String msg = "";
                if (!is_host_up()) {
                    return "!NOT CONNECTED!";
                }
                String fns = args[0]; //  ";' separated filenames
                path_filenames = fns.split(";");
                String result = "";
                dest = args[1];
                int files_sent = 0;
                int num_files = path_filenames.length;
                for (int i = 0; i < path_filenames.length; i++) {
                    result = Commfuncs.send_bin_file(path_filenames[i], dest);
                    if (result.startsWith("!")) {
                        errs.add(result.substring(1));
                    } else {
                        files_sent++;
                    }
                }
                if (files_sent == 0) {
                    msg = "!CONNECTED! BUT Could not send!";
                }  else {
                    if (num_files == files_sent) {
                        msg = String.valueOf(files_sent) + " Files sent OK!";
                    } else {
                        msg = "!" + String.valueOf(files_sent) + " Files sent with some errors!";
                    }
                }
                return msg;
            } catch (Exception ex) {
                return "!" + ex.getMessage();
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.startsWith("!")) {
                Clientfuncs.alert(app, "ERROR!", result);
            }
        }
    }

    public static class xmit_out_dir_task extends AsyncTask<String, String, String> {
        ArrayList<String> errs = new ArrayList<>();
        String[] path_filenames;
        String dest = "";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            try {
                if (!is_host_up()) {
                    return "!NOT CONNECTED!";
                }
                // After the host check, the out-folder transmit runs as is; its first failure ends
                // the run and comes back as "!".
                return Commfuncs.xmit_out_dir();
            } catch (Exception ex) {
                return "!" + ex.getMessage();
            }
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.startsWith("!")) {
                Clientfuncs.alert(app, "ERROR!", result);
            }
        }
    }



    public static class get_serial_number extends AsyncTask<String, String, String> {
        private ProgressDialog dlg = new ProgressDialog(app);

        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setMessage("Server Request...");
            dlg.show();
        }

        /**
         * Builds a serial-number request record, saves it as a transaction file, uploads it and
         * deletes the local copy. It then fetches the host's response of the same name with ".res"
         * from Responses/ and returns args[1] + "," + its first line, e.g. "Serial,ABC123".
         */
        protected String doInBackground(String... args) {
            String msg = "";
            String filename = "";
            String responsefile = "";
            ArrayList<String> rec = new ArrayList<String>();
            try {
                if (!is_host_up()) {
                    return "!NOT CONNECTED!";
                }
                rec.add("~" + version);
                rec.add(company);
                // With no location set, the company is written in that position.
                if (!location.isEmpty()) {
                    rec.add(location);
                } else {
                    rec.add(company);
                }
                rec.add(user);
                rec.add(devid);
                rec.add(Clientfuncs.get_ipaddress(true));
                rec.add(Clientfuncs.get_date("YYYY-DD-MM") + " " + Clientfuncs.get_time("HH:MM:SS"));
                rec.add("GetSerial");
                rec.add(Clientfuncs.transaction_types.GetSerialNumber.toString());
                rec.add(args[0]);
                rec.add("");
                //  file type of the request
                rec.add("comma_delimited_text");
                rec.add(",");
                rec.add("");  //  header
                rec.add("ResponseRequired");
                rec.add("");
                rec.add("");
                rec.add("");
                //  names of the fields expected in the response
                rec.add("SerialNumber\r\n" +
                        "Serial Number Data");
                filename = Clientfuncs.gettrxfilename();
                // The ".trx" ending of the generated name is turned into ".res", e.g. "x.trx"
                // becomes "x.res", which names the file the host is expected to write.
                responsefile = filename.replaceAll(".trx", ".res");
                msg = Filefuncs.write_file(trx_dir + filename, rec, false);
                if (msg.startsWith("!")) { //  could not save locally
                    return "!Unknown Return Code";
                }
                msg = Commfuncs.send_bin_file(trx_dir + filename, selected_host + product + "/" + company + "/");
                // The local request is deleted right after the upload attempt, whether or not the
                // upload succeeded.
                Filefuncs.delete_file(trx_dir + filename);
                if (!msg.startsWith("!")) {
                    //   give the host time to write the response file
                    Thread.sleep(1000);
                    String[] response = Commfuncs.get_bin_file(selected_host + product + "/" + company + "/Responses/", responsefile, null, false);
                    if (response == null || response[0].startsWith("!")) { //  could not get a file res
                        return response[0];
                    }
                    return args[1] + "," + response[0];
                }
                return "!Unknown Return Code";
            } catch (Exception ex) {
                return "!" + ex.getMessage();
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dlg.setMessage(result);
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            // Exactly two comma parts mean a value for a field, e.g. "Serial,ABC123". Any other
            // count, including a response that itself contains commas, is shown as status text
            // using its first part.
            String[] rets = result.split(",");
            if (rets.length == 2) {
                curr_scr.set_value(rets[0], rets[1]);
                // Enter is pressed only when the updated field is the current field and not the
                // last input, so the screen advances as if the user had typed the value.
                if (!curr_scr.get_last_available_input_control().equalsIgnoreCase(rets[0])) {
                    //   we press enter to advance unless we just updated the last field
                    if (transaction_data[current_transaction_index].current_field.equalsIgnoreCase(rets[0])) {
                        curr_scr.press_enter();
                    }
                } else {
                    //   if the sys var to eneter retained fields once is set, lock it
                    if (transaction_data[current_transaction_index].get_env_var("EnterRetainedFieldsOnce").equalsIgnoreCase("true") && transaction[current_transaction_index].is_field_retained(rets[0])) {
                        curr_scr.set_control(rets[0],"Disable");
                    }
                }
            } else {
                curr_scr.set_status_text(rets[0]);
            }
        }
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            dlg.setMessage(progress[0]);
        }
    }


}
