// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.IAsciiCommandExecuting;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import java.util.ArrayList;
import java.util.List;

/**
 * An inventory: executed, it reads transponders (TakeNoAction YES only sends the settings); added
 * as a responder, it hands each inventory response to its delegates.
 */
public class InventoryCommand implements IAsciiCommandExecuting, IAsciiCommandResponder
{
  private final boolean synchronous;
  private TriState resetParameters;
  /**
   * In this stub the include settings are only stored and never read, so TransponderData keeps its
   * fixed RSSI and PC. In the TSL SDK they are sent with the inventory and shape what the reader
   * reports.
   */
  private TriState includeTransponderRssi;
  private TriState includeChecksum;
  private TriState includePC;
  private TriState includeDateTime;
  private TriState useAlert;
  private TriState takeNoAction = TriState.NO;
  private boolean captureNonLibraryResponses;
  private ITransponderReceivedDelegate transponderDelegate;
  private ICommandResponseLifecycleDelegate lifecycleDelegate;
  private boolean successful;
  private String errorCode = "";
  private final List<String> messages = new ArrayList<>();

  public InventoryCommand()
  {
    this(false);
  }

  private InventoryCommand(boolean synchronous)
  {
    this.synchronous = synchronous;
  }

  // A command that the commander completes before executeCommand returns.
  public static InventoryCommand synchronousCommand()
  {
    return new InventoryCommand(true);
  }

  public boolean isSynchronous()
  {
    return synchronous;
  }

  public void setResetParameters(TriState value)
  {
    resetParameters = value;
  }

  public void setIncludeTransponderRssi(TriState value)
  {
    includeTransponderRssi = value;
  }

  public void setIncludeChecksum(TriState value)
  {
    includeChecksum = value;
  }

  public void setIncludePC(TriState value)
  {
    includePC = value;
  }

  public void setIncludeDateTime(TriState value)
  {
    includeDateTime = value;
  }

  public void setUseAlert(TriState value)
  {
    useAlert = value;
  }

  public void setTakeNoAction(TriState value)
  {
    takeNoAction = value;
  }

  public TriState getTakeNoAction()
  {
    return takeNoAction;
  }

  public void setCaptureNonLibraryResponses(boolean value)
  {
    captureNonLibraryResponses = value;
  }

  public void setTransponderReceivedDelegate(ITransponderReceivedDelegate value)
  {
    transponderDelegate = value;
  }

  public void setResponseLifecycleDelegate(ICommandResponseLifecycleDelegate value)
  {
    lifecycleDelegate = value;
  }

  public boolean isSuccessful()
  {
    return successful;
  }

  public String getErrorCode()
  {
    return errorCode;
  }

  public List<String> getMessages()
  {
    return messages;
  }

  // Called by the commander when a synchronous execution ends.
  public void completed(boolean ok, String error, String message)
  {
    successful = ok;
    errorCode = error;
    messages.clear();
    if (message != null)
    {
      messages.add(message);
    }
  }

  // Called by the commander with one inventory response: began, each transponder, ended.
  public void respond(List<TransponderData> transponders)
  {
    if (lifecycleDelegate != null)
    {
      lifecycleDelegate.responseBegan();
    }
    if (transponderDelegate != null)
    {
      for (int i = 0; i < transponders.size(); i++)
      {
        transponderDelegate.transponderReceived(transponders.get(i), i < transponders.size() - 1);
      }
    }
    successful = true;
    if (lifecycleDelegate != null)
    {
      lifecycleDelegate.responseEnded();
    }
  }
}
