/*
 * Builds a signature pad inside a dialog: a gesture overlay drawn over a blank or template bitmap,
 * an optional labelled name field, and OK, Cancel and Clear buttons. The constructor assembles
 * every view and the dialog, but the dialog stays hidden until the caller shows dlg. Touching the
 * pad sets signature_captured. The shared button_click listener checks that flag before OK calls
 * save_signature. save_signature renders the pad, background and strokes together, to a JPEG at
 * dest_file and reports either success or an error string starting with "!".
 */
package com.lanlavo.dcclibrary;

import android.app.Dialog;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class Signature
{
    public Context               con               =null;
    public int                   width             =480;
    public int                   height            =640;
    public String                dest_file         ="";
    public Object                template_info     =null;
    public Dialog                dlg               =null;
    public LinearLayout          ll                =null;
    public ImageView             iv                =null;
    public GestureOverlayView    sig_view          =null;
    public Button                butt_ok           =null;
    public Button                butt_cancel       =null;
    public Button                butt_clear        =null;
    public Bitmap                bmp               =null;
    public Bitmap                bmp_reset         =null;
    public boolean               signature_captured=false;
    public String                last_name_caption ="";
    public TextView              tv                =null;
    public EditText              et                =null;

    /**
     * One listener serves all three buttons and picks the action by each view's tag, set in the
     * constructor, not by the visible button text.
     */
    public View.OnClickListener button_click=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String btn_txt="";

            btn_txt=v.getTag().toString();
            if (btn_txt!=null && btn_txt.equalsIgnoreCase("OK"))
            {
                try
                {
                    // OK does nothing until the pad has been touched since creation or since the
                    // last Clear, and the dialog stays open.
                    if (signature_captured==false) return;
                    // et exists only when a non-empty caption was given, so the name check applies
                    // only then. An empty field shows an error on the field and blocks saving.
                    if (et!=null && et.getText().toString().isEmpty()==true)
                    {
                        et.setError("Must Enter "+last_name_caption);
                        return;
                    }
                    String saved=save_signature();
                    // A failed save keeps the dialog open with the error as its title, so the
                    // user can try again or cancel.
                    if (saved.startsWith("!")==true)
                    {
                        dlg.setTitle(saved);
                        return;
                    }
                }
                catch(Exception e)
                {
                    Log.e("DCCLibERR", "Button_Click-OK" , e);
                }
                // This is reached after a successful save. save_signature catches its own errors
                // and reports them in its return value, checked above.
                dlg.dismiss();
                return;
            }
            if (btn_txt!=null && btn_txt.equalsIgnoreCase("Cancel"))
            {
                dlg.dismiss();
                return;
            }
            if (btn_txt!=null && btn_txt.equalsIgnoreCase("Clear"))
            {
                try
                {
                    // Passing false removes the strokes at once without the fade-out animation.
                    // Resetting the flag makes OK inert again until the next touch.
                    sig_view.clear(false);
                    signature_captured=false;
                }
                catch(Exception e)
                {
                    Log.e("DCCLibERR", "Button_Click-Clear" , e);
                }
            }
        }
    };

    /**
     * An Integer template_info is used as a drawable id for a background template, and any other
     * value gives a blank pad. A non-empty last_name_caption adds a name field. Any error while
     * building is only logged, leaving the fields not yet assigned null.
     */
    public Signature(Context con,
              int width,
              int height,
              String dest_file,
              Object template_info,
              String last_name_caption)
    {
        try
        {
            this.con=con;
            this.width=width;
            this.height=height;
            this.dest_file=dest_file;
            this.template_info=template_info;
            this.last_name_caption=last_name_caption;

            ll=new LinearLayout(this.con);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(20, 10, 20, 10);

            // Only an Integer template_info is read as a drawable resource id. Anything else
            // gives a plain white pad of the given size.
            if (this.template_info instanceof Integer)
            {
                bmp=BitmapFactory.decodeResource(this.con.getResources(), (int)this.template_info);
            }
            else
            {
                bmp=Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.WHITE);
            }

            // Any size other than the default 480 by 640 rescales the bitmap to exactly width by
            // height; for example, 240 by 320 halves a 480 by 640 template. At the default size a
            // decoded template keeps its own pixel size.
            if (this.width!=480 || this.height!= 640)
            {
                bmp=Bitmap.createScaledBitmap(bmp, this.width, this.height, false);
            }

            // Keeps a mutable copy of the starting background, taken before anything is drawn on
            // the pad.
            bmp_reset=bmp.copy(bmp.getConfig(), true);

            sig_view=new GestureOverlayView(this.con);
            // The minimum size follows the background bitmap so the whole template stays visible
            // on the pad.
            sig_view.setMinimumWidth(bmp.getWidth());
            sig_view.setMinimumHeight(bmp.getHeight());
            // With fading off and a long fade offset, strokes stay on screen. The multiple stroke
            // type lets several separate strokes form one signature, and the tiny length threshold
            // lets short marks such as dots count.
            sig_view.setFadeEnabled(false);
            sig_view.setFadeOffset(360000);
            sig_view.setGestureStrokeType( GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE );
            sig_view.setGestureStrokeLengthThreshold( 0.1f);
            sig_view.setBackground(new BitmapDrawable(bmp));
            sig_view.setGestureColor( Color.argb(255, 0x00, 0x00, 0x00));
            sig_view.setUncertainGestureColor( Color.argb(255, 0x00, 0x00, 0x00));
            sig_view.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener()
                                                    {
                                                        @Override
                                                        public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
                                                        {
                                                        }
                                                    });
            sig_view.setOnTouchListener(new View.OnTouchListener()
                                        {
                                            @Override
                                            public boolean onTouch(View view, MotionEvent motionEvent)
                                            {
                                                // Any touch marks the signature as captured, even
                                                // one that draws nothing. Returning false lets the
                                                // overlay still handle the event and draw the
                                                // stroke.
                                                signature_captured=true;
                                                return false;
                                            }
                                        });

            ll.addView(sig_view);
            if (this.last_name_caption.isEmpty()==false)
            {
                LinearLayout caption_row=new LinearLayout(this.con);
                caption_row.setPadding(0, 0, 0, 40);

                TextView caption_tv=new TextView(this.con);
                caption_tv.setTextSize(24f);
                caption_tv.setTypeface(Typeface.DEFAULT_BOLD);
                caption_tv.setText(this.last_name_caption+": ");
                caption_row.addView(caption_tv);

                et=new EditText(this.con);
                et.setLines(1);
                et.setSingleLine();
                et.setTextSize(24f);
                et.setTypeface(Typeface.DEFAULT_BOLD);
                caption_row.addView(et);

                ll.addView(caption_row);
            }

            LinearLayout button_row=new LinearLayout(this.con);

            butt_ok=new Button(this.con);
            butt_ok.setTag("OK");
            butt_ok.setText("OK");
            butt_ok.setOnClickListener(button_click);
            button_row.addView(butt_ok);
            butt_cancel=new Button(this.con);
            butt_cancel.setTag("Cancel");
            butt_cancel.setText("Cancel");
            butt_cancel.setOnClickListener(button_click);
            button_row.addView(butt_cancel);
            butt_clear=new Button(this.con);
            butt_clear.setTag("Clear");
            butt_clear.setText("Clear");
            butt_clear.setOnClickListener(button_click);
            button_row.addView(butt_clear);
            ll.addView(button_row);

            // The dialog is only built here; showing it is left to the caller.
            dlg=new Dialog(this.con);
            dlg.setTitle("Signature");
            dlg.addContentView(ll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        catch(Exception e)
        {
            Log.e("DCCLibERR", "SigConst" , e);
        }
    }

    //called from button_click
    public String save_signature()
    {
        // Returns "Saved " plus the file path on success, or "!" plus the exception message on any
        // failure. button_click shows the failure text as the dialog title.
        String ret_val="";

        try
        {
            // The drawing cache holds the overlay as rendered, background and strokes together, so
            // the saved image includes the template or white fill under the signature.
            sig_view.setDrawingCacheEnabled(true);
            Bitmap map=Bitmap.createBitmap(sig_view.getDrawingCache());
            File file=new File(dest_file);
            FileOutputStream ostream=new FileOutputStream(file);
            try
            {
                // JPEG at quality 100 keeps no alpha channel, and opening the stream replaces any
                // existing file at dest_file.
                map.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            }
            finally
            {
                // Closing in finally releases the file even when compress throws; that exception
                // still reaches the catch below and becomes the "!" result.
                ostream.close();
            }

            ret_val="Saved "+file;
        }
        catch(Exception e)
        {
            ret_val="!"+e.getMessage();
        }

        return(ret_val);
    }

    /**
     * Re-attaches the shared listener to all three buttons, as the constructor already does. It
     * needs a constructor that got as far as creating the buttons.
     */
    public void set_button_click_listeners()
    {
        butt_cancel.setOnClickListener(button_click);
        butt_ok.setOnClickListener(button_click);
        butt_clear.setOnClickListener(button_click);
    }
}
