// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.IAsciiCommandExecuting;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

// Resets the reader to its factory settings (nothing to reset on the simulated reader).
public class FactoryDefaultsCommand implements IAsciiCommandExecuting
{
  private TriState resetParameters;

  public void setResetParameters(TriState value)
  {
    resetParameters = value;
  }
}
