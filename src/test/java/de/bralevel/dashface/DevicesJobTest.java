package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import app.offline.sync.OfflineSyncManager;
import app.scripting.ScriptBridge;
import de.infonova.ifas.R;

/** NFC, barcode and USB serial reach the app's lists and scripts; the devices are the host's. */
@RunWith(RobolectricTestRunner.class)
public class DevicesJobTest {
    private AppDriver app;
    private RootViewActivity root;

    @After
    public void tearDown() {
        OfflineSyncManager.closeDatabase();
        if (app != null) {
            app.server.stop();
        }
    }

    private void login() throws Exception {
        if (app == null) app = new AppDriver();
        root = app.login("ACME", "demo", "demo1234");
    }

    /** The host hands a new intent to the running main screen, as the NFC foreground dispatch does. */
    private void deliver(Intent intent) {
        android.app.Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.runOnMainSync(() -> {
            host.callActivityOnPause(root);
            host.callActivityOnNewIntent(root, intent);
            host.callActivityOnResume(root);
        });
        AppDriver.idle();
    }

    private EditText searchField() {
        return root.findViewById(android.R.id.edit);
    }

    @Test
    public void nfcTagTextOrIdSearchesTheActiveList() throws Exception {
        login();
        NdefMessage message = new NdefMessage(new NdefRecord[]{NdefRecord.createTextRecord("en", "Castell")});
        Intent ndef = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
        deliver(ndef);
        assertEquals("Castell", searchField().getText().toString());
        app.waitUntil("search result", 10000, () -> AppDriver.find(root.getWindow().getDecorView(), "Castell Foods") != null);

        // a tag without NDEF data: its id, in hex, becomes the search text
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA2, 0x1F});
        deliver(tag);
        assertEquals("1F A2 04", searchField().getText().toString());

        // an intent that is no NFC event is ignored
        deliver(new Intent(Intent.ACTION_VIEW));
        assertEquals("1F A2 04", searchField().getText().toString());
    }

    @Test
    public void barcodeScanFillsTheSearch() throws Exception {
        login();
        View button = root.findViewById(R.id.buttonBarcode);
        EditText search = ((View) button.getParent()).findViewById(android.R.id.edit);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppDriver.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(root).getNextStartedActivityForResult();
        assertNotNull(scan);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

        shadowOf(root).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "Delta").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        AppDriver.idle();
        assertEquals("Delta", search.getText().toString());
    }

    /** A USB serial device with a bulk IN and a bulk OUT endpoint, as the host would list it. */
    private static UsbDevice serialDevice() throws Exception {
        UsbInterface data = new UsbInterface(0, 0, "data", 10, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "serial", 0x80, 50);
        config.setInterfaces(new Parcelable[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "host", "serial", "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        return device;
    }

    /** Opens customer "Alpha Tools": its detail view runs the view script in the app's script engine (page loaded). */
    private app.scripting.WebScriptingController openScriptedDetail() throws Exception {
        searchField().setText("Alpha");
        searchField().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        app.waitUntil("customer list", 10000, () -> AppDriver.find(root.getWindow().getDecorView(), "Alpha Tools") != null);
        AppDriver.tap(AppDriver.find(root.getWindow().getDecorView(), "Alpha Tools"));
        app.waitUntil("customer detail", 10000, () -> AppDriver.detail(root) != null && AppDriver.detail(root).syncHelper != null
                && AppDriver.detail(root).syncHelper.webView != null);
        app.scripting.WebScriptingController scripts = AppDriver.detail(root).syncHelper;
        shadowOf(scripts.webView).getWebViewClient().onPageFinished(scripts.webView, "file:///android_asset/page.html");
        AppDriver.idle();
        return scripts;
    }

    /** The script call the app made last, its Base64 argument (if any) decoded. */
    private static String lastCall(WebView web) {
        String js = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
        java.util.regex.Matcher arg = java.util.regex.Pattern.compile("^(\\w+)\\(\"([A-Za-z0-9+/=]+)\"\\)$").matcher(js);
        return arg.matches() ? arg.group(1) + " " + new String(java.util.Base64.getDecoder().decode(arg.group(2))) : js;
    }

    @Test
    public void serialInterfaceSendsTheScriptsCommandAndReturnsTheAnswer() throws Exception {
        login();
        UsbManager usb = (UsbManager) root.getSystemService(Context.USB_SERVICE);
        UsbDevice device = serialDevice();
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        app.scripting.WebScriptingController scripts = openScriptedDetail();
        WebView web = scripts.webView;
        ScriptBridge bridge = scripts.bridge;

        // the page script opens the interface: the console shows the scan, the port opens
        bridge.SI_init(false, 1000);
        AppDriver.idle();
        app.waitUntil("serial port open", 10000, () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("onSerialInterfaceInitialized(true)"));

        // the host's side of the line the app opened: what the app writes, and what the device sends back
        ShadowUsbDeviceConnection line = line(bridge.serialSession.serialPort);
        java.util.concurrent.BlockingQueue<String> sent = sentLines(line);
        bridge.SI_runCommand(1, "ID?", "11", "");
        AppDriver.idle();
        assertEquals("ID?", sentLine(sent));

        // the device answers in two chunks; only the 0x11 terminator completes the answer (unprintable bytes dropped)
        line.writeIncomingData("ID=4".getBytes());
        Thread.sleep(300);
        AppDriver.idle();
        assertEquals("onSerialInterfaceInitialized(true)", lastCall(web));
        line.writeIncomingData("2\r\n\u0011".getBytes());
        app.waitUntil("answer in the script", 10000, () -> lastCall(web).startsWith("onSerialInterfaceAnswerReceived"));
        assertEquals("onSerialInterfaceAnswerReceived(1,\"ID?\",\"ID=42\",\"11\")", lastCall(web));
        bridge.SI_close();
        AppDriver.idle();
    }

    /** Play services is the host's: present, its client hands the connection callbacks over, its fused provider knows the fix. */
    @org.robolectric.annotation.Implements(com.google.android.gms.common.GooglePlayServicesUtil.class)
    public static class PlayServices {
        @org.robolectric.annotation.Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    @org.robolectric.annotation.Implements(com.google.android.gms.common.api.GoogleApiClient.Builder.class)
    public static class PlayClientBuilder {
        static com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connecting;
        @org.robolectric.annotation.RealObject
        com.google.android.gms.common.api.GoogleApiClient.Builder real;

        @org.robolectric.annotation.Implementation
        protected com.google.android.gms.common.api.GoogleApiClient.Builder addConnectionCallbacks(
                com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks callbacks) {
            connecting = callbacks;
            return real;
        }

        static com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener failing;

        @org.robolectric.annotation.Implementation
        protected com.google.android.gms.common.api.GoogleApiClient.Builder addOnConnectionFailedListener(
                com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener listener) {
            failing = listener;
            return real;
        }
    }

    @org.robolectric.annotation.Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class FusedProvider {
        static android.location.Location fix;

        @org.robolectric.annotation.Implementation
        protected android.location.Location getLastLocation(com.google.android.gms.common.api.GoogleApiClient client) {
            return fix;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {PlayServices.class, PlayClientBuilder.class, FusedProvider.class})
    public void beaconsAndLocationReachTheScript() throws Exception {
        login();
        shadowOf(root.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(root.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.scripting.WebScriptingController scripts = openScriptedDetail();
        WebView web = scripts.webView;
        ScriptBridge bridge = scripts.bridge;

        // beacons: the page script tracks a region; AltBeacon's scanner is the host's, so its results are handed
        // to the notifiers the app registered with the library
        bridge.trackBeaconRegion("hall", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", 1, null, false);
        AppDriver.idle();
        org.altbeacon.beacon.BeaconManager beacons = bridge.beaconScanner.beaconManager;
        org.altbeacon.beacon.Region hall = beacons.getMonitoredRegions().iterator().next();
        assertEquals("hall", hall.getUniqueId());
        beacons.getMonitoringNotifiers().iterator().next().didEnterRegion(hall);
        AppDriver.idle();
        assertEquals(java.util.Collections.singleton(hall), beacons.getRangedRegions());
        assertEquals("onEnterBeaconRegion {\"uniqueId\":\"hall\",\"id1\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"id2\":\"1\"}",
                lastCall(web));
        org.altbeacon.beacon.Beacon seen = new org.altbeacon.beacon.Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("1").setId3("7").setRssi(-64).setTxPower(-59).build();
        beacons.getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(java.util.Collections.singletonList(seen), hall);
        AppDriver.idle();
        String ranged = lastCall(web);
        assertEquals("onBeaconRangeUpdate {\"id1\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"id2\":\"1\",\"id3\":\"7\",\"rssi\":-64,\"txPower\":-59,",
                ranged.substring(0, ranged.indexOf("\"distance\"")));
        // an empty ranging result does not reach the script
        beacons.getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(java.util.Collections.emptyList(), hall);
        AppDriver.idle();
        assertEquals(ranged, lastCall(web));

        // location: the page script asks for the current location; Play services can't connect, and the script hears so
        FusedProvider.fix = new android.location.Location("fused");
        FusedProvider.fix.setLatitude(52.520008);
        FusedProvider.fix.setLongitude(13.404954);
        bridge.requestCurrentLocation();
        AppDriver.idle();
        PlayClientBuilder.failing.onConnectionFailed(new com.google.android.gms.common.ConnectionResult(
                com.google.android.gms.common.ConnectionResult.SERVICE_DISABLED));
        AppDriver.idle();
        assertEquals("onLocationRequestFinished(false,0.000000,0.000000)", lastCall(web));
        // Play services connects and knows a fix
        bridge.requestCurrentLocation();
        AppDriver.idle();
        PlayClientBuilder.connecting.onConnected(null);
        AppDriver.idle();
        assertEquals("onLocationRequestFinished(true,13.404954,52.520008)", lastCall(web));
        // no fix known: the script hears of the failure
        FusedProvider.fix = null;
        bridge.requestCurrentLocation();
        AppDriver.idle();
        PlayClientBuilder.connecting.onConnected(null);
        AppDriver.idle();
        assertEquals("onLocationRequestFinished(false,0.000000,0.000000)", lastCall(web));
    }

    /** The host's side of the USB connection the serial port opened. */
    private static ShadowUsbDeviceConnection line(com.hoho.android.usbserial.driver.UsbSerialDriver port) throws Exception {
        java.lang.reflect.Field opened = com.hoho.android.usbserial.driver.UsbSerialDriver.class.getDeclaredField("connection");
        opened.setAccessible(true);
        return shadowOf((android.hardware.usb.UsbDeviceConnection) opened.get(port));
    }

    /**
     * What the app writes on the line, line by line up to each carriage return, read as the device would: by one
     * reader off the main thread for the connection's life (a pipe refuses writes once a reader thread has ended).
     */
    private static java.util.concurrent.BlockingQueue<String> sentLines(ShadowUsbDeviceConnection line) {
        java.util.concurrent.BlockingQueue<String> lines = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            StringBuilder out = new StringBuilder();
            try {
                for (int b; (b = line.getOutgoingDataStream().read()) >= 0; ) {
                    if (b != '\r') {
                        out.append((char) b);
                    } else {
                        lines.add(out.toString());
                        out.setLength(0);
                    }
                }
            } catch (java.io.IOException closed) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private String sentLine(java.util.concurrent.BlockingQueue<String> lines) {
        app.waitUntil("line sent", 10000, () -> !lines.isEmpty());
        return lines.poll();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serialRowSendsItsCommandsAndTakesTheAnswer() throws Exception {
        app = new AppDriver();
        // this run's customer detail: the Revenue row reads its value from a serial device with two commands
        java.lang.reflect.Field views = stubserver.Store.class.getDeclaredField("views");
        views.setAccessible(true);
        for (java.util.Map<String, Object> v : (java.util.List<java.util.Map<String, Object>>) views.get(app.server.store())) {
            if ("view-customer-detail".equals(v.get("Id"))) {
                v.put("Definition", ((String) v.get("Definition")).replace("<string>Revenue</string>", "<string>Revenue</string>"
                        + "<key>rowId</key><string>revenue</string><key>isRS232Cell</key><integer>1</integer>"
                        + "<key>rs232InformationLevel</key><integer>3</integer><key>rs232DeviceCommands</key><string>[\"TARE\",\"W?\"]</string>"));
            }
        }
        login();
        shadowOf(root.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_USB_HOST, true);
        shadowOf((UsbManager) root.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(serialDevice(), true);
        ScriptBridge bridge = openScriptedDetail().bridge;

        // the page script's console shows what the script appends
        bridge.showConsole("Scale");
        AppDriver.idle();
        bridge.appendConsoleMessage("ready");
        AppDriver.idle();
        assertEquals("ready\n", bridge.consoleDialog.consoleView.getText().toString());
        bridge.dismissConsole();
        AppDriver.idle();

        // editing, the row's RS232 button scans for the device, opens it and sends the first command
        shadowOf(root).clickMenuItem(android.R.id.edit);
        AppDriver.idle();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        app.aggregation2.TextDetailCell row = (app.aggregation2.TextDetailCell) AppDriver.detail(root).findRowById("revenue");
        row.getAccessoryView().performClick();
        AppDriver.idle();
        app.views.Rs232Dialog dialog = (app.views.Rs232Dialog) root.getSupportFragmentManager().findFragmentByTag("rs232");
        app.util.Rs232Connection sender = dialog.connection;
        app.waitUntil("port open", 10000, () -> sender.serialPort != null);
        ShadowUsbDeviceConnection line = line(sender.serialPort);
        java.util.concurrent.BlockingQueue<String> sent = sentLines(line);
        assertEquals("TARE", sentLine(sent));
        // each answer ends with 0x11; the next command follows it; a ".Y" acknowledgement is not taken into the value
        line.writeIncomingData(".Y\u0011".getBytes());
        assertEquals("W?", sentLine(sent));
        line.writeIncomingData("12.5\u0011".getBytes());
        app.waitUntil("value in the row", 10000, () -> "12.5\n".equals(row.getDetailText()));
        assertEquals(false, dialog.isAdded());
        // the dialog's log: the scan, then each command (the answers come in chunks as the line delivers them)
        String log = dialog.logView.getText().toString();
        assertEquals(log, true, log.matches("(?s).*1 device\\(s\\) found\\.\nSerial connection started: UsbSerialDriver\n"
                + "Command 1 of 2 sent: TARE\n.*Command 2 of 2 sent: W\\?\n.*"));
    }

    private static Intent ndef(String text) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(new NdefRecord[]{NdefRecord.createTextRecord("en", text)})});
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {PlayServices.class, PlayClientBuilder.class, FusedProvider.class})
    public void nfcReachesTheDetailAndItsSaveTakesTheLocation() throws Exception {
        app = new AppDriver();
        // this run's customer detail asks for the location on save and has an onRFIDChipScanned script
        app.changeViews("view-customer-detail", "EnableGPSSave", true, "view-customer-detail", "Script", "{\"onRFIDChipScanned\":\"window.chip = 1;\"}");
        login();
        shadowOf(root.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        WebView web = openScriptedDetail().webView;

        // no input dialog open: the chip's text goes to the script only
        deliver(ndef("CHIP-7"));
        assertEquals("onRFIDChipScanned CHIP-7", lastCall(web));
        // editing, the City row's input dialog open: the chip's text becomes the field value
        shadowOf(root).clickMenuItem(android.R.id.edit);
        AppDriver.idle();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        AppDriver.detail(root).findRowById("city").performClick();
        AppDriver.idle();
        deliver(ndef("Hall 3"));
        android.app.AlertDialog input = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Hall 3", ((EditText) input.findViewById(R.id.edit1)).getText().toString());
        input.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // save waits for the location; Play services connects with a fix, which goes to the server with the record
        FusedProvider.fix = new android.location.Location("fused");
        FusedProvider.fix.setLatitude(52.520008);
        FusedProvider.fix.setLongitude(13.404954);
        PlayClientBuilder.connecting = null;
        shadowOf(root).clickMenuItem(R.id.save);
        AppDriver.idle();
        assertEquals(0, app.countRequests("smartcrm/save"));
        app.waitUntil("location asked", 10000, () -> PlayClientBuilder.connecting != null);
        PlayClientBuilder.connecting.onConnected(null);
        app.waitUntil("save", 15000, () -> app.server.last("smartCRM/save") != null);
        java.util.Map<Object, Object> sent = new java.util.HashMap<>();
        for (java.util.Map<String, Object> kv : (java.util.List<java.util.Map<String, Object>>) app.server.last("smartCRM/save").json().get("data")) {
            sent.put(kv.get("Key"), kv.get("Value"));
        }
        assertEquals("52.520008 13.404954 Hall 3", sent.get("Latitude") + " " + sent.get("Longitude") + " " + sent.get("City"));
        app.waitUntil("saved", 15000, () -> !AppDriver.detail(root).awaitingSave);
        assertEquals(true, app.server.records("Customer").stream().anyMatch(r -> "Hall 3".equals(r.get("City"))));
    }
}
