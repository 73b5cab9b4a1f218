/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a serialized playlist from
 * app-private storage and can reject it as stale, EXPAND rebuilds the current playlist with tracks
 * from four string-array resources, and SAVE writes the current playlist to a file. The loaded or
 * expanded playlist is held in a static field shared by all callers. Each job's progress is kept
 * as a status both in a field and in private shared preferences, so the static query methods can
 * read it without the service. Results go out as local broadcasts. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the running serializer or builder, which the worker
 * checks after each step.
 */
package com.cyrevik.shuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23451_PlaylistManager extends IntentService
{

    public Audio23451_PlaylistManager()
    {
        super("Audio23451_PlaylistManager");
        // The in-memory status starts UNKNOWN, but the preferences keep whatever the last instance
        // wrote until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for the given file with a max age of 0, so the file is accepted
     * however old its timestamp is; callers start the service with this intent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.cyrevik.shuraim.Audio23451.PlaylistManager.action.LOAD", null, context, Audio23451_PlaylistManager.class);
        intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the serializer finished without cancel or error and the file
     * passes the age check; on success it records FRESH and notifies AudioService before
     * returning. A null result after a cancel or a serializer error leaves the status as the
     * caller set it, while staleness and I/O failures record STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand and onDestroy can mark it cancelled
        // while the load runs.
        playlistFile = new Playlist.Serializer();
        if (playlistFile == null)
        {
            return playlist;
        }
        PlaylistStatus failure;
        try
        {
            // Captures the current time before loading; subtracting the file timestamp later gives
            // the age. Example: with a max age of one day (86,400,000 ms), a timestamp 25 hours
            // old gives an age of 90,000,000, so the result is STALE; a timestamp in the future
            // gives a negative age, which is also STALE.
            long age = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            if (playlistFile.isCancelled() || playlistFile.state == Playlist.Serializer.State.ERROR)
            {
                return playlist;
            }
            age -= playlistFile.timestamp;
            // A non-positive max age disables the staleness check
            if (maxAge > 0L && (age < 0L || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must stay ahead of
            // the general one for a missing file to be reported as NOT_FOUND.
            failure = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failure);
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context with no running
     * service; an absent key yields UNKNOWN. Within this class the stored value is only ever
     * written as an enum name, which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.cyrevik.shuraim.Audio23451.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return PlaylistStatus.UNKNOWN;
        }
    }

    public static String getActionPrefix()
    {
        return "com.cyrevik.shuraim.Audio23451.PlaylistManager.";
    }

    /**
     * The static playlist is shared by every service instance and every caller. Successful LOAD
     * and EXPAND jobs replace it, and SAVE writes whatever is here.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a buffered data stream to a private file, replacing any existing
     * content, then records SAVED and broadcasts PLAYLIST_SAVED with the file name. A null
     * playlist, a null or empty name, or any I/O error while opening, writing or closing falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so cancel handling can see it; onDestroy leaves it alone while the
            // status is SAVING.
            playlistFile = new Playlist.Serializer(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.state = Playlist.Serializer.State.SAVING;
                DataOutputStream dataoutputstream = null;
                try
                {
                    dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                    playlistFile.write(dataoutputstream);
                    playlistFile.state = Playlist.Serializer.State.DONE;
                }
                catch (IOException ioexception)
                {
                    playlistFile.state = Playlist.Serializer.State.ERROR;
                    // Rethrown after marking the serializer ERROR, so SAVED is not recorded and
                    // the outer catch ends the save in ERROR_SAVING.
                    throw ioexception;
                }
                finally
                {
                    // The stream is closed even when writing fails; close flushes it first and
                    // closes the file even when that flush fails. An IOException then reaches
                    // the outer catch.
                    if (dataoutputstream != null)
                    {
                        dataoutputstream.close();
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME", fileName);
                broadcasts.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so getStatus reads the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.cyrevik.shuraim.Audio23451.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failure status first; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcasts.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean hasPlaylist(ContextWrapper contextwrapper)
    {
        return currentPlaylist != null;
    }

    static boolean isSaved(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.SAVED;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, and every job
        // sends its results through these app-local broadcasts.
        broadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If the service is destroyed while a job is active, a loading serializer is marked
        // cancelled, but one belonging to a save in progress (status SAVING) keeps its state; a
        // pending or running builder is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.Serializer.State.LOADING || playlistFile.state == Playlist.Serializer.State.SAVING))
        {
            playlistFile.state = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.cyrevik.shuraim.Audio23451.PlaylistManager.action.LOAD".equals(action))
        {
            // Set before the file name is validated so status queries report LOADING for the whole
            // job.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME");
            // A missing max age falls back to one day.
            long maxAge = intent.getLongExtra("com.cyrevik.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked after the load and wins over its result, so even a loaded
            // playlist is not made current; CANCELLED_LOADING is broadcast instead.
            if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loaded = new Intent();
                    loaded.setAction("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    loaded.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME", fileName);
                    loaded.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcasts.sendBroadcast(loaded);
                }
                return;
            } else
            {
                // Reports the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                intent = new Intent();
                intent.setAction("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME", fileName);
                broadcasts.sendBroadcast(intent);
                return;
            }
        }
        if ("com.cyrevik.shuraim.Audio23451.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static playlist as it is at this moment; without one it ends
            // in ERROR_EXPANDING and an error broadcast with no ids.
            Playlist original = currentPlaylist;
            if (original != null)
            {
                String playlistId = original.id;
                // Each resource id defaults to 0 when its extra is absent, so a request must
                // supply all four arrays.
                int filesResId = intent.getIntExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.cyrevik.shuraim.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.cyrevik.shuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.cyrevik.shuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                Playlist expanded;
                // A null file name passes the empty check, so with the save flag set the later
                // save receives null and records ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.cyrevik.shuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    saveAfterExpanding = true;
                } else
                {
                    saveAfterExpanding = false;
                }
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else
                if (original != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder starts from the original's id and title and gets its
                        // description, language, category and version copied, so the expanded
                        // playlist keeps the same id.
                        expander = new Playlist.Builder(original.id, original.title);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.description = original.description;
                            expander.language = original.language;
                            expander.category = original.category;
                            expander.version = original.version;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // A cancel that arrives during the build takes priority over any result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the original playlist before currentPlaylist is
                    // switched to the expanded one below.
                    AudioService.onPlaylistExpanded(original);
                    if (expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcasts.sendBroadcast(expandedIntent);
                    }
                    // The save runs on this thread after the EXPANDED broadcast, so its status and
                    // broadcast follow that one.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, fileName);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }
        if ("com.cyrevik.shuraim.Audio23451.PlaylistManager.action.SAVE".equals(action))
        {
            // Saves whatever playlist is current; with none, savePlaylist records ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.cyrevik.shuraim.Audio23451.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the running job; the volatile fields make these
        // writes visible to the worker thread.
        if (intent != null && "com.cyrevik.shuraim.Audio23451.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.Serializer.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which then calls onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the main thread by cancel handling and read on the worker
     * thread, so they are volatile.
     */
    private volatile Playlist.Serializer playlistFile;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcasts;
    private volatile PlaylistStatus status;
}
