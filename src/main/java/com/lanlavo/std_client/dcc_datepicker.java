/*
 * Shows a date-picker dialog that edits the date text of a TextView. Callers set the pattern with
 * set_format and then bind the field with set_view, which parses the field's current text into the
 * shared calendar. onCreateDialog opens the picker at that calendar's date. On confirm,
 * dateSetListener writes the chosen date back and, while a transaction screen is active, presses
 * enter on it.
 */
package com.lanlavo.std_client;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class dcc_datepicker extends DialogFragment {
    int year=0;
    int month=0;
    int day=0;
    TextView v=null;
    /**
     * Default pattern, also used when set_format gets an empty string; set_view and onCreateDialog
     * build sd from it.
     */
    String format="yyyy/MM/dd";
    Calendar calendar=null;
    SimpleDateFormat sd=null;

    Date d;
    Date selected_date;


    private DialogInterface.OnClickListener clickListener
            = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
          if (DCCClientActivity.current_transaction_index > -1 && DCCClientActivity.curr_scr != null) {
            DCCClientActivity.curr_scr.press_enter();
          }
        }

    };



    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

          if (calendar==null){
             calendar = Calendar.getInstance();
          }
          calendar.set(year,monthOfYear,dayOfMonth);
          if (v!=null){
            // Formats with the sd built in onCreateDialog; nothing is written when set_view was
            // never called.
            v.setText(sd.format(calendar.getTime()));
          }
          if (DCCClientActivity.current_transaction_index > -1 && DCCClientActivity.curr_scr != null) {
            DCCClientActivity.curr_scr.press_enter();
          }
        }

    };

    public void set_format(String picker_format){
    if(picker_format.length()==0){
      picker_format="yyyy/MM/dd";
    }
    // Uppercase Y and D and lowercase m are changed to the year, day and month letters of
    // SimpleDateFormat, so "YYYY-mm-DD" becomes "yyyy-MM-dd".
    if (picker_format.indexOf("Y")>-1){picker_format=picker_format.replace("Y","y");}
    if (picker_format.indexOf("D")>-1){picker_format=picker_format.replace("D","d");}
    if (picker_format.indexOf("m")>-1){picker_format=picker_format.replace("m","M");}
     // An invalid pattern throws in the SimpleDateFormat constructor, so format keeps its previous
     // value.
     try {
       sd=null;
       sd = new SimpleDateFormat(picker_format);
       format = picker_format;

     }
      catch (Exception e){

       Log.e("Date Picker ERROR!",e.getMessage());
      }


    }
    public void set_view(TextView view){

      v=view;

      if (calendar==null){
        calendar = Calendar.getInstance();
      }
      // Empty text leaves the calendar as it was; unparseable text resets it to the current date
      // and time.
      if (v.getText().length()>0){
        sd=null;
        sd = new SimpleDateFormat(format);
        try {
          calendar.setTime(sd.parse(v.getText().toString()));
         }
        catch (Exception e){
        calendar = Calendar.getInstance();

        }


      }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


      if (calendar==null){
        calendar = Calendar.getInstance();
      }
      // Calendar.MONTH is zero-based, the same as DatePickerDialog and onDateSet, so month passes
      // through unchanged.
      year = calendar.get(Calendar.YEAR);
      month = calendar.get(Calendar.MONTH);
      day = calendar.get(Calendar.DAY_OF_MONTH);
      sd = new SimpleDateFormat(format);
      return new DatePickerDialog(getActivity(), dateSetListener, year, month, day);

    }

}
