/*
 * Runs short DCCScript programs inside an open Receive transaction and checks their effect on the
 * status line, on control values and on the transaction's stored values. run prepares every script
 * the same way, so each test differs only in its script lines.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DCCScript rules that field scripts rest on, run in an open transaction as run_field_script does. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest extends AppTestBase {
  /**
   * The steps run in order: execution info marks the script as Receive's Qty OnExit script, the
   * transaction values are inserted before compile_all, and run's result string is returned for
   * checks.
   */
  private String run(String... lines) {
    DCCScript s = new DCCScript(DCCClientActivity.app, lines);
    s.name = "OnExit";
    s.set_execution_info("Field", "Receive", "Qty", "OnExit", true);
    s.insert_values_from_trx();
    s.compile_all();
    return s.run();
  }

  @Test
  public void lessThanIsFalseWhenTheLeftIsNotSmaller() throws Exception {
    openTransaction("Receive");
    // The first If must be false so StatusText is skipped and the status stays empty.
    run("If 3 < 2", "StatusText wrong", "Endif");
    assertEquals("", status());
    run("If 2 < 3", "StatusText right", "Endif");
    assertEquals("right", status());
  }

  @Test
  public void orNeedsOneTrueConditionAndNestedIfsSkipToTheirOwnEndif() throws Exception {
    openTransaction("Receive");
    run("If 1 = 2 OR 3 = 4", "StatusText wrong", "Endif");
    assertEquals("", status());
    // The outer If is false, so the nested Ifs and their Endifs are skipped with it; if an inner
    // Endif closed the outer If, "wrong" would be shown.
    run("If 1 = 2", "If 3 = 3", "If 4 = 4", "Endif", "Endif", "StatusText wrong", "Endif");
    assertEquals("", status());
    run("If 1 = 2 OR 3 = 3", "StatusText right", "Endif");
    assertEquals("right", status());
  }

  @Test
  public void setControlFromAVariableStoresTheVariablesValue() throws Exception {
    openTransaction("Receive");
    // The control receives the variable's value "Hello", not the word "note", both on screen and
    // in the transaction values.
    run("VAR note", "Set note Hello", "Set #Checked# note");
    assertEquals("Hello", value("Checked"));
    assertEquals("Hello", DCCClientActivity.trxdata().values.get("Checked"));
  }

  @Test
  public void exitKeepsAFocusRequest() throws Exception {
    openTransaction("Receive");
    // The focus request survives Exit: the result ends with FOCUSREQUESTED and Bin really gets
    // focus.
    String r = run("Control #Bin# FOCUS", "Exit");
    assertTrue(r, r.endsWith("FOCUSREQUESTED"));
    assertTrue(DCCClientActivity.curr_scr.get_control("Bin").et.hasFocus());
  }

  @Test
  public void lookupIntoANamedControlStoresItsOwnValue() throws Exception {
    openTransaction("Receive");
    // Only the named control Description is filled; ItemNo, the column searched, is not stored in
    // the transaction.
    run("Lookup MEMDB #Description# SELECT ItemNo = 'B300'");
    assertEquals("Pliers", value("Description"));
    assertEquals("Pliers", DCCClientActivity.trxdata().values.get("Description"));
    assertEquals(null, DCCClientActivity.trxdata().values.get("ItemNo"));
  }

  @Test
  public void scansWalkTheMemoryDatabaseAndNestInsideEachOther() throws Exception {
    openTransaction("Receive");
    assertEquals("OK|", run("Scan MEMDB", "Endscan"));
    // Each Scan needs its own Endscan, even when one Scan runs inside another; Load fills the BINS
    // variable first.
    assertEquals("OK|", run("DB BINS", "Load BINS Bins.csv", "Scan BINS", "Scan MEMDB", "Endscan", "Endscan"));
  }

  @Test
  public void mathFuncWorksOutAFieldsNumberAndNothingElse() throws Exception {
    openTransaction("Receive");
    enter("Qty", "4");
    // With Qty 4 the expression is 4*2+1 = 9; a call such as Math.max is not evaluated and leaves
    // Checked empty.
    run("Set #Checked# MATH_FUNC([Qty]*2+1)");
    assertEquals("9", value("Checked"));
    run("Set #Checked# MATH_FUNC(Math.max(1,[Qty]))");
    assertEquals("", value("Checked"));
  }
}
