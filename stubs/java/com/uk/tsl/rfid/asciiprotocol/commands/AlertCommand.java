// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.IAsciiCommandExecuting;
import com.uk.tsl.rfid.asciiprotocol.enumerations.AlertDuration;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BuzzerTone;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

// Sounds the reader's buzzer / vibrator (the simulated reader stays silent).
public class AlertCommand implements IAsciiCommandExecuting
{
  private TriState resetParameters;
  private TriState takeNoAction;
  private TriState enableVibrator;
  private AlertDuration duration;
  private BuzzerTone tone;

  public void setResetParameters(TriState value)
  {
    resetParameters = value;
  }

  public void setTakeNoAction(TriState value)
  {
    takeNoAction = value;
  }

  public void setEnableVibrator(TriState value)
  {
    enableVibrator = value;
  }

  public void setDuration(AlertDuration value)
  {
    duration = value;
  }

  public void setTone(BuzzerTone value)
  {
    tone = value;
  }
}
