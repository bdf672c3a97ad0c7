/*
 * Downloads URL resources through the system DownloadManager and passes start, progress, success
 * and failure events to registered listeners. tryDownloadBySystemDownloadManager enqueues a
 * request with no notification, stores its id under the URL in a static map, and registers a
 * DownloadObserver on the downloads content URI. Each change notification queries that id's row
 * and turns its status into a listener event. A URL stays in the map until success or failure, so
 * repeated calls for a download in progress return true without starting a second one. The id map
 * and listener list are static and shared by every caller.
 */
package com.miui.zeus.utils.f;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.b.e;
import com.miui.zeus.utils.c.i;
import com.miui.zeus.utils.c.p;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceDownloadHelper {
    private static final String TAG = "ResourceDownloadHelper";

    /**
     * The context from the first getInstance call; contexts passed to later calls are ignored. It
     * supplies the DownloadManager and the content resolver.
     */
    private Context context;
    private DownloadManager downloadManager;

    //单例
    private static volatile ResourceDownloadHelper instance;

    //Key-downloadId
    private static Map<String, Long> downloadIds = new ConcurrentHashMap<>();

    //通知下载进度和成功失败的监听者
    private static List<b> listeners = new CopyOnWriteArrayList<>();

    //错误码转义
    private static Map<String, String> errorReasons = new HashMap<String, String>();

    /**
     * Synchronized so that racing first calls build a single instance and errorReasons is filled
     * once.
     */
    public static synchronized ResourceDownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceDownloadHelper(context);
        }

        return instance;
    }

    private ResourceDownloadHelper(Context context) {
        this.context = context;
        initErrorReasons();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    //添加下载监听者
    public static void addListener(b listener) {
        // Locking makes check-then-add atomic, so two concurrent adds of one listener cannot both
        // insert it. The notify loops iterate the copy-on-write snapshot without this lock.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    //删除下载监听者
    public static void removeListener(b listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Delegates with a null reporter, which the full overload passes through p.a before using it.
     */
    public boolean tryDownloadBySystemDownloadManager(String appDownloadUrl,
                                                      int allowedNetworkTypes,
                                                      Uri uri) {
        return tryDownloadBySystemDownloadManager(appDownloadUrl, allowedNetworkTypes, uri, null);
    }

    /**
     * 使用系统下载，监听下载进度
     */
    public boolean tryDownloadBySystemDownloadManager(String appDownloadUrl,
                                                      int allowedNetworkTypes,
                                                      Uri uri,
                                                      i reporter) {
        // All reporting below goes to the object p.a returns, never to the raw argument.
        reporter = p.a(reporter);
        // 下载地址为空时略过
        if (TextUtils.isEmpty(appDownloadUrl)) {
            e.c(TAG, "tryDownloadBySystemDownloadManager appDownloadUrl is empty, skip");
            reporter.a("url_empty");
            return false;
        }

        e.d(TAG, "tryDownloadBySystemDownloadManager,appDownloadUrl:" + appDownloadUrl);

        // The key is the exact URL string, so a second call for that URL while its download is in
        // flight returns true even with a different destination uri.
        if (!downloadIds.containsKey(appDownloadUrl)) {
            try {
                Uri downloadUri = Uri.parse(appDownloadUrl);
                DownloadManager.Request req = new DownloadManager.Request(downloadUri);
                req.setTitle(appDownloadUrl);
                //设置下载网络
                req.setAllowedNetworkTypes(allowedNetworkTypes);
                //不显示通知
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                req.setDestinationUri(uri);

                // The id is stored only after enqueue succeeds, so a failed enqueue leaves no
                // entry and a later call can retry.
                long downloadId = downloadManager.enqueue(req);
                downloadIds.put(appDownloadUrl, downloadId);

                // With notifyForDescendants true, the observer hears changes to every download,
                // and queryDownloadStatus filters by this id.
                Uri myDownloadsUri = Uri.parse("content://downloads/my_downloads");
                DownloadObserver downloadObserver = new DownloadObserver(appDownloadUrl, downloadId, reporter);

                context.getContentResolver().
                        registerContentObserver(myDownloadsUri, true, downloadObserver);
                return true;
            } catch (Exception ex) {
                Log.e(e.b(TAG), "tryDownloadBySystemDownloadManager exception");
                ex.printStackTrace();
                // The failure reason is the exception's simple class name, for example
                // "IllegalArgumentException".
                reporter.a(ex.getClass().getSimpleName());

                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Removing the key lets the same URL be enqueued again later.
     */
    private void cleanDownload(String key) {
        e.d(TAG, "clean the download of key:" + key);

        downloadIds.remove(key);
    }

    private void onDownloadingProgress(String key, int appDownloadProgress) {
        e.d(TAG, String.format("onDownloadingProgress, key:%s, progress:%d", key, appDownloadProgress));

        // Each listener runs in its own try, so one that throws does not stop the others.
        for (b listener : listeners) {
            try {
                listener.a(key, appDownloadProgress);
            } catch (Exception ex) {
                Log.e(e.b(TAG), "onDownloadingProgress exception", ex);
            }
        }
    }

    private void onDownloadStart(String key) {
        e.d(TAG, String.format("onDownloadStart, key:%s", key));

        for (b listener : listeners) {
            try {
                listener.a(key);
            } catch (Exception ex) {
                Log.e(e.b(TAG), "onDownloadStart exception");
            }
        }
    }

    private void onDownloadSuccess(String key, ContentObserver observer) {
        //清理数据
        cleanDownload(key);
        // Unregistering stops new notifications for this download; tasks already queued are
        // stopped by isFinished.
        context.getContentResolver().unregisterContentObserver(observer);

        e.d(TAG, String.format("onDownloadSuccess, key:%s", key));

        for (b listener : listeners) {
            try {
                listener.b(key);
            } catch (Exception ex) {
                Log.e(e.b(TAG), "onDownloadSuccess exception");
            }
        }
    }

    private void onDownloadFail(String key, String reason, ContentObserver observer) {
        //清理数据
        cleanDownload(key);
        context.getContentResolver().unregisterContentObserver(observer);

        e.d(TAG, String.format("onDownloadFail, key:%s", key));

        for (b listener : listeners) {
            try {
                listener.a(key, reason);
            } catch (Exception ex) {
                Log.e(e.b(TAG), "onDownloadFail exception");
            }
        }
    }

    /**
     * Keys are reason codes as strings, because the cursor's reason is read as an int and
     * converted with String.valueOf. ERROR_* and PAUSED_* codes share the map, since the column
     * holds one or the other depending on status.
     */
    private void initErrorReasons() {
        errorReasons.put(String.valueOf(DownloadManager.ERROR_FILE_ERROR), "File error");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_UNHANDLED_HTTP_CODE), "HTTP code error");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_HTTP_DATA_ERROR), "HTTP data error");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_TOO_MANY_REDIRECTS), "Too many redirections");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_INSUFFICIENT_SPACE), "Not enough storage space");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_DEVICE_NOT_FOUND), "Could not find device");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_CANNOT_RESUME), "Can not resume");
        errorReasons.put(String.valueOf(DownloadManager.ERROR_FILE_ALREADY_EXISTS), "File already exists");
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_WAITING_TO_RETRY), "Interrupted, try again");
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_WAITING_FOR_NETWORK), "Could not connect to the network");
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_QUEUED_FOR_WIFI), "Could not connect to Wi-Fi");
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_UNKNOWN), "An unknown error occurred");
    }

    /**
     * 负责监听下载进度
     */
    private class DownloadObserver extends ContentObserver {
        private long downloadId;
        private String key;
        private i callback;
        /**
         * Becomes true at the first RUNNING row with progress above 0, so onDownloadStart fires at
         * most once per observer.
         */
        private boolean isRunningNotified;
        /**
         * Set at success or failure, so that change notifications still queued then do nothing.
         */
        private boolean isFinished;

        public DownloadObserver(String key, long downloadId) {
            this(key, downloadId, null);
        }

        public DownloadObserver(String key, long downloadId, i reporter) {
            // With a null Handler, onChange is called directly on the notifying thread rather than
            // posted to a looper.
            super(null);
            this.key = key;
            this.downloadId = downloadId;
            this.callback = reporter;
            e.d(TAG, String.format("DownloadObserver key:%s, downloadId:%d", key, downloadId));
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            e.d(TAG, "DownloadObserver " + downloadId + " Download " + uri + " updated");

            // The status query runs in a task handed to a_2.a, not inline in onChange.
            com.miui.zeus.utils.f.a_2.a.execute(new com.miui.zeus.utils.d.a_2(TAG, "onChange exception") {
                @Override
                protected void execute() {
                    queryDownloadStatus(callback);
                }
            });
        }

        /**
         * Synchronized on the observer, so overlapping tasks run one at a time and each sees an
         * isFinished set by an earlier one.
         */
        private synchronized void queryDownloadStatus(i callback) {
            if (isFinished) {
                return;
            }
            Cursor c = null;
            try {
                i reporter = p.a(callback);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                c = downloadManager.query(query);
                // When no row matches the id, nothing happens and the observer stays registered.
                if (c != null && c.moveToFirst()) {
                    int reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int titleIdx = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    int fileSizeIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int bytesDLIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int errno = c.getInt(reasonIdx);
                    String reason = String.valueOf(errno);
                    String title = c.getString(titleIdx);
                    int fileSize = c.getInt(fileSizeIdx);
                    int bytesDL = c.getInt(bytesDLIdx);

                    // Integer percentage, truncated: 512 of 2048 bytes gives 25. An unknown total
                    // size (-1 or 0) gives 0.
                    int progress = fileSize > 0 ? (int) (bytesDL * 100.0 / fileSize) : 0;
                    e.d(TAG, String.format("Downloading key:%s, downloadId:%d, progress:%d, totalSize:%d, downloadedSize:%d", key, downloadId, progress, fileSize, bytesDL));

                    // Example: a failed row with reason ERROR_INSUFFICIENT_SPACE maps to "Not
                    // enough storage space", while a code absent from the map, such as an HTTP
                    // status, gives "UNKNOWN ERROR".
                    String errorReason = errorReasons.get(reason);
                    if (!errorReasons.containsKey(reason)) {
                        errorReason = "UNKNOWN ERROR";
                    }
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                            e.d(TAG, "Downloading STATUS_PAUSED, reason:" + errorReason);
                            break;
                        case DownloadManager.STATUS_PENDING:
                            e.d(TAG ,"Downloading STATUS_PENDING");
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            e.d(TAG, "Downloading STATUS_RUNNING");

                            // A RUNNING row at 0% sends progress but not start; start waits until
                            // some bytes are counted.
                            if (!isRunningNotified) {
                                if (progress > 0) {
                                    onDownloadStart(key);
                                    isRunningNotified = true;
                                }
                            }

                            // Sent on every RUNNING notification, so listeners can receive the
                            // same percentage more than once.
                            onDownloadingProgress(key, progress);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // Set before reporting, so a task queued behind this one returns at
                            // once.
                            isFinished = true;
                            reporter.c();
                            onDownloadSuccess(key, this);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            isFinished = true;
                            e.c(TAG, "Downloading STATUS_FAILED, reason:" + errorReason);
                            reporter.a(errorReason);
                            onDownloadFail(key, errorReason, this);
                            break;
                        default:
                            e.d(TAG, "download status " + status + ", " + progress + ", " + errorReason);
                            break;
                    }
                }
            } catch (Exception ex) {
                // The exception is only logged; the observer stays registered, and the next change
                // notification queries again.
                Log.e(e.b(TAG), "queryDownloadStatus ", ex);
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

}
