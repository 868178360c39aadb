/*
 * Records the last gesture seen by a GestureDetector as a string in currentGesture, which callers
 * read after passing it touch events. Flings become "SwipeUP", "SwipeDown", "SwipeLeft" or
 * "SwipeRight", and a long press becomes "LongPress". Tap callbacks that return true store the
 * MotionEvent's toString, while scrolls and single tap-ups clear the string. Vertical flings must
 * pass the velocity and screen-height percentage thresholds given to the constructor.
 */
package com.lanlavo.std_client;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class dcc_gestures implements  GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener {


   public String currentGesture="";
   public float min_fling_velocity_x;
   public float min_fling_len_perc_x;
   public float min_fling_velocity_y;
   public float min_fling_len_perc_y=0;
   public float longpress_min_millisec;
    /**
     * The parameter order is x velocity, y velocity, x percent, y percent, which differs from the
     * field order above.
     */
    public dcc_gestures(float _min_fling_velocity_x,float _min_fling_velocity_y,float _min_fling_len_perc_x,float _min_fling_len_perc_y,float _longpress_min_millisec){
      this.min_fling_velocity_x=_min_fling_velocity_x;
      this.min_fling_len_perc_x=_min_fling_len_perc_x;
      this.min_fling_velocity_y=_min_fling_velocity_y;
      this.min_fling_len_perc_y=_min_fling_len_perc_y;
      this.longpress_min_millisec=_longpress_min_millisec;
    }

        public boolean onDown(MotionEvent event) {
            return false;
        }
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
              if (e1 != null && e2 != null) {
                double Xdistance;
                double Ydistance;
                double Gdistance;
                float X_StartPoint = e1.getRawX();
                float X_EndPoint = e2.getRawX();
                float absXDistance = Math.abs(X_EndPoint - X_StartPoint);

                float Y_StartPoint = e1.getRawY();
                float Y_EndPoint = e2.getRawY();
                float absYDistance = Math.abs(Y_EndPoint - Y_StartPoint);

                // The larger absolute displacement picks the axis; equal displacements, including
                // none at all, count as horizontal and give "SwipeRight".
                if (absYDistance > absXDistance) {
                    Xdistance = X_EndPoint - X_StartPoint;
                    Ydistance = Y_EndPoint - Y_StartPoint;
                    Gdistance = Math.sqrt(Math.pow(Xdistance, 2) + Math.pow(Ydistance, 2));
                    // The straight-line length, not only the vertical part, is taken as a
                    // percentage of screen height: a move of 30 by 400 pixels is about 401 pixels,
                    // about 20% of a 2000-pixel-high screen.
                    float perc_Ydist = (float) ((Gdistance / DCCClientActivity.screen_size.y) * 100);

                    if (e2.getRawY() < e1.getRawY()) {
                        currentGesture = "SwipeUP";
                        Log.d("SwipeUp:"," Yv:"+velocityY+" Y_Dist_Perc:"+perc_Ydist);
                    } else {
                        currentGesture = "SwipeDown";
                        Log.d("SwipeUp:"," Yv:"+velocityY+" Y_Dist_Perc:"+perc_Ydist);

                    }
                    // Failing either y threshold clears the direction just set and returns false.
                    if (Math.abs(velocityY) < this.min_fling_velocity_y || perc_Ydist < this.min_fling_len_perc_y) {
                        currentGesture = "";
                        Log.d("Swipe:", "Fling Failed because of velocity or distance");
                        return false;
                    }
                } else {
                    // Horizontal flings are accepted without any velocity or distance check.
                    if (e2.getRawX() < e1.getRawX()) {
                        currentGesture = "SwipeLeft";
                    }
                   else{currentGesture = "SwipeRight";
                        }
                }
            } else {
                // A null start or end event leaves currentGesture unchanged.
                return false;
            }
       return true;

        }
        public void onLongPress(MotionEvent e) {
          this.currentGesture="LongPress";
        }
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          this.currentGesture="";
            return false;
        }
        public void onShowPress(MotionEvent e) {
          this.currentGesture=e.toString();
         }
        public boolean onSingleTapUp(MotionEvent e) {
          this.currentGesture="";
            return true;
        }
        public boolean onSingleTapConfirmed(MotionEvent e) {
          this.currentGesture=e.toString();
          return true;
        }

        public boolean onDoubleTap(MotionEvent e) {
            this.currentGesture=e.toString();
            return true;
        }
        public boolean onDoubleTapEvent(MotionEvent e) {
            this.currentGesture=e.toString();
            return true;
        }


}
