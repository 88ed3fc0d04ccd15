/*
 * Tests the static OfflineSyncManager API against the Robolectric application context: the generic
 * offline record store, the save cache that queues uploads, offline search with paging, the stored
 * turnover tree, the database passphrase, sync control broadcasts and preferences, scheduled jobs
 * and their extras, and feature support by service version. The tests share the manager's static
 * database, which close shuts after each test. The helpers template, field, row and fields build
 * the note template, its records and field maps that most tests feed in.
 */
package app.offline.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.turnover.Category;
import app.turnover.DataPoint;
import app.ui.progress.FeatureFlag;
import app.util.ValueHolder;

import de.bralevel.dashface.DashfaceApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the offline store and the sync control that offline work rests on. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncManagerTest {
    /**
     * Application context that the database, preferences, broadcasts and job scheduler are all
     * reached through.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        // Shuts the static database after each test so the next test opens it again.
        OfflineSyncManager.closeDatabase();
    }

    /** A template whose records live in the generic store (offline, without a table of its own). */
    private static MetaObject template() {
        Map<String, Object> props = new HashMap<>();
        props.put("Id", "mo-note");
        props.put("Name", "Note");
        props.put("IsOfflineObject", true);
        props.put("UseOfflineTable", false);
        props.put("FieldList", Arrays.asList(field("NoteId", true), field("Text", false), field("City", false)));
        return new MetaObject(props);
    }

    /**
     * Field type 0 for every field; a key field is never a display field, and every other field is
     * one.
     */
    private static Map<String, Object> field(String name, boolean key) {
        Map<String, Object> f = new HashMap<>();
        f.put("Name", name);
        f.put("FieldType", 0);
        f.put("IsKeyField", key);
        f.put("IsDisplayField", !key);
        return f;
    }

    /**
     * The crc is built from key and text, so n1 with text server gives crc-n1server and a changed
     * text gives a different crc.
     */
    private static MetaObject2 row(String key, String text, String city) {
        Map<String, String> fields = new HashMap<>();
        fields.put("NoteId", key);
        fields.put("Text", text);
        fields.put("City", city);
        MetaObject2 row = new MetaObject2(fields);
        row.crc = "crc-" + key + text;
        return row;
    }

    /**
     * Reads the arguments as name value pairs in order; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void aServerRowDoesNotOverwriteALocalChangeThatWaitsForUpload() {
        MetaObject note = template();
        OfflineSyncManager.saveObjectsForSync(new ArrayList<>(Arrays.asList(row("n1", "server", "Hamburg"), row("n2", "server", "Berlin"))), null, note, true);
        // Downloaded rows are counted for the template but are not pending upload, so the pending
        // list is empty.
        assertEquals(2, OfflineSyncManager.countObjectsForMetaObject("mo-note"));
        assertTrue(OfflineSyncManager.getOfflineObjects(false).isEmpty());

        // a local edit of n1 is queued; a later download of n1 must not replace it
        int cacheId = OfflineSyncManager.saveSaveCache("mo-note", false, false, fields("NoteId", "n1", "Text", "local"), "NoteId", "", null);
        OfflineSyncManager.saveOfflineObject(row("n1", "local", "Hamburg"), cacheId, null, false, note, false, false);
        OfflineSyncManager.saveObjectsForSync(new ArrayList<>(Arrays.asList(row("n1", "server2", "Hamburg"))), null, note, false);
        // The queued n1 is the only pending object, so it comes first.
        long n1 = OfflineSyncManager.getOfflineObjects(false).get(0).objectId;
        // The download of n1 with text server2 left the queued local text in place.
        assertEquals("local", OfflineSyncManager.loadObjectElements(n1, note, false).get("Text"));

        // a delete marks n2; it waits for upload and no longer shows in searches
        OfflineSyncManager.markObjectDeleted("mo-note", "n2", -1);
        List<MetaObject2> pending = OfflineSyncManager.getOfflineObjects(false);
        // n1 and n2 are both pending now, n2 second and marked deleted.
        assertEquals(2, pending.size());
        assertTrue(pending.get(1).isDeleted);
        // Of the two stored notes only n1 is found, as the deleted n2 is left out of searches.
        assertEquals(1, OfflineSyncManager.searchOfflineObjects(null, "mo-note", null, note, 1, 10, null).size());

        // once uploaded, the cache entry goes and n1 counts as unchanged again
        OfflineSyncManager.deleteSaveCache(cacheId);
        // Removing the cache entry leaves only the deleted n2 pending.
        assertEquals(1, OfflineSyncManager.getOfflineObjects(false).size());
        OfflineSyncManager.deleteOfflineObject("mo-note", "n2");
        // Removing n2 for good leaves one note for the template.
        assertEquals(1, OfflineSyncManager.countObjectsForMetaObject("mo-note"));
    }

    @Test
    public void theSaveCacheKeepsOneEntryPerRecordThatStaysNew() {
        // The first entry for n9 is marked new; a later entry for the same key merges into it and
        // returns the same id.
        int first = OfflineSyncManager.saveSaveCache("mo-note", true, false, fields("NoteId", "n9", "Text", "a"), "NoteId", "", null);
        int second = OfflineSyncManager.saveSaveCache("mo-note", false, false, fields("NoteId", "n9", "City", "Bonn"), "NoteId", "", null);
        // Third flag set: loadSaveCaches below marks this n8 entry as deleted.
        int other = OfflineSyncManager.saveSaveCache("mo-note", false, true, fields("NoteId", "n8"), "NoteId", "", null);
        assertEquals(first, second);
        // The merged entry holds the fields of both calls: Text from the first and City from the
        // second.
        assertEquals(fields("NoteId", "n9", "Text", "a", "City", "Bonn"), new LinkedHashMap<>(OfflineSyncManager.loadSaveCacheFields(first, null, false)));

        DataRepository repository = new DataRepository(context);
        // The listed ids are left out: given the n8 entry's id, only the merged n9 entry is
        // returned, still new, with the first id as rowId.
        List<MetaObject2> queued = OfflineSyncManager.loadSaveCaches(new ArrayList<>(Arrays.asList(other)), repository, false);
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).isNew);
        assertEquals(first, queued.get(0).rowId);
        // Without a list of ids both entries come back, the deleted n8 entry second.
        assertTrue(OfflineSyncManager.loadSaveCaches(null, repository, false).get(1).isDeleted);
    }

    @Test
    public void aTemplateWithoutFieldsIsBuiltAndAFieldWithoutTypeIsWritten() throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("Id", "mo-empty");
        props.put("Name", "Empty");
        // A template with no FieldList still builds and has no appointment start.
        assertFalse(new MetaObject(props).hasAppointmentStart);
        Map<String, Object> untyped = field("Remark", false);
        untyped.remove("FieldType");
        // A field without FieldType still serialises, with its name under the key name.
        assertEquals("Remark", new MetaField(untyped).toJson().getString("name"));
    }

    @Test
    public void offlineSearchMatchesTextInAnyFieldOrOneFieldAndPages() {
        MetaObject note = template();
        List<MetaObject2> rows = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Even numbers get Hamburg and odd numbers Bremen: n2 and n4 in Hamburg, n1, n3 and n5
            // in Bremen.
            rows.add(row("n" + i, "visit " + i, i % 2 == 0 ? "Hamburg" : "Bremen"));
        }
        OfflineSyncManager.saveObjectsForSync(rows, null, note, true);
        ValueHolder<Integer> total = new ValueHolder<>(0);
        // An empty field name searches all fields: burg matches the two Hamburg rows only, and
        // total receives 2.
        assertEquals(2, OfflineSyncManager.searchOfflineObjects(fields("", "burg"), "mo-note", null, note, 1, 10, total).size());
        assertEquals(2, (int) total.value);
        // Bre* matches the City prefix of three rows; page 2 with page size 2 holds only the
        // third, n5, while total still counts all 3 matches.
        List<MetaObject2> page2 = OfflineSyncManager.searchOfflineObjects(fields("City", "Bre*"), "mo-note", null, note, 2, 2, total);
        assertEquals(3, (int) total.value);
        assertEquals(1, page2.size());
        assertEquals("n5", page2.get(0).primaryKey);
        // Values concatenate the same whatever order the keys are given in.
        assertEquals(OfflineSyncManager.concatValues(fields("b", "2", "a", "1")), OfflineSyncManager.concatValues(fields("a", "1", "b", "2")));
    }

    @Test
    public void turnoverIsStoredAsATreeAndDeletedWithItsChildren() {
        Category root = new Category("agg", "Turnover");
        Category child = new Category("agg-1", "North");
        child.parentId = "agg";
        child.isLeaf = true;
        DataPoint point = new DataPoint();
        point.date = new GregorianCalendar(2024, 0, 1);
        point.value = 12.5;
        child.dataPoints.add(point);
        root.children.add(child);
        // Stores the root, its leaf child and the child's data point as one tree.
        OfflineSyncManager.saveTurnover(root);

        Category loaded = OfflineSyncManager.loadTurnover("agg", true);
        // Loading the root by its id brings back the child with its data point value.
        assertEquals(1, loaded.children.size());
        assertEquals(12.5, loaded.children.get(0).dataPoints.get(0).value, 0.001);
        OfflineSyncManager.deleteTurnoverById("agg");
        assertNull(OfflineSyncManager.loadTurnover("agg", true));
        // Deleting the root also removes the child, which can no longer be loaded by its own id.
        assertNull(OfflineSyncManager.loadTurnover("agg-1", false));
    }

    @Test
    public void theDatabaseKeepsItsPassphraseAndDataAcrossClose() {
        OfflineSyncManager.execSql("INSERT INTO globalvalue (key, value) VALUES (?, ?)", "colour", "blue");
        // Read before closing, to show the passphrase outlives a close.
        String password = OfflineSyncManager.getDatabasePassword(context);
        OfflineSyncManager.closeDatabase();
        assertEquals(password, OfflineSyncManager.getDatabasePassword(context));
        // The value written before the close is read back once the database reopens with the same
        // passphrase.
        assertEquals("blue", OfflineSyncManager.queryString("SELECT value FROM globalvalue WHERE key = ?", new String[]{"colour"}));
        OfflineSyncManager.clearAllData();
        assertNull(OfflineSyncManager.queryString("SELECT value FROM globalvalue WHERE key = ?", new String[]{"colour"}));
    }

    @Test
    public void syncControlStartsNothingWhileASyncRunsOrAutomaticModeIsOffAndAbortReachesTheRunningSync() {
        List<String> heard = new ArrayList<>();
        // Records the action of every broadcast heard, so the test can check which sync signals
        // were sent and in what order.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("SYNC_STARTED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("CANCEL_CURRENT_SYNC"));

        OfflineSyncManager.setSyncRunning(true, context);
        // While a sync runs, a start request sends no SYNC_STARTED.
        OfflineSyncManager.startSyncIfAllowed(context, true);
        OfflineSyncManager.setSyncRunning(false, context);
        OfflineSyncManager.startSyncIfAllowed(context, false); // automatic, but offline mode is manual
        try {
            // Gives any start begun off the main thread time to post its broadcast before the
            // looper is idled and the list is checked.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        assertFalse(OfflineSyncManager.isSyncRunning(context));

        // Aborting sends only CANCEL_CURRENT_SYNC, even though no sync was started.
        OfflineSyncManager.abortSync(context);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CANCEL_CURRENT_SYNC"), heard);

        OfflineSyncManager.setServerBusyNotification(true, context);
        // A failed finish records the download as failed and keeps the server busy flag set.
        OfflineSyncManager.finishSync(false, context, "");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LastDownloadSyncSucceed", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SyncServerBusy", false));
        // A successful finish clears the busy flag.
        OfflineSyncManager.finishSync(true, context, "");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SyncServerBusy", true));
    }

    @Test
    public void jobsCarryTheExtrasThatSyncJobServiceReads() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The download job carries the object list and the skip flag as extras for the job service
        // to read.
        OfflineSyncManager.scheduleDownloadJob(context, "[\"mo-customer\"]", true);
        JobInfo download = scheduler.getPendingJob(OfflineSyncManager.DOWNLOAD_JOB_ID);
        assertEquals("[\"mo-customer\"]", download.getExtras().getString("downloadObjects"));
        assertTrue(download.getExtras().getBoolean("SkipCheckSync"));

        DataRepository repository = new DataRepository(context);
        repository.config.instantUploadEnabled = false;
        // With instant upload disabled no instant upload job is scheduled.
        OfflineSyncManager.scheduleInstantUpload(context, repository);
        assertNull(scheduler.getPendingJob(OfflineSyncManager.INSTANT_UPLOAD_JOB_ID));
        repository.config.instantUploadEnabled = true;
        // With instant upload enabled, saving for sync schedules the instant upload job, whose
        // extras mark it as such.
        OfflineSyncManager.saveObjectsForSync(context, repository);
        assertTrue(scheduler.getPendingJob(OfflineSyncManager.INSTANT_UPLOAD_JOB_ID).getExtras().getBoolean("IS_INSTANT_UPLOAD_JOB"));

        // manual offline mode: no periodic sync
        OfflineSyncManager.scheduleSyncJob(context);
        assertNull(scheduler.getPendingJob(OfflineSyncManager.SYNC_JOB_ID));
    }

    @Test
    public void featuresFollowTheServiceVersion() {
        DataRepository repository = new DataRepository(context);
        // The check takes only the flag, so the repository is installed as
        // DataRepository.instance, where the version is set.
        DataRepository.instance = repository;
        repository.config.serviceVersion = "6.2.0";
        for (FeatureFlag flag : FeatureFlag.values()) {
            // Service version 6.2.0 supports every flag.
            assertTrue(flag.name(), OfflineSyncManager.isFeatureSupported(flag));
        }
        repository.config.serviceVersion = "5.0";
        assertTrue(OfflineSyncManager.isFeatureSupported(FeatureFlag.SyncV2));
        // Version 5.0 supports SyncV2 but not Change_Password.
        assertFalse(OfflineSyncManager.isFeatureSupported(FeatureFlag.Change_Password));
        repository.config.serviceVersion = null;
        // With no service version, SyncV2 is not supported either.
        assertFalse(OfflineSyncManager.isFeatureSupported(FeatureFlag.SyncV2));
    }
}
