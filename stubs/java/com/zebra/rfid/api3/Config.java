// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// Reader settings; the simulated reader keeps them and reads the same way whatever they are.
public class Config
{
  public final Antennas Antennas = new Antennas();
  private BATCH_MODE batchMode;
  private DYNAMIC_POWER_OPTIMIZATION dpo;
  private BEEPER_VOLUME beeperVolume;
  private StartTrigger startTrigger;
  private StopTrigger stopTrigger;

  public void setBatchMode(BATCH_MODE mode)
  {
    batchMode = mode;
  }

  public void setDPOState(DYNAMIC_POWER_OPTIMIZATION state)
  {
    dpo = state;
  }

  public void setStartTrigger(StartTrigger trigger)
  {
    startTrigger = trigger;
  }

  public void setStopTrigger(StopTrigger trigger)
  {
    stopTrigger = trigger;
  }

  public void setBeeperVolume(BEEPER_VOLUME volume)
  {
    beeperVolume = volume;
  }
}
