/*
 * Connects to the AltBeacon library as its BeaconConsumer and forwards monitoring and ranging
 * events to BeaconListeners. The constructor asks for fine-location permission, and only on
 * success configures the manager and binds. The library then calls onBeaconServiceConnect, which
 * installs the monitor and range notifiers and starts monitoring the catch-all region. Entering a
 * region starts ranging there and exiting stops it. Each ranged beacon is passed to every listener
 * through the handler. context is only set inside the permission callback, so bindService,
 * getApplicationContext and unbindService depend on that callback having succeeded.
 */
package app.beacon;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.offline.sync.OfflineSyncManager;
import app.ui.progress.callback.ResultCallback;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconService implements BeaconConsumer {
    /**
     * Created in the constructor, so runnables posted by the range notifier run on the thread that
     * built this service.
     */
    public final Handler handler;
    public Region region;
    public BeaconManager beaconManager;
    public Context context;
    /**
     * Listeners notified of region and ranging events; the class itself never adds to it, so
     * callers add listeners to this list directly.
     */
    public final List<BeaconListener> listeners;

    public BeaconService(final Activity activity) {
        // If permission is refused, nothing is configured or bound, and context and beaconManager
        // remain null.
        OfflineSyncManager.requestPermission((RootViewActivity) DashfaceApplication.instance.currentActivity, Manifest.permission.ACCESS_FINE_LOCATION, new ResultCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    context = activity.getApplicationContext();
                    beaconManager = BeaconManager.getInstanceForApplication(activity);

                    // Existing parsers are removed so that only the layout added below is used for
                    // detection.
                    beaconManager.getBeaconParsers().clear();
                    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                    // In the foreground each scan lasts 3000 ms, followed by a 1000 ms pause.
                    beaconManager.setForegroundScanPeriod(3000);
                    beaconManager.setForegroundBetweenScanPeriod(1000);
                    // Region state isn't persisted, so monitoring starts without a remembered
                    // inside or outside state.
                    beaconManager.setRegionStatePeristenceEnabled(false);
                    try {
                        beaconManager.bind(BeaconService.this);
                    } catch (Exception e) {
                        DatabaseLogger.getInstance().writeLog(LogLevel.Exception, "Beacon", "BeaconService - startListening: bind fehlgeschlagen", e);
                    }
                }
            }
        });

        this.handler = new Handler();
        this.listeners = new ArrayList<BeaconListener>();

        region = new Region("dashface", null, null, null); // identifies all!
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
        // Delegates to the application context captured after permission, so the library binds its
        // service there.
        return this.context.bindService(intent, connection, mode);
    }

    @Override
    public Context getApplicationContext() {
        return this.context;
    }

    @Override
    public void onBeaconServiceConnect() {
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                Log.v("Beacon", region.toString());
                try {
                    // Ranging starts here on entry, so range callbacks follow a region entry. If
                    // this call throws, listeners are not told about the entry, because the loop
                    // comes after it inside the try.
                    beaconManager.startRangingBeaconsInRegion(region);
                    for (BeaconListener l : listeners) l.didEnterRegion(region);
                } catch (RemoteException rex) {
                    rex.printStackTrace();
                }
            }

            @Override
            public void didExitRegion(Region region) {
                try {
                    // The bound check avoids stopping ranging after the consumer has been unbound;
                    // listeners are notified in either case.
                    if (beaconManager.isBound(BeaconService.this))
                        beaconManager.stopRangingBeaconsInRegion(region);
                    for (BeaconListener l : listeners) l.didExitRegion(region);
                } catch (RemoteException rex) {
                    rex.printStackTrace();
                }
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {
            }
        });

        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
                // Empty scan cycles are dropped, so listeners only hear about beacons that were
                // actually seen.
                if (beacons.size() == 0) {
                    return;
                }
                // Posting runs the listener loop on the handler's thread. Beacons are taken in
                // order, and each beacon goes to every listener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Beacon b : beacons)
                            for (BeaconListener l : listeners) l.onBeaconRanged(b);
                    }
                });
            }
        });

        try {
            // Monitoring this region is what triggers didEnterRegion and, through it, ranging.
            beaconManager.startMonitoringBeaconsInRegion(this.region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unbindService(ServiceConnection sc) {
        context.unbindService(sc);
    }
}
