// Stand-in for the project's Google sign-in / Drive helper (com.lanlavo.doogle.doogledrive), whose
// source is missing; Google sign-in is an outside service, so this does nothing of substance.
package com.lanlavo.doogle;

import android.content.Intent;

public class doogledrive
{
  // The sign-in result (request code 1000); there is no sign-in service to hand it to.
  public void googlelogin_rcv_intent(Intent data)
  {
  }
}
