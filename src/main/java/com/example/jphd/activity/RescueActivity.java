/*
 * Waits for a fixed sequence of eight directional inputs (up, up, down, down, left, left, right,
 * right) and then finishes with RESULT_OK. The inputs come from D-pad keys or from single taps on
 * the edge cells of the screen. shiftNum records progress: each expected input moves it to the
 * next value, and any other input resets it to 0. Keys and taps share one state table, so they can
 * be mixed within a sequence.
 */
package com.example.jphd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.common.util.Log;
import com.example.jphd.R;

public class RescueActivity extends BasicTransNavActivity {

    /**
     * Progress state: 0 at the start, 0xf000_0000 after the first up, then one more f nibble per
     * correct input, up to 0xffff_fff0 after seven.
     */
    private int shiftNum = 0;

    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rescue);
        gestureDetector = new GestureDetector(this, new GestureListener());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, including keys outside the sequence, is also passed on to the default
        // handling below.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // UP is accepted only as the first or second input; a third UP resets to 0 rather
                // than counting as a new first step.
                if (shiftNum == 0)
                    shiftNum = 0xf000_0000;
                else if (shiftNum == 0xf000_0000)
                    shiftNum = 0xff00_0000;
                else
                    shiftNum = 0;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DOWN advances only from the state after two UPs or after the first DOWN.
                if (shiftNum == 0xff00_0000)
                    shiftNum = 0xfff0_0000;
                else if (shiftNum == 0xfff0_0000)
                    shiftNum = 0xffff_0000;
                else
                    shiftNum = 0;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (shiftNum == 0xffff_0000)
                    shiftNum = 0xffff_f000;
                else if (shiftNum == 0xffff_f000)
                    shiftNum = 0xffff_ff00;
                else
                    shiftNum = 0;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The eighth input, a second RIGHT, resets the state, sets RESULT_OK for the
                // caller and finishes.
                if (shiftNum == 0xffff_ff00)
                    shiftNum = 0xffff_fff0;
                else if (shiftNum == 0xffff_fff0) {
                    shiftNum = 0;
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else
                    shiftNum = 0;
                break;
            default:
                shiftNum = 0;
                break;
        }
        Log.i("shiftNum " + shiftNum);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches feed the detector; returning false leaves the event unconsumed.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The window is split into a 3x3 grid. Top-middle counts as up, bottom-middle as down,
            // middle-left as left and middle-right as right; the centre, the corners and exact
            // grid lines reset progress. On a 1920x1080 window w=640 and h=360, so a tap at (960,
            // 100) is up.
            float x = e.getX();
            float y = e.getY();
            int w = getWindow().getDecorView().getWidth() / 3;
            int h = getWindow().getDecorView().getHeight() / 3;
            if (y < h && x > w && x < 2 * w) { // up
                if (shiftNum == 0)
                    shiftNum = 0xf000_0000;
                else if (shiftNum == 0xf000_0000)
                    shiftNum = 0xff00_0000;
                else
                    shiftNum = 0;
            } else if (y > 2 * h && x > w && x < 2 * w) { // down
                if (shiftNum == 0xff00_0000)
                    shiftNum = 0xfff0_0000;
                else if (shiftNum == 0xfff0_0000)
                    shiftNum = 0xffff_0000;
                else
                    shiftNum = 0;
            } else if (y > h && y < 2 * h && x < w) {  // left
                if (shiftNum == 0xffff_0000)
                    shiftNum = 0xffff_f000;
                else if (shiftNum == 0xffff_f000)
                    shiftNum = 0xffff_ff00;
                else
                    shiftNum = 0;
            } else if (y > h && y < 2 * h && x > 2 * w) {  // right
                if (shiftNum == 0xffff_ff00)
                    shiftNum = 0xffff_fff0;
                else if (shiftNum == 0xffff_fff0) {
                    shiftNum = 0;
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else
                    shiftNum = 0;
            } else {
                shiftNum = 0;
            }
            Log.i("shiftNum " + shiftNum);
            return false;
        }
    }
}
