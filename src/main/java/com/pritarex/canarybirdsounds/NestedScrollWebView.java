/*
 * Makes a WebView act as a nested-scrolling child. On each vertical drag the parent gets first
 * claim on the distance, the page scrolls by what is left, and any part the page cannot use is
 * offered back to the parent. Every NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper, created in both constructors. onTouchEvent keeps a running vertical
 * offset across a gesture, so WebView sees coordinates that stay consistent while the parent moves
 * this view on screen.
 */
package com.pritarex.canarybirdsounds;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView with nested scrolling enabled.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    // NestedScrolling specific
    private NestedScrollingChildHelper nestedHelper;
    /**
     * These are reused output arrays for the helper. Index 1 holds the vertical distance the
     * parent consumed, or how far it moved this view in the window.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * This is the total window shift caused by the parent during the current gesture. It is reset
     * on ACTION_DOWN and added to every event's location.
     */
    private int nestedYOffset;
    /**
     * This is the previous event's raw y, corrected for the parent's shifts, and it is used to
     * work out the next drag delta.
     */
    private int lastY;

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    /**
     * nested scroll
     */
    private void initChildHelper() {
        // The helper must exist before setNestedScrollingEnabled runs, because that method
        // forwards to it.
        this.nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }


    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        // This copy is what WebView gets during MOVE; it is shifted by the parent offsets too.
        MotionEvent moveEvent = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            this.nestedYOffset = 0;
        }
        // y is read before the offset is applied, so drag deltas are measured in raw view
        // coordinates.
        int y = (int) ev.getY();
        ev.offsetLocation(0, this.nestedYOffset);
        moveEvent.offsetLocation(0, this.nestedYOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is positive when the finger moves up: lastY 100 and y 80 give deltaY
                // 20, which scrolls toward the bottom of the page.
                int deltaY = this.lastY - y;
                // Whatever the parent consumes is removed from deltaY. If the parent moves this
                // view, the copied event is shifted by the same amount.
                if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    deltaY -= this.scrollConsumed[1];
                    moveEvent.offsetLocation(0, this.scrollOffset[1]);
                    this.nestedYOffset += this.scrollOffset[1];
                }
                int oldY = getScrollY();
                this.lastY = y - this.scrollOffset[1];
                // The page cannot scroll above 0, so part of an upward drag may be left over. For
                // example, oldY 30 and deltaY -50 give newScrollY 0, dyConsumed -30 and
                // dyUnconsumed -20, and that -20 is offered to the parent next.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // If the parent takes the leftover and moves this view, lastY and the event shift
                // by the same amount, so the next delta does not count that move.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
                    this.lastY -= this.scrollOffset[1];
                    moveEvent.offsetLocation(0, this.scrollOffset[1]);
                    this.nestedYOffset += this.scrollOffset[1];
                }
                result = super.onTouchEvent(moveEvent);
                moveEvent.recycle();
                break;
            // Lifting the finger, a second pointer going down or up, and a cancel all end the
            // nested scroll, and the offset original event then goes to WebView.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
            default:
                // Any other action is not passed to WebView and is reported as unhandled.
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }
}
