package de.bralevel.dashface;

import de.infonova.ifas.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.aggregation2.BinaryDetailRow;
import app.download.binary.DownloadItem;
import app.download.binary.TransferDatabase;
import app.offline.sync.OfflineSyncManager;
import app.model.enums.MenuAction;
import app.ui.downloads.DownloadsFragment;
import app.ui.drawer.SlidingMenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FilesJobTest {
    /**
     * Null until a test creates its driver; a test that must change the server's store before the
     * first login creates the driver itself and calls app.login directly.
     */
    private AppDriver app;

    /**
     * Runs after every test, including failed ones, so the server is stopped only when a driver
     * exists.
     */
    @After
    public void stop() throws Exception {
        if (app != null) app.server.stop();
        // statics that outlive the test's app: the transfer database and FileProvider's cached paths (old files dir)
        if (TransferDatabase.database != null) TransferDatabase.database.close();
        // Set to null even when it already was, so the static never carries a closed database into
        // the next test's app.
        TransferDatabase.database = null;
        OfflineSyncManager.closeDatabase();
        // The field is private and static, so it is reached by reflection and read with a null
        // instance.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Every call replaces app with a new driver and server, so a test calls this at most once.
     */
    private RootViewActivity login() throws Exception {
        app = new AppDriver();
        return app.login("ACME", "demo", "demo1234");
    }

    private void waitForText(String text) {
        // Polls every 100 ms for up to 20 s until a view showing the text appears under the
        // current screen's decor view.
        app.waitTicking(text, 20000, 100, () -> AppDriver.find(app.screen.getWindow().getDecorView(), text) != null);
    }

    /** Lets half a second of the main looper's clock pass (rows take clicks 300 ms after they show). */
    private static void settle() {
        AppDriver.idleFor(500);
    }

    /**
     * Depth-first and pre-order: the view itself is checked before its children, and the first
     * match wins; the result is null when no view of the type is present.
     */
    private <T extends View> T findType(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Case-insensitive substring match over every received request; for example,
     * count("smartCRM/save") also counts "smartcrm/save", and "/downloadStream/" counts streams of
     * any id and offset.
     */
    private long count(String pathSuffix) {
        long n = 0;
        for (StandInServer.Received r : app.server.received()) if (r.path.toLowerCase().contains(pathSuffix.toLowerCase())) n++;
        return n;
    }

    /**
     * Goes from the main screen through More and Products to the product; "Manual" showing means
     * the detail is on screen, and settle lets its rows accept clicks.
     */
    private BinaryDetailRow openProduct(String name) {
        app.tap("More");
        waitForText("Products");
        app.tap("Products");
        waitForText(name);
        app.tap(name);
        waitForText("Manual");
        settle();
        return findType(app.screen.getWindow().getDecorView(), BinaryDetailRow.class);
    }

    /**
     * Unlike count, this matches only the end of the path and keeps the requests in the order
     * received() lists them.
     */
    private List<StandInServer.Received> all(String pathSuffix) {
        List<StandInServer.Received> found = new java.util.ArrayList<>();
        for (StandInServer.Received r : app.server.received()) if (r.path.toLowerCase().endsWith(pathSuffix.toLowerCase())) found.add(r);
        return found;
    }

    private static Intent nextStarted() {
        // Takes the next recorded start off the application's shadow, so a second call returns a
        // later one or null.
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static byte[] read(File f) throws Exception {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    /** The Manual of a product is streamed (resuming a partial file), opens through the FileProvider, and a
     *  cached copy whose MD5 matches the server's checksum is not fetched again. */
    @Test
    public void downloadResumesOpensAndKeepsTheCachedCopy() throws Exception {
        RootViewActivity root = login();
        BinaryDetailRow row = openProduct("Cordless drill X200");
        DownloadItem item = row.getBinaryFileModel();
        byte[] manual = app.server.store().binary("Product", "P-1001", "Manual").data;
        // The first 20 bytes of the server's manual sit under the item's file name, so the
        // download must resume at offset 20, not start from zero.
        File partial = new File(root.getFilesDir(), item.fileName);
        java.nio.file.Files.write(partial.toPath(), java.util.Arrays.copyOf(manual, 20));

        // the stream service fails once: its answer stays out of the file, and the download is tried again
        app.server.failNext("/20", 500);
        row.performClick();
        app.waitTicking("download", 20000, 100, () -> item.state == DownloadItem.State.Cached);
        waitForText("Open");
        assertTrue(app.server.last("requestDownloadStream").body.length > 0);
        // Exactly two requests at offset 20, the failed one and its retry; the file then equals
        // the whole manual, so the error body was not appended and the 20 kept bytes were reused.
        assertTrue(count("/downloadStream/" + item.downloadId + "/20") == 2);
        assertArrayEquals(manual, read(new File(item.localPath)));

        settle();
        row.performClick();
        // An array holds the intent because the lambda needs an effectively final variable, and
        // each nextStarted call takes the intent off the shadow, so it must be kept on the same
        // call that found it.
        Intent[] opened = new Intent[1];
        app.waitTicking("the file opened", 20000, 100, () -> (opened[0] = nextStarted()) != null);
        Intent view = opened[0];
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI carries the same file name as the partial file, so the download completed that
        // file in place.
        assertEquals("content://de.infonova.ifas.fileprovider/files/" + partial.getName(), view.getData().toString());
        assertEquals("text/plain", view.getType());

        root.onBackPressed();
        waitForText("Cordless drill X200");
        app.tap("Cordless drill X200");
        waitForText("Manual");
        // Reopening the product makes a second stream request, the checksum check; the sleep and
        // settle let any background fetch it might start reach the server first.
        app.waitTicking("checksum check", 20000, 100, () -> count("requestDownloadStream") == 2);
        BinaryDetailRow again = findType(app.screen.getWindow().getDecorView(), BinaryDetailRow.class);
        Thread.sleep(500);
        settle();
        // Still only the two earlier stream requests: the cached copy's MD5 matched, so nothing
        // was fetched again.
        assertEquals(2, count("/downloadStream/"));
        assertEquals(DownloadItem.State.Cached, again.getBinaryFileModel().state);
        assertNotNull(AppDriver.find(again, "Open"));
    }

    /** A picked file is attached in edit mode and streamed up on save (a failed stream post is retried under the
     *  same LoadId); an edited copy is told apart by its digest and sent again, an unchanged one is not. */
    @Test
    public void attachedFileIsUploadedAndAnEditedCopySentAgain() throws Exception {
        RootViewActivity root = login();
        // Granted so the app may read the picked file from its URI.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        BinaryDetailRow row = openProduct("Work light LED");
        File picked = new File(root.getCacheDir(), "light-manual.txt");
        java.nio.file.Files.write(picked.toPath(), "Work light LED\nCharge fully before first use.\n".getBytes("UTF-8"));

        app.tap("Edit");
        settle();
        row.findViewById(R.id.setAttachmentView).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's result carries a file URI, as a picker would return it.
        org.robolectric.Shadows.shadowOf(root).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        AppDriver.idle();
        // The first upload stream post fails with 503, which forces the retry checked below.
        app.server.failNext("StreamService.svc/uploadStream", 503);
        app.tap("Save");
        app.waitTicking("upload", 30000, 100, () -> app.server.store().binary("Product", "P-1003", "Manual") != null);
        assertArrayEquals(read(picked), app.server.store().binary("Product", "P-1003", "Manual").data);
        List<StandInServer.Received> streams = all("/uploadStream");
        assertEquals(2, streams.size());
        // Both posts carry the same loadid, and the retry starts over at offset 0 instead of
        // continuing.
        assertEquals(streams.get(0).headers.get("loadid"), streams.get(1).headers.get("loadid"));
        assertEquals("0", streams.get(1).headers.get("offset"));
        // The upload request names the same id the stream posts used, tying the streamed bytes to
        // the record.
        assertTrue(new String(app.server.last("requestUploadStream").body, "UTF-8").contains("\"uploadId\":\"" + streams.get(0).headers.get("loadid")));
        app.waitTicking("uploaded", 20000, 100, () -> row.getBinaryFileModel().state == DownloadItem.State.Cached);
        // the upload's notification opens nothing that another app could fill in
        android.app.Notification uploaded = org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                root.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue(org.robolectric.Shadows.shadowOf(uploaded.contentIntent).isImmutable());

        // the copy comes back from the editor unchanged: nothing to send
        waitForText("Edit");
        app.tap("Edit");
        settle();
        // The latest dialog is kept so the check below can prove that no new dialog appeared for
        // an unchanged copy.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        row.findViewById(R.id.editBinaryView).performClick();
        Intent edit = nextStarted();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        org.robolectric.Shadows.shadowOf(root).receiveResult(edit, android.app.Activity.RESULT_OK, null);
        AppDriver.idle();
        // Same instance as before: the unchanged copy raised no confirmation and queued nothing to
        // send.
        assertTrue(before == org.robolectric.shadows.ShadowDialog.getLatestDialog());
        // edited: the digest differs, the user confirms, and save sends it again
        row.findViewById(R.id.editBinaryView).performClick();
        // The edited copy lives under files/editing with the item's file name; writing it here
        // stands in for the external editor changing the file.
        File copy = new File(new File(root.getFilesDir(), "editing"), row.getBinaryFileModel().fileName);
        java.nio.file.Files.write(copy.toPath(), "Work light LED\nRev. 2\n".getBytes("UTF-8"));
        org.robolectric.Shadows.shadowOf(root).receiveResult(nextStarted(), android.app.Activity.RESULT_OK, null);
        AppDriver.idle();
        // The changed digest raises this confirmation, and its positive button accepts the edit
        // for saving.
        android.app.AlertDialog changed = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        changed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        app.tap("Save");
        app.waitTicking("second upload", 30000, 100, () -> "Work light LED\nRev. 2\n".equals(
                new String(app.server.store().binary("Product", "P-1003", "Manual").data, "UTF-8")));
        waitForText("Edit");
    }

    /** The user's pick in a list row's context menu (Robolectric shows no context menu). */
    private static MenuItem contextPick(int id, AdapterView<?> list, int position) {
        // Wraps the row's child view and position as the list would for a long press.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, 0);
        // The proxy answers only getItemId and getMenuInfo; every other call returns null, and any
        // method with a primitive result would throw on that null.
        return (MenuItem) java.lang.reflect.Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id : method.getName().equals("getMenuInfo") ? info : null);
    }

    /** The file manager (drawer "Files") lists the cached file under Recent and the not yet fetched one under
     *  Downloads; choosing Download there fetches it, and Delete drops a row and its file. The login has put the
     *  offline files in files/offlineFiles. */
    @Test
    public void fileManagerListsDownloadsAndFetchesOne() throws Exception {
        RootViewActivity root = login();
        // The first login has no offline files yet, so it sends an empty hash list.
        assertTrue(new String(app.server.last("smartCRM/files").body, "UTF-8").contains("\"fileData\":[]"));
        assertEquals("<html><body><h1>Terms of use</h1><p>Stand-in data for trying the app.</p></body></html>",
                new String(read(new File(root.getFilesDir(), "offlineFiles/terms.html")), "UTF-8"));
        BinaryDetailRow row = openProduct("Cordless drill X200");
        row.performClick();
        app.waitTicking("download", 20000, 100, () -> row.getBinaryFileModel().state == DownloadItem.State.Cached);
        root.onBackPressed();
        waitForText("Angle grinder G5");
        app.tap("Angle grinder G5");
        waitForText("Manual");
        root.drawerLayout.openDrawer(root.drawerList);
        settle();
        // Every drawer entry whose action is Files is clicked with a freshly built row view, as a
        // tap on the drawer would do.
        for (int i = 0; i < root.drawerList.getAdapter().getCount(); i++) {
            Object item = root.drawerList.getAdapter().getItem(i);
            if (item instanceof SlidingMenuItem && ((SlidingMenuItem) item).action == MenuAction.Files) {
                root.drawerList.performItemClick(root.drawerList.getAdapter().getView(i, null, root.drawerList), i, i);
            }
        }
        FileManagerActivity files = app.waitForScreen(FileManagerActivity.class, 10000);
        settle();
        // Page 0 is Recent, where the drill manual downloaded above is listed.
        assertNotNull(AppDriver.find(files.pager.getChildAt(0), "mo-product_P-1001_drill-x200.txt"));
        files.pager.setCurrentItem(1);
        settle();
        DownloadsFragment downloads = null;
        for (androidx.fragment.app.Fragment f : files.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadsFragment) downloads = (DownloadsFragment) f;
        }
        AdapterView<?> list = downloads.getView().findViewById(android.R.id.list);
        // Only the grinder manual is listed, the one product opened but not fetched.
        assertEquals(1, list.getCount());
        DownloadItem grinder = (DownloadItem) list.getItemAtPosition(0);
        assertEquals("mo-product_P-1002_grinder-g5.txt", grinder.fileName);
        downloads.onContextItemSelected(contextPick(R.id.download, list, 0));
        app.waitTicking("grinder", 20000, 100, () -> new File(files.getFilesDir(), grinder.fileName).exists()
                && grinder.state == DownloadItem.State.Cached);
        assertArrayEquals(app.server.store().binary("Product", "P-1002", "Manual").data, read(new File(files.getFilesDir(), grinder.fileName)));
        // Delete is checked right after the call: the row and its file are gone at once, with no
        // waiting.
        downloads.onContextItemSelected(contextPick(R.id.delete, list, 0));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(!new File(files.getFilesDir(), grinder.fileName).exists());
    }

    /** The second login sends the SHA-512 of each offline file; only a changed or missing file is fetched again,
     *  and a name that climbs out of files/offlineFiles is fetched but not written. */
    @SuppressWarnings("unchecked")
    private <T> T storeField(String name) throws Exception {
        // Reads a private field of the server's store, unchecked cast to the caller's type; the
        // object is the store's own, so changes to it change what the server answers.
        java.lang.reflect.Field field = app.server.store().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(app.server.store());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void secondLoginFetchesOnlyChangedOfflineFilesAndRefusesAClimbingName() throws Exception {
        app = new AppDriver();
        // the first answer for terms.html is an error page: it is not kept as the file
        app.server.failNext("/files/terms.html", 404);
        RootViewActivity root = app.login("ACME", "demo", "demo1234");
        assertTrue(!new File(root.getFilesDir(), "offlineFiles/terms.html").exists());
        // the admin changes the files and the configuration stamp (LastChange), so the next login syncs the configuration
        java.util.Map<String, byte[]> files = storeField("files");
        files.put("terms.html", "<html><body>Terms, rev. 2</body></html>".getBytes("UTF-8"));
        // A file name with "../" tests whether writing stays inside files/offlineFiles.
        files.put("../escape.txt", "outside".getBytes("UTF-8"));
        for (java.util.Map<String, Object> client : this.<List<java.util.Map<String, Object>>>storeField("clients")) {
            // Raising LastChange for this client makes the next login sync the configuration and
            // so the offline files.
            if ("ACME".equals(client.get("name"))) ((java.util.Map<String, Object>) client.get("logon")).put("LastChange", 2);
        }
        root.finish();
        app.login("ACME", "demo", "demo1234");

        // The request lists the logo's hash but not terms.html, which has no local copy to hash.
        String sent = new String(app.server.last("smartCRM/files").body, "UTF-8");
        String logoHash = com.google.common.hash.Hashing.sha512().hashBytes(files.get("logo.png")).toString();
        assertTrue(sent, sent.toLowerCase().contains(logoHash) && !sent.contains("terms.html"));
        // The logo was fetched once, by the first login; its hash matched on the second.
        assertEquals(1, count("/files/logo.png"));
        // terms.html was fetched twice: the 404 and then the new revision.
        assertEquals(2, count("/files/terms.html"));
        assertEquals(1, count("/files/../escape.txt"));
        assertEquals("<html><body>Terms, rev. 2</body></html>",
                new String(read(new File(root.getFilesDir(), "offlineFiles/terms.html")), "UTF-8"));
        // The climbing name was fetched but not written in the files dir.
        assertTrue(!new File(root.getFilesDir(), "escape.txt").exists());
        // Exactly two entries, logo.png and terms.html, so nothing else was written into the
        // folder.
        assertEquals(2, new File(root.getFilesDir(), "offlineFiles").list().length);
    }

    /** One finger drawn across the drawing view: down, two moves, up. */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        // All four events share the down time t and are 10 ms apart; for example, stroke(view, 5,
        // 5, 60, 35) passes through the midpoint (32.5, 20).
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        AppDriver.idle();
    }

    /** Tapping a product's photo shows it full screen (kept in a file for sharing, zoom limits set);
     *  in edit mode the tap opens the drawing editor, a stroke can be undone, and Done returns a PNG of the row's
     *  size to the row, which Save sends to the server. */
    @Test
    public void photoRowShowsFullScreenAndTakesADrawnImage() throws Exception {
        RootViewActivity root = login();
        openProduct("Tool case");
        app.aggregation2.ImageRow photo = findType(app.screen.getWindow().getDecorView(), app.aggregation2.ImageRow.class);
        // The row's image must match the record's Base64 Photo value exactly before anything is
        // edited.
        String original = app.server.store().record("Product", "P-1004").get("Photo");
        assertEquals(original, photo.getBase64StringFromImage());

        photo.performClick();
        Intent show = nextStarted();
        FullScreenImageActivity full = org.robolectric.Robolectric.buildActivity(FullScreenImageActivity.class, show).setup().get();
        de.bralevel.dashface.helper.TouchImageView image = full.findViewById(R.id.fullscreen_image);
        // The full-screen view decodes the stored photo at its own width of 16 pixels.
        assertEquals(16, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(10f, image.maxZoom, 0f);
        // The file kept for sharing holds exactly the decoded bytes of the stored photo.
        assertArrayEquals(android.util.Base64.decode(original, 0), read(new File(full.imageUri.getPath())));
        full.finish();

        app.tap("Edit");
        settle();
        photo.performClick();
        Intent edit = nextStarted();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        ImageEditActivity editor = org.robolectric.Robolectric.buildActivity(ImageEditActivity.class, edit).setup().get();
        // The top of the drawing stack is the loaded image; a stroke pushes a new entry and undo
        // pops back to this same object.
        Object loaded = editor.drawingView.getStack().lastElement();
        stroke(editor.drawingView, 5, 5, 60, 35);
        assertTrue(loaded != editor.drawingView.getStack().lastElement());
        org.robolectric.Shadows.shadowOf(editor).clickMenuItem(R.id.image_edit_undo);
        assertTrue(loaded == editor.drawingView.getStack().lastElement());
        stroke(editor.drawingView, 60, 5, 5, 35);
        org.robolectric.Shadows.shadowOf(editor).clickMenuItem(R.id.image_edit_save);
        assertTrue(editor.isFinishing());
        // The drawing comes back through the application's pendingImageData, not the result
        // intent, which is why the result below passes null data.
        String drawn = DashfaceApplication.instance.pendingImageData;
        byte[] png = android.util.Base64.decode(drawn, 0);
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length, size);
        // The PNG has the row's size, 64 by 40, not the drawing view's size.
        assertEquals(64 + "x" + 40, size.outWidth + "x" + size.outHeight);
        org.robolectric.Shadows.shadowOf(root).receiveResult(edit, org.robolectric.Shadows.shadowOf(editor).getResultCode(), null);
        AppDriver.idle();
        assertEquals(drawn, photo.getBase64StringFromImage());
        app.tap("Save");
        app.waitTicking("photo saved", 20000, 100, () -> drawn.equals(app.server.store().record("Product", "P-1004").get("Photo")));
        waitForText("Edit"); // the app has taken the save's answer (else it lands in the next test)
    }

    /** Signature: a required Signature field of a document form refuses Save while empty; a tap opens the
     *  drawing editor at 800x500, Done puts the drawing into the field, and Save sends it in the document's XML. */
    @Test
    @SuppressWarnings("unchecked")
    public void signatureFieldTakesTheDrawingAndSavesItInTheDocument() throws Exception {
        app = new AppDriver();
        // this test's server only: the Alpha Tools report gets an empty, required signature field
        for (Map<String, String> r : ((Map<String, List<Map<String, String>>>) storeField("records")).get("mo-report")) {
            r.put("Document", r.get("Document").replace("</Fields>", "<Field><FieldId>sign</FieldId><Name>Signature</Name>"
                    + "<Label>Signature</Label><Type>Signature</Type><GridX>1</GridX><GridY>4</GridY><Enabled>true</Enabled>"
                    + "<Visible>true</Visible><Required>true</Required></Field></Fields>"));
        }
        RootViewActivity root = app.login("ACME", "demo", "demo1234");
        app.tap("More");
        waitForText("Visit reports");
        app.tap("Visit reports");
        waitForText("Visit Alpha Tools");
        app.tap("Visit Alpha Tools");
        // The asterisk marks the label of the required field, which shows that the inserted field
        // was rendered.
        waitForText("Signature *");
        app.document.view.SignatureFieldView signature = findType(app.screen.getWindow().getDecorView(), app.document.view.SignatureFieldView.class);
        // Count of saves before the refused attempt; the wait below needs one more than this.
        long saves = count("smartCRM/save");
        org.robolectric.Shadows.shadowOf(root).clickMenuItem(R.id.save);
        AppDriver.idle();
        // An empty required field blocks Save with this message dialog.
        assertEquals(root.getString(R.string.required_fields_not_set),
                org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        signature.performClick();
        Intent edit = nextStarted();
        // The editor is asked for an 800-pixel-wide image for the signature.
        assertEquals(800, edit.getIntExtra("ImageEditActivity.IMAGE_WIDTH", 0));
        ImageEditActivity editor = org.robolectric.Robolectric.buildActivity(ImageEditActivity.class, edit).setup().get();
        stroke(editor.drawingView, 50, 50, 700, 400);
        org.robolectric.Shadows.shadowOf(editor).clickMenuItem(R.id.image_edit_save);
        String drawn = DashfaceApplication.instance.pendingImageData;
        org.robolectric.Shadows.shadowOf(root).receiveResult(edit, org.robolectric.Shadows.shadowOf(editor).getResultCode(), null);
        AppDriver.idle();
        assertEquals(drawn, signature.base64Value);
        assertNull(DashfaceApplication.instance.downloadManager);

        org.robolectric.Shadows.shadowOf(root).clickMenuItem(R.id.save);
        app.waitTicking("document saved", 20000, 100, () -> count("smartCRM/save") > saves);
        // Whitespace is stripped on both sides because the document XML may wrap or indent the
        // Base64 text.
        app.waitTicking("store changed", 20000, 100, () -> app.server.store().record("Report", "r0000000-0000-4000-8000-000000000001")
                .get("Document").replaceAll("\\s", "").contains("<string>" + drawn.replaceAll("\\s", "") + "</string>"));
    }
}
