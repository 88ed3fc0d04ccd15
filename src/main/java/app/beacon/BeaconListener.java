/*
 * Receives each ranged beacon plus region entry and exit events from beacon scanning.
 */
package app.beacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public interface BeaconListener {
    void onBeaconRanged(Beacon beacon);

    void didEnterRegion(Region region);

    void didExitRegion(Region region);
}
