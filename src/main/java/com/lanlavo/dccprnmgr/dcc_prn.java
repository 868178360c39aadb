/*
 * Describes one label printer reached over Bluetooth or a raw TCP socket, and sends command
 * strings to it. The constructor checks the manufacturer, the transport and, for IP, a dotted
 * address with an optional port, throwing RuntimeException on any bad value. print starts a
 * print_task and waits up to five seconds for its reply. The task writes the raw bytes on a
 * background thread and reports through the shared errs list, status string and result_message.
 * status becomes "Printing" while a transport connects and goes back to "Ready" at every return of
 * doInBackground, which is what wait_for_print polls for.
 */
package com.lanlavo.dccprnmgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class dcc_prn {
    public String name = "";
    public String mfg = "";
    public String model = "Generic";
    public String comm = "";
    public String address = "";
    /**
     * Default TCP port; the constructor may replace it from the manufacturer or from an "ip:port"
     * address.
     */
    public int port = 9100;
    /**
     * Seconds wait_for_print allows before it marks the printer Disconnected.
     */
    public int print_timeout_secs = 5;
    public String mac_address = "";
    /**
     * Name of the linked Bluetooth device, set by dcc_prn_mgr and put into the success message for
     * Bluetooth printers.
     */
    public String bt_name = "";
    public String lang = "";
    public boolean default_printer = false;

    public ArrayList<String> mfgs = new ArrayList<String> ();
    public ArrayList<String> models= new ArrayList<String>();

    /**
     * When null, the task looks the device up on the default adapter, using address as its MAC.
     */
    public BluetoothDevice bt_dev = null;

    public boolean is_bluetooth() {
        if (comm.equalsIgnoreCase("Bluetooth")) {
            return true;
        }
        return false;
    }

    public boolean is_ethernet() {
        if (comm.equalsIgnoreCase("IP")) {
            return true;
        }
        return false;
    }


    private String ip_address_pattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    private Pattern ip_address_compiled_pattern;
    private Matcher ip_address_matcher;
    /**
     * Shared by every task on this printer: onPreExecute clears it, each failure appends to it,
     * wait_for_print appends on timeout, and its first entry becomes the error text.
     */
    public ArrayList<String> errs = new ArrayList<String>();

    /**
     * Holds "Printing", "Ready" or "Disconnected" as set by the task and by wait_for_print.
     */
    public String status = "";
    /**
     * ~DCCPRINTERNAME is replaced with bt_name for Bluetooth printers and with name otherwise.
     */
    public String result_message_format = "Label(s) Printed on ~DCCPRINTERNAME Okay!";
    public String result_message = "";

    public interface PrintDoneListener {
        public void onPrintDone();
    }

    public PrintDoneListener prn_done_listener = null;
    public void setOnPrintDoneListener(PrintDoneListener listener) {
        this.prn_done_listener = listener;
    }

    /**
     * The constructor checks mfg against this list with contains, which is case-sensitive, so the
     * value must match an entry exactly.
     */
    private void load_mfgs() {
        mfgs.clear();
        mfgs.add("Honeywell");
        mfgs.add("Intermec");
        mfgs.add("Datamax");
        mfgs.add("Zebra");
    }

    public dcc_prn(String name, String mfg, String comm, String address) {
        load_mfgs();
        this.name = name;
        if (mfgs.contains(mfg)) {
            this.mfg = mfg;
            // All manufacturers but the one below leave port at 9100.
            if (mfg.equalsIgnoreCase("Intermec"))
                this.port = 9100;
            if (this.mfg.equalsIgnoreCase("Zebra"))
                this.port = 6101;
        } else
            throw new RuntimeException("Invalid Manufacturer:" + mfg);
        if ((comm.equalsIgnoreCase("Bluetooth")) || (comm.equalsIgnoreCase("IP")))
            this.comm = comm;
        else
            throw new RuntimeException("Invalid Communication Type:" + comm);
        if (comm.equalsIgnoreCase("IP")) {
            this.ip_address_compiled_pattern = Pattern.compile(this.ip_address_pattern);
            // an "ip:port" address overrides the default port
            if (address.contains(":")) {
                String[] data = address.split(":");
                this.port = Integer.parseInt(data[1]);
                address = data[0];
            }
            this.ip_address_matcher = this.ip_address_compiled_pattern.matcher(address);
            if (this.ip_address_matcher.matches())
                this.address = address;
            else throw new RuntimeException("Invalid IP Address:" + address);
        } else this.address = address;
    }
    /**
     * Spins on the calling thread until status is "Ready". If print_timeout_secs pass first, it
     * sets status to "Disconnected" and adds "Timeout!" to errs; with the default of 5 it gives up
     * after just over 5000 ms.
     */
    public void wait_for_print() {
        Calendar start_cal = Calendar.getInstance();
        while (status != "Ready") {

            if ((Calendar.getInstance().getTimeInMillis() - start_cal.getTimeInMillis()) > (print_timeout_secs * 1000)) {
                status = "Disconnected";
                errs.add("Timeout!");
                break;
            }
        }
    }

    /**
     * A blank cmd_type becomes "RAW", and only RAW sends data. The caller blocks for at most 5000
     * ms, independent of print_timeout_secs. If that wait fails, only result_message is set and
     * the task keeps running. A failed step's "!" reply becomes result_message.
     */
    public void print(Activity act, Context con, String cmd_type, String cmds, boolean confirm_complete) {
        if (cmd_type.equalsIgnoreCase(""))
            cmd_type = "RAW";
        String conf = "No";
        if (confirm_complete)
            conf = "Yes";
        print_task pt = new print_task(con);
        try {
            // get blocks the calling thread. execute has already run onPreExecute on this thread,
            // which clears errs and shows the dialog before the background work starts.
            String reply = pt.execute(cmd_type, cmds, conf).get(5000, TimeUnit.MILLISECONDS);
            // A reply of "OK" leaves result_message as the task set it, which is either the
            // success text or a "!Print Error:" text.
            if (reply.startsWith("!"))
                result_message = reply;
        } catch (Exception e) {
            result_message = "!Print Timeout!";
        }
    }

    /**
     * Arguments are the command type, the data to send and the confirmation flag, in that order. A
     * null context makes the task silent, so it never creates or shows a progress dialog.
     */
    public class print_task extends AsyncTask<String, String, String> {
        private Context con;
        private ProgressDialog dlg;
        private boolean silent = false;
        // Serial Port Profile UUID
        private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        private BluetoothSocket bt_socket = null;
        private BluetoothAdapter bta = null;
        private String command_string = "";

        public print_task(Context con) {
            if (con == null) {
                this.silent = true;
            } else {
                this.con = con;
                this.dlg = new ProgressDialog(this.con);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Cleared first so a message from an earlier print cannot carry into this one.
            result_message = "";

            // A non-RAW type skips both transports and goes straight to the summary below.
            if (strings[0].equalsIgnoreCase("RAW") == true) {
                if (is_bluetooth() == true) {
                    status = "Printing";
                    try {

                        // A device linked by dcc_prn_mgr is reused; otherwise address is taken as
                        // a Bluetooth MAC.
                        if (bt_dev == null) {
                            bta = BluetoothAdapter.getDefaultAdapter();
                            bt_dev = bta.getRemoteDevice(address);

                        }
                        // An insecure RFCOMM socket connects without requiring an authenticated
                        // link.
                        bt_socket = bt_dev.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                        bt_socket.connect();
                    } catch (Exception e) {
                        // also a malformed address or no Bluetooth adapter
                        errs.add("Could not create BT Socket");
                        Log.e("DCCERR", "doInBackground: ", e);
                        // Closes a socket that was created but failed to connect.
                        try { if (bt_socket != null) bt_socket.close(); } catch (IOException ce) { }
                        status = "Ready";
                        return "!Could not create BT Socket";
                    }
                    OutputStream ostream;
                    try {
                        ostream = bt_socket.getOutputStream();
                    } catch (IOException e) {
                        errs.add("Could not connect BT Socket");
                        Log.e("DCCERR", "doInBackground: ", e);
                        status = "Ready";
                        return "!Could not connect BT Socket";
                    }
                    try {
                        ostream.write(strings[1].getBytes());
                        ostream.flush();
                    } catch (IOException e) {
                        errs.add("Could not write to BT Socket");
                        Log.e("DCCERR", "doInBackground: ", e);
                        try { bt_socket.close(); } catch (IOException ce) { }
                        status = "Ready";
                        return "!Could not write to BT Socket";
                    }
                    try {
                        // Closing the stream also closes the underlying Bluetooth socket.
                        ostream.close();
                    } catch (IOException e) {
                        errs.add("Could not close BT Socket");
                        Log.e("DCCERR", "doInBackground: ", e);
                        status = "Ready";
                        return "!Could not close BT Socket";
                    }
                }
                // Tested apart from the Bluetooth branch, but the constructor lets comm match only
                // one of the two.
                if (is_ethernet() == true) {
                    Socket socket_inet;
                    try {
                        status = "Printing";
                        // A dotted numeric address is parsed here without a name lookup.
                        InetAddress address_inet = InetAddress.getByName(address);
                        // The Socket constructor connects at once, with no explicit connect
                        // timeout.
                        socket_inet = new Socket(address_inet, port);
                    } catch (UnknownHostException e) {
                        errs.add("Unknown Host Error!");
                        Log.e("DCCERR Unknown Host", "doInBackground:IPPrint", e);
                        status = "Ready";
                        return "!" + e.getMessage();
                    } catch (IOException e) {
                        errs.add("I/O Error!");
                        Log.e("DCCERR IO Error", "doInBackground:IPPrint", e);
                        status = "Ready";
                        return "!" + e.getMessage();
                    } catch (Exception e) {
                        errs.add("Gen Error!");
                        Log.e("DCCERR IO Error", "doInBackground:IPPrint", e);
                        status = "Ready";
                        return "!" + e.getMessage();
                    }
                    OutputStream ostream;
                    try {
                        ostream = socket_inet.getOutputStream();
                    } catch (IOException e) {
                        errs.add("Could not connect IP Socket");
                        Log.e("DCCERR", "doInBackground:IPPrint ", e);
                        status = "Ready";
                        return "!Could not connect IP Socket";
                    }
                    try {
                        ostream.write(strings[1].getBytes());
                        ostream.flush();
                    } catch (IOException e) {
                        errs.add("Could not write to IP Socket");
                        Log.e("DCCERR", "doInBackground:IPPrint ", e);
                        try { socket_inet.close(); } catch (IOException ce) { }
                        status = "Ready";
                        return "!Could not write to IP Socket";
                    }
                    try {
                        // Closing the socket's output stream also closes the socket itself.
                        ostream.close();
                    } catch (IOException e) {
                        errs.add("Could not close IP Socket");
                        Log.e("DCCERR", "doInBackground:IPPrint", e);
                        status = "Ready";
                        return "!Could not close IP Socket";
                    }
                }
            }
            // Every transport failure returns above, so errs can only be non-empty here if
            // something else, such as a timing-out wait_for_print, added to it during the run.
            if (errs.size() == 0) {

                if (is_bluetooth() == true) {
                    result_message = result_message_format.replace("~DCCPRINTERNAME", bt_name);
                } else {
                    result_message = result_message_format.replace("~DCCPRINTERNAME", name);
                }
            } else {
                result_message = "!Print Error:" + errs.get(0);
            }
            status = "Ready";
            return "OK";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the thread that called execute, before doInBackground starts.
            errs.clear();
            if (!silent) {
                dlg.setMessage("Printing to (" + name + ")...");
                dlg.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!silent) {
                // The reply is set just before the dialog is dismissed, so it is not left on
                // screen.
                dlg.setMessage(s);
                dlg.dismiss();
            }
        }
    }
}
