package com.lanlavo.std_client;

import android.app.ProgressDialog;
import android.os.AsyncTask;

//class to open a progress-window with a status message, updated from calling class
public class status_dlg extends AsyncTask<Object, Object, Object>{
    String status = "";
    ProgressDialog d;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // cleared here, on the caller's thread inside execute(), so a status posted after execute() is kept
        DCCClientActivity.prog = "";
        try{
            d = new ProgressDialog(DCCClientActivity.app);
        }catch (Exception ex){
            DCCClientActivity.prog = ex.getMessage();
        }

        d.setTitle("Working");
        d.setMessage("Please Wait...");
        d.show();
    }
    @Override
    protected Object doInBackground(Object... params) {
        //wait until the calling class posts a status
        // Blocks until another thread posts a non-empty prog; that value becomes the result.
        while (DCCClientActivity.prog.length() == 0){

        }
        return DCCClientActivity.prog;
    }
    @Override
    protected void onPostExecute(Object input) {
        // Runs once prog is posted, closing the dialog.
        d.dismiss();

    }



}
