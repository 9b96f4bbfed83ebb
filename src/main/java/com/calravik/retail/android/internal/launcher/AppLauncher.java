/*
 * Starts an activity from an intent. It either starts the intent alone or places the app's main
 * launch activity beneath it, so that Back returns into the app. launchIntent picks a strategy by
 * API level and passes the configured back-stack flag, which defaults to false when the setting is
 * absent.
 */
package com.calravik.retail.android.internal.launcher;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calravik.retail.android.internal.data.Settings;

public final class AppLauncher {
    final Context context;
    private final Settings config;

    public final Intent getLaunchIntent() {
        PackageManager pkgMgr = context.getPackageManager();
        // Returns null when the package declares no launcher activity, and callers must handle
        // that case.
        return pkgMgr.getLaunchIntentForPackage(context.getPackageName());
    }

    public AppLauncher(Context context, Settings config) {
        this.context = context;
        this.config = config;
    }

    public final void launchIntent(Intent intent) {
        final Launcher launcher;

        // TaskStackBuilder requires API 16 (JELLY_BEAN), so older devices fall back to the plain
        // new-task launch, which ignores the back-stack flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            launcher = new BackStackLauncher();
        } else {
            launcher = new NewTaskLauncher();
        }

        launcher.launch(intent, config.getLaunchWithBackstack().orElse(false));
    }

    private interface Launcher {
        void launch(Intent intent, boolean includeBackstack);
    }

    private final class BackStackLauncher implements Launcher {

        @Override
        public void launch(Intent intent, boolean includeBackstack) {
            if (includeBackstack) {
                TaskStackBuilder builder = TaskStackBuilder.create(context);

                Intent mainIntent = getLaunchIntent();
                // If the app has no launch intent, the stack holds only the target intent.
                if (mainIntent != null) {
                    builder.addNextIntent(mainIntent);
                }

                builder.addNextIntent(intent);
                builder.startActivities();
            } else {
                context.startActivity(intent);
            }
        }
    }

    private final class NewTaskLauncher implements Launcher {

        @Override
        public void launch(Intent intent, boolean includeBackstack) {
            // setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
