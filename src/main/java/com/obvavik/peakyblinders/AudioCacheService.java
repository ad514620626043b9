/*
 * Keeps an in-memory map of cached audio items for one cache file at a time, and carries out
 * downloads, loads, saves and deletions by starting other services and listening for their local
 * broadcasts. Requests arrive through onStartCommand actions or the public methods. download
 * starts a FileDownloader and raises a foreground notification, and FileDownloaderReceiver updates
 * the map as progress, completion, cancellation or errors arrive. The download count and the
 * pendingUrls set are shared by download and by the downloader and updater receivers: each
 * terminal result removes its key and lowers the count, and at zero a dirty map is saved and the
 * service leaves the foreground. loadingFilename and savingFilename match loader and saver results
 * to the request in progress, a static registry keeps maps by filename for switching and merging,
 * and every status change is rebroadcast to the app.
 */
package com.obvavik.peakyblinders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

    /**
     * The receivers are registered with LocalBroadcastManager, which delivers on the main thread.
     * Their callbacks therefore share that thread with onStartCommand and the lifecycle methods
     * when they read and change the fields below.
     */
    public class AudioCacheService extends Service implements AudioCacheApi {

        public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
            public AudioCacheUpdaterReceiver() { super(); }

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // On SAVED the autoplay intent is fired before any bookkeeping, so playback starts
                // even when the key is not pending here. DOWNLOADED is rebroadcast in both cases.
                if ("com.obvavik.peakyblinders.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                    String key = intent.getStringExtra("com.obvavik.peakyblinders.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.obvavik.peakyblinders.extra.PATH");
                        boolean auto = intent.getBooleanExtra("com.obvavik.peakyblinders.extra.AUTOPLAY", false);
                        if (auto) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.obvavik.peakyblinders.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                // A cancelled PendingIntent is ignored, and the rest of the
                                // bookkeeping goes on.
                                try {autoplay.send();} catch (PendingIntent.CanceledException cx) {}
                            }
                        }
                        // A pending key is one whose terminal result this service still expects.
                        // The key is cleared before the count drops, so a second result for the
                        // same key skips the decrement.
                        if (isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    // The set is dropped when it becomes empty. isPending treats
                                    // null as empty, and trackPendingUrl recreates the set on the
                                    // next add.
                                    pendingUrls = null;
                                }
                            }
                            broadcastDownloaded(key, path);
                            downloadCount--;
                            // The count is clamped at 0. When no downloads remain, a dirty map is
                            // saved and stopForeground(true) removes the download notification.
                            // For example, two pending downloads finishing take the count from 2
                            // to 1 to 0, and only the second result triggers the save.
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(key, path);
                        }
                    }
                } else if ("com.obvavik.peakyblinders.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.obvavik.peakyblinders.extra.KEY");
                    if (key != null && key.length() > 0 && isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                } else if ("com.obvavik.peakyblinders.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.obvavik.peakyblinders.extra.KEY");
                    if (key != null && key.length() > 0 && isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
        /**
         * Each receiver field is filled and registered once in onCreate, and unregistered and
         * cleared in onDestroy. The null check keeps a second registration from happening.
         */
        private AudioCacheUpdaterReceiver updaterReceiver;

        /**
         * Handles FileDownloader broadcasts. An event is acted on when its download belongs to the
         * current cache file or its key is already in the current map; DOWNLOADED for another file
         * is also passed on to the updater.
         */
        public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
            public FileDownloaderReceiver() { super(); }

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.AUDIO_CACHE_FILENAME");
                // Compares the AUDIO_CACHE_FILENAME extra with currentFilename; download sets that
                // extra on every request it starts. A missing filename gives false.
                boolean current = filename != null && filename.equals(currentFilename);

                if ("com.obvavik.peakyblinders.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    String key = intent.getStringExtra("com.obvavik.peakyblinders.extra.FROM_URI");
                    if (key != null && key.length() > 0) {
                        // A download made for another file still updates this map when the same
                        // key is also listed here.
                        if (current || cache.contains(key)) {
                            String path = intent.getStringExtra("com.obvavik.peakyblinders.extra.TO_PATH");
                            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                            // The key becomes pending here even when this service did not start
                            // the download, so its later terminal broadcast goes through the
                            // pending branch. The download count is not raised by this step.
                            trackPendingUrl(key);
                            broadcastDownloading(key, path);
                        }
                    }
                }
                // This is a separate if rather than an else-if after DOWNLOADING; the actions
                // differ, so at most one of the two branches runs.
                if ("com.obvavik.peakyblinders.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    String key = intent.getStringExtra("com.obvavik.peakyblinders.extra.FROM_URI");
                    if (key != null && key.length() > 0) {
                        if (current || cache.contains(key)) {
                            String path = intent.getStringExtra("com.obvavik.peakyblinders.extra.TO_PATH");
                            cache.setCached(key, true);
                            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                            boolean auto = intent.getBooleanExtra("com.obvavik.peakyblinders.extra.AUTOPLAY", false);
                            if (auto) {
                                PendingIntent autoplay = intent.getParcelableExtra("com.obvavik.peakyblinders.extra.AUTOPLAY_INTENT");
                                if (autoplay != null) {
                                    try {autoplay.send();} catch (PendingIntent.CanceledException cx) {}
                                }
                            }
                            // pending is read before the key is removed below. For the current
                            // file the count drops even if the key was never tracked, and the
                            // clamp keeps it from going below 0.
                            boolean pending = current || isPending(key);
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // The app hears DOWNLOADED for every accepted key, whether or not it
                            // was pending.
                            broadcastDownloaded(key, path);
                            if (pending) {
                                downloadCount--;
                                if (downloadCount <= 0) {
                                    downloadCount = 0;
                                    saveCurrentCache();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                    if (!current) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.obvavik.peakyblinders.extra.TO_PATH");
                        // All four strings must be non-empty, so a result for another file with no
                        // filename is dropped. The updater gets a copy of every original extra,
                        // including any autoplay intent, plus the filename, key and path under the
                        // extra names it reads.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updater = new Intent("com.obvavik.peakyblinders.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updater.putExtras(intent.getExtras());
                            updater.putExtra("com.obvavik.peakyblinders.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.obvavik.peakyblinders.extra.KEY", key);
                            updater.putExtra("com.obvavik.peakyblinders.extra.PATH", path);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before that. The updater's result comes back through
                            // AudioCacheUpdaterReceiver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                } else if ("com.obvavik.peakyblinders.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String key = intent.getStringExtra("com.obvavik.peakyblinders.extra.FROM_URI");
                    if (key != null && key.length() > 0) {
                        if (current || cache.contains(key)) {
                            // Missing byte counts default to 0.
                            long progress = intent.getLongExtra("com.obvavik.peakyblinders.extra.PROGRESS_BYTES", 0);
                            long total = intent.getLongExtra("com.obvavik.peakyblinders.extra.TOTAL_BYTES", 0);
                            String path = intent.getStringExtra("com.obvavik.peakyblinders.extra.TO_PATH");
                            // Only the last path segment is shown. For example,
                            // /data/files/audio/track.mp3 gives track.mp3. A path without '/'
                            // falls back to '\\', a path with neither is shown whole, and a null
                            // path shows empty text.
                            String fileName = "";
                            if (path != null) {
                                fileName = path;
                                int pos = fileName.lastIndexOf('/');
                                if (pos < 0) { pos = fileName.lastIndexOf('\\'); }
                                if (pos >= 0) { fileName = fileName.substring(pos + 1); }
                            }
                            // The shared builder is changed and rebuilt for each event.
                            // setProgress takes ints, so the long byte counts are narrowed by the
                            // casts. Posting under the foreground notification id replaces that
                            // notification rather than adding a new one.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int)total, (int)progress, false)
                                    .build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else if ("com.obvavik.peakyblinders.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.obvavik.peakyblinders.extra.FROM_URI");
                    if (key != null && key.length() > 0) {
                        // The status becomes CANCELLED for every accepted key. The count only
                        // moves when the key was pending or the download was made for the current
                        // file.
                        if (current || cache.contains(key)) {
                            cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                            boolean pending = current || isPending(key);
                            if (pending) {
                                if (pendingUrls != null) {
                                    pendingUrls.remove(key);
                                    if (pendingUrls.isEmpty()) {
                                        pendingUrls = null;
                                    }
                                }
                                downloadCount--;
                                if (downloadCount <= 0) {
                                    downloadCount = 0;
                                    saveCurrentCache();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                } else if ("com.obvavik.peakyblinders.FileDownloader.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.obvavik.peakyblinders.extra.FROM_URI");
                    if (key != null && key.length() > 0) {
                        if (current || cache.contains(key)) {
                            cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                            // A non-empty downloader message is sent as the FILE extra of the
                            // AudioCache ERROR broadcast; otherwise the generic error is sent.
                            // Neither broadcast carries the key.
                            String message = intent.getStringExtra("com.obvavik.peakyblinders.extra.ERROR_MESSAGE");
                            if (message != null && message.length() > 0) {
                                Intent error = new Intent();
                                error.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.ERROR");
                                error.addCategory(Intent.CATEGORY_DEFAULT);
                                error.putExtra("com.obvavik.peakyblinders.extra.FILE", message);
                                broadcastManager.sendBroadcast(error);
                            } else {
                                broadcastError();
                            }
                            boolean pending = current || isPending(key);
                            if (pending) {
                                if (pendingUrls != null) {
                                    pendingUrls.remove(key);
                                    if (pendingUrls.isEmpty()) {
                                        pendingUrls = null;
                                    }
                                }
                                downloadCount--;
                                if (downloadCount <= 0) {
                                    downloadCount = 0;
                                    saveCurrentCache();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
        /**
         * Number of downloads that still hold the foreground notification. showNotification raises
         * it; terminal results, and download when it starts nothing, lower it; it never goes below
         * 0.
         */
        private FileDownloaderReceiver downloaderReceiver;
        private int downloadCount;

        /**
         * Handles AudioCacheLoader results. A plain load is acted on only when its filename is the
         * current file or matches loadingFilename, so results of superseded loads are dropped. A
         * MERGE_AND_DELETE load folds another file into the current map.
         */
        public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
            public AudioCacheLoaderReceiver() { super(); }

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.obvavik.peakyblinders.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
                    if (filename != null && filename.length() > 0) {
                        boolean merge = intent.getBooleanExtra("com.obvavik.peakyblinders.extra.MERGE_AND_DELETE", false);
                        if (merge) {
                            // The other file's map must already be in the registry, and the file
                            // must not be the current one; otherwise nothing happens.
                            AudioCacheMap map = getCache(filename);
                            if (map != null && !filename.equals(currentFilename)) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusCallback;
                                // The entries of the current map are merged into the other file's
                                // map. That map then replaces the current map and is registered
                                // under the current filename, so the current file ends up holding
                                // both sets of entries.
                                if (map != cache && cache != null) { map.mergeFrom(cache); }
                                cache = map;
                                registerCache(currentFilename, cache);
                                // The source file is then removed. Its stream file is deleted
                                // through FileDeleteTask with a callback that broadcasts nothing,
                                // it is flagged as not found in preferences, and its registry
                                // entry is dropped so getCache no longer returns it.
                                File file = getFileStreamPath(filename);
                                if (file.exists()) {
                                    new FileDeleteTask((success) -> { /* no broadcast */ }).execute(file.getAbsolutePath());
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // The merged map counts as changed, so the next saveCurrentCache
                                // writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        } else if (filename.equals(currentFilename)) {
                            // With merge true, switchCache picks up the registered map for the
                            // current file. If that map is no longer the placeholder it merges in
                            // anything the placeholder recorded while the load ran. A matching
                            // queued filename is cleared.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) { queuedFilename = ""; }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                } else if ("com.obvavik.peakyblinders.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
                    // Cancellation is broadcast only for the load in progress, which also frees
                    // the loading slot.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                } else if ("com.obvavik.peakyblinders.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
                    boolean merge = intent.getBooleanExtra("com.obvavik.peakyblinders.extra.MERGE_AND_DELETE", false);
                    // A missing merge source is only flagged in preferences, and no error reaches
                    // the app.
                    if (merge) {
                        markNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                } else if ("com.obvavik.peakyblinders.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
                    boolean merge = intent.getBooleanExtra("com.obvavik.peakyblinders.extra.MERGE_AND_DELETE", false);
                    // Errors during merge loads are silent. An error of the tracked load is
                    // broadcast and frees the slot.
                    if (!merge && filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
        private AudioCacheLoaderReceiver loaderReceiver;

        /**
         * Handles AudioCacheSaver results for the save in progress. SAVED, CANCELLED and ERROR
         * each clear savingFilename and then start a load of any queued filename, so that load
         * waits until the running save has ended.
         */
        public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
            public AudioCacheSaverReceiver() { super(); }

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.obvavik.peakyblinders.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                    String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
                    if (filename != null && filename.equals(savingFilename)) {
                        // lastSaveTime takes the time the save started, not when it finished, so
                        // changes stamped while the save ran still count as unsaved.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                } else if ("com.obvavik.peakyblinders.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
                    if (filename != null && filename.equals(savingFilename)) {
                        // A cancelled or failed save leaves lastSaveTime unchanged, so the map
                        // stays dirty and the next saveCurrentCache tries again.
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                } else if ("com.obvavik.peakyblinders.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
        private AudioCacheSaverReceiver saverReceiver;

        /**
         * Built lazily by getNotificationBuilder and reused, so content text set for one event
         * stays until something replaces it.
         */
        private NotificationCompat.Builder notificationBuilder;
        private NotificationManager notificationManager;

        /**
         * Every call adds one outstanding download and reuses the same notification id. Repeated
         * calls update the foreground notification instead of stacking new ones. Each increment
         * must be matched by a terminal broadcast, or taken back by download when it starts none,
         * to bring the count back to 0.
         */
        private void showNotification(Notification notification) {
            downloadCount++;
            startForeground(R.id.audio_download_notification, notification);
        }

        /**
         * Keys of downloads whose terminal broadcast is still expected; null stands for an empty
         * set.
         */
        private Set<String> pendingUrls;

        /**
         * Each of the two is empty when idle and otherwise names the file being saved or loaded.
         * Results that carry any other name are ignored.
         */
        private String savingFilename;
        private String loadingFilename;
        /**
         * Name of the file the current map belongs to. download stamps it on each request so
         * results can be matched back to this map.
         */
        String currentFilename = "";
        /**
         * A filename to load once the running save ends. loadCache and the LOADED handler clear it
         * when that file gets loaded.
         */
        private String queuedFilename = "";

        /**
         * Millisecond stamps from System.currentTimeMillis: when the last completed save started,
         * when the save in progress started, and when the map last changed.
         */
        private long lastSaveTime;
        private long saveStartTime;
        private long lastChangeTime;

        /**
         * The map is dirty when a change was stamped after the last completed save started. For
         * example, a change at 1000 and a save started at 1200 give false. A later change at 1300
         * gives true, even while that save is still running.
         */
        private boolean hasUnsavedChanges() {
            return lastChangeTime > lastSaveTime;
        }

        /**
         * Called when the download count reaches 0 and from onDestroy; a map with no unsaved
         * changes is not written again.
         */
        private void saveCurrentCache() {
            if (hasUnsavedChanges()) {
                startSaver(currentFilename, cache);
            }
        }

        /**
         * Static, so maps outlive one service instance and getCache can be called without one. The
         * map is created on the first registration.
         */
        private static Map<String, AudioCacheMap> cacheMaps;
        public static void registerCache(String filename, AudioCacheMap map) {
            if (filename != null && filename.length() > 0) {
                if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>(); }
                // ConcurrentHashMap rejects null values, so a null map removes the entry instead.
                // Null or empty filenames are ignored.
                if (map != null) { cacheMaps.put(filename, map); }
                else { cacheMaps.remove(filename); }
            }
        }
        public static AudioCacheMap getCache(String key) {
            // Returns null for an empty name, an empty registry or an unknown file.
            if (key != null && key.length() > 0 && cacheMaps != null) {
                return cacheMaps.get(key);
            }
            return null;
        }
        private static void markNotFound(Context context, String filename) {
            if (filename != null && filename.length() > 0) {
                // Sets the flag "notfound_" plus the filename in the AudioCacheService
                // preferences; apply writes to disk in the background.
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
        private void startSaver(String filename, AudioCacheMap map) {
            // A second save of the file already being saved is dropped, not queued. A save of
            // another file replaces savingFilename, so the result of the first save is ignored
            // when it arrives.
            if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the filename, so the map is put into the static registry
                // under that name before the saver starts.
                registerCache(filename, map);
                saver.putExtra("com.obvavik.peakyblinders.extra.FILENAME", filename);
                savingFilename = filename;
                // Stamped before the saver starts, so any change made while saving is later than
                // this stamp and keeps the map dirty.
                saveStartTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, saver);
            }
        }

        /**
         * Capacity passed to every new AudioCacheMap created here.
         */
        static int getDefaultCapacity() {
            return 1024;
        }
        /**
         * Result callback handed to every map this service uses. A failed deletion becomes an
         * ERROR broadcast whose message names the path.
         */
        private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
            public void onDeleteResult(String url, String path, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(url, path);
                } else {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        /**
         * Field initializers run in textual order, so deleteListener is already set here.
         * statusCallback is declared later and is still null at this point, so onCreate and
         * switchCache attach it instead.
         */
        AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

        /**
         * Every status change stamps lastChangeTime, which makes the map dirty. The change is then
         * broadcast and passed on to the listener set through setStatusListener.
         */
        private StatusListener statusCallback = new StatusListener() {
            public void onStatusChanged(String key, CacheItem.CacheStatus status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(key, status);
                if (listener != null) { listener.onStatusChanged(key, status); }
            }
        };
        private StatusListener listener;
        public final void setStatusListener(StatusListener listener) {
            this.listener = listener;
        }

        private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name and the key as the FILE extra.
            intent.putExtra("com.obvavik.peakyblinders.extra.STATUS", status.name());
            intent.putExtra("com.obvavik.peakyblinders.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
        }

        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.peakyblinders.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }

        final void broadcastLoaded(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.peakyblinders.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }

        final void broadcastDeleted(String key, String path) {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.DELETED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", key);
            intent.putExtra("com.obvavik.peakyblinders.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }

        private void broadcastDownloading(String key, String path) {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", key);
            intent.putExtra("com.obvavik.peakyblinders.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
        final void broadcastDownloaded(String key, String path) {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", key);
            intent.putExtra("com.obvavik.peakyblinders.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
        private void broadcastAlreadyInCache(String key, String path) {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", key);
            intent.putExtra("com.obvavik.peakyblinders.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
        final void broadcastCancelled(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.CANCELLED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.peakyblinders.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
        final void broadcastError() {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.peakyblinders.extra.FILE", "");
            broadcastManager.sendBroadcast(intent);
        }
        /**
         * Unlike broadcastError, this puts the key in FILE and the text in ERROR_MESSAGE.
         */
        final void broadcastErrorMessage(String key, String message) {
            Intent intent = new Intent();
            intent.setAction("com.obvavik.peakyblinders.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.peakyblinders.extra.ERROR_MESSAGE", message);
            intent.putExtra("com.obvavik.peakyblinders.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Set in onCreate. Every broadcast and receiver registration goes through it, so this
         * traffic stays inside the app process.
         */
        android.support.v4.content.LocalBroadcastManager broadcastManager;

        /**
         * The channel id audio_cache matches the channel created in onCreate. setOnlyAlertOnce
         * keeps repeated progress updates from alerting again.
         */
        private NotificationCompat.Builder getNotificationBuilder() {
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
            }
            return notificationBuilder;
        }

        /**
         * Saves the current map under whatever filename is given, which also registers the map
         * under that name.
         */
        final void saveCache(String filename) { startSaver(filename, cache); }
        final void loadCache(String filename) {
            // A load of the file that is already loading is dropped. Loads use startService, while
            // saves are started as foreground services.
            if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.obvavik.peakyblinders.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loader);
                // A queued request for this file is satisfied now.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }

        /**
         * merge only applies when the file's map is already in memory. For example, switching from
         * A to B with B registered and merge true moves A's entries into B's map and makes it
         * current. With merge false, B's map becomes current without A's entries.
         */
        final void switchCache(String filename, boolean merge) {
            AudioCacheMap map = getCache(filename);
            if (map == null) {
                // not in memory yet: start with an empty map and load it from its file
                cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
                cache.statusListener = statusCallback;
                // The placeholder is registered before the load starts, so when LOADED arrives for
                // this file and calls switchCache again, it finds a map in the registry.
                registerCache(filename, cache);
                loadCache(filename);
            } else {
                // A registered map may not carry this instance's listeners, so they are set before
                // the map becomes current.
                map.deleteListener = deleteListener;
                map.statusListener = statusCallback;
                if (merge && cache != null && map != cache) {
                    map.mergeFrom(cache);
                }
                cache = map;
            }
            // currentFilename changes last in both branches, even while a load is still filling
            // the placeholder.
            currentFilename = filename;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Each bind returns a new ServiceBinder wrapping this instance.
            return new ServiceBinder<>(this);
        }
        @Override
        public void onCreate() {
            super.onCreate();
            broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only on Android O and later. This one has low
            // importance, is secret on the lock screen, and shows no badge, lights or vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // A map equal to AudioCacheMap.EMPTY is also replaced by a new map.
            if (cache == null || cache == AudioCacheMap.EMPTY) {
                cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            }
            // statusCallback is attached here because it was still null when the cache field was
            // initialized.
            cache.statusListener = statusCallback;

            if (downloaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.obvavik.peakyblinders.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.obvavik.peakyblinders.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.obvavik.peakyblinders.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.obvavik.peakyblinders.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.obvavik.peakyblinders.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
            if (saverReceiver == null) {
                IntentFilter filter = new IntentFilter("com.obvavik.peakyblinders.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("com.obvavik.peakyblinders.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("com.obvavik.peakyblinders.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheSaverReceiver();
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename and loadingFilename start empty, meaning nothing is in progress.
                savingFilename = "";
            }
            if (loaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.obvavik.peakyblinders.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("com.obvavik.peakyblinders.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("com.obvavik.peakyblinders.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("com.obvavik.peakyblinders.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheLoaderReceiver();
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
            if (updaterReceiver == null) {
                IntentFilter filter = new IntentFilter("com.obvavik.peakyblinders.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.obvavik.peakyblinders.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.obvavik.peakyblinders.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheUpdaterReceiver();
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

        @Override
        public boolean onUnbind(Intent intent) {
            // Returning true makes the system call onRebind when clients bind again after all of
            // them have unbound.
            return true;
        }
        @Override
        public void onTaskRemoved(Intent intent) {
            super.onTaskRemoved(intent);
        }
        @Override
        public void onLowMemory() {
            super.onLowMemory();
        }

        @Override
        public void onDestroy() {
            // The receivers are removed before the final save, so that save's result does not
            // reach this instance.
            if (downloaderReceiver != null) {
                broadcastManager.unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }
            if (saverReceiver != null) {
                broadcastManager.unregisterReceiver(saverReceiver);
                saverReceiver = null;
                savingFilename = "";
            }
            if (loaderReceiver != null) {
                broadcastManager.unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                loadingFilename = "";
            }
            if (updaterReceiver != null) {
                broadcastManager.unregisterReceiver(updaterReceiver);
                updaterReceiver = null;
            }
            // Starts a save only for a dirty map. The listeners are then cleared so the map, which
            // may remain in the static registry, no longer calls into this destroyed instance.
            saveCurrentCache();
            if (cache != null) {
                cache.statusListener = null;
                cache.deleteListener = null;
            }
            cache = null;
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            String action = intent.getAction();

            // START and SET_ITEM only make sure the service is running; they change nothing.
            if (action.equals("com.obvavik.peakyblinders.AudioCache.action.START")) {
            } else if (action.equals("com.obvavik.peakyblinders.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
                // An empty or missing FILENAME falls back to the current file. With no current
                // file, the empty name makes saveCache do nothing.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, a clean map is not saved; without it the map is
                // written regardless.
                boolean ifChanged = intent.getBooleanExtra("com.obvavik.peakyblinders.extra.ONLY_IF_CHANGED", false);
                if (!ifChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.obvavik.peakyblinders.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                loadCache(filename);
            } else if (action.equals("com.obvavik.peakyblinders.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.obvavik.peakyblinders.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.obvavik.peakyblinders.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.obvavik.peakyblinders.extra.OVERWRITE", false);
                boolean auto = intent.getBooleanExtra("com.obvavik.peakyblinders.extra.AUTOPLAY", false);
                PendingIntent autoplay = intent.getParcelableExtra("com.obvavik.peakyblinders.extra.AUTOPLAY_INTENT");
                download(url, overwrite, auto, autoplay);
            } else if (action.equals("com.obvavik.peakyblinders.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.obvavik.peakyblinders.extra.FROM_URI");
                deleteItem(url);
            }

            // START_NOT_STICKY: after killing the service, the system does not recreate it unless
            // new start requests are pending.
            return Service.START_NOT_STICKY;
        }

        /**
         * These delegate to the current map. After onDestroy has cleared it, they do nothing or
         * return empty values.
         */
        public final void setItemCached(String url, boolean cached) {
            if (cache != null) { cache.setCached(url, cached); }
        }
        public final void setItemStatus(String url, CacheItem.CacheStatus status) {
            if (cache != null) { cache.setStatus(url, status); }
        }
        public final void setItemSize(String url, int size) {
            if (cache != null) { cache.setSize(url, size); }
        }
        public final void setItemStatusAt(String url, int startProgress, CacheItem.CacheStatus status) {
            if (cache != null) { cache.setStatusAt(url, startProgress, status); }
        }
        public final CacheItem getItem(String url) {
            return cache != null ? cache.getItem(url) : CacheItem.empty();
        }
        public final boolean hasItem(String url) {
            return cache != null && cache.contains(url);
        }
        public final boolean isCached(String url) {
            return cache != null && cache.isCached(url);
        }
        public final String getItemPath(String url) {
            return cache != null ? cache.getPath(url) : "";
        }
        public final String getItemFilename(String url) {
            return cache != null ? cache.getFilename(url) : "";
        }
        public final String getCacheDirectory() {
            return cache != null ? cache.getDirectory() : "";
        }
        /**
         * A null set or a null url means not pending.
         */
        final boolean isPending(String url) {
            return pendingUrls != null && url != null && pendingUrls.contains(url);
        }
        /**
         * Queues a plain download, with no overwrite and no autoplay.
         */
        public final boolean queueDownload(String url) {
            return download(url, false, false, null);
        }
        private void trackPendingUrl(String key) {
            // The set is created lazily, and adding a key twice keeps one entry.
            if (pendingUrls == null) { pendingUrls = new android.support.v4.util.ArraySet<String>(); }
            pendingUrls.add(key);
        }
        public final boolean download(String key, boolean overwrite, boolean auto, PendingIntent autoplay) {
            boolean result = false;
            // A key that is already pending returns true at once, with no new notification and no
            // change to the count.
            if (isPending(key)) { result = true; }
            else {
                // The content text is reset because the shared builder may still hold a file name
                // from a progress update.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showNotification(notification);
                if (cache != null && key != null && key.length() > 0) {
                    // The cached shortcut needs both the cached flag and the file on disk, so a
                    // cached item whose file is gone is downloaded again. overwrite skips the
                    // shortcut.
                    if (!overwrite && cache.isCached(key)) {
                        String path = cache.getPath(key);
                        File file = new File(path);
                        if (file.exists()) {
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastAlreadyInCache(key, path);
                            result = true;
                        }
                    }
                    if (!result) {
                        // With no connection, the result stays false and the item status is left
                        // unchanged.
                        if (ConnectivityChecker.isConnected()) {
                            cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                            File cacheDir = new File(cache.getDirectory());
                            // The cache directory is created first. mkdirs returns false when the
                            // directory already exists, and that result is ignored.
                            cacheDir.mkdirs();
                            // A new path is created and stored for every download, and the intent
                            // reads it back from the map.
                            String path = cache.createPath(key);
                            cache.setPath(key, path);
                            Intent download = new Intent(this, FileDownloader.class);
                            download.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", key);
                            download.putExtra("com.obvavik.peakyblinders.extra.TO_PATH", cache.getPath(key));
                            download.putExtra("com.obvavik.peakyblinders.extra.ACCEPT_HEADER", "audio/*");
                            download.putExtra("com.obvavik.peakyblinders.extra.AUTOPLAY", auto);
                            // FileDownloaderReceiver compares this name with currentFilename to
                            // decide whether the result belongs to the current map.
                            download.putExtra("com.obvavik.peakyblinders.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            download.putExtra("com.obvavik.peakyblinders.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplay != null) {
                                download.putExtra("com.obvavik.peakyblinders.extra.AUTOPLAY_INTENT", autoplay);
                            }
                            // The downloader always receives OVERWRITE false; the overwrite
                            // argument only decides whether the cached shortcut above is skipped.
                            download.putExtra("com.obvavik.peakyblinders.extra.OVERWRITE", false);
                            ArrayList<String> unacceptable = new ArrayList<String>();
                            unacceptable.add("text/html");
                            download.putStringArrayListExtra("com.obvavik.peakyblinders.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                            startService(download);
                            // The key is tracked only after startService, so isPending below is
                            // true only when a download was actually started.
                            trackPendingUrl(key);
                            result = true;
                        }
                    }
                }
                // Only a started download is pending and ends in a terminal broadcast. Otherwise
                // the count and the notification shown above are taken back here.
                if (!isPending(key)) {
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        stopForeground(true);
                    }
                }
            }
            return result;
        }

        /**
         * Returns true once the service is connected and the key is cached with a non-empty path,
         * before any asynchronous deletion has finished. It returns false when offline or when the
         * key is unknown or not cached.
         */
        public final boolean deleteItem(String key) {
            boolean result = false;
            if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached(key)) {
                String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted asynchronously. The callback updates whichever map
                        // is in the cache field when it completes, if any: onDestroy clears it.
                        new FileDeleteTask((success) -> {
                            if (success) {
                                if (cache != null) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                                }
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // When the file is already gone, the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                result = true;
            }
            return result;
        }
    }
