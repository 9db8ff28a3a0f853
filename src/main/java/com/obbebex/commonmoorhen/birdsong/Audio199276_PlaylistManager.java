/*
 * Runs playlist work (loading, expanding and saving) one intent at a time on an IntentService
 * worker thread, reports each outcome as a broadcast, and writes its progress to SharedPreferences
 * so other components can query it through the static helpers without binding. LOAD reads a file
 * into the static currentPlaylist. EXPAND rebuilds that playlist from four string-array resources
 * and can then save it. SAVE writes currentPlaylist to a private file. EXPAND and SAVE therefore
 * need a prior LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand, on the main
 * thread, by flagging the reader or expander that is in flight.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199276_PlaylistManager extends IntentService {
    /**
     * Intent actions the service accepts. CANCEL is acted on in onStartCommand, while the other
     * three are dispatched in onHandleIntent.
     */
    final static String LOAD = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.action.LOAD";
    final static String EXPAND = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.action.EXPAND";
    final static String SAVE = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.action.SAVE";
    final static String CANCEL = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent back to listeners, each with CATEGORY_DEFAULT added.
     */
    final static String PLAYLIST_LOADED = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String PLAYLIST_EXPANDED = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String PLAYLIST_SAVED = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String PLAYLIST_NOT_LOADED = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String PLAYLIST_ERROR = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys read from incoming intents or attached to outgoing broadcasts.
     */
    final static String EXTRA_FILENAME = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_FILES_RES_ID = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_PLAYLIST_ID = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_STATUS = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.STATUS";

    /**
     * The playlist is stored in a static field when loaded or expanded; a listener retrieves it
     * with getCurrentPlaylist().
     */
    static private Playlist currentPlaylist;

    /**
     * @return the most recently loaded or expanded playlist (null if LOAD and EXPAND have not yet been called).
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller seed the playlist that EXPAND and SAVE read, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the status last written by setStatus to the same preferences file, or UNKNOWN if
     * none was stored. The stored string is always a PlaylistStatus name because setStatus writes
     * newStatus.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, because an expand can be followed by a
     * save in the same intent.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand. Nothing here clears it, so it affects the current
     * intent and any later one handled by this service instance.
     */
    private volatile boolean cancelled;

    public Audio199276_PlaylistManager() {
        super("Audio199276_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file reads cleanly and is fresh enough. Otherwise it
     * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status. On cancellation it
     * returns null and leaves status unchanged, and the caller detects the cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) try {
            // The time is taken before the read, so the time spent reading does not add to the
            // file's measured age.
            long now = System.currentTimeMillis();

            playlistFile.read(this, filename);

            if (!playlistFile.isCancelled() && playlistFile.mode != Playlist.PlaylistFile.Mode.FAILED) {
                // For example, with the default one-day limit of 86,400,000 ms, a file modified
                // 90,000,000 ms ago is STALE. A lastModified in the future gives a negative age,
                // which is also STALE.
                long age = now - playlistFile.lastModified;
                // A non-positive maximum age accepts a playlist file of any age.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (playlistFile.mode == Playlist.PlaylistFile.Mode.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reports the outcome through status and a broadcast. A null or empty playlist or filename
     * gives ERROR_SAVING without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing because onDestroy skips cancelling the file while status is
        // SAVING, so an in-progress write is left to finish.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile != null) try {
            playlistFile.mode = Playlist.PlaylistFile.Mode.WRITING;
            DataOutputStream out = null;

            try {
                // openFileOutput with MODE_PRIVATE writes into the app's private files directory
                // and replaces any existing file of that name.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                playlistFile.write(out);
                playlistFile.mode = Playlist.PlaylistFile.Mode.DONE;
            } catch (IOException e) {
                // The mode is marked FAILED and the exception is rethrown, so the outer catch sets
                // ERROR_SAVING and broadcasts the error.
                playlistFile.mode = Playlist.PlaylistFile.Mode.FAILED;
                throw e;
            } finally {
                // The flush runs in a finally block with close in a nested finally, so the stream
                // is closed even when the flush throws.
                if (out != null) try {
                    out.flush();
                } catch (IOException e) {
                    throw e;
                } finally {
                    out.close();
                }
            }

            // SAVED is reached only after the write, flush and close all succeed.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(Audio199276_PlaylistManager.PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Audio199276_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step. commit() writes synchronously, so
     * a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name as EXTRA_STATUS, so callers must call setStatus first. The
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio199276_PlaylistManager.PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio199276_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(Audio199276_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(Audio199276_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio199276_PlaylistManager.EXTRA_FILENAME);
                // When the caller gives no maximum age, it defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(Audio199276_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence, so a playlist read before the cancel is discarded
                // rather than published.
                if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio199276_PlaylistManager.PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers can fetch
                        // it at once with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(Audio199276_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // EXTRA_STATUS tells the receiver why nothing loaded (STALE, NOT_FOUND or
                    // ERROR_LOADING), or carries LOADING when a cancelled read left status
                    // unchanged.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(Audio199276_PlaylistManager.PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(Audio199276_PlaylistManager.EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(Audio199276_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedBroadcast);
                }
            }
            else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken from the static field, so this branch needs an earlier LOAD or
                // setCurrentPlaylist to produce anything.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.playlistId;

                    // Each ID defaults to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(Audio199276_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio199276_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio199276_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio199276_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio199276_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Audio199276_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // On an early cancel, playlistExpander and expandedPlaylist stay null. The
                    // later checks therefore fall through to the !cancelled test, which suppresses
                    // a second error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.playlistId);
                        playlistExpander = null;
                    }
                    else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the ID and name from the unexpanded playlist, and
                            // the lines below copy its other metadata before build runs.
                            playlistExpander = new Playlist.Expander(unexpandedPlaylist.playlistId, unexpandedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.category = unexpandedPlaylist.category;
                                playlistExpander.notes = unexpandedPlaylist.notes;
                                expandedPlaylist = playlistExpander.build(files, titles, descriptions, trackTypes).create();
                            }
                        }
                    }

                    // A cancel that arrived during build takes precedence over any result it
                    // produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio199276_PlaylistManager.PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(Audio199276_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            sendBroadcast(broadcast);
                        }

                        // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
                // no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(Audio199276_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL reach
     * a load or expand already running on the worker thread. The intent is still passed to super,
     * and its onHandleIntent branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy once the system tears it
                // down.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An in-flight read is marked cancelled. A write is cancelled only when status is not
        // SAVING, so a save started by savePlaylist is left alone.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.mode == Playlist.PlaylistFile.Mode.READING || playlistFile.mode == Playlist.PlaylistFile.Mode.WRITING)) {
            playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
        }

        // The expander is cancelled only while it is READY or RUNNING, so a finished one is not
        // touched.
        if (playlistExpander != null && (playlistExpander.mode == Playlist.Expander.Mode.READY || playlistExpander.mode == Playlist.Expander.Mode.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
