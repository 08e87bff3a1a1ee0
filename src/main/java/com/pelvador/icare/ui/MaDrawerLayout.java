/*
 * A DrawerLayout that records whether a child has asked it not to intercept touches. For a
 * multi-touch event while such a request is active, it lifts the request for its own dispatch and
 * then puts it back. Exceptions from the parent's dispatch are caught, and the event is reported
 * as unhandled.
 */
package com.pelvador.icare.ui;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MaDrawerLayout extends DrawerLayout {
    /**
     * Last value passed to requestDisallowInterceptTouchEvent, kept so that dispatch can restore
     * it.
     */
    private boolean disallowIntercept;

    public MaDrawerLayout(Context context) {
        super(context);
    }

    public MaDrawerLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MaDrawerLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;
        // Single-pointer events, and any event while interception is allowed, take the normal
        // path.
        if (motionEvent.getPointerCount() <= 1 || !this.disallowIntercept) {
            try {
                handled = super.dispatchTouchEvent(motionEvent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return handled;
        } else {
            // Let the drawer see multi-touch events while a child has disallowed interception
            requestDisallowInterceptTouchEvent(false);
            try {
                handled = super.dispatchTouchEvent(motionEvent);
            } catch (Exception e) {
            }
            // Puts the child's request back, which also sets the field to true again.
            requestDisallowInterceptTouchEvent(true);
            return handled;
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        this.disallowIntercept = disallow;
        super.requestDisallowInterceptTouchEvent(disallow);
    }
}
