// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
// Result codes carried by OperationFailureException (the app compares their names).
package com.zebra.rfid.api3;

public enum RFIDResults
{
  RFID_API_SUCCESS, RFID_COMM_OPEN_ERROR, RFID_CHARGING_COMMAND_NOT_ALLOWED, RFID_OPERATION_IN_PROGRESS
}
