/*
 * Tests ResourceDownloadHelper against Robolectric's DownloadManager, whose rows the tests script.
 * Each test enqueues a URL and sets the row for the returned id. It then fires a change notice for
 * that download and compares what the recording listener and reporter were told. The helper's
 * statics and the Rows shadow are emptied before each test, so no test sees another's downloads or
 * listeners.
 */
package com.miui.zeus.utils.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.miui.zeus.utils.c.i;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** Downloads through the system DownloadManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResourceDownloadHelperTest.Rows.class)
public class ResourceDownloadHelperTest {

    /** Robolectric's DownloadManager, with rows whose status, reason and sizes a test sets. */
    @Implements(DownloadManager.class)
    public static class Rows extends ShadowDownloadManager {
        /**
         * Download id to {status, reason, total bytes, bytes so far}. It is static because
         * Robolectric makes the shadow instance itself, and the tests reach the rows through the
         * class.
         */
        static final Map<Long, long[]> rows = new HashMap<>();
        /**
         * Id of the latest enqueue, which the tests use to address the row they set. freshHelper
         * does not reset it, but each test enqueues before reading it.
         */
        static long last;

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // Super keeps the request, so shadowOf(manager).getRequest and getRequestCount still
            // see it.
            last = super.enqueue(request);
            return last;
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The title column holds a fixed text, since no test checks it.
            MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                    DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
            // Only ids that the query asked for and that have a row are returned, so an id without
            // a row yields an empty cursor.
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                long[] r = rows.get(id);
                if (r != null) {
                    // Values must follow the column order above: r[2] is the total size and r[3]
                    // the bytes so far.
                    c.addRow(new Object[]{r[0], r[1], "title", r[2], r[3]});
                }
            }
            return c;
        }
    }

    /** Records what a listener is told. */
    static class Record implements b {
        /**
         * Copy-on-write, so entries can be added from another thread while a test reads the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        /**
         * Each callback appends one line, and tests compare the whole list, so both the order and
         * the number of calls are checked.
         */
        public void a(String key, int progress) {
            events.add("progress " + progress);
        }

        public void a(String key) {
            events.add("start");
        }

        public void b(String key) {
            events.add("success");
        }

        public void a(String key, String reason) {
            events.add("fail " + reason);
        }
    }

    /** Records what the reporter is told. */
    static class Report implements i {
        final List<String> events = new CopyOnWriteArrayList<>();

        public void a(String reason) {
            events.add("report " + reason);
        }

        public void c() {
            events.add("report success");
        }
    }

    /**
     * Nothing listens on this address here; the shadowed manager only records the request, so the
     * URL serves as the tracking key and as the expected title.
     */
    static final String URL = "http://127.0.0.1:18734/pack.zip";
    final Context context = RuntimeEnvironment.getApplication();
    final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    final Uri dest = Uri.parse("file:///sdcard/pack.zip");
    final Record listener = new Record();
    final Report reporter = new Report();
    ResourceDownloadHelper helper;

    @Before
    public void freshHelper() throws Exception {
        // The helper keeps its ids and listeners in statics that outlive an instance, so both are
        // emptied by reflection; each may be a Map or another Collection.
        for (String name : new String[]{"downloadIds", "listeners"}) {
            Field f = ResourceDownloadHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((Collection<?>) value).clear();
            }
        }
        // Nulling the singleton makes getInstance build a new helper with this test's context.
        Field instance = ResourceDownloadHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Rows.rows.clear();
        helper = ResourceDownloadHelper.getInstance(context);
        ResourceDownloadHelper.addListener(listener);
    }

    /** Sets the download's row, tells its observers and waits for them. */
    private void row(long id, int status, int reason, long total, long bytes) throws Exception {
        // Values follow Rows.query's order: status, reason, total, bytes so far.
        Rows.rows.put(id, new long[]{status, reason, total, bytes});
        tell(id);
        a_2.a.submit(() -> { }).get();
    }

    private void tell(long id) {
        context.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
    }

    @Test
    public void anEmptyUrlIsRefused() {
        // An empty URL is refused and reported as url_empty; a null URL, given through the
        // overload without a reporter, is refused too.
        assertFalse(helper.tryDownloadBySystemDownloadManager("", DownloadManager.Request.NETWORK_WIFI, dest, reporter));
        assertEquals(Arrays.asList("report url_empty"), reporter.events);
        assertFalse(helper.tryDownloadBySystemDownloadManager(null, DownloadManager.Request.NETWORK_WIFI, dest));
    }

    @Test
    public void aUrlIsEnqueuedOnceWhileTracked() {
        assertTrue(helper.tryDownloadBySystemDownloadManager(URL, DownloadManager.Request.NETWORK_WIFI, dest, reporter));
        // Checks how the request is built: titled with the URL, allowed networks as passed,
        // notification hidden, and the given destination.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(Rows.last));
        assertEquals(URL, request.getTitle().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
        assertEquals(dest, request.getDestination());
        // A second call for the same URL still returns true but enqueues nothing while the first
        // download is tracked.
        assertTrue(helper.tryDownloadBySystemDownloadManager(URL, DownloadManager.Request.NETWORK_WIFI, dest, reporter));
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void progressThenSuccessFreesTheUrl() throws Exception {
        helper.tryDownloadBySystemDownloadManager(URL, DownloadManager.Request.NETWORK_WIFI, dest, reporter);
        long id = Rows.last;
        // Progress is bytes so far over total as a percentage: 0 of 2048 gives 0, 512 gives 25,
        // and 1024 gives 50.
        row(id, DownloadManager.STATUS_RUNNING, 0, 2048, 0);
        row(id, DownloadManager.STATUS_RUNNING, 0, 2048, 512);
        row(id, DownloadManager.STATUS_RUNNING, 0, 2048, 1024);
        // Paused and pending rows with unchanged bytes add no event, as the expected list shows.
        row(id, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_WAITING_FOR_NETWORK, 2048, 1024);
        row(id, DownloadManager.STATUS_PENDING, 0, 2048, 1024);
        // The final row is set once. Two notices are fired from one task, and row fires a third,
        // yet success and its report are each expected only once.
        Rows.rows.put(id, new long[]{DownloadManager.STATUS_SUCCESSFUL, 0, 2048, 2048});
        a_2.a.submit(() -> { tell(id); tell(id); }).get();
        row(id, DownloadManager.STATUS_SUCCESSFUL, 0, 2048, 2048);
        // In the expected order, start comes after the first progress 0.
        assertEquals(Arrays.asList("progress 0", "start", "progress 25", "progress 50", "success"), listener.events);
        assertEquals(Arrays.asList("report success"), reporter.events);
        // After success the URL is free again, so a new call enqueues a second request.
        helper.tryDownloadBySystemDownloadManager(URL, DownloadManager.Request.NETWORK_WIFI, dest, reporter);
        assertEquals(2, shadowOf(manager).getRequestCount());
    }

    @Test
    public void failuresTellTheMappedReasonAndFreeTheUrl() throws Exception {
        helper.tryDownloadBySystemDownloadManager(URL, DownloadManager.Request.NETWORK_WIFI, dest, reporter);
        // A known reason code is told by its text. Code 77 matches no code and is told as UNKNOWN
        // ERROR. Each failure frees the URL for the next enqueue.
        row(Rows.last, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR, 0, 0);
        helper.tryDownloadBySystemDownloadManager(URL, DownloadManager.Request.NETWORK_WIFI, dest, reporter);
        row(Rows.last, DownloadManager.STATUS_FAILED, 77, 0, 0);
        assertEquals(Arrays.asList("fail HTTP data error", "fail UNKNOWN ERROR"), listener.events);
        assertEquals(Arrays.asList("report HTTP data error", "report UNKNOWN ERROR"), reporter.events);
        assertEquals(2, shadowOf(manager).getRequestCount());
    }

    @Test
    public void listenersAreToldOnceEachAndAThrowerStopsNoOther() throws Exception {
        Record removed = new Record();
        // listener is taken out and re-added after the throwing listener, so it is notified after
        // the fault.
        ResourceDownloadHelper.removeListener(listener);
        ResourceDownloadHelper.addListener(new Record() {
            @Override
            public void b(String key) {
                throw new IllegalStateException("listener fault");
            }
        });
        // Added twice, yet it is expected to hear success once.
        ResourceDownloadHelper.addListener(listener);
        ResourceDownloadHelper.addListener(listener);
        // removed is added and taken out before any download starts, so it must stay silent.
        ResourceDownloadHelper.addListener(removed);
        ResourceDownloadHelper.removeListener(removed);
        // A null reporter is accepted.
        helper.tryDownloadBySystemDownloadManager(URL, DownloadManager.Request.NETWORK_WIFI, dest, null);
        // A row that goes straight to success with 1 of 1 bytes yields only success, with no
        // progress line.
        row(Rows.last, DownloadManager.STATUS_SUCCESSFUL, 0, 1, 1);
        assertEquals(Arrays.asList("success"), listener.events);
        assertTrue(removed.events.isEmpty());
    }
}
