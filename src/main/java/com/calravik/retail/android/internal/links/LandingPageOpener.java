/*
 * Starts a VIEW intent for the page's URI with no package set, so any installed app that handles
 * it may open it; a missing handler is logged, not thrown.
 */
package com.calravik.retail.android.internal.links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.util.Logger;

/** Opens a notification's landing page, a web page, in the browser as a task of its own. */
public final class LandingPageOpener {
    private final Context context;

    public LandingPageOpener(Context context) {
        this.context = context;
    }

    public void open(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Android requires this flag to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError(context, "LandingPageOpener", "No activity opens the landing page " + uri, e);
        }
    }
}
