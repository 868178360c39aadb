// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// Thrown when the reader fails an operation; getResults() names the cause.
public class OperationFailureException extends Exception
{
  private final RFIDResults results;

  public OperationFailureException(RFIDResults results)
  {
    super(results.toString());
    this.results = results;
  }

  public RFIDResults getResults()
  {
    return results;
  }
}
