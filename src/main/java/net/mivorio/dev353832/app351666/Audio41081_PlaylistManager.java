/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is also written to private
 * SharedPreferences, so other components can query progress through the static getStatus helpers
 * without binding to the service. The static currentPlaylist links the steps: a successful load or
 * expand stores its result there, and later EXPAND and SAVE requests read it, so a load must come
 * first. Cancellation arrives on the main thread in onStartCommand and sets flags that the worker
 * checks once its current step ends.
 */
package net.mivorio.dev353832.app351666;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41081_PlaylistManager extends IntentService {
// Task/broadcast actions
public static String getActionPrefix() {
// TAG is a compile-time constant, so using it above its declaration is legal; the result is
// "net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.".
return "net.mivorio.dev353832.app351666.Audio41081." + TAG + ".";
}
// Most recently loaded or expanded playlist, shared with the receivers of the broadcasts.
private static Playlist currentPlaylist = null;
private LocalBroadcastManager broadcaster;
/**
 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile Playlist.Loader playlistLoader = null;
private volatile Playlist.PlaylistBuilder playlistExpander = null;
/**
 * Set on the main thread by a cancel request and read by the worker; nothing resets it, so it
 * stays true for the rest of this service instance.
 */
private volatile boolean cancelled = false;
private static final String TAG = "PlaylistManager";
static Playlist getCurrentPlaylist() {
return currentPlaylist;
}
static void setCurrentPlaylist(Playlist playlist) {
currentPlaylist = playlist;
}
/**
 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
 * stored text matches no PlaylistStatus name.
 */
static PlaylistStatus getStatus (ContextWrapper context) {
PlaylistStatus status = PlaylistStatus.UNKNOWN;
SharedPreferences settings = context.getSharedPreferences(
PERSISTENT_GROUP_PREFIX, Context.MODE_PRIVATE);
if (settings != null) {
if (settings.contains("STATUS")) {
String value = settings.getString("STATUS",
PlaylistStatus.UNKNOWN.name());
status = PlaylistStatus.valueOf(value);
}
}
return status;
}
static boolean isExpanding (ContextWrapper context) {
return PlaylistStatus.EXPANDING == getStatus(context);
}
static boolean isLoadingOrExpanding (ContextWrapper context) {
PlaylistStatus s = getStatus(context);
return (PlaylistStatus.LOADING == s)
|| (PlaylistStatus.EXPANDING == s);
}
static boolean isSavingOrExpanding (ContextWrapper context) {
PlaylistStatus s = getStatus(context);
return (PlaylistStatus.SAVING == s)
|| (PlaylistStatus.EXPANDING == s);
}
private static final String EXTRA_PREFIX
= "net.mivorio.dev353832.app351666." + TAG + ".extra.";
// Intent actions
private static final String ACTION_BASE_PREFIX
= "net.mivorio.dev353832.app351666.Audio41081." + TAG + ".action.";
// Actions via intent start.
private static final String ACTION_LOAD
= ACTION_BASE_PREFIX + "LOAD";
private static final String ACTION_EXPAND
= ACTION_BASE_PREFIX + "EXPAND";
private static final String ACTION_SAVE
= ACTION_BASE_PREFIX + "SAVE";
private static final String ACTION_CANCEL
= ACTION_BASE_PREFIX + "CANCEL";
// Intent extras
private static final String EXTRA_FILENAME
= EXTRA_PREFIX + "FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS
= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
private static final String EXTRA_FILES_RES_ID
= EXTRA_PREFIX + "FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID
= EXTRA_PREFIX + "TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID
= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID
= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING
= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
static final String EXTRA_STATUS
= EXTRA_PREFIX + "STATUS";
/**
 * Holds the same key string as EXTRA_FILENAME, so receivers can read the filename under either
 * name.
 */
static final String EXTRA_FILENAME_RET
= EXTRA_PREFIX + "FILENAME";
static final String EXTRA_PLAYLIST_ID
= EXTRA_PREFIX + "PLAYLIST_ID";
private static final String PERSISTENT_GROUP_PREFIX
= "net.mivorio.dev353832.app351666.Audio41081." + TAG;
// Broadcast action actions
private static final String ACTION_BROADCAST_BASE_PREFIX
= "net.mivorio.dev353832.app351666.Audio41081." + TAG + ".broadcast.";
private static final String ACTION_BROADCAST_PLAYLIST_LOADED
= ACTION_BROADCAST_BASE_PREFIX + "PLAYLIST_LOADED";
private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED
= ACTION_BROADCAST_BASE_PREFIX + "PLAYLIST_NOT_LOADED";
private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED
= ACTION_BROADCAST_BASE_PREFIX + "PLAYLIST_EXPANDED";
private static final String ACTION_BROADCAST_PLAYLIST_SAVED
= ACTION_BROADCAST_BASE_PREFIX + "PLAYLIST_SAVED";
private static final String ACTION_BROADCAST_ERROR
= ACTION_BROADCAST_BASE_PREFIX + "ERROR";
public Audio41081_PlaylistManager() {
super("Audio41081_" + TAG);
}
/**
 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
 */
static Intent createLoadIntent(Context context, String filename) {
final Intent intent = new Intent(ACTION_LOAD, null, context, Audio41081_PlaylistManager.class);
intent.putExtra(EXTRA_FILENAME, filename);
intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
return intent;
}
@Override public void onCreate() {
super.onCreate();
broadcaster = LocalBroadcastManager.getInstance(this);
}
/**
 * Queued intents run one after another, so a CANCEL handled in onHandleIntent could only run after
 * the work it should stop; catching it here lets it reach the loader or expander that is running
 * now.
 */
@Override public int onStartCommand(Intent intent, int flags, int startId) {
if (intent != null) {
final String action = intent.getAction();
if (ACTION_CANCEL.equals(action)) {
cancelled = true;
if (this.playlistLoader != null) {
this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
}
if (this.playlistExpander != null) {
this.playlistExpander.cancel();
}
stopSelf();
}
}
return super.onStartCommand(intent, flags, startId);
}
@Override protected void onHandleIntent(Intent intent) {
if (intent != null) {
Playlist playlist = null;
final String action = intent.getAction();
if (ACTION_LOAD.equals(action)) {
setStatus(PlaylistStatus.LOADING);
String filename = intent.getStringExtra(EXTRA_FILENAME);
// Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
if ((filename != null) && !"".equals(filename)) {
playlist = loadPlaylist(filename, maxAgeMillis);
// Cancellation wins over the result, so a playlist that loaded fully is still reported as an error
// once a cancel has arrived.
if (cancelled
|| ((playlistLoader != null)
&& playlistLoader.isCancelled())
||
((playlistExpander != null)
&& playlistExpander.isCancelled())) {
setStatus(PlaylistStatus.CANCELLED_LOADING);
broadcastError(filename, null);
} else if (playlist != null) {
broadcastPlaylistLoaded(filename, playlist);
} else {
broadcastPlaylistNotLoaded(filename);
}
} else {
setStatus(PlaylistStatus.ERROR_LOADING);
broadcastError(filename, null);
}
} else if (ACTION_EXPAND.equals(action)) {
setStatus(PlaylistStatus.EXPANDING);
// Copying the static field into a local keeps this expansion on one playlist even if another
// thread replaces currentPlaylist meanwhile.
final Playlist sourcePlaylist = currentPlaylist;
if (sourcePlaylist != null) {
String playlistId = sourcePlaylist.id;
int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
String filename = intent.getStringExtra(EXTRA_FILENAME);
boolean saveAfterExpanding = false;
// A missing extra gives null, which passes this test; savePlaylist then rejects the null name and
// broadcasts ERROR_SAVING.
if (!"".equals(filename)) {
saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
}
// The flag checked here may come from a cancel sent while an earlier intent was running, since it
// is never cleared.
if (cancelled) {
playlist = null;
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, sourcePlaylist.id);
return;
} else {
final Resources res = getResources();
if (res != null) {
playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
if (playlistExpander != null) {
// Build the expanded playlist from the resource arrays.
String[] files = res.getStringArray(filesResId);
String[] titles = res.getStringArray(titlesResId);
String[] descriptions = res.getStringArray(descriptionResId);
String[] trackTypes = res.getStringArray(trackTypesResId);
playlistExpander.author = sourcePlaylist.author;
playlistExpander.category = sourcePlaylist.category;
playlistExpander.artwork = sourcePlaylist.artwork;
playlistExpander.copyright = sourcePlaylist.copyright;
// The source playlist's folder becomes the builder's path, presumably so track files resolve from
// the same folder as in the original playlist.
playlistExpander.path = sourcePlaylist.folder;
playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
} else {
playlist = null;
}
}
}
// Checked after build so that a cancel arriving during track building overrides a finished
// playlist.
if ((playlistExpander != null) && playlistExpander.isCancelled()) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, playlistId);
} else if (playlist != null) {
setStatus(PlaylistStatus.EXPANDED);
// The audio service gets the expanded playlist before the broadcast goes out, so receivers of the
// broadcast can use it at once.
AudioService.onPlaylistExpanded(playlist);
broadcastPlaylistExpanded(playlist);
if (saveAfterExpanding) {
savePlaylist(playlist, filename);
}
} else {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, playlistId);
}
} else {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, null);
}
} else if (ACTION_SAVE.equals(action)) {
setStatus(PlaylistStatus.SAVING);
String filename = intent.getStringExtra(EXTRA_FILENAME);
savePlaylist(currentPlaylist, filename);
} else if (ACTION_CANCEL.equals(action)) {
// Cancellation is handled in onStartCommand.
}
}
}
/**
 * Keeps the in-memory copy and the persisted copy in step; the broadcasts send the in-memory one.
 */
private void setStatus(PlaylistStatus status) {
this.status = status;
saveStatus("STATUS", status);
}
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
Playlist playlist = null;
this.playlistLoader = new Playlist.Loader();
if (playlistLoader != null) {
long now = 0L;
try {
// The time is taken before load, so the age also counts the time spent loading.
now = System.currentTimeMillis();
playlistLoader.load(this, filename);
if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
long age = now - playlistLoader.timestamp;
// Example: with a limit of 86,400,000 ms and a timestamp one hour old, age is 3,600,000, so the
// playlist counts as FRESH. A timestamp in the future gives a negative age and STALE unless the
// limit is 0 or below.
if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
playlist = playlistLoader.toPlaylist(this);
setStatus(PlaylistStatus.FRESH);
AudioService.onPlaylistLoaded(playlist);
} else {
setStatus(PlaylistStatus.STALE);
}
} else if (playlistLoader.hasFailed()) {
setStatus(PlaylistStatus.ERROR_LOADING);
}
} catch (FileNotFoundException e) {
setStatus(PlaylistStatus.NOT_FOUND);
} catch (IOException e) {
e.printStackTrace();
setStatus(PlaylistStatus.ERROR_LOADING);
}
}
return playlist;
}
/**
 * A null playlist, such as one never loaded, or an empty or null filename skips the write and
 * falls through to ERROR_SAVING with an error broadcast.
 */
private void savePlaylist(Playlist playlist, String filename) {
if ((playlist != null)
&& (filename != null)
&& !"".equals(filename)) {
setStatus(PlaylistStatus.SAVING);
// Replaces any earlier loader, so a cancel that arrives during a save flags this writer instead.
playlistLoader = new Playlist.Loader(playlist);
if (playlistLoader != null) {
try {
playlistLoader.save(this, filename);
setStatus(PlaylistStatus.SAVED);
broadcastPlaylistSaved(filename);
return;
} catch (IOException e) {
e.printStackTrace();
}
}
}
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}
private void saveStatus(String fieldname, PlaylistStatus status) {
SharedPreferences settings = getSharedPreferences(
PERSISTENT_GROUP_PREFIX, Context.MODE_PRIVATE);
if (settings != null) {
SharedPreferences.Editor editor = settings.edit();
if (editor != null) {
editor.putString(fieldname, status.name());
// commit writes the preferences synchronously, which is fine here because it runs on the worker
// thread and the status is stored before any broadcast reads it.
editor.commit();
}
}
}
private void broadcastPlaylistLoaded(
String filename, Playlist playlist) {
Intent intent = new Intent();
intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
intent.addCategory(Intent.CATEGORY_DEFAULT);
// The static playlist is updated before sending, so any receiver that calls getCurrentPlaylist
// gets the playlist named by the id extra.
currentPlaylist = playlist;
intent.putExtra(EXTRA_FILENAME_RET, filename);
intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
broadcaster.sendBroadcast(intent);
}
private void broadcastPlaylistExpanded(Playlist playlist) {
if (playlist != null) {
Intent intent = new Intent();
intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
intent.addCategory(Intent.CATEGORY_DEFAULT);
// Same ordering as for loads: the expanded playlist replaces the loaded one before receivers hear
// of it.
currentPlaylist = playlist;
intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
broadcaster.sendBroadcast(intent);
}
}
private void broadcastPlaylistSaved(String filename) {
Intent intent = new Intent();
intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_FILENAME_RET, filename);
broadcaster.sendBroadcast(intent);
}
private void broadcastPlaylistNotLoaded(String filename) {
Intent intent = new Intent();
intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
intent.addCategory(Intent.CATEGORY_DEFAULT);
// Receivers get the reason from the status string, such as NOT_FOUND, STALE or ERROR_LOADING.
intent.putExtra(EXTRA_STATUS, status.name());
intent.putExtra(EXTRA_FILENAME_RET, filename);
broadcaster.sendBroadcast(intent);
}
private void broadcastError(String filename, String playlistId) {
Intent intent = new Intent();
intent.setAction(ACTION_BROADCAST_ERROR);
intent.addCategory(Intent.CATEGORY_DEFAULT);
// Callers pass only the filename or only the playlist id that they have; a null one is left out of
// the intent.
intent.putExtra(EXTRA_STATUS, status.name());
if (filename != null) {
intent.putExtra(EXTRA_FILENAME_RET, filename);
}
if (playlistId != null) {
intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
}
broadcaster.sendBroadcast(intent);
}
@Override public void onDestroy() {
// While the status is SAVING, the loader is the writer from savePlaylist, and it is not marked
// cancelled.
if (this.status != PlaylistStatus.SAVING) {
if ((playlistLoader != null)
&& (playlistLoader.isPending()
|| playlistLoader.isRunning())) {
playlistLoader.state = Playlist.Loader.State.CANCELLED;
}
}
if ((playlistExpander != null)
&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
playlistExpander.cancel();
}
super.onDestroy();
}
}
