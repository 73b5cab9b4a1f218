/*
 * Holds one in-memory audio cache map as the active one and shares maps by file name through a
 * static map. Loading, saving, downloading and cross-cache updates run in other services started
 * by intents. Four inner receivers consume those services' local broadcasts and pass the results
 * to the app as its own broadcasts. In a download, download() marks the item QUEUED, enters
 * foreground, starts the downloader, and records the URL in pendingDownloads and activeDownloads.
 * The receivers then update status, and when the counter returns to 0 they save if anything
 * changed and leave foreground. onCreate must run before anything that broadcasts, because it
 * creates localBroadcastManager and registers the receivers.
 */
package com.cyrevik.shuraim;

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

/**
 * Service that owns the current AudioCacheMap (the one named by currentFile). It hands saving,
 * loading and downloading to other services and relays their results to the app as local
 * broadcasts under "com.cyrevik.shuraim.AudioCache.broadcast.*".
 */
public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Name of the active cache file; empty until selectCache assigns it. download() stamps it into
     * each downloader intent so results can be matched back, and SAVE_CACHE and LOAD_CACHE fall
     * back to it when no name is given.
     */
    String currentFile = "";
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URLs started here or reported as downloading; created lazily and reset to null once emptied,
     * which is why isDownloading checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() and not yet finished, cancelled or failed; each decrement
     * clamps at 0, and reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds. saveStartTime is taken when a save is dispatched and copied into
     * lastSaveTime only when that save is confirmed.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    /**
     * Name whose save or load is in flight, or empty when idle; a second request for the same name
     * is dropped until a receiver clears it.
     */
    private String savingFile, loadingFile;
    /**
     * When non-empty, this name is loaded as soon as the in-flight save ends, whether it
     * succeeded, was cancelled or failed.
     */
    private String queuedFile = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Declared before cache because field initializers run in textual order; the map created just
     * below receives this listener, and it would get null if the declaration moved below. It turns
     * AudioCacheMap delete results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fileUrl, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileUrl, filePath);
            } else {
                broadcastErrorWithMessage(fileUrl, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * statusListener is declared further down and is still null when this initializer runs, so
     * onCreate and selectCache attach it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheEventListener.StatusListener listener;

    /**
     * Static, so maps outlive this service instance; startSave registers the active map here under
     * its file name just before starting the saver, which is given only the name.
     */
    private static Map<String, AudioCacheMap> caches;

    //להשתמש רק בזהירות לפני שת=חליף מצב ושמירה
    //במקרה זה עדיף להשתמש בnull כדי שתתבצע טעינה מקובץ
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;
        if (cache != null) caches.put(filename, cache);
        else caches.remove(filename);
    }

    /**
     * Returns null for an empty name, before the first putCache, or for an unknown name;
     * selectCache takes null as the signal to create an empty map and load it from file.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;
        return caches != null ? caches.get(filename) : null;
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name, in a preferences
     * file named after this class; an empty name always yields false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0)
            return false;
        SharedPreferences shared = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        return shared != null ? shared.getBoolean("notfound_" + filename, false) : false;
    }

    /**
     * The flag lives in SharedPreferences, so it survives restarts; apply() commits it to memory
     * at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences shared = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (shared == null) return;
        SharedPreferences.Editor ed = shared.edit();
        if (ed == null) return;
        ed.putBoolean("notfound_" + filename, true);
        ed.apply();
    }

    /**
     * Runs in onDestroy and whenever activeDownloads drops back to 0, so a batch of downloads is
     * saved once at its end rather than after each item.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * lastChangeTime is set by every status change and every accepted load. lastSaveTime is set,
     * to the time that save started, only when the saver reports SAVED for savingFile. For
     * example, a change at 1000 ms and a save started at 1200 ms give false once confirmed; a
     * change at 1300 ms, before or after the confirmation, gives true again.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates in FileDownloaderReceiver change the same ongoing
     * notification; it uses the "audio_cache" channel that onCreate creates on Android O and
     * later.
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
     * Set semantics make repeated adds harmless, for example the add in download() followed by the
     * one on the downloader's DOWNLOADING broadcast.
     */
    private void addPending(String fileUrl) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileUrl);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADING, DELETED and ALREADY_IN_CACHE
     * broadcasts, so a receiver can read them alike.
     */
    final void broadcastDownloaded(String fileUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.shuraim.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.shuraim.extra.FROM_URI", fileUrl);
        intent.putExtra("com.cyrevik.shuraim.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.shuraim.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.shuraim.extra.FROM_URI", fileUrl);
        intent.putExtra("com.cyrevik.shuraim.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so listeners cannot tell which file failed;
     * broadcastErrorWithMessage is the variant that names one.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.shuraim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.shuraim.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorWithMessage(String fileUrl, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.shuraim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.shuraim.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyrevik.shuraim.extra.FILE", fileUrl);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.shuraim.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.shuraim.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.shuraim.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.shuraim.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the active map, even when filename is not currentFile.
     */
    final void save(String filename) {
        startSave(filename, cache);
    }

    /**
     * Skips a null or empty name, a null map, or a name already being saved; a repeat save of the
     * same file while one is in flight is dropped, not queued. The map is registered under the
     * name before the saver starts. ContextCompat.startForegroundService uses
     * startForegroundService on Android O and later and startService below that.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.cyrevik.shuraim.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With a map already in memory, it reattaches this service's listeners. If initCurrentFileName
     * is true, the previously active map's entries are merged into it; for example, with active
     * map A and stored map B, B.mergeFrom(A) runs and B becomes active. Otherwise, it creates an
     * empty map, makes it active and registers it, then starts a load. currentFile is assigned
     * last in both cases.
     */
    final void selectCache(String filename, boolean initCurrentFileName) {
        // a cache that is not in memory yet starts empty and is loaded from its file
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // The new empty map replaces the active one without any merge; entries arrive only
            // when the loader reports LOADED and the receiver calls selectCache again.
            this.cache = cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            load(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (initCurrentFileName) {
                // After onDestroy this.cache is null, so nothing is merged.
                if (this.cache != null)
                    if (cache != this.cache) cache.mergeFrom(this.cache);
                this.cache = cache;
            } else {
                this.cache = cache;
            }
        }
        currentFile = filename;
    }

    /**
     * Skips an empty name or the name already loading. loadingFile is cleared by the loader
     * receiver on CANCELLED, and on LOADED, FILE_NOT_FOUND or ERROR when not in merge mode.
     */
    final void load(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cyrevik.shuraim.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // A direct load satisfies a queued request for the same name, so the post-save step will
        // not load it twice.
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Returns true if the URL is already pending, is cached with its file present, or a download
     * was started. It returns false when there is no active map, the URL is empty, or there is no
     * connection. With overwrite true, the cache check is skipped. A cached entry whose file is
     * missing falls through to a fresh download.
     */
    public boolean download(String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fileUrl))
            return true;
        if (cache == null || fileUrl == null || fileUrl.length() <= 0) return false;
        if (!overwrite && cache.isCached(fileUrl)) {
            String path = cache.getPath(fileUrl);
            File f = new File(path);
            if (f.exists()) {
                // The existing file is reused: the item is set READY and ALREADY_IN_CACHE is
                // broadcast, without touching the counter or entering foreground.
                cache.setStatus(fileUrl, CacheItem.Status.READY);
                Intent alreadyInCache = new Intent();
                alreadyInCache.setAction("com.cyrevik.shuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCache.putExtra("com.cyrevik.shuraim.extra.FROM_URI", fileUrl);
                alreadyInCache.putExtra("com.cyrevik.shuraim.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(alreadyInCache);
                return true;
            }
        }
        if (!ConnectivityUtil.isConnected()) return false;
        // Starts with empty text; PROGRESS broadcasts later fill in the file name and the progress
        // bar.
        Notification notification=getNotificationBuilder()
                .setContentText("").build();
        // Counted only for a download that starts: the counter pairs with the decrements in the
        // receivers. Foreground mode stops only when it drops back to 0.
        activeDownloads++;
        // Each started download calls startForeground with the same id, so there is only ever one
        // notification whatever the count.
        startForeground(R.id.audio_download_notification,notification);
        cache.setStatus(fileUrl, CacheItem.Status.QUEUED);
        // Creates the cache folder, so the folder for the target path exists before the downloader
        // is started; the result of mkdirs is not checked.
        File folder = new File(cache.getDirectory());
        folder.mkdirs();
        String tempPath = cache.getTempPath(fileUrl);
        cache.setTempPath(fileUrl, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.cyrevik.shuraim.extra.FROM_URI", fileUrl);
        // The downloader is given the final path; the temp path is only recorded on the cache item
        // above.
        intent.putExtra("com.cyrevik.shuraim.extra.TO_PATH", cache.getPath(fileUrl));
        intent.putExtra("com.cyrevik.shuraim.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cyrevik.shuraim.extra.AUTOPLAY", autoplay);
        // Comes back on every downloader broadcast; FileDownloaderReceiver compares it with
        // currentFile to decide whether the result belongs to the active map or must go to the
        // updater.
        intent.putExtra("com.cyrevik.shuraim.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.cyrevik.shuraim.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.cyrevik.shuraim.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader always receives false here; the overwrite parameter acts only on the
        // cache check earlier in this method.
        intent.putExtra("com.cyrevik.shuraim.extra.OVERWRITE", false);
        ArrayList<String> values = new ArrayList<>();
        values.add("text/html");
        intent.putStringArrayListExtra("com.cyrevik.shuraim.extra.UNACCEPTABLE_MIME_TYPES", values);
        startService(intent);
        // Added after the service is started; from here on, isDownloading returns true, so repeat
        // calls for this URL return early.
        addPending(fileUrl);
        return true;
    }

    /**
     * These delegates return false, an empty path or CacheItem.empty() when there is no active
     * map, as after onDestroy, instead of throwing.
     */
    public boolean isCached(String fileUrl) {
        return cache != null ? cache.isCached(fileUrl) : false;
    }

    public boolean isAvailable(String fileUrl) {
        return cache != null ? cache.isAvailable(fileUrl) : false;
    }

    public void setStatus(String fileUrl, CacheItem.Status status) {
        if (cache != null) cache.setStatus(fileUrl, status);
    }

    public void setDownloaded(String fileUrl, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fileUrl, downloaded);
    }

    public CacheItem getItem(String fileUrl) {
        return cache != null ? cache.getItem(fileUrl) : CacheItem.empty();
    }

    /**
     * The path of a file in the cache folder.
     */
    public String getFilePath(String fileName) {
        // Joins a plain file name, not a URL, onto the static directory that onCreate sets.
        return new File(AudioCacheMap.directory, fileName).getPath();
    }

    public String getPath(String fileUrl) {
        return cache != null ? cache.getPath(fileUrl) : "";
    }

    boolean isDownloading(String fileUrl) {
        return pendingDownloads != null && fileUrl != null && pendingDownloads.contains(fileUrl);
    }

    /**
     * Plain download: cached copies are reused and nothing autoplays.
     */
    public boolean downloadFile(String fileUrl) {

        return download(fileUrl, false, false, null);

    }

    public void setProgress(String fileUrl, int progress) {
        if (cache != null) {
            cache.setProgress(fileUrl, progress);
        }
    }

    /**
     * Acts only when there is an active map, a non-empty URL, a connection and a cached entry, and
     * then returns true whether or not a file was found. An existing file is deleted through
     * FileDeleter, whose callback sets the state and broadcasts DELETED or ERROR. A missing file
     * only resets the entry, with no broadcast.
     */
    public boolean deleteFile(final String fileUrl) {
        if (cache != null && fileUrl != null && fileUrl.length() > 0 && ConnectivityUtil.isConnected() && cache.isCached(fileUrl)) {
            final String path = cache.getPath(fileUrl);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // On success, the entry becomes not downloaded and READY, so a later
                            // download() fetches it again instead of reporting ALREADY_IN_CACHE.
                            if (success) {
                                cache.setDownloaded(fileUrl, false);
                                cache.setStatus(fileUrl, CacheItem.Status.READY);
                                broadcastDeleted(fileUrl, path);
                            } else {
                                broadcastErrorWithMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                    return true;
                } else {
                    cache.setDownloaded(fileUrl, false);
                    cache.setStatus(fileUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the broadcast helpers and receiver registration below depend on
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A static field, so this sets the folder for every AudioCacheMap, including
        // getFilePath's, to audio_cache under the app's external files directory.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so the listeners
        // attached below are never put on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attached here because the field initializer that built cache ran before statusListener
        // existed.
        cache.statusListener = statusListener;
        // Each receiver is registered once; the null checks keep a second onCreate on a live
        // instance from registering twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.shuraim.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyrevik.shuraim.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyrevik.shuraim.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyrevik.shuraim.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.shuraim.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.shuraim.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyrevik.shuraim.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.shuraim.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A save left in flight by an earlier instance is treated as finished, so saves of
                // that name are not blocked.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.shuraim.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyrevik.shuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyrevik.shuraim.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.shuraim.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears loadingFile for the same reason, so loads of any name are accepted again.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.shuraim.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyrevik.shuraim.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.shuraim.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final saveIfChanged, so this instance never
        // handles that save's SAVED broadcast; the map stays in the static caches under its name.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaches the listeners, because the map can stay reachable through the static caches and
        // must not call back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE use currentFile when no name is
     * given, and SAVE_CACHE with ONLY_IF_CHANGED saves only when hasChanged() is true. download's
     * result is discarded, so the sender learns the outcome only from broadcasts. START_NOT_STICKY
     * means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cyrevik.shuraim.AudioCache.action.START")) {

        } else if (action.equals("com.cyrevik.shuraim.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean changedOnly = intent.getBooleanExtra("com.cyrevik.shuraim.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || hasChanged())
                save(filename);
        } else if (action.equals("com.cyrevik.shuraim.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            load(filename);
        } else if (action.equals("com.cyrevik.shuraim.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cyrevik.shuraim.AudioCache.action.DOWNLOAD")) {
            String fileUrl = intent.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyrevik.shuraim.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyrevik.shuraim.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.shuraim.extra.AUTOPLAY_INTENT");
            download(fileUrl, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.cyrevik.shuraim.AudioCache.action.DELETE")) {
            String fileUrl = intent.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI");
            deleteFile(fileUrl);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, for later clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every status change stamps lastChangeTime, which drives hasChanged, then broadcasts
     * STATUS_CHANGE with the status name and key before passing it to listener.
     */
    private CacheEventListener.StatusListener statusListener = new CacheEventListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cyrevik.shuraim.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyrevik.shuraim.extra.STATUS", status.name());
            intent.putExtra("com.cyrevik.shuraim.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * Acts only on broadcasts whose FILENAME matches savingFile, so stale results from an earlier
     * save are ignored. All three outcomes clear savingFile and start any queued load. Only SAVED
     * advances lastSaveTime, so after CANCELLED or ERROR, hasChanged stays true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.shuraim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A change made while the save was in flight stays newer than the save
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.cyrevik.shuraim.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.cyrevik.shuraim.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.cyrevik.shuraim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cyrevik.shuraim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two modes, chosen by MERGE_AND_DELETE. In the normal mode, LOADED is accepted only
     * for currentFile and re-selects it, merging the active map into the loaded one. In merge
     * mode, a file other than currentFile is folded into the active cache and then deleted. Both
     * accepted cases stamp lastChangeTime, so the result counts as unsaved, and both broadcast
     * LOADED.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.shuraim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.shuraim.extra.MERGE_AND_DELETE", false);
                    boolean merged = false;
                    if (mergeAndDelete) {
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                merged = true;
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                // The active map's entries go into the loaded map, which then
                                // becomes active and is registered under currentFile, not under
                                // the loaded name.
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                putCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; that source file is deleted in the background,
                                // and the result is ignored.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    })).execute(path);
                                }
                                // Marks the merged name so isNotFound returns true for it from now
                                // on, and drops its map from the static caches.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) caches.remove(filename);
                            }
                        }
                    } else {
                        // A LOADED result for a name that is no longer current is ignored.
                        if (filename.equals(currentFile)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamps lastChangeTime even when nothing was edited, so the merged or
                        // reloaded map counts as unsaved until its next confirmed save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // In merge mode, loadingFile is left as it is.
                        if (!mergeAndDelete)
                            loadingFile = "";
                    }
                }
            } else if ("com.cyrevik.shuraim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancellation ignores the mode and is matched only against loadingFile.
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.cyrevik.shuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode, a missing source file is only recorded as not found. In normal
                // mode, a matching load ends with a generic ERROR broadcast.
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.shuraim.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.cyrevik.shuraim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // In merge mode, a loader error is dropped without any broadcast.
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.shuraim.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from the updater, which records downloads made for a cache file other than
     * the active one; KEY holds the URL and PATH the target path. SAVED fires any autoplay intent,
     * ignores CanceledException and always broadcasts DOWNLOADED. All three actions release a
     * pending URL and its counter slot, and CANCELLED and ERROR send nothing to the app.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.shuraim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String path = intent.getStringExtra("com.cyrevik.shuraim.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cyrevik.shuraim.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.shuraim.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URL still pending here holds a counter slot. For example, with two
                    // downloads active, the first completion leaves 1 and keeps foreground; the
                    // second gives 0, saves if changed and removes the notification.
                    if (isDownloading(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(filename, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(filename, path);
                    }

                }
            } else if ("com.cyrevik.shuraim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    if (isDownloading(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyrevik.shuraim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.shuraim.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    if (isDownloading(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results count for the active map when their AUDIO_CACHE_FILENAME equals currentFile. Results
     * tagged with another cache file are applied here only if the active map already has the URL.
     * A finished download tagged with another file is also passed to the updater for that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.cyrevik.shuraim.extra.AUDIO_CACHE_FILENAME");
            // downloads started for another cache file are only handled here if this cache knows the url
            boolean current = cacheFilename != null && cacheFilename.equals(currentFile);
            // A DOWNLOADING report marks the URL pending even when this instance did not start it,
            // so later results for it release a counter slot.
            if ("com.cyrevik.shuraim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (current || cache.isAvailable(fileUrl))) {
                    String path = intent.getStringExtra("com.cyrevik.shuraim.extra.TO_PATH");
                    cache.setStatus(fileUrl, CacheItem.Status.DOWNLOADING);
                    addPending(fileUrl);
                    Intent downloading = new Intent();
                    downloading.setAction("com.cyrevik.shuraim.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.cyrevik.shuraim.extra.FROM_URI", fileUrl);
                    downloading.putExtra("com.cyrevik.shuraim.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }
            // This starts a new if rather than an else-if, but the actions are distinct strings,
            // so at most one branch handles a broadcast.
            if ("com.cyrevik.shuraim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (current || cache.isAvailable(fileUrl)) {
                        String path = intent.getStringExtra("com.cyrevik.shuraim.extra.TO_PATH");
                        cache.setDownloaded(fileUrl, true);
                        cache.setStatus(fileUrl, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cyrevik.shuraim.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.shuraim.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed below, because isDownloading reads
                        // pendingDownloads; a result for currentFile counts as active even when
                        // the URL was not pending.
                        boolean isActive = current || isDownloading(fileUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fileUrl, path);
                        if (isActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!current)
                    {
                        String path = intent.getStringExtra("com.cyrevik.shuraim.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && fileUrl != null && fileUrl.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.cyrevik.shuraim.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.cyrevik.shuraim.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.cyrevik.shuraim.extra.KEY", fileUrl);
                            updaterIntent.putExtra("com.cyrevik.shuraim.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.cyrevik.shuraim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows the last path segment as the notification text, for example "a.mp3" from
                // ".../audio_cache/a.mp3". A path without separators is shown whole. Missing byte
                // counts default to 0.
                String fileUrl = intent.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (current || cache.isAvailable(fileUrl))) {
                    long total = intent.getLongExtra("com.cyrevik.shuraim.extra.TOTAL_BYTES", 0);
                    long progress = intent.getLongExtra("com.cyrevik.shuraim.extra.PROGRESS_BYTES", 0);
                    String path = intent.getStringExtra("com.cyrevik.shuraim.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) fileName = path.substring(index + 1);
                        else fileName = path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                    // Notifying with the startForeground id updates the foreground notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            } else if ("com.cyrevik.shuraim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (current || cache.isAvailable(fileUrl))) {
                    // A cancelled URL becomes CANCELLED. Only an active download gives back its
                    // counter slot, and the last one saves if changed and leaves foreground.
                    cache.setStatus(fileUrl, CacheItem.Status.CANCELLED);
                    boolean isActive = current || isDownloading(fileUrl);
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyrevik.shuraim.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (current || cache.isAvailable(fileUrl))) {
                    // A downloader message is passed on with the URL when present; otherwise the
                    // generic ERROR without a file name is sent.
                    cache.setStatus(fileUrl, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.cyrevik.shuraim.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorWithMessage(fileUrl, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean isActive = current || isDownloading(fileUrl);
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
