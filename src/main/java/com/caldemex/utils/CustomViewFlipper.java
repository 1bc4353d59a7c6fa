/*
 * A ViewFlipper whose drawing adds a row of dots over its children, marking which child is
 * currently displayed.
 */
package com.caldemex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.caldemex.R;

public class CustomViewFlipper extends ViewFlipper {
  Paint paint=new Paint();
  public CustomViewFlipper(Context context, AttributeSet attrs)
  {
    super(context,attrs);
  }
  // Draws one page indicator dot per child along the bottom edge
  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    float dis=30;
    // Half the length of a row spaced 30 px per child: with 4 children it is 60, so on a 400 px
    // wide view the dots sit at x 140, 170, 200 and 230, each 25 px above the bottom edge.
    float totalInd=(getChildCount()*dis)/2;
    float x=getWidth()/2-totalInd;
    float y=getHeight()-25;

    canvas.save();
    for (int i = 0; i < getChildCount(); i++) {

      if (i == getDisplayedChild()) {
        paint.setColor(getResources().getColor(R.color.newblack));
        canvas.drawCircle(x, y, 10, paint);
      } else {
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, 10, paint);
      }
      x+=dis;
    }
    canvas.restore();
  }
}
