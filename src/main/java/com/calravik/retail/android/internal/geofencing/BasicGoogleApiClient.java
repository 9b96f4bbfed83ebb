/*
 * Hands out one shared, connected Google Play services client that carries the fused location and
 * Nearby Messages APIs. getConnectedClient connects on demand with a blocking call, so it cannot
 * run on the main thread, and it drops any held client that is no longer connected. The connection
 * callbacks on the same object keep that state current. A suspension clears the held client so the
 * next request rebuilds it. A failure that has a resolution triggers a limited number of
 * reconnects, posted to the device-state dispatcher.
 */
package com.calravik.retail.android.internal.geofencing;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.notifications.Callback;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Options;

public final class BasicGoogleApiClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationClientProvider {
    private final Context context;
    private final DeviceState deviceState;
    /**
     * Holds a client only after its blockingConnect has succeeded. It is set back to null on
     * suspension or when found disconnected, so the next call builds a fresh one.
     */
    private GoogleApiClient client;

    private final int maxRetries = 5;
    /**
     * Reconnect budget for onConnectionFailed. It goes down by one for each failure that has a
     * resolution and goes back to maxRetries on each onConnected.
     */
    private int retriesLeft = maxRetries;

    public BasicGoogleApiClient(Context context, DeviceState deviceState) {
        this.context = context;
        this.deviceState = deviceState;
    }

    @Override
    public final Option<GoogleApiClient> getConnectedClient() {
        connect();
        // Checked a second time so that a client which lost its connection during connect() is not
        // handed out. The field is null after a failed connect or a stale disposal.
        disposeStaleClient();
        return Options.of(this.client);
    }

    private void disposeStaleClient() {
        try {
            // Disconnects before dropping the reference so the abandoned client gives up its
            // connection.
            if (this.client != null && !this.client.isConnected()) {
                this.client.disconnect();
                this.client = null;
            }
        } catch (Exception e) {
            Logger.logError(this.context, "BasicGoogleApiClient", "Failed to check connection status", e);
        }
    }

    private void connect() {
        this.disposeStaleClient();
        if (client != null) {
            return;
        }

        // This object is registered for both connection callbacks, so suspensions and failures of
        // this client reach the handlers below.
        final GoogleApiClient newClient = new GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Nearby.MESSAGES_API, new MessagesOptions.Builder()
                        .setPermissions(NearbyPermissions.BLE)
                        .build()
                )
                .build();
        // Blocks the calling thread until the connection attempt finishes.
        final ConnectionResult connectionResult = newClient.blockingConnect();
        if (!connectionResult.isSuccess()) {
            Logger.logError(
                    this.context,
                    "BasicGoogleApiClient",
                    "Failed to connect: " +
                            connectionResult.getErrorCode() + "-" +
                            connectionResult.getErrorMessage() + "-" +
                            connectionResult.hasResolution(),
                    null
            );
            // Leaves client null on failure, so getConnectedClient has no client to return and the
            // next call tries again.
            return;
        }

        this.client = newClient;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.retriesLeft = this.maxRetries;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            Logger.logDebug(this.context, "BasicGoogleApiClient", "Google Play Services suspended due to peer device connection lost.");

            try {
                if (this.client != null) {
                    this.client.disconnect();
                }
            } catch (Exception e) {
                Logger.logError(this.context, "BasicGoogleApiClient", "Failed to close connection to Google Play Services", e);
            }

        } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
            // The service has crashed.
            Logger.logDebug(this.context, "BasicGoogleApiClient", "Google Play Services suspended because service was killed.");
        } else {
            // Unknown cause.
            Logger.logDebug(this.context, "BasicGoogleApiClient", "Google Play Services suspended because of unknown reason.");
        }

        // Cleared for every cause, not only lost network, so the following getConnectedClient
        // builds a new client. Only a lost network leads to an explicit disconnect first.
        this.client = null;
    }

    @Override
    public final void onConnectionFailed(final ConnectionResult result) {
        // Handling runs on the device-state dispatcher rather than inside the Play services
        // callback, so the blocking connect() below runs on that dispatcher.
        deviceState.post(new Callback() {
            @Override
            public void onComplete() {
                try {
                    if (result.hasResolution()) {
                        // Retry a limited number of times when a resolution exists.

                        Logger.logDebug(context, "BasicGoogleApiClient",
                                "Google Play Services connection stopped, trying to reconnect. Reason for connection failure: %s",
                                result.getErrorMessage());

                        // With a budget of five, the sixth resolvable failure in a row with no
                        // onConnected in between is only logged.
                        if (retriesLeft > 0) {
                            retriesLeft--;
                            connect();
                        }
                    } else {
                        Logger.logDebug(context, "BasicGoogleApiClient",
                                "Google Play Services connection stopped because: %s",
                                result.getErrorMessage());
                    }
                } catch (Exception e) {
                    Logger.logError(context, "BasicGoogleApiClient", "Error in handling connection failure", e);
                }
            }
        });
    }
}
