// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.commands.AbortCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Talks to the simulated reader. An executed inventory (TakeNoAction not YES) waits for the next
 * tags fed with feedTags; then, posted on the main looper (never inside executeCommand), each
 * InventoryCommand responder and the executed command get responseBegan, transponderReceived per
 * tag and responseEnded. Settings-only commands (TakeNoAction YES, alerts, switch, defaults) take
 * effect silently. Each change of isConnected() is broadcast at once (LocalBroadcastManager
 * sendBroadcastSync) with action STATE_CHANGED_NOTIFICATION and extra "reason_key".
 */
public class AsciiCommander
{
  public static final String STATE_CHANGED_NOTIFICATION = "TSLAsciiCommanderStateChangedNotification";

  private static AsciiCommander shared;
  private static final ArrayDeque<List<String>> fedRounds = new ArrayDeque<>();

  private final Context context;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<IAsciiCommandResponder> responders = new ArrayList<>();
  private Reader reader;
  private boolean wasConnected;
  private InventoryCommand waitingInventory;

  private AsciiCommander(Context context)
  {
    this.context = context;
  }

  public static void createSharedInstance(Context context)
  {
    if (shared == null)
    {
      shared = new AsciiCommander(context);
    }
  }

  public static AsciiCommander sharedInstance()
  {
    return shared;
  }

  /**
   * Feeds the tags of one inventory response. They are delivered when an inventory is (or next
   * is) executing; several feeds make several responses, in order.
   */
  public static void feedTags(String... epcs)
  {
    synchronized (AsciiCommander.class)
    {
      fedRounds.add(new ArrayList<>(Arrays.asList(epcs)));
    }
    AsciiCommander commander = shared;
    if (commander != null)
    {
      commander.deliverIfReady();
    }
  }

  public synchronized void clearResponders()
  {
    responders.clear();
  }

  // Adding a responder that is already there changes nothing.
  public synchronized void addResponder(IAsciiCommandResponder responder)
  {
    for (IAsciiCommandResponder r : responders)
    {
      if (r == responder)
      {
        return;
      }
    }
    responders.add(responder);
  }

  public synchronized void removeResponder(IAsciiCommandResponder responder)
  {
    responders.remove(responder);
  }

  // Synchronous commands are completed inside executeCommand, so there is nothing to add.
  public void addSynchronousResponder()
  {
  }

  public void setReader(Reader value)
  {
    synchronized (this)
    {
      reader = value;
    }
    readerStateChanged(value);
  }

  public synchronized boolean isConnected()
  {
    return reader != null && reader.isConnected();
  }

  public void executeCommand(IAsciiCommandExecuting command)
  {
    if (command instanceof InventoryCommand)
    {
      InventoryCommand inventory = (InventoryCommand) command;
      if (inventory.isSynchronous())
      {
        boolean ok = isConnected();
        inventory.completed(ok, ok ? "" : "NC", ok ? "OK" : "Reader not connected");
        return;
      }
      if (inventory.getTakeNoAction() == TriState.YES || !isConnected())
      {
        return;
      }
      synchronized (this)
      {
        waitingInventory = inventory;
      }
      deliverIfReady();
    }
    else if (command instanceof AbortCommand)
    {
      synchronized (this)
      {
        waitingInventory = null;
      }
    }
  }

  // Called by Reader when it connects or disconnects.
  public void readerStateChanged(Reader changed)
  {
    boolean now = isConnected();
    boolean changedState;
    synchronized (this)
    {
      changedState = now != wasConnected;
      wasConnected = now;
      if (!now)
      {
        waitingInventory = null;
      }
    }
    if (changedState && context != null)
    {
      Intent intent = new Intent(STATE_CHANGED_NOTIFICATION);
      intent.putExtra("reason_key", now ? "CONNECTED" : "DISCONNECTED");
      LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }
  }

  private void deliverIfReady()
  {
    final InventoryCommand executed;
    final List<String> tags;
    synchronized (this)
    {
      synchronized (AsciiCommander.class)
      {
        if (waitingInventory == null || fedRounds.isEmpty())
        {
          return;
        }
        executed = waitingInventory;
        waitingInventory = null;
        tags = fedRounds.poll();
      }
    }
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        respond(executed, tags);
      }
    });
  }

  private void respond(InventoryCommand executed, List<String> tags)
  {
    List<TransponderData> transponders = new ArrayList<>();
    for (String epc : tags)
    {
      transponders.add(new TransponderData(epc));
    }
    List<InventoryCommand> targets = new ArrayList<>();
    synchronized (this)
    {
      for (IAsciiCommandResponder r : responders)
      {
        if (r instanceof InventoryCommand && !targets.contains(r))
        {
          targets.add((InventoryCommand) r);
        }
      }
    }
    if (!targets.contains(executed))
    {
      targets.add(executed);
    }
    for (InventoryCommand target : targets)
    {
      target.respond(transponders);
    }
  }
}
