/*
 * A TextView that prints a marker line for each down, up and move touch. It also offers a static
 * test for whether a touch counts as a long press, judged by distance moved and time elapsed.
 */
package com.ixroria.xuexue.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LongTouchTextView extends TextView {

    protected float mLastMotionX;
    protected float mLastMotionY;
    protected boolean mIsLongPressed;
    private long eventTime = 0;
    private long lastDownTime;

    public LongTouchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongTouchTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LongTouchTextView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        eventTime = System.currentTimeMillis();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                System.out.println("ddddddddddddddddd");
                break;
            case MotionEvent.ACTION_UP:
                System.out.println("uuuuuuuuuuuuuuuuuuuu");
                break;
            case MotionEvent.ACTION_MOVE:
                System.out.println("mmmmmmmmmmmmmmm");
                break;
        }
        // Returning false means the view does not consume the touch. After a false ACTION_DOWN,
        // the view receives no later events of that gesture.
        return false;
    }


    /**
     * 判断是否是长按动作
     */
    static boolean isLongPressed(float lastX, float lastY, float thisX,
                                 float thisY, long lastDownTime, long thisEventTime,
                                 long longPressTime) {
        // A long press means both axes moved at most 10 and at least longPressTime passed since
        // the down event. With a 500 limit, moves of 8 and 5 after 600 give true, while 12 on
        // either axis gives false.
        float offsetX = Math.abs(thisX - lastX);
        float offsetY = Math.abs(thisY - lastY);
        long intervalTime = thisEventTime - lastDownTime;

        if (offsetX <= 10 && offsetY <= 10 && intervalTime >= longPressTime) {
            return true;
        }
        return false;
    }

}
