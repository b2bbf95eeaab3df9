/*
 * Holds the SDK's application context and config in static fields that init sets and that
 * rewarded-video instances and MonetizeUtils.getCachedPath read.
 */
package com.evsanor.monetize;

import android.app.Activity;
import android.content.Context;

import app.core.download.DownloadController;
import app.rewarded.RewardedVideoImpl;

public class Monetize {
    public static volatile Context appContext;
    public static volatile MonetizeConfig config;

    public static synchronized void init(Context context, MonetizeConfig config) {
        // DownloadController is set up only when the application context changes, so repeat calls
        // just replace the config.
        if (appContext != context.getApplicationContext()) {
            DownloadController.INSTANCE.init(context);
        }
        Monetize.appContext = context.getApplicationContext();
        Monetize.config = config;
    }

    /** The third argument is what the dialog takes as useTextureView. */
    public static RewardedVideo getRewardedVideoInstance(Activity activity) {
        // Reads config, so init must run first; each call builds a new instance.
        return new RewardedVideoImpl(activity, config.appId, config.useTextureView);
    }
}
