/*
 * Opens a URI with one of the app's own activities. open builds a VIEW intent limited to the app's
 * package and passes it to AppLauncher with the settings. When no activity of the app handles the
 * URI, the failure is logged rather than thrown.
 */
package com.calravik.retail.android.internal.links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.launcher.AppLauncher;
import com.calravik.retail.android.internal.util.Logger;

/**
 * Opens an app link, a URI one of the app's own activities handles, inside the app. The back stack
 * setting applies as for any activity the SDK starts in the app.
 */
public final class AppLinkOpener {
    private final Context context;
    private final Settings settings;

    public AppLinkOpener(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    public void open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Limits resolution to this package, so another app that handles the same URI is never
        // chosen.
        intent.setPackage(context.getPackageName());
        // Needed because the context need not be an activity, and Android refuses to start an
        // activity from such a context without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            new AppLauncher(context, settings).launchIntent(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError(context, "AppLinkOpener", "No activity of the app opens " + uri, e);
        }
    }
}
