/*
 * Renders a diagnostic HTML page in a WebView with the last geofence and beacon check times, the
 * last location and its accuracy, the last full and quick data updates, and one table block per
 * region. The androidx fragment and the platform NativeFragment both build their view through
 * createConsoleView, which inflates the layout, wires swipe-to-refresh and starts the first load.
 * loadConsoleContent hands a GeofenceNotificationTask to the handler's deviceState executor, but
 * only when the handler is enabled. Its callback builds the page, keeps each status string in
 * static fields and in the "dataupdate_info.db" preferences, then posts the page to the UI thread.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calravik.retail.android.internal.console.ConsoleTemplate;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.NotificationData;
import com.calravik.retail.android.internal.notifications.GeofenceNotificationHandler;
import com.calravik.retail.android.internal.notifications.GeofenceNotificationTask;
import com.calravik.retail.android.internal.result.NotificationResult;
import com.calravik.retail.android.internal.util.Option;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/** Shows Plot's status (last checks, location and regions) in a web view. */
public final class ConsoleFragment extends Fragment {
    /**
     * The pattern gives 24-hour time followed by the abbreviated month, day and year, and the US
     * locale keeps month names in English whatever the device locale is.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss MMM d yyyy", Locale.US);
    /**
     * These six statics hold the last shown status strings for the whole process, so a recreated
     * fragment can reuse them; they stay null until the first result with regions arrives.
     */
    private static String lastGeofenceMatchRun;
    private static String lastBeaconMatchRun;
    private static String lastLocation;
    private static String lastAccuracy;
    private static String lastFullDataUpdate;
    private static String lastQuickDataUpdate;

    public static ConsoleFragment newInstance() {
        return new ConsoleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the static builder with NativeFragment so both fragment kinds render the same
        // page; the activity supplies the preferences and the UI thread used later.
        return NativeFragment.createConsoleView(inflater, container, getActivity());
    }

    /**
     * Variant for hosts that still use the platform android.app.Fragment instead of androidx.
     */
    public static final class NativeFragment extends android.app.Fragment {
        public NativeFragment() {
        }

        public static NativeFragment newInstance() {
            return new NativeFragment();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return createConsoleView(inflater, container, getActivity());
        }

        /**
         * Each swipe reruns the whole load against the same WebView and layout, and the result
         * callback later turns the spinner off.
         */
        public static void registerRefreshListener(final WebView webView, final Activity activity, final SwipeRefreshLayout refreshLayout) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadConsoleContent(webView, activity, refreshLayout);
                }
            });
        }

        private static View createConsoleView(LayoutInflater inflater, ViewGroup container, final Activity activity) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.plot_console_fragment, container, false);
            final WebView webView = (WebView) rootView.findViewById(R.id.plot_console_web_view);
            final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);

            registerRefreshListener(webView, activity, refreshLayout);

            // The spinner is shown before loading and is cleared only inside the UI runnable that
            // loads the page, so it stays visible until content is ready.
            refreshLayout.setRefreshing(true);
            loadConsoleContent(webView, activity, refreshLayout);
            webView.setWebChromeClient(new WebChromeClient());
            // With a WebViewClient set, link navigation stays inside this WebView instead of being
            // handed to another app.
            webView.setWebViewClient(new WebViewClient());

            return rootView;
        }

        private static void loadConsoleContent(final WebView webView, final Activity activity, final SwipeRefreshLayout refreshLayout) {
            GeofenceNotificationHandler geofenceNotificationHandler = ServiceRegistry.get(activity).getGeofenceNotificationHandler();

            GeofenceNotificationHandler.ResultCallback callback = new GeofenceNotificationHandler.ResultCallback() {
                @Override
                public void onResult(NotificationResult result) {
                    final String content;

                    // With no regions the page is just the result's message, and the cached status
                    // fields are neither read nor updated.
                    if (result.regions.isAbsent()) {
                        content = result.message.get();
                    } else {
                        // Values are persisted here so the page can still show them after the
                        // process restarts and the statics are empty again.
                        SharedPreferences sp = activity.getSharedPreferences("dataupdate_info.db", Context.MODE_PRIVATE);

                        // For each timestamp, a fresh value is formatted and stored; otherwise the
                        // cached static is kept, or the stored preference if the static is null or
                        // empty.
                        lastBeaconMatchRun = resolveTimestamp(result.beaconMatchRun, "LAST_BEACON_MATCH_RUN", ConsoleFragment.lastBeaconMatchRun, sp);
                        lastGeofenceMatchRun = resolveTimestamp(result.geofenceMatchRun, "LAST_GEOFENCE_MATCH_RUN", ConsoleFragment.lastGeofenceMatchRun, sp);
                        lastFullDataUpdate = resolveTimestamp(result.fullDataUpdate, "LAST_FULL_DATA_UPDATE", ConsoleFragment.lastFullDataUpdate, sp);
                        lastQuickDataUpdate = resolveTimestamp(result.quickDataUpdate, "LAST_QUICK_DATA_UPDATE", ConsoleFragment.lastQuickDataUpdate, sp);

                        lastLocation = resolveLocation(result.location, "LAST_LOCATION", ConsoleFragment.lastLocation, sp);
                        // The same location option feeds both lines; the "LAST_ACCURACY" key is
                        // what makes resolveLocation produce the accuracy text instead of
                        // coordinates.
                        lastAccuracy = resolveLocation(result.location, "LAST_ACCURACY", ConsoleFragment.lastAccuracy, sp);

                        Collection<NotificationData> regions = result.regions.get();
                        StringBuilder rows = new StringBuilder();
                        for (NotificationData data : regions) {
                            StringBuilder row = new StringBuilder()
                                    .append(String.format(Locale.US, "<tr>\n    <th colspan=\"2\">%1$s</th>\n    </tr>\n", data.name));
                            // A negative distance to the edge means the device is inside the region
                            int distanceToEdge = data.distance.intValue() - data.radius.intValue();
                            // intValue truncates both numbers before subtracting. For example,
                            // distance 120 and radius 100 give 20, shown without a unit, while
                            // distance 80 and radius 100 give -20, shown as "20m (inside)".
                            rows.append(row.append(ConsoleTemplate.row("Distance to edge",
                                    distanceToEdge < 0 ? -distanceToEdge + "m (inside)" : distanceToEdge))
                                    .append(ConsoleTemplate.row("Region type", data.regionType))
                                    .append(ConsoleTemplate.row("Trigger type", data.triggerType))
                                    .append(ConsoleTemplate.row("Notification message", data.notificationMessage))
                                    .append(ConsoleTemplate.row("Last received", data.dateSent))
                                    .append(ConsoleTemplate.row("Notification status", data.notificationStatus)).toString());
                        }

                        // Argument 1 is the stylesheet placed in the style tag, arguments 2 to 7
                        // are the status strings in page order, and argument 8 is the concatenated
                        // region rows.
                        content = String.format(Locale.US,
                                "<!doctype html>\n<html>\n<head>\n  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n  <title>Plot Projects Console</title>\n  <style>%1$s</style>\n</head>\n<body>\n<br>   <div class=\"row\">\n       <div class=\"column\">Last Geofence check:</div>\n       <div class=\"column\">%2$s</div>\n   </div>   <div class=\"row\">\n       <div class=\"column\">Last Beacon check:</div>\n       <div class=\"column\">%3$s</div>\n   </div><br>   <div class=\"row\">\n       <div class=\"column\">Last location:</div>\n       <div class=\"column\">%4$s</div>\n   </div>   <div class=\"row\">\n       <div class=\"column\">Last location accuracy:</div>\n       <div class=\"column\">%5$s</div>\n   </div><br>   <div class=\"row\">\n       <div class=\"column\">Last full update:</div>\n       <div class=\"column\">%6$s</div>\n   </div>   <div class=\"row\">\n       <div class=\"column\">Last quick update:</div>\n       <div class=\"column\">%7$s</div>\n   </div><br>  <table class=\"location-status\">\n  %8$s\n  </table>\n</body>\n\n</html>",
                                "body {\n    font-family: Roboto, sans-serif;\n    width: 100%; \n    margin: 0px;  }\n  table {\n    border-collapse:separate;\n    border-spacing: 0 1em;\n  }\n.row {\n    display: flex;\n }\n.column {\n    flex: 50%;\n    margin-left: 5px;}  .location-status {\n    width: 100%;\n    overflow-wrap: break-word; \n    background-color: #f8f9fa;\n    border: 1px solid #eaecf0;\n    margin-bottom: 5px;\n    border-collapse: collapse; \n  }\n  .location-status th[colspan=\"2\"] {\n    color: white;\n    text-align: center;\n    background: #FE6B0C;\n  }\n  .location-status td {\n    padding: 7px 10px;\n    overflow-wrap: break-word;\n    border-bottom: 1px solid #eaecf0;\n  }\n  .location-status th {\n    padding: 7px 10px;\n    width: 100px;\n    font-weight: bold;\n    vertical-align: top;\n    text-align: left;\n    border-bottom: 1px solid #eaecf0;\n  }\n  .location-status tr:last-child th {\n    border-bottom: 0px;\n  }\n  .location-status tr:last-child td {\n    border-bottom: 0px;\n  }",
                                ConsoleFragment.lastGeofenceMatchRun,
                                ConsoleFragment.lastBeaconMatchRun,
                                ConsoleFragment.lastLocation,
                                ConsoleFragment.lastAccuracy,
                                ConsoleFragment.lastFullDataUpdate,
                                ConsoleFragment.lastQuickDataUpdate,
                                rows.toString());
                    }

                    // The result may arrive on the executor's thread, and WebView and
                    // SwipeRefreshLayout must be touched on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null base URL loads the page as standalone data, and the HTML is
                            // decoded as UTF-8.
                            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            };
            // When the handler is disabled no task is queued, so no content is loaded for this
            // request.
            if (geofenceNotificationHandler.enabled) {
                geofenceNotificationHandler.deviceState.execute(new GeofenceNotificationTask(geofenceNotificationHandler, callback));
            }
        }

        /**
         * A present date is formatted, written with apply (asynchronous, no result) and returned;
         * an absent one falls back to the in-memory value or the stored one.
         */
        private static String resolveTimestamp(
            Option<Date> result,
            String key,
            String lastKnownValue,
            SharedPreferences sharedPrefs) {
            if (!result.isAbsent()) {
                String value = dateFormat.format(result.get());
                sharedPrefs.edit().putString(key, value).apply();
                return value;
            }

            return resolveStoredValue(key, lastKnownValue, sharedPrefs);
        }

        private static String resolveLocation(
            Option<GeoLocation> result,
            String key,
            String lastKnownValue,
            SharedPreferences sharedPrefs) {
            if (!result.isAbsent()) {
                String value;
                // The key picks the format: "LAST_LOCATION" yields "lat,lng", and any other key
                // yields the accuracy rounded to whole metres, e.g. 12.6 becomes "13m".
                if (key.equals("LAST_LOCATION")) {
                    value = result.get().getLatitude() + "," + result.get().getLongitude();
                } else {
                    value = Math.round(result.get().accuracy) + "m";
                }

                sharedPrefs.edit().putString(key, value).apply();
                return value;
            }

            return resolveStoredValue(key, lastKnownValue, sharedPrefs);
        }

        /**
         * The in-memory value wins unless it is null or empty; the preference default is the empty
         * string, so a key never written yields "".
         */
        private static String resolveStoredValue(String key, String lastKnownValue, SharedPreferences sharedPrefs) {
            if (lastKnownValue == null || lastKnownValue.isEmpty()) {
                return sharedPrefs.getString(key, "");
            }
            return lastKnownValue;
        }
    }
}
