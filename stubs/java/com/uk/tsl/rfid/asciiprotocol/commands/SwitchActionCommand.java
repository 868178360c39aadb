// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.IAsciiCommandExecuting;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

// Sets what the reader's switch does and how it reports presses.
public class SwitchActionCommand implements IAsciiCommandExecuting
{
  private TriState asynchronousReporting;
  private TriState resetParameters;
  private SwitchAction singlePress;
  private SwitchAction doublePress;

  public static SwitchActionCommand synchronousCommand()
  {
    return new SwitchActionCommand();
  }

  public void setAsynchronousReportingEnabled(TriState value)
  {
    asynchronousReporting = value;
  }

  public void setSinglePressAction(SwitchAction value)
  {
    singlePress = value;
  }

  public void setDoublePressAction(SwitchAction value)
  {
    doublePress = value;
  }

  public void setResetParameters(TriState value)
  {
    resetParameters = value;
  }
}
