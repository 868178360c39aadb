/*
 * Subclass of DCCScript_Statement that adds no members of its own.
 */
package com.lanlavo.std_client;

public class DCCScript_commands extends DCCScript_Statement {
  
}
