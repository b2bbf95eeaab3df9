package com.evsanor.monetize.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An invisible view that tells its listener when the window it is in is hidden or shown again.
 */
public class LifecycleView extends View {
    public LifecycleListener listener;

    public LifecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachListener(LifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * INVISIBLE and GONE both pause; only VISIBLE resumes. Events that arrive before a listener is
     * attached are dropped, not held for later.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (listener == null) {
            return;
        }
        if (visibility == View.VISIBLE) {
            listener.resumeVideo();
        } else {
            listener.pauseVideo();
        }
    }

    public interface LifecycleListener {
        void pauseVideo();

        void resumeVideo();
    }
}
