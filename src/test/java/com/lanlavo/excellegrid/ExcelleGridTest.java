/*
 * Builds excelle_grid tables from CSV rows and from a SQLite table and checks the TableLayout it
 * produces: one TableRow per row, each cell a LinearLayout whose first child is the TextView
 * holding the value with a space on each side.
 */
package com.lanlavo.excellegrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExcelleGridTest {
  /**
   * Reads the cell at a row and column index, with row 0 being the header row.
   */
  private static String cell(TableLayout tl, int row, int col) {
    LinearLayout l = (LinearLayout) ((TableRow) tl.getChildAt(row)).getChildAt(col);
    return ((TextView) l.getChildAt(0)).getText().toString();
  }

  @Test
  public void rowsBecomeHeaderAndDataRows() {
    String[] rows = {"Part,Qty", "A1,3.0", "B2,5"};
    TableLayout tl = new excelle_grid(RuntimeEnvironment.getApplication(), rows, true).toTableLayout();
    assertEquals(3, tl.getChildCount());
    assertEquals(" Part ", cell(tl, 0, 0));
    // "3.0" is shown as 3.
    assertEquals(" 3 ", cell(tl, 1, 1));
    assertEquals(" B2 ", cell(tl, 2, 0));
  }

  @Test
  public void rowsWithoutHeaderOrWithoutDataStillMakeATable() {
    TableLayout tl = new excelle_grid(RuntimeEnvironment.getApplication(), new String[] {"A1,3", "B2,5"}, false).toTableLayout();
    // Without a header the two data rows still give three rows, and A1 is found in row 1, below
    // row 0.
    assertEquals(3, tl.getChildCount());
    assertEquals(" A1 ", cell(tl, 1, 0));
    // A header with no data gives a table of that header row alone.
    assertEquals(1, new excelle_grid(RuntimeEnvironment.getApplication(), new String[] {"File,Bytes"}, true).toTableLayout().getChildCount());
  }

  @Test
  public void tableGridShowsLongValuesAndNamesWithoutRowid() {
    // Passing null to create gives an in-memory database.
    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL("create table t (id integer, created integer, shipped integer)");
    // 1704294967296 minus 1700000000000 is 2^32, so the two values share their low 32 bits; the
    // black text below shows the red condition was not applied.
    db.execSQL("insert into t values (1, 1700000000000, 1704294967296)");
    excelle_grid eg = new excelle_grid(RuntimeEnvironment.getApplication(), db, "t", null);
    assertArrayEquals(new String[] {"id", "created", "shipped"}, eg.get_column_names("rowid"));
    eg.add_conditional(excelle_grid.conditions.P1_EQUAL_P2, new String[] {"created", "shipped"}, "#FF0000", null);
    TableLayout tl = eg.toTableLayout();
    // 1700000000000 is beyond the int range and must appear in full.
    assertEquals(" 1700000000000 ", cell(tl, 1, 1));
    LinearLayout l = (LinearLayout) ((TableRow) tl.getChildAt(1)).getChildAt(1);
    assertEquals(Color.BLACK, ((TextView) l.getChildAt(0)).getCurrentTextColor());
  }
}
