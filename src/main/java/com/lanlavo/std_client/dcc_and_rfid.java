/*
 * Connects a handheld RFID reader, chosen from the device's manufacturer and model, through either
 * the TSL ASCII protocol library or the Zebra RFID API, and passes each tag ID it reads to
 * process_tag. process_tag either posts a batch record or types the tag into the current screen
 * field. On the TSL path, InventoryModel turns each new transponder into an "EPC: ..." text
 * message, and GenericHandler parses it and calls process_tag. On the Zebra path, EventHandler
 * pulls the read tags, skips repeats through taglist, and calls process_tag. Both paths share
 * only_keep_first_tag, the tag counters and result. The constructor does the connecting, and
 * release undoes it.
 */
package com.lanlavo.std_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.AbortCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.AlertCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FactoryDefaultsCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchActionCommand;
import com.uk.tsl.rfid.asciiprotocol.device.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.device.IAsciiTransport;
import com.uk.tsl.rfid.asciiprotocol.device.ObservableReaderList;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;
import com.uk.tsl.rfid.asciiprotocol.device.TransportType;
import com.uk.tsl.rfid.asciiprotocol.enumerations.AlertDuration;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BuzzerTone;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ISwitchStateReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.SwitchResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.utils.HexEncoding;
import com.uk.tsl.utils.Observable;
import com.zebra.rfid.api3.BATCH_MODE;
import com.zebra.rfid.api3.BEEPER_VOLUME;
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.START_TRIGGER_TYPE;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TriggerInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * One instance holds at most one reader connection. Callers read the public fields: connected,
 * name and result show the outcome of the connect, and the counters show the progress of batch
 * reading. A status string starting with "!" marks a failure everywhere in this class.
 */
public class dcc_and_rfid  {

    private static final String TAG = "DCCMsg";
    /**
     * The TSL objects are built by TSL_std_connect and set back to null by release. tsl_reader is
     * null whenever no TSL reader is currently held, including after the held reader is removed or
     * loses its connection.
     */
    private AsciiCommander tsl_commander=null;
    private Reader tsl_reader=null;
    private ReaderManager tsl_readermanager=null;
    private InventoryModel tsl_invmgr=null;
    private GenericHandler tsl_handler=null;
    /**
     * This is the TSL reader that lost its connection, remembered by mUpdatedObserver. When the
     * reader list is empty, TSL_std_connect tries to reconnect it. It is forgotten again when that
     * reader is removed or updated.
     */
    private Reader tsl_last_connected_reader=null;
    /**
     * onPause reads this flag. While it is false, and ReaderManager did not cause the pause, the
     * held reader is disconnected.
     */
    private boolean tsl_is_selecting_reader = false;

    /**
     * These are set by Zebra_Technologies_std_connect. release treats a non-null zebra_reader as
     * the sign that the Zebra driver is in use.
     */
    private ReaderDevice zebra_reader_device =null;
    private RFIDReader zebra_reader =null;

    /**
     * The constructor compares model and mfg against Build values to pick a driver. name is the
     * connected reader's display name, and result holds the latest status text from connect,
     * process_tag or a Zebra event.
     */
    public String model="";
    public String mfg="";
    public String name="";
    public String result="";

    /**
     * The constructor sets this to true only when the connect status does not start with "!".
     * release clears it in the Zebra branch.
     */
    public boolean connected=false;

    /**
     * The start of each inventory clears this flag again: the Zebra inventory-start event or TSL
     * responseBegan.
     */
    private boolean only_keep_first_tag = false; //Forces only 1 tag to be read
    /**
     * While this is true, process_tag shows error_message on the status line and rejects every tag
     * without recording it.
     */
    private boolean error_state = false;
    private String error_message = "";

    /**
     * fieldname is the screen or transaction field named by the DCCrfid variable. fieldata is the
     * last prefix-plus-tag value built by process_tag, and it is also shown in the non-batch
     * status text when a Zebra inventory stops.
     */
    private String fieldname="";
    private String fieldata="";

    //Adds H to the front of Zebra tags. Off: process_tag puts the DCCrfiddataprefix (default H) in
    //front of every tag, TSL's and Zebra's alike; on, Zebra tags get "HH".
    public boolean add_H_prefix = false;

    /**
     * These are the Zebra tag IDs, with the optional H prefix, already handed to process_tag
     * during the current trigger pull. They are cleared at each inventory-start event, so each ID
     * reaches process_tag at most once per pull.
     */
    public ArrayList<String> taglist = new ArrayList<>();
    public int total_tag_count = 0;
    /**
     * This counts batch records added successfully over the life of this object. Unlike dirty_tags
     * and good_new_tags, the inventory-start event does not reset it.
     */
    public int total_system_tag_count = 0;
    /**
     * dirty_tags counts tags that failed the data lookup or the EPC parse. good_new_tags counts
     * tags whose EPC parsed. The Zebra inventory-start event resets both.
     */
    public int dirty_tags = 0;
    public int good_new_tags = 0;

    /**
     * Connects straight away. If the current transaction has no DCCrfid variable, it sets the
     * status error and touches no driver. Otherwise it picks the TSL path or the Zebra path from
     * the manufacturer and model. On any other device result stays "" and connected stays false.
     * On success it records the reader name and plays the connect beep.
     */
    public dcc_and_rfid()
    {
        model=Build.MODEL;
        mfg=Build.MANUFACTURER;
        if(DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("DCCrfid").isEmpty())
        {
            DCCClientActivity.curr_scr.set_status_text("!DCCrfid Field Not Set!");
            result="!DCCrfid Field Not Set!";
            return;
        }
        // The name is saved once here. Every later process_tag call writes tags into this field,
        // even if the transaction index changes afterwards.
        fieldname=DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("DCCrfid");

        switch (mfg)
        {
            case "Datalogic":
                switch (model)
                {
                    case "MEMOR 10":
                        // On success TSL_std_connect returns "Connected to ..." or "REConnected to
                        // ...", so only its "!" failures leave connected false.
                        result=TSL_std_connect();
                        if(!result.startsWith("!"))
                        {
                            connected=true;
                            name=tsl_reader.getDisplayName();
                            DCCClientActivity.sounds.connect_beep.start();
                        }
                        break;
                }
            case "Zebra Technologies":
                // Only these two models use the Zebra API. On success name comes from the reader's
                // capabilities rather than from the device.
                if (model.equals("TC20") || model.equals("TC51"))
                {
                    result=Zebra_Technologies_std_connect();
                    if(!result.startsWith("!"))
                    {
                        connected=true;
                        name = zebra_reader.ReaderCapabilities.getModelName();
                        DCCClientActivity.sounds.connect_beep.start();
                    }
                }
        }
    }

    /**
     * Releases whichever driver is held. The Zebra and TSL branches are checked independently. It
     * returns "Disconnected OK!", including when nothing was held, or "!" plus the message of the
     * first exception, which skips the remaining steps.
     */
    public String release()
    {
        String status="";
        try {
            if(zebra_reader!=null) //Driver is zebra
            {
                // The Zebra reader is disconnected before Dispose frees the API object. Afterwards
                // zebra_reader is not set to null.
                zebra_reader.disconnect();
                zebra_reader.Dispose();
                connected=false;
            }
            if(tsl_invmgr!=null) //Otherwise its the TSL reader, even one that lost its connection
            {
                // Pausing first disables the model and stops reader auto-selection before the scan
                // is stopped and the reader (if still held) disconnected.
                this.onPause();
                tsl_invmgr.scanStop();
                tsl_invmgr.setEnabled(false);
                if(tsl_reader!=null) tsl_reader.disconnect();
                // The observers are removed so that later reader arrivals or updates no longer
                // call TSL_std_connect on this object.
                tsl_readermanager.getReaderList().readerAddedEvent().removeObserver(mAddedObserver);
                tsl_readermanager.getReaderList().readerUpdatedEvent().removeObserver(mUpdatedObserver);
                tsl_readermanager.getReaderList().readerRemovedEvent().removeObserver(mRemovedObserver);
                // Setting tsl_invmgr to null makes a second release skip this branch. It also
                // stops reset_reader_buffers from touching the freed model.
                tsl_readermanager = null;
                tsl_reader = null;
                tsl_commander = null;
                tsl_invmgr = null;
            }
            status="Disconnected OK!";
        }
        catch (Exception e)
        {
            status="!"+e.getMessage();
        }
        return status;
    }

    /**
     * Decides what to do with one tag ID and returns a status string. It first rejects the tag for
     * the single-read flag, the error state, or a duplicate in the transaction's tag_db. It then
     * builds fieldata from the prefix. Batch transactions look the tag up, store it, parse the
     * EPC, fill the system fields and post a record. Other transactions type the tag into the
     * screen and press enter. Exceptions come back as "!" plus the message.
     */
    public String process_tag(String tag)
    {
        String status;
        try
        {
            if (this.only_keep_first_tag) return "Single Read Transaction";
            if (this.error_state)
            {
                DCCClientActivity.curr_scr.set_status_text(this.error_message);
                return "Error State Exist!";
            }
            // The tag is added to tag_db before the lookup and the parse. A tag that later fails
            // is therefore still recorded, and a second read of it returns "Duplicate Tag" without
            // counting it as dirty again.
            if (DCCClientActivity.trxdata().tag_db.contains(tag)) return "Duplicate Tag"; //Dont add the tag twice
            //Avoid duplicates
            DCCClientActivity.trxdata().tag_db.add(tag);
            // Example: tag "3034ABCD" with no DCCrfiddataprefix gives fieldata "H3034ABCD". A
            // prefix variable holding the two characters backslash and zero gives "3034ABCD".
            String dataprefix="H"; //Contains dataprefix for RFID tag
            //Process the Tag
            if (!DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("DCCrfiddataprefix").isEmpty())
            {
                dataprefix = DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].get_env_var("DCCrfiddataprefix");
                // The Java literal "\\0" is a backslash followed by the digit zero, not a NUL
                // character.
                if (dataprefix.equals("\\0")) dataprefix = "";//Override null char. Otherwise can't create env variable of null
            }
            fieldata=dataprefix+tag;
            result="";
            if(Clientfuncs.is_batch_trx(DCCClientActivity.current_transaction_index))
            {
                //Lookup against data view
                if(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].is_search_field(this.fieldname))
                {
                    status=DCCClientActivity.memdb.fill_screen(this.fieldname,this.fieldata); //Look up DB
                    if(status.startsWith("!"))
                    {
                        Log.d(TAG, "Could not find Tag:"+this.fieldata);
                        dirty_tags++;
                        return  status;
                    }
                }
                DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].set_field_data(this.fieldname,this.fieldata);

                // parse_epc_value takes no arguments. Only its "!" prefix is checked here, and a
                // failure counts the tag as dirty.
                result=Clientfuncs.parse_epc_value();
                if (result.startsWith("!"))
                {
                    Log.d(TAG, this.fieldname+" Is not a valid EPC tag! Data:"+this.fieldata);
                    dirty_tags++;
                    return result;
                }
                // The tag counts as good once its EPC parses, even if the posting below does not
                // happen or fails.
                good_new_tags++;
                Clientfuncs.update_all_date_time_fields();
                Clientfuncs.update_all_system_fields();
                Clientfuncs.insert_constant_values();
                // The record is posted only when every needed field is filled, meaning the status
                // equals "OK" in any letter case. Otherwise the reason is only logged.
                status=DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].confirm_needed_fields();
                if (status.equalsIgnoreCase("OK"))
                {
                    //Post to system
                    //TODO - figure out how to process A,R,C,D trx versus G trx
                    Clientfuncs.getxactdatafromtrx(DCCClientActivity.current_transaction_index);
                    result=Clientfuncs.add_batch_trx_record();
                    // Only a successful add raises total_system_tag_count, plays the RFID beep and
                    // refreshes the review list box.
                    if (!result.startsWith("!"))
                    {
                        Log.d(TAG, "Process Tag-Added:"+this.fieldata);
                        total_system_tag_count++;
                        DCCClientActivity.sounds.rfid_beep.start();
                        DCCClientActivity.curr_scr.update_listbox_review();
                    }
                }
                else  Log.d(TAG, "Not ready to post:"+status);
                // This is returned whether or not a record was posted. Example: after three
                // successful posts, an unposted tag still returns "OK:3".
                return "OK:"+ total_system_tag_count;
            }
            else
            {
                //Mimic behavior of pda-scan
                if(DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].is_search_field(this.fieldname))
                {
                    status=DCCClientActivity.memdb.fill_screen(this.fieldname,this.fieldata); //Look up DB for RFID tag
                    if(status.startsWith("!"))
                    {
                        Log.d(TAG, "Could not find Tag:"+this.fieldata);
                        dirty_tags++;
                        return  status;
                    }
                }
                // Puts the tag in the field, focuses it and presses enter, so the screen handles
                // the tag as it would typed input.
                DCCClientActivity.curr_scr.set_value(this.fieldname,this.fieldata); //Update screen with tag
                DCCClientActivity.curr_scr.set_control(this.fieldname,"FOCUS");
                DCCClientActivity.curr_scr.press_enter();
                DCCClientActivity.sounds.rfid_beep.start();
                // In a non-batch transaction only one tag is accepted. Every later call returns
                // "Single Read Transaction" until the next inventory clears this flag (Zebra:
                // inventory-start status event, TSL: start of an inventory response).
                this.only_keep_first_tag=true; //Makes sure only 1 tag is entered
                // Example: field "ITEM" with fieldata "H3034ABCD" returns "ITEM:H3034ABCD".
                return this.fieldname+":"+this.fieldata;
            }
        }
        catch (Exception e)
        {
            return "!"+e.getMessage();
        }
    }


    /**
     * Only the TSL model case clears anything: it empties the InventoryModel's unique-EPC map and
     * tag counter, so EPCs already seen are reported again. tag_db and taglist are left alone.
     * Every other device gets "Genric Clear OK" and nothing changes.
     */
    public String reset_reader_buffers()
    {
        //Inventory - reset model class
        switch (mfg)
        {
            case "Datalogic":
                switch (model)
                {
                    case "MEMOR 10":
                        if(tsl_invmgr!=null) tsl_invmgr.clearUniques();
                        return "TSL Reader Buffers Cleared OK";
                }
        }
        return "Genric Clear OK";
    }

    /**
     * Returns true only while a TSL reader is held. It returns false on Zebra devices, and after
     * the TSL reader is removed or loses its connection.
     */
    public boolean is_tsl_reader()
    {
        if(tsl_reader!=null) return true;
        return false;
    }
    /**
     * Builds the TSL objects in order: commander and responders, ReaderManager and its observers,
     * then the InventoryModel wired to the commander and handler. onResume needs that model,
     * because it calls setEnabled on it. The observers call this method again, so each call
     * rebuilds the model and handler and re-registers the observers. It returns "Connected to
     * ...", "REConnected to ..." or a "!" failure.
     */
    public String TSL_std_connect()
    {
        String status="";
        try {
            // Create a single AsciiCommander to communicate with the reader
            // Create a shared instance to provide access when any activity is resumed
            AsciiCommander.createSharedInstance(DCCClientActivity.app);
            tsl_commander = AsciiCommander.sharedInstance();
            // Clearing the responders first keeps a repeated call, such as one made by an
            // observer, from stacking a second set of responders on the shared commander.
            tsl_commander.clearResponders();

            // Create a Logging responder to log all notifications received
            LoggerResponder loggerResponder = new LoggerResponder();
            tsl_commander.addResponder(loggerResponder);

            // The synchronous responder is needed by the synchronousCommand instances used in
            // testForAntenna and setAsyncReportingEnabled.
            tsl_commander.addSynchronousResponder();

            ReaderManager.create(DCCClientActivity.app);
            tsl_readermanager = ReaderManager.sharedInstance();

            // Register for notfiication of Reader arrivals and loss
            ReaderManager.sharedInstance().getReaderList().readerAddedEvent().addObserver(mAddedObserver);
            ReaderManager.sharedInstance().getReaderList().readerUpdatedEvent().addObserver(mUpdatedObserver);
            ReaderManager.sharedInstance().getReaderList().readerRemovedEvent().addObserver(mRemovedObserver);
            tsl_invmgr = new InventoryModel();
            tsl_invmgr.setCommander(tsl_commander);
            tsl_handler = new GenericHandler((DCCClientActivity) DCCClientActivity.activity);
            tsl_invmgr.setHandler(tsl_handler);
            tsl_commander.addResponder(tsl_invmgr.mInventoryResponder);
            tsl_commander.addResponder(tsl_invmgr.switchresponder);
            // onResume enables the model, registers the commander broadcast receiver, refreshes
            // the reader list and may already auto-select a USB reader before the explicit choice
            // below replaces it.
            onResume();
            ObservableReaderList readerList =  tsl_readermanager.getReaderList();
            if (readerList != null && readerList.list().size() >= 1) //There is a reader
            {
                Reader curr_reader=null;
                Iterator<Reader> iter = readerList.list().iterator();

                while (iter.hasNext()) {
                    Reader candidate=iter.next();
                    //Find the usb reader
                    if(candidate.hasTransportOfType(TransportType.USB) || candidate.hasTransportOfType(TransportType.NOT_SPECIFIED))
                    {
                        curr_reader=candidate;
                        break;
                    }
                }
                if(curr_reader==null) //Couldnt find usb reader
                    tsl_reader=readerList.list().get(0); //Take the 1st reader
                else tsl_reader=curr_reader;

                // The reader is connected before the commander is pointed at it. scanStart then
                // begins continuous inventory, but it only sends commands once the commander
                // reports a connection.
                tsl_reader.connect();
                tsl_commander.setReader(tsl_reader);
                tsl_invmgr.scanStart();
                status="Connected to " + tsl_reader.getDisplayName();
                return status;
            }
            // When the list is empty, this retries the reader that lost its connection. This path
            // does not start scanning.
            if (tsl_last_connected_reader != null) {
                tsl_reader = tsl_last_connected_reader;
                if(tsl_reader.connect())
                {
                    status="REConnected to " + tsl_reader.getDisplayName();
                    return status;
                }
            }
            status="!No readers connected!";
            return status;
        }
        catch (Exception e)
        {
             return  "!"+e.getMessage();
        }
    }

    /**
     * Prefers the first reader that has a USB transport. With no reader held, it adopts that
     * reader, unless it is the one that just lost its connection. If the held reader's active
     * transport is not USB, it disconnects that reader and switches to the USB one. Finally, if
     * allowMakeActive is true and the chosen reader is neither connecting nor connected, it starts
     * a connect.
     */
    private void AutoSelectReader(boolean allowMakeActive) {
        ReaderManager readerManager =  ReaderManager.sharedInstance();
        ObservableReaderList readerList = readerManager.getReaderList();

        Reader latestReader = null;
        if (readerList.list().size() >= 1) {
            // Look for a reader attached by USB
            Iterator<Reader> iter = readerList.list().iterator();
            while (iter.hasNext()) {
                Reader curr_reader = iter.next();
                if (curr_reader.hasTransportOfType(TransportType.USB)) {
                    latestReader = curr_reader;
                    break;
                }
            }
        }

        if (tsl_reader == null) {
            if (latestReader != null && latestReader != tsl_last_connected_reader) {
                tsl_reader = latestReader;
                tsl_commander.setReader(tsl_reader);
            }
        } else {
            IAsciiTransport transport = tsl_reader.getActiveTransport();
            if (transport != null && transport.type() != TransportType.USB) {
                if (latestReader != null) {
                    tsl_reader.disconnect();
                    tsl_reader = latestReader;
                    tsl_commander.setReader(tsl_reader);
                }
            }
        }

        // A reader with no active transport, or one whose transport reports DISCONNECTED, counts
        // as not connected.
        if (tsl_reader != null && !tsl_reader.isConnecting() &&
                (tsl_reader.getActiveTransport() == null || tsl_reader.getActiveTransport().connectionStatus().value() == ConnectionState.DISCONNECTED) &&
                allowMakeActive) {
            // A reader limited to one transport reconnects over the transport it used last.
            // Otherwise the library picks the transport.
            if (!tsl_reader.allowMultipleTransports() &&
                    tsl_reader.getLastTransportType() != null) {
                tsl_reader.connect(tsl_reader.getLastTransportType());
            } else {
                tsl_reader.connect();
            }
        }
    }

    /**
     * tsl_invmgr must be non-null, which is why release calls this only inside its TSL branch.
     * Disabling the model stops continuous scanning and removes the inventory and barcode
     * responders. ReaderManager is paused last, after any disconnect.
     */
    public void onPause()
    {
        tsl_invmgr.setEnabled(false);
        LocalBroadcastManager.getInstance(DCCClientActivity.app).unregisterReceiver(mCommanderMessageReceiver);

        // The reader stays connected when ReaderManager itself caused the pause.
        if (tsl_is_selecting_reader == false && ReaderManager.sharedInstance().didCauseOnPause() == false) {
            if (tsl_reader != null) {
                tsl_reader.disconnect();
            }
        }

        ReaderManager.sharedInstance().onPause();
    }

    /**
     * Reverses onPause. didCauseOnPause is read before ReaderManager.onResume runs, and its
     * negation stops AutoSelectReader from reconnecting when the manager caused the pause.
     */
    public void onResume() {
        tsl_invmgr.setEnabled(true);
        // Register to receive notifications from the AsciiCommander
        LocalBroadcastManager.getInstance(DCCClientActivity.app).registerReceiver(
                mCommanderMessageReceiver,
                new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

        final boolean didCauseOnPause = ReaderManager.sharedInstance().didCauseOnPause();

        ReaderManager.sharedInstance().onResume();

        ReaderManager.sharedInstance().updateList();

        AutoSelectReader(!didCauseOnPause);
        tsl_is_selecting_reader = false;
    }

    /**
     * A newly added USB reader that is not the current one triggers the full TSL_std_connect,
     * which selects again from the whole list.
     */
    Observable.Observer<Reader> mAddedObserver = new Observable.Observer<Reader>() {
        @Override
        public void update(Observable<? extends Reader> o, final Reader reader) {

            if (reader != tsl_reader && reader.hasTransportOfType(TransportType.USB)) {
                TSL_std_connect();
            }
        }
    };
    /**
     * When a reader disappears, any reference to it is dropped. If it was the held reader, the
     * commander is detached by setting its reader to null.
     */
    Observable.Observer<Reader> mRemovedObserver = new Observable.Observer<Reader>() {
        @Override
        public void update(Observable<? extends Reader> o, final Reader reader) {
            if (reader == tsl_last_connected_reader) {
                tsl_last_connected_reader = null;
            }
            if (reader == tsl_reader) {
                tsl_reader = null;
                tsl_commander.setReader(tsl_reader);
            }
        }
    };
    Observable.Observer<Reader> mUpdatedObserver = new Observable.Observer<Reader>() {
        @Override
        public void update(Observable<? extends Reader> o, final Reader reader) {
            // An update about the remembered disconnected reader forgets it, so TSL_std_connect's
            // fallback will not reconnect that reader.
            if (reader == tsl_last_connected_reader) {
                tsl_last_connected_reader = null;
            }
            // When the current reader loses its connection, it is remembered as the last connected
            // reader and detached from the commander. Any other update runs the full connect
            // again, but only while no reader is in use.
            if (reader == tsl_reader && !reader.isConnected()) {
                tsl_last_connected_reader = tsl_reader;
                tsl_reader = null;
                tsl_commander.setReader(tsl_reader);
            } else if (tsl_reader == null) {
                TSL_std_connect();
            }
        }
    };
    /**
     * Receives the AsciiCommander state-change broadcast registered in onResume. Whenever the
     * commander is connected, it restores the reader to factory defaults and then sends the
     * inventory settings without scanning.
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("reason_key");

            if(tsl_commander.isConnected())
            {
                tsl_invmgr.resetDevice();
                tsl_invmgr.updateConfiguration();
            }
        }
    };

    /**
     * Resets the reader's alert settings to their defaults. Because TakeNoAction is YES, the
     * reader applies the settings without sounding an alert.
     */
    private void resetReaderAlert() {
        AlertCommand resetAlert = new AlertCommand();
        resetAlert.setResetParameters(TriState.YES);
        resetAlert.setTakeNoAction(TriState.YES);
        tsl_commander.executeCommand(resetAlert);
    }


    /**
     * Base class for reader models. It holds the commander and the handler that receives
     * notifications, tracks a busy flag, and can run one background task at a time.
     */
    public class ModelBase
    {
        private final boolean debug = false;

        protected AsciiCommander mCommander = null;
        protected Handler mHandler= null;

        protected boolean mBusy = false;

        /**
         * @return the busy
         */
        public boolean isBusy() {
            return mBusy;
        }
        /**
         * @return the commander
         */
        public AsciiCommander getCommander() {
            return mCommander;
        }
        /**
         * @param commander
         */
        public void setCommander(AsciiCommander commander) {
            this.mCommander = commander;
        }
        /**
         * @return the handler
         */
        public Handler getHandler() {
            return mHandler;
        }
        /**
         * @param handler
         */
        public void setHandler(Handler handler) {
            this.mHandler = handler;
        }

        /**
         *    Broadcast message types
         */
        public static final int BUSY_STATE_CHANGED_NOTIFICATION = 1;
        public static final int MESSAGE_NOTIFICATION = 2;

        /**
         * @param busy
         */
        protected void setBusy(final boolean busy)
        {
            // A message is posted only when the busy value actually changes. Setting the same
            // value twice sends nothing.
            if( mBusy != busy)
            {
                mBusy = busy;
                if(mHandler != null)
                {
                    Message msg = mHandler.obtainMessage(BUSY_STATE_CHANGED_NOTIFICATION, Boolean.valueOf(busy));
                    mHandler.sendMessage(msg);
                }
            }
        }

        /**
         * @param message
         */
        protected void sendMessageNotification(final String message)
        {
            // Without a handler the message is dropped.
            if(mHandler != null)
            {
                Message msg = mHandler.obtainMessage(MESSAGE_NOTIFICATION, message);
                mHandler.sendMessage(msg);
            }
        }

        /**
         * The task that is performed in the background for this model
         */
        protected AsyncTask<Void, Void, Void> mTaskRunner;

        /**
         * The current task execution duration
         */
        private Date mTaskStartTime;

        /** The duration of the completed task
         *  -1.0 indicates the task has not ended
         */
        protected double mLastTaskExecutionDuration = -1.0;

        /**
         * Indicates a task is currently running
         * @return
         */
        public boolean isTaskRunning() { return mTaskRunner != null; }

        /**
         * The error (if any) from the last executed task
         */
        private Exception mException;

        /**
         * @return the error
         */
        public Exception error() { return mException; }

        /**
         * The default constructor for ModelBase
         */
        public ModelBase(){  }

        /**
         * @param error
         */
        protected void setError(final Exception error)
        {
            mException = error;
        }

        /**
         * @return the task execution duration
         */
        public final double getTaskExecutionDuration()
        {
            // For a finished task this returns the stored duration. While a task runs it returns
            // the seconds elapsed so far. Example: started 2500 ms ago gives 2.5.
            return mLastTaskExecutionDuration >= 0 ? mLastTaskExecutionDuration
                    : ((new Date().getTime() - mTaskStartTime.getTime()) / 1000.0);
        }

        /**
         * @throws ModelException
         * Convenience method to perform an arbitrary task keeping track of success status and busy state
         *
         * An example of how to call this method:
         * performTask( new Runnable(){ public void run() { myboolean_member = myCommander.myFunction(); }});
         */
        public void performTask(final Runnable rTask) throws ModelException
        {
            // Both checks throw before any task is created: a commander is required, and only one
            // task may run at a time.
            if(mCommander == null) throw new ModelException("There is no AsciiCommander set for this model!");

            if(mTaskRunner != null) throw new ModelException("Task is already running!");

            mTaskRunner = new AsyncTask<Void, Void, Void>()
            {
                //Code to execute before the rTask is submitted
                @Override
                protected void onPreExecute() {
                    // onPreExecute runs on the main thread before doInBackground. It marks the
                    // duration as still running and stamps the start time.
                    mLastTaskExecutionDuration = -1;
                    mTaskStartTime = new Date();
                };
                // Code to execute the rTask
                @Override
                protected Void doInBackground(Void... arg0)
                {
                    try
                    {
                        // This runs on the background thread. The busy message is delivered
                        // through mHandler. Any exception from rTask is caught and stored for
                        // error() instead of reaching the executor.
                        setBusy(true);
                        mException = null;
                        rTask.run();
                    }
                    catch (Exception e)
                    {
                        mException = e;
                    }
                    return null;
                }
                // Code to execute when the rTask is complete
                @Override
                protected void onPostExecute(Void result)
                {
                    super.onPostExecute(result);

                    // Clearing the runner on completion lets the next performTask call be
                    // accepted.
                    mTaskRunner = null;
                    setBusy(false);

                    Date end = new Date();
                    // The duration is stored in seconds. Example: 1200 ms gives 1.2.
                    mLastTaskExecutionDuration = (end.getTime() - mTaskStartTime.getTime()) / 1000.0;
                }
            };

            try
            {
                // Attempt to create an execution context for mTaskRunner
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    mTaskRunner.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,  (Void[])null);
                else mTaskRunner.execute((Void[])null);
            }
            catch(Exception e) { mException = e; }
        }
    }
    /**
     * This is the checked exception that performTask throws when no commander is set or a task is
     * already running.
     */
    public class ModelException extends Exception
    {
        private static final long serialVersionUID = 469698280001919043L;

        public ModelException()
        {
            super();
        }

        public ModelException(String message)
        {
            super(message);
        }

        public ModelException(Throwable cause)
        {
            super(cause);
        }

        public ModelException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
    /**
     * Owns the inventory command sent to the TSL reader and the responders that parse its replies.
     * Each EPC that passes the uniques filter becomes an "EPC: ..." text message to mHandler. When
     * continuous scanning is on, the next inventory is issued as each response ends. A short alert
     * sounds after cycles that saw tags, at most once every 0.4 s.
     */
    public class InventoryModel extends ModelBase
    {
        /**
         * These are the switch-state message codes sent by sendStatusNotification. GenericHandler
         * does not act on them.
         */
        public static final int ASYNC_SWITCH_STATE_NOTIFICATION = 100;
        public static final int POLLED_SWITCH_STATE_NOTIFICATION = 101;

        /**
         * 0.4 × 1,000,000,000 gives 400,000,000 ns.
         */
        private static final long sAlertRepeatDelayNs = (long) (0.4 * 1000000000); // 0.4 seconds in nanoseconds
        private long alertLastIssueTime = System.nanoTime();

        private boolean mEnabled;

        /**
         * This is reset by responseBegan and set by the first reported tag. It decides whether
         * responseEnded beeps or reports that no transponders were seen.
         */
        private boolean mAnyTagSeen;

        /**
         * This counts the EPC messages sent. clearUniques resets it to 0.
         */
        private int mTagsSeen = 0;

        /**
         * Forwards every switch state as an asynchronous notification. For any state other than
         * OFF, it builds a short buzzer-only alert: a high tone for a single press, a medium tone
         * for a double press, and the default tone for other states. The command is posted to the
         * handler's thread to execute. This delegate only receives events once TSL_std_connect has
         * added switchresponder to the commander.
         */
        private final ISwitchStateReceivedDelegate mSwitchDelegate = new ISwitchStateReceivedDelegate() {

            public void switchStateReceived(SwitchState state)
            {
                sendStatusNotification(state, true);

                // Now react to state changes by beeping with different frequencies
                if (SwitchState.OFF.equals(state) == false) {
                    final AlertCommand aCommand = new AlertCommand();
                    aCommand.setResetParameters(TriState.YES);
                    aCommand.setEnableVibrator(TriState.NO);        // Only use the buzzer
                    aCommand.setDuration(AlertDuration.SHORT);

                    if (SwitchState.SINGLE.equals(state)) {
                        aCommand.setTone(BuzzerTone.HIGH);
                    }
                    else if (SwitchState.DOUBLE.equals(state)) {
                        aCommand.setTone(BuzzerTone.MEDIUM);
                    }

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            getCommander().executeCommand(aCommand);
                        }
                    });
                }
            }
        };

        /**
         * mAsyncReportingEnabled records the mode of the last SwitchAction command that executed
         * without throwing. mPolledReportingEnabled chooses how non-async mode is set up.
         */
        private boolean mAsyncReportingEnabled = true;
        private boolean mPolledReportingEnabled = false;

        /**
         * These are EPCs already reported, keyed by EPC string. While mUniquesOnly is true, an EPC
         * is reported only once until clearUniques empties this map.
         */
        private HashMap<String, TransponderData> mUniqueTransponders = new HashMap<String, TransponderData>();

        /**
         * @return the enabled
         */
        public boolean enabled() {
            return mEnabled;
        }
        /**
         * @param value
         */
        public void setEnabled(boolean value) {

            final boolean oldValue = mEnabled;
            mEnabled = value;

            // Support enabling/disabling the model in the face of hardbutton switch state changes
            if(oldValue != mEnabled)
            {
                if(mEnabled)
                {
                    getCommander().addResponder(mInventoryResponder);
                    getCommander().addResponder(mBarcodeResponder);
                }
                else
                {
                    // Make sure continuous scanning is terminated.
                    if(mContinuousScanEnabled) scanStop();
                    getCommander().removeResponder(mInventoryResponder);
                    getCommander().removeResponder(mBarcodeResponder);
                }
            }
        }

        /**
         * scanStart sets this and scanStop clears it. responseEnded checks it to decide whether to
         * send the next inventory at once.
         */
        private boolean mContinuousScanEnabled = false;

        /**
         * Switch states go out as code 100 when reported asynchronously or 101 when polled. With
         * no handler they are dropped.
         */
        protected void sendStatusNotification(SwitchState value, boolean isAsynchronous)
        {
            if(mHandler != null)
            {
                Message msg = mHandler.obtainMessage((isAsynchronous ? ASYNC_SWITCH_STATE_NOTIFICATION : POLLED_SWITCH_STATE_NOTIFICATION), value);
                mHandler.sendMessage(msg);
            }
        }

        private boolean mUniquesOnly = true;
        /**
         * @return the uniquesOnly
         */
        public boolean uniquesOnly() {
            return mUniquesOnly;
        }
        /**
         * @param value
         */
        public void setUniquesOnly(boolean value) {
            this.mUniquesOnly = value;
        }

        /**
         * This is the short alert issued by responseEnded after an inventory cycle that saw at
         * least one tag.
         */
        private AlertCommand mAlertCommand = new AlertCommand();

        /**
         *  Define the InventoryCommand used throughout this model
         */
        private InventoryCommand mInventoryCommand ;
        private InventoryCommand mInventoryResponder;
        private BarcodeCommand mBarcodeResponder;
        private SwitchResponder switchresponder;

        public InventoryModel()
        {
            mAlertCommand.setDuration(AlertDuration.SHORT);

            mInventoryCommand = new InventoryCommand();
            mInventoryCommand.setResetParameters(TriState.YES);
            // The reply includes RSSI, checksum, PC and date and time. RSSI, PC and CRC feed the
            // message text. The reader's own alert is turned off, because mAlertCommand gives the
            // sound, throttled.
            mInventoryCommand.setIncludeTransponderRssi(TriState.YES);
            mInventoryCommand.setIncludeChecksum(TriState.YES);
            mInventoryCommand.setIncludePC(TriState.YES);
            mInventoryCommand.setIncludeDateTime(TriState.YES);
            mInventoryCommand.setUseAlert(TriState.NO);

            // Define the default Responder for handling inventory responses
            mInventoryResponder = new InventoryCommand();
            // Capturing non-library responses lets this responder parse inventory replies that
            // were not started through this commander's own command objects.
            mInventoryResponder.setCaptureNonLibraryResponses(true);
            mInventoryResponder.setTransponderReceivedDelegate(new ITransponderReceivedDelegate() {

                public void transponderReceived(TransponderData transponder,
                                                boolean moreAvailable) {
                    // Ignore tag responses that lack an EPC code
                    if (transponder.getEpc() != null) {
                        if ((!mUniquesOnly) || !mUniqueTransponders.containsKey(transponder.getEpc())) {
                            if (false == mAnyTagSeen) {
                                mAnyTagSeen = true;
                            }

                            final String tidData = transponder.getTidData() == null ? ""
                                    : HexEncoding.bytesToString(transponder.getTidData());
                            // RSSI is printed in decimal, and PC and CRC as four upper-case hex
                            // digits. Example: a PC of 0x3000 prints "PC: 3000".
                            final String text = String.format(Locale.US, "\nRSSI: %d  PC: %04X  CRC: %04X", transponder.getRssi(), transponder.getPc(), transponder.getCrc());

                            // GenericHandler keeps only the first line, "EPC: <epc>". The "# n"
                            // counter shows the count before the increment, so the first tag shows
                            // "# 0".
                            sendMessageNotification("EPC: " + transponder.getEpc() + text +
                                    "\nTID: " + tidData +
                                    "\n# " + mTagsSeen);
                            mTagsSeen++;

                            if (mUniquesOnly) {
                                mUniqueTransponders.put(transponder.getEpc(), transponder);
                            }
                        }
                    }
                    // moreAvailable is false on the last transponder of a reply, so the running
                    // count is logged once per reply.
                    if (!moreAvailable) {
                        Log.d("TagCount", String.format( "Tags seen: %s", mTagsSeen));

                    }
                }
            });
            mInventoryResponder.setResponseLifecycleDelegate(new ICommandResponseLifecycleDelegate() {

                // Runs at the start of every inventory reply. It resets the per-cycle seen flag
                // and lets process_tag accept one tag again in non-batch transactions.
                public void responseBegan() {
                    mAnyTagSeen = false;
                    only_keep_first_tag=false;//Allow one tag of this response
                }

                public void responseEnded() {
                    // If any tag was seen in the series of response messages then produce an audible indication of an inventory cycle
                    if (mAnyTagSeen) {
                        // Example: two cycles with tags ending 0.3 s apart give one beep. Ending
                        // 0.5 s apart, they give two, because the gap must exceed 400,000,000 ns.
                        final long now = System.nanoTime();
                        final long timeSinceLastSound = now - alertLastIssueTime;

                        if (timeSinceLastSound > sAlertRepeatDelayNs) {
                            getCommander().executeCommand(mAlertCommand);
                            alertLastIssueTime = System.nanoTime();
                        }
                    }

                    // In continuous mode the next inventory is sent as soon as the previous reply
                    // ends, which keeps the reader scanning until scanStop.
                    if (mContinuousScanEnabled) {
                        // Immediately issue the next inventory command
                        getCommander().executeCommand(mInventoryCommand);
                    } else {
                        // The no-tags message is suppressed for configuration-only commands, where
                        // TakeNoAction is YES. The message still reaches GenericHandler, which
                        // ignores text that is not an EPC or error message.
                        if (false == mAnyTagSeen) {
                            if (mInventoryCommand.getTakeNoAction() != TriState.YES) {
                                sendMessageNotification("No transponders seen");
                            }
                        }
                        // scanStop() sets TakeNoAction to YES; set it back to NO
                        mInventoryCommand.setTakeNoAction(TriState.NO);
                    }
                }
            });

            // Define the default Responder for handling barcode responses
            mBarcodeResponder = new BarcodeCommand();
            // Barcode replies become "BC: <value>" messages. GenericHandler ignores those.
            mBarcodeResponder.setCaptureNonLibraryResponses(true);
            mBarcodeResponder.setUseEscapeCharacter(TriState.YES);
            mBarcodeResponder.setBarcodeReceivedDelegate(new IBarcodeReceivedDelegate() {

                public void barcodeReceived(String value) {
                    sendMessageNotification("BC: " + value);
                }
            });

            // Listen for switch state changes
            switchresponder = new SwitchResponder();
            switchresponder.setSwitchStateReceivedDelegate(mSwitchDelegate);

            // Auto select the switch state notification reporting mechanism.
            setAsyncReportingEnabled(true);
        }

        /**
         * @param asyncMode Whether to set the switch state notification mechanism to asynchronous
         */
        public boolean setAsyncReportingEnabled(boolean asyncMode) {
            // Initialise and update the SwitchAction command for async reporting
            SwitchActionCommand saCommand = SwitchActionCommand.synchronousCommand();

            if (asyncMode) {
                // Tell the reader to send Asynchronous notifications when the hardbutton is pressed
                saCommand.setAsynchronousReportingEnabled(TriState.YES);
                saCommand.setSinglePressAction(SwitchAction.OFF);
                saCommand.setDoublePressAction(SwitchAction.OFF);
            }
            else {
                if(!mPolledReportingEnabled)
                {
                    // Make sure the reader alert is using its defaults
                    saCommand.setResetParameters(TriState.YES);
                    // resetReaderAlert sends its own command to the reader immediately, before
                    // saCommand below.
                    resetReaderAlert();
                }
                else
                {
                    saCommand.setAsynchronousReportingEnabled(TriState.NO);
                }

            }

            // Prepare to execute the command.
            boolean result = false;

            try {
                getCommander().executeCommand(saCommand);
                mAsyncReportingEnabled = asyncMode;
                result = true;
            }
            catch (Exception e) {
            }

            return result;
        }

        /**
         * Returns the live command object itself, so changes made by the caller apply to later
         * scans.
         */
        public InventoryCommand getCommand() {
            return mInventoryCommand;
        }

        /**
         * Resets the settings in the target device to the factory settings
         */
        public void resetDevice(){
            if(getCommander().isConnected()){

                FactoryDefaultsCommand command = new FactoryDefaultsCommand();
                command.setResetParameters(TriState.YES );
                getCommander().executeCommand(command);

            }

        }
        /**
         * Send the settings in the command to the target device without scanning for transponders
         */
        public void updateConfiguration(){

            if(getCommander().isConnected()){
                try {
                    try {
                        mInventoryCommand.setTakeNoAction(TriState.YES);
                        getCommander().executeCommand(mInventoryCommand);

                    } catch (Exception ex) {
                        // A failure is reported as "Exception: ..." and ignored by GenericHandler,
                        // because that text starts with neither "EPC:" nor "ER:".
                        sendMessageNotification(String.format(Locale.US, "Exception: %s", ex.getMessage()));
                        ex.printStackTrace();
                    }
                }
                finally{

                }
            }
        }

        /**
         * Send the inventory command to the target device
         */
        public void scan(){
            testForAntenna();

            if(getCommander().isConnected()){
                mInventoryCommand.setTakeNoAction(TriState.NO);
                getCommander().executeCommand(mInventoryCommand);
            }
        }

        /**
         * Start continuous scanning on the target device
         */
        public void scanStart(){
            testForAntenna();
            if(getCommander().isConnected()){
                mContinuousScanEnabled = true;
                mInventoryCommand.setTakeNoAction(TriState.NO);
                getCommander().executeCommand(mInventoryCommand);
            }
        }

        /**
         * Stop continuous scanning and abort the current command
         */
        public void scanStop(){

            mContinuousScanEnabled = false;
            mInventoryCommand.setTakeNoAction(TriState.YES);

            if(getCommander().isConnected()){
                getCommander().executeCommand(new AbortCommand());
            }
        }

        /**
         * Sends a synchronous inventory that does not scan, as a check. On failure it sends an
         * "ER:" message with the error code and the reader messages, which GenericHandler shows on
         * the status line with a leading "!".
         */
        public void testForAntenna()
        {

            if(getCommander().isConnected()){
                InventoryCommand cmd = InventoryCommand.synchronousCommand();
                cmd.setTakeNoAction(TriState.YES);
                getCommander().executeCommand(cmd);
                if(cmd.isSuccessful() == false ){
                    sendMessageNotification("ER:"+"Error! Code: " + cmd.getErrorCode() + " " + cmd.getMessages().toString());
                }
            }
        }
        /**
         * Makes every EPC reportable again and restarts the "# n" counter. It does not touch
         * process_tag's tag_db, so tags already processed are still reported as duplicates.
         */
        public void clearUniques() {
            mTagsSeen = 0; //Clear tag count
            mUniqueTransponders.clear(); //Clear Hash list of RFID tags
        }
    }

    /**
     * Keeps only a weak reference to its target. Once the target has been garbage collected,
     * incoming messages are silently dropped.
     */
    public abstract class WeakHandler<T> extends Handler {

        private final WeakReference<T> weakRef;

        public WeakHandler(T t) {
            weakRef = new WeakReference<T>(t);
        }

        @Override
        public final void handleMessage(Message msg) {
            T t = weakRef.get();
            if (t != null) {
                handleMessage(msg, t);
            }
        }

        public abstract void handleMessage(Message msg, T t);
    }

    /**
     * Receives InventoryModel messages. Only MESSAGE_NOTIFICATION text is used: EPC lines go to
     * process_tag, and "ER:" errors go to the status line. Any exception, including one from
     * process_tag, is swallowed here.
     */
    private class GenericHandler extends WeakHandler<DCCClientActivity>
    {
        public GenericHandler(DCCClientActivity t)
        {
            super(t);
        }

        @Override
        public void handleMessage(Message msg, DCCClientActivity activity )
        {
            try
            {
                if (msg.what == InventoryModel.MESSAGE_NOTIFICATION)
                {
                    final String text = (String) msg.obj;
                    if (text.startsWith("EPC:"))
                    {
                        // Example: "EPC: 3034ABCD\nRSSI: -50 ..." splits to "EPC: 3034ABCD", and
                        // substring(5) skips "EPC: " to leave "3034ABCD".
                        String epc_tag=(text.split("\n"))[0].substring(5);
                        process_tag(epc_tag);
                    }
                    if(text.startsWith("ER:"))
                    {
                        // Example: "ER:Error! Code: ..." is shown as "!Error! Code: ...".
                        DCCClientActivity.curr_scr.set_status_text("!"+text.substring(3));
                    }
                    else if(text.startsWith("BC:"))
                    {
                        // Barcodes are ignored
                    }
                }
            }
            catch (Exception e){}
        }
    }

    //Zebra
    private String Zebra_Technologies_std_connect()
    {
        String status;
        try {
            Readers readers = new Readers();
            ArrayList<ReaderDevice> availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
            // An empty device list fails at once, before anything is assigned.
            if(availableRFIDReaderList.size()<=0) return "!No Available Readers";

            zebra_reader_device = availableRFIDReaderList.get(0);
            zebra_reader = zebra_reader_device.getRFIDReader();
            zebra_reader.connect();

            // Disable batch mode
            zebra_reader.Config.setBatchMode(BATCH_MODE.DISABLE);

            // Determine Antenna Singulation Control
            zebra_reader.Config.Antennas.getSingulationControl(1);

            // Enables Dynamic Power Optimization
            zebra_reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);

            // Start on handheld trigger press, stop on release
            TriggerInfo triggerInfo = new TriggerInfo();

            triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_HANDHELD);
            triggerInfo.StartTrigger.Handheld.setHandheldTriggerEvent(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
            triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_HANDHELD_WITH_TIMEOUT);
            triggerInfo.StopTrigger.Handheld.setHandheldTriggerEvent(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
            triggerInfo.StopTrigger.Handheld.setHandheldTriggerTimeout(0);

            zebra_reader.Config.setStartTrigger(triggerInfo.StartTrigger);
            zebra_reader.Config.setStopTrigger(triggerInfo.StopTrigger);
            // With the handheld start trigger set, perform arms the inventory, so reading begins
            // only when the trigger is pressed.
            zebra_reader.Actions.Inventory.perform(null,null,null);

            // The listener is registered before the events are enabled, so the first enabled
            // events already have a receiver.
            EventHandler eventHandler = new EventHandler();
            zebra_reader.Events.addEventsListener(eventHandler);

            // HH event
            zebra_reader.Events.setInventoryStartEvent(true);
            zebra_reader.Events.setInventoryStopEvent(true);

            // tag event with tag data
            zebra_reader.Events.setTagReadEvent(true);

            // set reader disconnect, battery events
            zebra_reader.Events.setReaderDisconnectEvent(true);
            zebra_reader.Events.setBatteryEvent(true);
            zebra_reader.Events.setBatchModeEvent(false);

            status="Connected to " + zebra_reader.ReaderCapabilities.getModelName();
            return status;

        } catch (InvalidUsageException e) {
            // Usage errors return the vendor message with a "!" prefix.
            status="!"+e.getVendorMessage();
            return status;
        } catch (OperationFailureException e) {
            // The three known result codes become readable text. Any other result text is returned
            // unchanged after the "!".
            status= e.getResults().toString();
            // Known result codes are mapped to readable text and prefixed with "!", the busy case
            // too: the connect did not complete.
            if( status.equalsIgnoreCase("RFID_COMM_OPEN_ERROR")) status="Could not find RFID Module?";
            if( status.equalsIgnoreCase("RFID_CHARGING_COMMAND_NOT_ALLOWED")) status="RFID Module is charging! Cannot use while charging!";
            if( status.equalsIgnoreCase("RFID_OPERATION_IN_PROGRESS")) status="RFID Module is busy. Please retry...";
            status="!"+status;
            return status;
        }

    }
    /**
     * Receives Zebra reader callbacks. Read events go through taglist and process_tag on the UI
     * thread. Inventory start and stop events reset and report the per-pull counters.
     */
    class EventHandler implements RfidEventsListener {

        // Read Event Notification

        public void eventReadNotify(final RfidReadEvents e)
        {
            DCCClientActivity.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TagData[] myTags = zebra_reader.Actions.getReadTags(100);
                        if (myTags != null) {
                            for (int index = 0; index < myTags.length; index++) {
                                String curr_tag="";
                                // taglist stores the ID after this optional prefix, so duplicate
                                // checks use the prefixed form.
                                if(add_H_prefix) curr_tag="H"+myTags[index].getTagID();
                                else  curr_tag=myTags[index].getTagID();
                                //Check taglist
                                if (taglist.contains(curr_tag)) {
                                    // Tag already added
                                } else {
                                    //Add to tag list
                                    taglist.add(curr_tag);
                                    result = process_tag(curr_tag);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.d(TAG + " EventHandler", ex.getMessage());
                    }
                }
            });
        }

        // Status Event Notification
        public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {

            // On a disconnection event the beeper is set to quiet. Any failure, for example
            // because the reader is already gone, is ignored.
            if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.DISCONNECTION_EVENT) {
                try {
                    zebra_reader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
                } catch (Exception e) {
                }
            }
            // A new trigger pull clears taglist and the per-pull good and dirty counts, and lets
            // one non-batch tag through again. total_system_tag_count keeps running.
            if(rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.INVENTORY_START_EVENT)
            {
                try
                {
                    taglist.clear(); //empty out taglist
                    dirty_tags=0;
                    good_new_tags=0;
                    only_keep_first_tag=false;//Allow the tag to be read again
                }
                catch (Exception ex) { }
            }

            // When the trigger is released, the status line is set on the UI thread. Example for
            // batch: 12 posted in total, with 3 good and 1 dirty in this pull, shows "Good
            // tags:12(NEW Tags-Good:3 Dirty:1)". A non-batch pull shows the last field and data.
            // The review dialog is rebuilt and shown when the transaction's review setting is
            // "Yes".
            if(rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT)
            {
                try
                {
                    DCCClientActivity.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(Clientfuncs.is_batch_trx(DCCClientActivity.current_transaction_index))
                            {
                                DCCClientActivity.curr_scr.set_status_text("Good tags:"+ total_system_tag_count+"(NEW Tags-Good:"+good_new_tags+" Dirty:"+dirty_tags+")");
                            }
                            else DCCClientActivity.curr_scr.set_status_text("RFID Read:"+fieldname+":"+fieldata);
                            //Refresh data review dialog
                            if (DCCClientActivity.transaction[DCCClientActivity.current_transaction_index].review.equalsIgnoreCase("Yes"))
                            {
                                DCCClientActivity.datareview_collecteddb = null;
                                DCCClientActivity.datareview_collecteddb = new Screens(DCCClientActivity.app, "Scans", "DATAREVIEW-COLLECTEDDB", null, null, true);
                                DCCClientActivity.datareview_collecteddb.dlg.setTitle("Scanned Items");
                                DCCClientActivity.datareview_collecteddb.update_data_views();
                                DCCClientActivity.datareview_collecteddb.dlg.show();
                            }
                        }
                    });
                }
                catch (Exception e){Log.d("ZEBRA EVENT EXCEPTION",e.getMessage());}
            }
            // Every status event, including ones not handled above, overwrites result with the
            // event's text.
            result=rfidStatusEvents.StatusEventData.toString();
        }
    }
}
