/*
 * Android service that tracks downloaded audio for one named cache file at a time, held as an
 * AudioCacheMap keyed by URL, and drives separate loader, saver, downloader and updater services
 * through intents. Those services answer with local broadcasts, which the receivers registered in
 * onCreate handle by updating currentMap, the loadingFile, savingFile and nextFile markers, the
 * pending download set and the active download count, before re-broadcasting AudioCache events.
 * The static caches registry passes maps by filename: the saver intent carries only a name, and
 * loaded maps are read back from the registry. Each download puts the service in the foreground,
 * and when the active count falls back to zero, unsaved changes are saved and the foreground state
 * ends.
 */
package com.pridetia.germanyradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoadTask {
    /**
     * Shared by every instance and created on the first putCache; until then getCache returns
     * null. Entries outlive this service, because onDestroy does not clear them.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * A null or empty key is ignored, and a null cache removes the entry, so putCache(name, null)
     * is how an entry is dropped. This matters because ConcurrentHashMap rejects null values.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (cache != null) {
            caches.put(key, cache);
        } else {
            caches.remove(key);
        }
    }
    /**
     * Returns null for a null or empty key, before any putCache, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        if (caches == null) {
            return null;
        }
        return caches.get(key);
    }
    /**
     * Starts a save of currentMap under currentFile only when a change is newer than the last
     * confirmed save. With currentFile empty, or a save of that file already running, startSaver
     * returns without saving.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, currentMap);
        }
    }
    /**
     * Records the key in private preferences as "notfound_" plus the key; preloadFile reads this
     * flag and then never asks the loader for that key again. apply() writes in the background, so
     * the call does not block.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() == 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putBoolean("notfound_" + key, true);
        edit.apply();
    }
    /**
     * Optional second receiver of status changes, called by statusBroadcaster after its local
     * broadcast; while null, only the broadcast is sent.
     */
    private CacheLoadTask.StatusListener statusListener;
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }
    /**
     * Set in onCreate. Every receiver registration and every send in this class goes through it,
     * so all these events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Null or empty names and a null map are ignored. A name equal to savingFile is dropped rather
     * than queued, so a second save of "a" while "a" is still being written returns here.
     * savingFile is cleared only when the saver answers SAVED, CANCELLED or ERROR for that name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is first registered under that name in
        // the static registry.
        putCache(filename, map);
        intent.putExtra("com.pridetia.germanyradio.extra.FILENAME", filename);
        savingFile = filename;
        // On Android O and later a service started this way must call startForeground soon after;
        // on older versions ContextCompat uses a plain startService.
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * An empty string means no cache file has been selected. Download intents are stamped with
     * this value, and the receivers compare incoming filenames against it.
     */
    private String currentFile = "";
    /**
     * With no map held for the filename, an empty placeholder (or, with mergeCurrent, the current
     * map) becomes current at once and a load is started. The LOADED reply later calls this again with mergeCurrent, so whatever was put
     * into the placeholder is passed to merge.
     */
    private void selectCache(String filename, boolean mergeCurrent) {
        // A miss means the file has not been loaded in this process yet, or was removed from the
        // registry after a merge.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // Without merging, or with no current map, a fresh empty map replaces the current one.
            // With merging, the current map itself becomes the placeholder, so its items survive
            // until the loaded map arrives.
            if (!mergeCurrent || currentMap == null) {
                currentMap = new AudioCacheMap(deleteListener);
            }
            currentMap.statusListener = statusBroadcaster;
            putCache(filename, currentMap);
            // The placeholder is registered before the load starts. The LOADED reply is accepted
            // only if this name is still currentFile when it arrives.
            startLoader(filename);
        } else {
            // A map taken from the registry gets this service's listeners, so its deletions and
            // status changes are reported through this service's broadcasts.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusBroadcaster;
            if (mergeCurrent && currentMap != null) {
                // On the LOADED path the registry may still hold the placeholder itself; merging a
                // map into itself is skipped.
                if (cache != currentMap) {
                    cache.merge(currentMap);
                }
            }
            currentMap = cache;
        }
        // Set in both branches, after the map is chosen, so any reply that arrives later is
        // matched against the newly selected file.
        currentFile = filename;
    }
    /**
     * Millisecond timestamps. Status changes and completed loads set lastChangeTime, and a
     * confirmed save sets lastSaveTime. For example, a change at 5000 after a save at 4000 counts
     * as unsaved, while a save confirmed at 6000 makes it saved again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Null until onCreate, empty while idle, otherwise the name currently being written by the
     * saver.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Replies whose filename is not savingFile are stale and ignored. Each accepted reply clears
     * savingFile so later saves can start, and then starts the load for nextFile if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.germanyradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save counts as done at the moment the reply arrives, so any change
                    // stamped before this moment is treated as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.pridetia.germanyradio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.pridetia.germanyradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.pridetia.germanyradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }
    private String loadingFile;
    private String nextFile = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles two kinds of loader replies: ordinary loads for the selected file, and loads flagged
     * MERGE_AND_DELETE, which preloadFile starts to fold another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.germanyradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path. A map loaded for another file takes over as the current map
                    // under currentFile and receives the current items through merge. The source
                    // file is then deleted, flagged not found and dropped from the registry. For
                    // example, with "b" selected, a preload of "a" leaves a's map holding b's
                    // items, registered as "b", with file "a" gone.
                    if (intent.getBooleanExtra("com.pridetia.germanyradio.extra.MERGE_AND_DELETE", false)) {
                        boolean found = false;
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusBroadcaster;
                                if (cache != currentMap && currentMap != null) {
                                    cache.merge(currentMap);
                                }
                                currentMap = cache;
                                // Registered under the current file name, so the next save of
                                // currentFile writes the merged map.
                                putCache(currentFile, currentMap);
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is not reported; the empty callback
                                    // ignores it.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagged so preloadFile does not request this file again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                found = true;
                            }
                        }
                        // Nothing is stamped or broadcast when the file is the selected one or the
                        // registry held no map for it.
                        if (found) {
                            // Marks the merge as unsaved, so the next saveIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // A reply for a file that is no longer selected is ignored, and
                        // loadingFile keeps its value.
                        if (filename.equals(currentFile)) {
                            // The registry now holds the loaded map, so selectCache takes it and
                            // merges in whatever the placeholder collected meanwhile.
                            selectCache(filename, true);
                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.pridetia.germanyradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.pridetia.germanyradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.FILENAME");
                // A missing file during a preload only sets the not-found flag and sends no error;
                // for an ordinary load, the error is sent only if the name matches loadingFile.
                if (intent.getBooleanExtra("com.pridetia.germanyradio.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.pridetia.germanyradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.FILENAME");
                // Errors during preloads send nothing.
                if (!intent.getBooleanExtra("com.pridetia.germanyradio.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Requesting the name already in loadingFile does nothing. A new name overwrites loadingFile,
     * so CANCELLED and ERROR replies for the earlier name no longer match, while LOADED is matched
     * against currentFile instead.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.pridetia.germanyradio.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }
    /**
     * Always writes currentMap, even when key differs from currentFile: a SAVE_CACHE intent naming
     * "x" saves the current map as "x".
     */
    private void saveFile(String key) {
        startSaver(key, currentMap);
    }
    /**
     * URLs whose downloads this service started and has not yet seen finish. It is null when
     * empty, and it is checked before activeDownloads is decremented for a reply.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Rises by one on each download call and is lowered by completion replies or by early returns
     * in download. Values below zero are reset to zero. The foreground notification is removed
     * when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so progress updates change the same notification. The "audio_cache"
     * channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }
    /**
     * ArraySet ignores duplicates, so the same URL is held only once.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }
    /**
     * Every status change counts as an unsaved change, so a status update alone is enough for
     * saveIfChanged to write the map.
     */
    private CacheLoadTask.StatusListener statusBroadcaster = new CacheLoadTask.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pridetia.germanyradio.extra.STATUS", state.name());
            intent.putExtra("com.pridetia.germanyradio.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, state);
            }
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this same service instance.
        return new ServiceBinder<>(this);
    }
    /**
     * Reports deletions made by the map itself as DELETED, or as an ERROR whose message names the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String from, String path, boolean success) {
            if (success) {
                broadcastDeleted(from, path);
            } else {
                broadcastFileError(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created when the instance is constructed and set to null in onDestroy; public methods check
     * for null and fall back to empty results.
     */
    AudioCacheMap currentMap = new AudioCacheMap(deleteListener);
    private AudioCacheUpdaterReceiver updaterReceiver;
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low importance and disabled lights,
        // vibration and badge keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY instance is replaced, so listeners are never attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(deleteListener);
        }
        currentMap.statusListener = statusBroadcaster;
        // Each receiver is created and registered only once, and the matching marker is reset when
        // it is registered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pridetia.germanyradio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pridetia.germanyradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pridetia.germanyradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pridetia.germanyradio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pridetia.germanyradio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pridetia.germanyradio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pridetia.germanyradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pridetia.germanyradio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pridetia.germanyradio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pridetia.germanyradio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pridetia.germanyradio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no reply to that save is handled
        // here. savingFile is cleared first, so an earlier save still running does not block
        // saveIfChanged.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            // The map may still sit in the static registry, so its callbacks into this dying
            // service are detached.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START action only makes sure the service is running. START_NOT_STICKY means the
        // system does not restart the service after killing it.
        String intentAction = intent.getAction();
        if (intentAction.equals("com.pridetia.germanyradio.AudioCache.action.START")) {
        } else if (intentAction.equals("com.pridetia.germanyradio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.FILENAME");
            // A missing or empty name falls back to currentFile; if both are empty, startSaver and
            // startLoader ignore the request.
            if ((filename == null || filename.length() == 0) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // confirmed save.
            if (intent.getBooleanExtra("com.pridetia.germanyradio.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveFile(filename);
                }
            } else {
                saveFile(filename);
            }
        } else if (intentAction.equals("com.pridetia.germanyradio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (intentAction.equals("com.pridetia.germanyradio.AudioCache.action.SET_ITEM")) {
        } else if (intentAction.equals("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT may be absent, in which case null is passed and no autoplay intent
            // is forwarded.
            download(intent.getStringExtra("com.pridetia.germanyradio.extra.FROM_URI"), intent.getBooleanExtra("com.pridetia.germanyradio.extra.OVERWRITE", false), intent.getBooleanExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT"));
        } else if (intentAction.equals("com.pridetia.germanyradio.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.pridetia.germanyradio.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }
    /**
     * Returns an empty string when no map is held; otherwise the map decides the path.
     */
    public final String getFilePath(String url) {
        if (currentMap != null) {
            return currentMap.getPath(url);
        }
        return "";
    }
    /**
     * isCurrent is true when the download was stamped with the selected cache file. Other
     * downloads are handled only if currentMap tracks their URL. A finished download for another
     * cache file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String filename = intent.getStringExtra("com.pridetia.germanyradio.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                isCurrent = true;
            }
            if ("com.pridetia.germanyradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.pridetia.germanyradio.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || currentMap.contains(from))) {
                    String to = intent.getStringExtra("com.pridetia.germanyradio.extra.TO_PATH");
                    // Tracked downloads are added to the pending set here too, so later replies
                    // for them lower activeDownloads.
                    currentMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(from);
                    AudioCacheService.this.broadcastDownloading(from, to);
                }
            } else if ("com.pridetia.germanyradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.pridetia.germanyradio.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.contains(from)) {
                        String to = intent.getStringExtra("com.pridetia.germanyradio.extra.TO_PATH");
                        currentMap.setInCache(from, true);
                        currentMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL leaves the pending set, because isPending would be
                        // false afterwards.
                        boolean onDownloadedCall = isCurrent || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from, to);
                        if (onDownloadedCall) {
                            // With two downloads running, the first reply leaves one and the
                            // service stays in the foreground; the second reaches zero, saves any
                            // changes and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // When the download belonged to another cache file, its result is sent to
                    // AudioCacheUpdater with all original extras plus the cache filename, key and
                    // path. That service answers through AudioCacheUpdaterReceiver. A URL also
                    // tracked in currentMap gets both treatments.
                    if (!isCurrent) { // download for another cache file
                        String to = intent.getStringExtra("com.pridetia.germanyradio.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent updaterIntent = new Intent("com.pridetia.germanyradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.pridetia.germanyradio.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.pridetia.germanyradio.extra.KEY", from);
                            updaterIntent.putExtra("com.pridetia.germanyradio.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.pridetia.germanyradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.pridetia.germanyradio.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || currentMap.contains(from))) {
                    // setProgress takes ints, so the byte counts are cast; they stay exact up to
                    // Integer.MAX_VALUE bytes. Missing extras read as 0.
                    long downloaded = intent.getLongExtra("com.pridetia.germanyradio.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.pridetia.germanyradio.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.pridetia.germanyradio.extra.TO_PATH");
                    String text = "";
                    if (path != null) {
                        text = path;
                        // Shows only the file name: "/data/files/song.mp3" becomes "song.mp3". A
                        // backslash is used only when no slash is found, and a path with neither
                        // is shown whole.
                        int slash = text.lastIndexOf('/');
                        if (slash < 0) {
                            slash = text.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            text = text.substring(slash + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int)total, (int)downloaded, false)
                        .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.pridetia.germanyradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.pridetia.germanyradio.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.contains(from)) {
                        currentMap.setStatus(from, CacheItem.CacheState.CANCELLED);
                    }
                    // Status is set for any tracked URL, but the count drops only for downloads
                    // this service started or stamped with the current file.
                    if (isCurrent || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.pridetia.germanyradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.pridetia.germanyradio.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.contains(from)) {
                        currentMap.setStatus(from, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            AudioCacheService.this.broadcastFileError(from, message);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                    if (isCurrent || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns true when the URL is already pending, with no count change; when it is cached and
     * its file still exists, with the count restored; or when the downloader was started, with the
     * count held until a reply. Returns false for a null map, an empty URL or disabled caching.
     * Foreground is entered before any of these checks.
     */
    public final boolean download(String what, boolean force, boolean autoplay, PendingIntent intent) {
        if (isPending(what)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (currentMap != null) {
            if (what != null && what.length() > 0) {
                if (!force && currentMap.isInCache(what)) {
                    String downloadedPath = currentMap.getPath(what);
                    if (new File(downloadedPath).exists()) {
                        currentMap.setStatus(what, CacheItem.CacheState.READY);
                        Intent alreadyDownloadedIntent = new Intent();
                        alreadyDownloadedIntent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyDownloadedIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", what);
                        alreadyDownloadedIntent.putExtra("com.pridetia.germanyradio.extra.TO_PATH", downloadedPath);
                        broadcastManager.sendBroadcast(alreadyDownloadedIntent);
                        // Undoes this call's increment; the foreground ends only if no other
                        // download is active.
                        if (--activeDownloads == 0) {
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                if (CacheSettings.isCacheEnabled()) {
                    currentMap.setStatus(what, CacheItem.CacheState.QUEUED);
                    File downloadPath = new File(currentMap.getDirectory());
                    downloadPath.mkdirs();
                    // The name is stored in the map first, and TO_PATH is then read back from the
                    // map with getPath.
                    String filename = currentMap.createFilename(what);
                    currentMap.setFilename(what, filename);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", what);
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.TO_PATH", currentMap.getPath(what));
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", autoplay);
                    // Stamps the cache file that was selected when the download started, so
                    // replies can be matched even after another file is selected.
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", intent);
                    }
                    // force only skips the already-cached check above; the downloader always
                    // receives OVERWRITE false.
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.pridetia.germanyradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(downloadIntent);
                    // Recorded after the start, so a repeat call before any reply returns early at
                    // isPending.
                    addPendingDownload(what);
                    return true;
                }
            }
        }
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }
    public final void setProgress(String from, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(from, progress);
        }
    }
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }
    /**
     * Only items in QUEUED or DOWNLOADING state get a cancel request; the outcome arrives later as
     * a FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String url) {
        if (currentMap == null) {
            return;
        }
        if (url == null || url.length() == 0) {
            return;
        }
        CacheItem.CacheState state = currentMap.getStatus(url);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.pridetia.germanyradio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", url);
        intent.putExtra("com.pridetia.germanyradio.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.pridetia.germanyradio.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
    }
    /**
     * Returns true whenever caching is enabled and the URL is cached, even if the background
     * delete fails later. The callback holds the map that was current at the call, so it updates
     * that map even if another file has been selected since. A file already missing is marked not
     * cached at once. An empty path changes nothing but still returns true.
     */
    public final boolean deleteCachedFile(final String url) {
        if (currentMap == null) {
            return false;
        }
        if (url == null || url.length() == 0) {
            return false;
        }
        boolean result = false;
        if (CacheSettings.isCacheEnabled() && currentMap.isInCache(url)) {
            final String path = currentMap.getPath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    final AudioCacheMap map = currentMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                map.setInCache(url, false);
                                map.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    currentMap.setInCache(url, false);
                    currentMap.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }
    public final CacheItem getItem(String what) {
        if (currentMap != null) {
            return currentMap.getItem(what);
        }
        // Without a map, an empty item is returned instead of null.
        return CacheItem.empty();
    }
    public final boolean isTracked(String url) {
        if (currentMap != null) {
            return currentMap.contains(url);
        }
        return false;
    }
    public final boolean isInCache(String url) {
        if (currentMap != null) {
            return currentMap.isInCache(url);
        }
        return false;
    }
    /**
     * Selecting the current file does nothing. With no file selected yet, the current map is
     * merged into the new selection, so items tracked before any file was chosen are kept.
     * Otherwise the old file is registered and saved, and the new one is selected without merging.
     */
    public final void selectFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (currentMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                selectCache(filename, true);
            } else {
                putCache(currentFile, currentMap);
                saveFile(currentFile);
                selectCache(filename, false);
            }
        } else {
            selectCache(filename, false);
        }
    }
    /**
     * Skips keys flagged as not found and the selected file. The loader is started directly,
     * bypassing startLoader and loadingFile, and the MERGE_AND_DELETE flag routes its reply to the
     * merge path of AudioCacheLoaderReceiver.
     */
    public final void preloadFile(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound && !key.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pridetia.germanyradio.extra.FILENAME", key);
                intent.putExtra("com.pridetia.germanyradio.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    public final void setInCache(String url, boolean success) {
        if (currentMap != null) {
            currentMap.setInCache(url, success);
        }
    }
    /**
     * Handles replies from AudioCacheUpdater. For pending keys, a reply ends the download the same
     * way as in FileDownloaderReceiver. For any other key, only a SAVED reply is passed on as
     * DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.germanyradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.germanyradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pridetia.germanyradio.extra.PATH");
                    if (intent.getBooleanExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(key)) {
                        // isPending returned true, so pendingDownloads is not null here.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.pridetia.germanyradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.germanyradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.pridetia.germanyradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.germanyradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Every broadcast below is local and carries CATEGORY_DEFAULT, matching the category the
     * filters in this class require.
     */
    final void broadcastDownloaded(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", from);
        intent.putExtra("com.pridetia.germanyradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", from);
        intent.putExtra("com.pridetia.germanyradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastFileError(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pridetia.germanyradio.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Uses the same ERROR action as broadcastFileError; receivers can tell the two apart by the
     * empty FILE extra and the missing ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.germanyradio.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", from);
        intent.putExtra("com.pridetia.germanyradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a selected file has loaded and after a preloaded file has been merged; in both
     * cases key is the name of the file that was read.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.germanyradio.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.germanyradio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.germanyradio.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }
}
