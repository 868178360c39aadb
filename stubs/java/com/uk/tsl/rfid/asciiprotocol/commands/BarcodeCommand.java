// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.IAsciiCommandExecuting;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;

// Reads barcodes with the reader's imager (the simulated reader has none).
public class BarcodeCommand implements IAsciiCommandExecuting, IAsciiCommandResponder
{
  private boolean captureNonLibraryResponses;
  private TriState useEscapeCharacter;
  private IBarcodeReceivedDelegate delegate;

  public void setCaptureNonLibraryResponses(boolean value)
  {
    captureNonLibraryResponses = value;
  }

  public void setUseEscapeCharacter(TriState value)
  {
    useEscapeCharacter = value;
  }

  public void setBarcodeReceivedDelegate(IBarcodeReceivedDelegate value)
  {
    delegate = value;
  }
}
