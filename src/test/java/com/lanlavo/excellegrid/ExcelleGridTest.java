package com.lanlavo.excellegrid;

import static org.junit.Assert.assertEquals;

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
    assertEquals(" 3 ", cell(tl, 1, 1));
    assertEquals(" B2 ", cell(tl, 2, 0));
  }
}
