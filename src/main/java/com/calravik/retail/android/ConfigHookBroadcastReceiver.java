package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.ReceiverUtils;

/**
 * Broadcast receiver which enables adjusting the PlotConfiguration during runtime.
 * This class should be extended and the loadConfig implementation should be registered to the
 * application manifest under receiver, with the plot.ConfigHook intent-filter.
 * <p/>
 * A callback from loadConfig can be made synchronously or asynchronously.
 */
public abstract class ConfigHookBroadcastReceiver extends BroadcastReceiver {
    private static final Object configLock = new Object();
    private static PlotConfiguration pendingConfiguration;

    private Context context = null;

    /**
     * Returns the application context of the last received broadcast, or null if none was received yet.
     * @return the application context that was provided to the receiver, or null
     */
    protected Context getContext() {
        return context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The application context is kept rather than the receiver's context, so the callback
            // can still use it after this broadcast has finished.
            this.context = context.getApplicationContext();
            Bundle bundle = intent.getExtras();
            // Without extras nothing is configured: loadConfig is not called and no pending task
            // is begun.
            if (bundle == null) {
                return;
            }

            boolean forceUpdateLocation = bundle.getBoolean("forceUpdateLocation");
            boolean startPlot = bundle.getBoolean("startPlot");
            PlotConfiguration recommendedConfiguration = (PlotConfiguration) bundle.getSerializable("plotConfiguration");
            // Defaults to false, so an ordinary broadcast applies the configuration to Plot
            // instead of publishing it to getTestConfiguration.
            boolean isTest = bundle.getBoolean("isTest", false);

            // Begun before loadConfig and completed only inside the callback, so the task stays
            // open until the implementation calls back.
            CompletionHandler pendingTask = PendingTasks.get(this.context).begin("ConfigHook");

            loadConfig(
                recommendedConfiguration,
                new ConfigLoadCallbackImpl(isTest, forceUpdateLocation, startPlot, this.context, pendingTask));
        } catch (Exception e) {
            Logger.logError(context, "ConfigHookBroadcastReceiver", "Unhandled exception in Config Hook", e);
        }
    }

    /**
     * Called when the config hook broadcast is received. The configuration that should be used
     * by the library has to be passed to the callback.
     * @param recommendedConfiguration The configuration sent with the broadcast.
     * @param callback The callback to invoke.
     */
    public abstract void loadConfig(PlotConfiguration recommendedConfiguration, LoadConfigCallback callback);

    /**
     * The intent is limited to this app's package and marks itself as a test, so the callback
     * publishes the configuration instead of loading it.
     */
    public static Intent createTestConfigHookIntent(Context context, PlotConfiguration plotConfiguration) {
        String action = ReceiverUtils.fullReceiverAction(context, "plot.ConfigHook");
        Intent configHookReceiverIntent = new Intent(action);
        configHookReceiverIntent.setPackage(context.getPackageName());
        configHookReceiverIntent.putExtra("forceUpdateLocation", false);
        configHookReceiverIntent.putExtra("startPlot", false);
        configHookReceiverIntent.putExtra("plotConfiguration", plotConfiguration);
        configHookReceiverIntent.putExtra("isTest", true);

        return configHookReceiverIntent;
    }

    /**
     * Blocks for at most three waits of one second each, about 3 seconds in total, until a
     * configuration has been published. Returns null if interrupted or if none arrives.
     * pendingConfiguration is never cleared here, so once one is published, later calls return it
     * at once.
     */
    public static PlotConfiguration getTestConfiguration() {
        synchronized (configLock) {
            PlotConfiguration config = pendingConfiguration;
            for (int i = 0; i < 3; i++) {
                if (config != null) {
                    break;
                }

                try {
                    // wait releases configLock so publishConfiguration can run. It may also return
                    // early, which is why the value is checked again on each pass.
                    configLock.wait(1000);
                } catch (InterruptedException e) {
                    return null;
                }
                config = pendingConfiguration;
            }

            return pendingConfiguration;
        }
    }

    static void publishConfiguration(PlotConfiguration configuration) {
        synchronized (configLock) {
            pendingConfiguration = configuration;
            // Wakes every thread blocked in getTestConfiguration.
            configLock.notifyAll();
        }
    }

    /**
     * Interface for the callback.
     * It can be called at any time, but only once. Any further calls will throw an IllegalStateException
     */
    public interface LoadConfigCallback {
        /**
         * Should be used to return the PlotConfiguration that should be
         * used by the library.
         * @param configuration the configuration to use.
         */
        void loadWithConfig(PlotConfiguration configuration);
    }

    /**
     * Single use: the first call loads or publishes the configuration, and any later call throws.
     */
    private static final class ConfigLoadCallbackImpl implements LoadConfigCallback {
        private final boolean testMode;
        private final boolean forceUpdate;
        private final boolean startPlot;
        private boolean called = false;
        private Context context;
        private final CompletionHandler pendingTask;

        public ConfigLoadCallbackImpl(boolean testMode, boolean forceUpdate, boolean startPlot, Context context, CompletionHandler pendingTask) {
            this.testMode = testMode;
            this.forceUpdate = forceUpdate;
            this.startPlot = startPlot;
            this.context = context;
            this.pendingTask = pendingTask;
        }

        @Override
        public final void loadWithConfig(PlotConfiguration configuration) {
            if (called) {
                throw new IllegalStateException("The callback is called more than once.");
            }

            called = true;
            // The finally block completes the pending task even when loading or publishing throws.
            try {
                if (testMode) {
                    publishConfiguration(configuration);
                } else {
                    Plot.loadConfiguration(context, configuration, forceUpdate, startPlot);
                }
            } finally {
                pendingTask.release();
            }

            // The context reference is dropped after the one allowed call.
            context = null;
        }
    }
}
