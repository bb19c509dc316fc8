/*
 * Swaps a button's background drawable and text color as a touch goes down and comes back up. The
 * two drawables are given at construction, and the ad view argument is not kept.
 */
package cn.obtevel.android.ad;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

final class PressStateListener
  implements View.OnTouchListener
{
  private final GradientDrawable normalBackground;
  private final GradientDrawable pressedBackground;

  PressStateListener(UMOBAdView umobAdView, GradientDrawable normal, GradientDrawable pressed)
  {
    this.normalBackground = normal;
    this.pressedBackground = pressed;
  }

  public final boolean onTouch(View view, MotionEvent event)
  {
    // Other actions, such as MOVE or CANCEL, leave the look unchanged. Both branches cast the
    // view, so it must be a Button.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      view.setBackgroundDrawable(this.normalBackground);
      ((Button)view).setTextColor(Color.BLACK);
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      view.setBackgroundDrawable(this.pressedBackground);
      ((Button)view).setTextColor(Color.WHITE);
    }
    // Returning false leaves the event unconsumed, so the button's normal click handling still
    // runs.
    return false;
  }
}
