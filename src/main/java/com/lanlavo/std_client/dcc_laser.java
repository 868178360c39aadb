/*
 * Wraps a barcode scan dialog: the constructor configures it, scan shows it, and
 * enable_symbologies limits which barcode types it decodes. When barcodes are recognized, the
 * dialog hides and a beep plays. The value and type are kept in last_read_data and last_read_type,
 * and the value goes to DCCClientActivity.curr_scr, with press_enter added when postamble is a
 * newline. The constructor reads DCCClientActivity.screen_size, so that must be set first.
 */
package com.lanlavo.std_client;

import android.content.Context;
import android.graphics.YuvImage;
import android.media.MediaPlayer;

import java.util.List;

import sdt.brc.android.BarcodeReader;
import sdt.brc.android.BarcodeReaderResult;
import sdt.brc.android.BarcodeScanDialog;
import sdt.brc.android.OnRecognitionListener;

public class dcc_laser {

    public BarcodeScanDialog dcclaser=null;
    public BarcodeReader rdr;
    public Context con;
    public boolean beep_on_good_read=true;
    public boolean vibrate_on_good_read=false;
    public boolean flash_light=false;

    public String[] symbologies;
    public String last_read_data="";
    public String last_read_type="";
    public String postamble="\n";
    public  MediaPlayer mp = null;

    public dcc_laser(Context context){
     con=context;
     dcclaser = new BarcodeScanDialog(con,"YOUR_SDT_LICENSE_KEY");
     // One MediaPlayer is created here and started again for every result.
     mp= MediaPlayer.create(con, R.raw.scanner_beep);
     mp.setVolume(1.0f, 1.0f);
        // Until enable_symbologies runs, only Code 128 is read.
        dcclaser.setBarcodeTypes(BarcodeReader.SDTBARCODE_CODE128);
        rdr=new BarcodeReader(con,"Reader");

     // The arguments come from thirds of the screen width: a 1080-pixel-wide screen gives 360, 0,
     // 720, 0.
     rdr.setActiveScanRectangle(DCCClientActivity.screen_size.x/3,0,DCCClientActivity.screen_size.x/3+DCCClientActivity.screen_size.x/3,0);
        rdr.setExpectedBarcodesCount(1);

        dcclaser.setRecognitionListener(new OnRecognitionListener() {

            @Override
            public void onRecognitionResults(List results,YuvImage mapImage) {
                dcclaser.hide();
                // With several results, each one beeps and overwrites last_read_data and
                // last_read_type, so the last result is what stays stored.
                for (final BarcodeReaderResult result : (List<BarcodeReaderResult>) results) {
                     mp.start();
                              last_read_data=result.getValue();
                              last_read_type=result.getTypeName();
                              // Every asterisk is removed from Code 39 values, so "*ABC*" becomes
                              // "ABC".
                              if(last_read_type.equalsIgnoreCase("CODE39")){
                                last_read_data=last_read_data.replaceAll("\\*","");
                              }
                              // Either way the value is set on curr_scr, and enter follows only
                              // when postamble is exactly "\n".
                              if (DCCClientActivity.current_transaction_index>-1) {
                                DCCClientActivity.curr_scr.set_value("",last_read_data);
                                if(postamble.equals("\n")){ DCCClientActivity.curr_scr.press_enter();}
                              }
                              else {
                                DCCClientActivity.curr_scr.set_value("",last_read_data);
                                if(postamble.equals("\n")){DCCClientActivity.curr_scr.press_enter();}
                              }
                 }
            }
        });

    }
    public void scan(){
       dcclaser.show();
      }
    /**
     * Null or empty input enables all 1D and 2D types. Otherwise names are matched ignoring case
     * and their flags are ORed, so {"code39","QRCode"} gives CODE39 | QRCODE, and repeated names
     * add nothing. Unknown names add no flag, and if none match, the filter applied at the end is
     * 0.
     */
    public void enable_symbologies(String[] read_symbology_array){
      if (read_symbology_array==null || read_symbology_array.length==0){
       dcclaser.setBarcodeTypes(BarcodeReader.SDTBARCODE_ALL_1D | BarcodeReader.SDTBARCODE_ALL_2D);
       return;
      }
      int symbology_filter=0;
      // This all-types setting is replaced by the setBarcodeTypes call after the loop.
      dcclaser.setBarcodeTypes(BarcodeReader.SDTBARCODE_ALL_1D | BarcodeReader.SDTBARCODE_ALL_2D);
       for (int i=0;i<read_symbology_array.length;i++){
         if (read_symbology_array[i].equalsIgnoreCase("All_1D")){symbology_filter=symbology_filter | BarcodeReader.SDTBARCODE_ALL_1D;}
         if (read_symbology_array[i].equalsIgnoreCase("All_2D")){symbology_filter=symbology_filter | BarcodeReader.SDTBARCODE_ALL_2D;}
         if (read_symbology_array[i].equalsIgnoreCase("BIG_4")){symbology_filter=symbology_filter | BarcodeReader.SDTBARCODE_CODE39|BarcodeReader.SDTBARCODE_CODE128|BarcodeReader.SDTBARCODE_DATAMATRIX|BarcodeReader.SDTBARCODE_UPCA;}
         if (read_symbology_array[i].equalsIgnoreCase("Code39")){symbology_filter=symbology_filter | BarcodeReader.SDTBARCODE_CODE39;}
         if (read_symbology_array[i].equalsIgnoreCase("Code128")){symbology_filter=symbology_filter | BarcodeReader.SDTBARCODE_CODE128;}
         if (read_symbology_array[i].equalsIgnoreCase("I2of5")){symbology_filter=symbology_filter | BarcodeReader.SDTBARCODE_I2OF5;}
         if (read_symbology_array[i].equalsIgnoreCase("UPC_All")){symbology_filter=symbology_filter | BarcodeReader.SDTBARCODETYPE_UPCE|BarcodeReader.SDTBARCODE_UPCB|BarcodeReader.SDTBARCODE_EAN5|BarcodeReader.SDTBARCODE_EAN8|BarcodeReader.SDTBARCODE_UPCA|BarcodeReader.SDTBARCODE_EAN13;}
         if (read_symbology_array[i].equalsIgnoreCase("DataMatrix")){symbology_filter=symbology_filter | BarcodeReader.SDTBARCODE_DATAMATRIX;}
         if (read_symbology_array[i].equalsIgnoreCase("QRCode")){symbology_filter=symbology_filter | BarcodeReader.SDTBARCODE_QRCODE;}
         if (read_symbology_array[i].equalsIgnoreCase("PDF417")){symbology_filter=symbology_filter |  BarcodeReader.SDTBARCODE_PDF417;}
       }
       dcclaser.setBarcodeTypes(symbology_filter);
      }
    }
