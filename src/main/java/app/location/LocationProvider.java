/*
 * Gets a single last-known device location through Play services and reports it to a stored
 * callback. requestLocation checks that the services are available and that fine-location
 * permission is granted. It then stores the callback and calls connect2, which tears down any
 * existing client and builds a fresh one. The connection callbacks answer the stored callback:
 * onConnected passes the last location and then disconnects, and onConnectionFailed reports
 * failure.
 */
package app.location;

import app.offline.sync.OfflineSyncManager;
import app.ui.progress.callback.ResultCallback;
import app.util.AppUtils;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

public class LocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public LocationCallback callback;
    public GoogleApiClient apiClient;

    /**
     * Unregisters this listener from the old client before disconnecting it, so a late callback
     * from that client cannot reach the new request. The method is synchronized so concurrent
     * calls do not interleave building clients.
     */
    public final synchronized void connect2() {
        if (apiClient != null) {
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(DashfaceApplication.instance)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();       // Create the API Client. See below for connection callbacks.
        apiClient.connect();    // Connect to Google Services
    }

    /**
     * A null callback is ignored outright. When Play services are unavailable or the permission is
     * refused, the given callback gets false and a null location, and no connection is made.
     */
    public void requestLocation(final LocationCallback callback){
        if (callback == null) return;

        if (!AppUtils.isPlayServicesAvailable(DashfaceApplication.instance)) {
            callback.onLocationResult(false, null);
            return;
        }

        // The cast fails if the current activity is of any other type.
        OfflineSyncManager.requestPermission((RootViewActivity) DashfaceApplication.instance.currentActivity, Manifest.permission.ACCESS_FINE_LOCATION, new ResultCallback() {
            @Override
            public void onResult(boolean succeeded) {
                if (succeeded) {
                    // A request that is still connecting is superseded: its callback is told false
                    // before it is replaced, so the earlier caller is not left waiting.
                    LocationCallback previous = LocationProvider.this.callback;
                    if (previous != null && apiClient != null && apiClient.isConnecting()) {
                        previous.onLocationResult(false, null);
                    }
                    LocationProvider.this.callback = callback;
                    connect2();
                }
                else{
                    callback.onLocationResult(false, null);
                }
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Logs and reports failure to the stored callback.
        Log.i("dashface-Location", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        if (callback != null) {
            callback.onLocationResult(false, null);
        }
    }

    @Override
    public void onConnected(Bundle arg0) {
        // getLastLocation can return null when no fix is cached, which is reported as failure with
        // a null location.
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        callback.onLocationResult(location != null, location);

        // After connect() is called, this method is invoked.
        if (apiClient.isConnected()) {
            apiClient.disconnect();    // Disconnect.
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("dashface-Location", "Connection suspended");
        // Reconnects the same client so onConnected can still answer the pending callback.
        apiClient.connect();
    }
}
