/*
 * Receives the outcome of a location request: a success flag and the fix.
 */
package app.location;

import android.location.Location;

public interface LocationCallback {
    void onLocationResult(boolean success, Location location);
}
