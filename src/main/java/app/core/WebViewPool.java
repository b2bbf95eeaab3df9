/*
 * Recycles JavaScriptBridgeWebView instances through a shared stack: prewarm fills it during the
 * main thread's idle time, and obtain pops a pooled view or builds a new one. Each view is built
 * around a MutableContextWrapper so its base context can be swapped for the caller's on reuse.
 */
package app.core;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Looper;
import android.os.MessageQueue;

import com.evsanor.monetize.common.widget.JavaScriptBridgeWebView;

import java.util.Stack;

public enum WebViewPool {
    INSTANCE;

    public static final Stack<JavaScriptBridgeWebView> pool;

    public JavaScriptBridgeWebView obtain(Context context) {
        JavaScriptBridgeWebView webView;
        if (pool.isEmpty()) {
            webView = new JavaScriptBridgeWebView(new MutableContextWrapper(context));
        } else {
            webView = pool.pop();
        }

        ((MutableContextWrapper) webView.getContext()).setBaseContext(context);
        return webView;
    }

    // Pre-creates web views while the main thread is idle, keeping at most two pooled
    public void prewarm(final Context context) {
        AsyncExecutors.getMainHandler().post(new Runnable() {
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    public boolean queueIdle() {
                        if (pool.size() < 2) {
                            pool.push(createWebView(context.getApplicationContext()));
                        }

                        // Returning false removes the idle handler after one run, so each prewarm
                        // call adds at most one view.
                        return false;
                    }
                });
            }
        });
    }

    public final JavaScriptBridgeWebView createWebView(Context context) {
        return new JavaScriptBridgeWebView(new MutableContextWrapper(context));
    }

    static {
        pool = new Stack<JavaScriptBridgeWebView>();
    }

}
