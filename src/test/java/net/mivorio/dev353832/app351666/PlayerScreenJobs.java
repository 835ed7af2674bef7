/*
 * Abstract base of Robolectric tests that run a player screen's user-facing jobs against its own
 * playlist. A subclass supplies the screen class, the row titles it should show once started, and
 * the row holding a live stream. Before each test, AsyncTasks run inline, external storage reads
 * as mounted, and a ScreenRunner starts the screen; after each test the runner is stopped. The
 * helpers find views by ids that every screen shares, bind every list row through the adapter, and
 * drive the context and options menus, settling the runner after each action. The tests then check
 * views, toasts, dialogs, started intents and the state of runner.audio.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a player screen, run from its start on its own playlist. A screen's test extends this
 * with the screen's class and what its playlist shows once started (rows, which row is a live
 * stream); see Audio41078Test.
 */
@Config(qualifiers = "w411dp-h914dp")
public abstract class PlayerScreenJobs {

    /** The screen, as the launcher starts it. */
    protected abstract Class<? extends Activity> screenClass();

    /** The row titles once started: its tracks, with its server list expanded. Row 0 is an asset. */
    protected abstract List<String> titles();

    /** The row of a live stream (the server's lists hold one). */
    protected abstract int streamRow();

    /**
     * Key prefix for the extras of the intents sent to SetRingtoneService, so that for example the
     * ringtone type is read under this prefix plus "RINGTONE_TYPE".
     */
    private static final String RINGTONE = ScreenRunner.PREFIX + "SetRingtoneService.";
    ScreenRunner runner;
    /**
     * Reassigned whenever the activity is rebuilt (restart, rotation, a new controller), so
     * helpers must always go through this field rather than keep an old reference.
     */
    Activity screen;

    @Before
    public void start() throws Exception {
        // Runnable::run makes every AsyncTask execute on the calling thread at once, so loads
        // finish inside the action that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runner = new ScreenRunner();
        screen = runner.start(screenClass());
    }

    @After
    public void stop() {
        // The runner is still null if its constructor threw in start, and stop must not fail on
        // top of that error.
        if (runner != null) {
            runner.stop();
        }
    }

    // ---- helpers: views by the shared ids, rows, menus ----

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        // Every action helper settles the runner itself, so tests can assert right after calling
        // it.
        screen.findViewById(id).performClick();
        runner.settle();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    List<String> rows() {
        // Each row bound as the list binds it, whether or not it is on screen.
        RecyclerView.Adapter adapter = list().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder for each position, built with the adapter's own view type, so rows
            // that are off screen are bound with their proper layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list(), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    View row(int position) {
        // Only rows that are laid out have a holder; for any other position
        // findViewHolderForAdapterPosition gives null and this throws, so callers use rows near
        // the top.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        runner.settle();
    }

    /** Long-presses a row and picks the context-menu entry of the given group (1 ringtone ... 6 info). */
    void longPressRow(int position, int group) {
        // A long press that nobody consumes returns false; when it is consumed, the context menu
        // is expected to be the latest dialog.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by group id, not by position, so the menu's order does not
            // matter; the first match is clicked.
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group) {
                entries.performItemClick(null, i, 0);
                return;
            }
        }
        // Reaching here means the screen offered no entry of that group for this row.
        throw new AssertionError("no context-menu entry of group " + group);
    }

    Menu optionsMenu() {
        runner.settle();
        // The menu is read from the support action bar's toolbar, after settling so items added
        // late are present.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    void menu(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        runner.settle();
    }

    void restart() throws Exception {
        // A full teardown of the old activity, so the new start has to rely on whatever state the
        // screen persisted.
        runner.controller.pause().stop().destroy();
        screen = runner.start(screenClass());
    }

    // ---- the jobs ----

    @Test
    public void listShowsTheTracks() throws Exception {
        assertEquals(titles(), rows());
        assertEquals(text(R.id.track_title), screen.getString(R.string.no_track));
        // The title resource is found by reflection from the class name; for Audio41078 that is
        // the field R.string.Audio41078_activity_title.
        assertEquals(screen.getString(R.string.class.getField(screenClass().getSimpleName() + "_activity_title").getInt(null)),
                String.valueOf(screen.getTitle()));
    }

    @Test
    public void tappingARowPlaysIt() {
        tapRow(1);
        // 3500 ms shows as "0:03" because the seconds are truncated. The seek bar is in
        // milliseconds, so a delta of 1000 accepts any progress from 2000 to 4000.
        runner.advance(3500);

        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(titles().get(1), text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 1000);
        // The playing row shows the play sign; the others none.
        assertTrue(((android.widget.ImageView) row(1).findViewById(R.id.row_play_state)).getDrawable() != null);
        assertNull(((android.widget.ImageView) row(0).findViewById(R.id.row_play_state)).getDrawable());
    }

    @Test
    public void pauseResumeAndStop() {
        // Row 0 is an asset, so play, pause and stop run without a network.
        tapRow(0);
        click(R.id.pause);
        assertTrue(runner.audio.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(runner.audio.isPlaying() && shown(R.id.pause));
        menu(R.id.stop);
        assertTrue(runner.audio.isStopped() && shown(R.id.play));
        // A stop must clear the track title, not just change the buttons.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPrevious() {
        tapRow(0);
        click(R.id.next);
        // Next after row 0 is row 1 and previous goes back to row 0, so the list order drives
        // navigation.
        assertEquals(titles().get(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles().get(0), text(R.id.track_title));
        assertTrue(runner.audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossARestart() throws Exception {
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Records the indicator's filter while shuffle is off, as the baseline; the test only
        // needs the filter to differ once shuffle is on, not a particular colour.
        Object off = ((android.widget.ImageView) shuffle).getColorFilter();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertNotEquals(off, ((android.widget.ImageView) shuffle).getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, runner.audio.getRepeatMode());

        // The old views belong to the destroyed activity, so the indicator is looked up again on
        // the new screen.
        restart();
        assertNotEquals(off, ((android.widget.ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audio.getPlaylist().shuffleMode);
    }

    @Test
    public void goToCurrentTrack() {
        tapRow(1);
        menu(R.id.goto_current_track);
        // Even while row 1 plays, this menu entry is expected to answer with the no_current_track
        // toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The server list (the last entry of the arrays) gains an entry before the refresh: it shows as the last row. */
    @Test
    public void refreshShowsTheSpinnerThenTheExpandedList() throws Exception {
        String name = screenClass().getSimpleName();
        String[] files = screen.getResources().getStringArray(R.array.class.getField(name + "_track_files").getInt(null));
        String path = new java.net.URL(files[files.length - 1]).getPath();
        // The served copy of the server list is the file under ScreenRunner.SERVED whose path is
        // the URL path of the last track entry.
        String served = new String(Files.readAllBytes(new File(ScreenRunner.SERVED, path).toPath()), StandardCharsets.UTF_8);
        // Counts entries by splitting on "\nFile": for "[playlist]\nFile1=...\nFile2=..." the
        // split gives 3 pieces, so the new entry is File3.
        int n = served.split("\nFile").length;
        byte[] changed = (served + (path.endsWith(".pls") ? "File" + n + "=/stream/live\nTitle" + n + "=New stream\nLength" + n + "=-1\n"
                : "#EXTINF:-1,New stream\n/stream/live\n")).getBytes(StandardCharsets.UTF_8);
        // The handler sends the changed bytes for this path, so the next refresh fetches the list
        // with one more stream.
        runner.server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, changed.length);
            exchange.getResponseBody().write(changed);
            exchange.close();
        });
        List<String> expected = new ArrayList<>(titles());
        expected.add("New stream");

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        // While the refresh runs, its action view is expanded, which is the spinner; settling must
        // collapse it again.
        assertTrue(refresh.isActionViewExpanded());
        runner.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expected, rows());
        // The refreshed playlist must also reach AudioService, not only the list on screen.
        assertEquals(expected.size(), AudioService.lastPlaylist.size());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        String screenName = screenClass().getSimpleName();
        // Takes the first entry listed under src/main/assets/<screen>, a path relative to the
        // working directory, so the tests must run from the module folder.
        String folder = screenName + "/" + new java.io.File("src/main/assets", screenName).list()[0];
        AssetFileDescriptor afd = screen.getAssets().openFd(folder + "/" + screen.getResources().getStringArray(
                R.array.class.getField(screenName + "_track_files").getInt(null))[0]);
        // Metadata is registered for the same descriptor, offset and length the app opens for row
        // 0, so the retriever hands these tags back.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");

        Dialog info = trackInfo(0);
        assertEquals("Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // No album tag was registered, so the album line must be hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        Dialog info = trackInfo(streamRow());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status text is checked by its prefix and by containing the bitrate line for 128, so
        // any other fields the server sends do not matter.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Band - Song"));
    }

    /** Picks "track info" for the row: the progress dialog shows first, then the info dialog. */
    Dialog trackInfo(int row) {
        // Group 6 is the track info entry; with AsyncTasks running inline, the progress dialog is
        // still showing until the runner settles.
        longPressRow(row, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        runner.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && !(info instanceof ProgressDialog));
        return info;
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionSteps() {
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Write settings is refused at first, so the ringtone step must go through the system
        // settings screen before anything else.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Ringtone: the settings screen first, then the storage permission.
        longPressRow(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle();
        // The app asks for the settings screen with startActivityForResult, so its result can be
        // sent back below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allow the setting first and then deliver the result, as when the user grants it and
        // returns.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // After the settings step the storage permission is requested; granting it lets the
        // ringtone request go out.
        grant(true);
        assertRingtoneRequest(RingtoneManager.TYPE_RINGTONE);

        // Notification sound with both allowed; alarm sound with storage denied sends nothing.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both already allowed, group 2 (notification sound) sends its request at once, with
        // no dialog or permission step.
        longPressRow(0, 2);
        assertRingtoneRequest(RingtoneManager.TYPE_NOTIFICATION);
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPressRow(0, 3);
        // Denying storage for group 3 (alarm sound) must end with no service started.
        grant(false);
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }

    private void grant(boolean granted) {
        // The result must carry the request code of the last permission request, or the screen
        // would not match it to the pending step.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private void assertRingtoneRequest(int type) {
        Intent request = shadowOf(screen.getApplication()).getNextStartedService();
        // The default of 0 makes a missing extra fail the comparison with the expected type.
        assertEquals(type, request.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(titles().get(0), ((AudioItem) request.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    }

    @Test
    public void shareSendsTheText() {
        tapRow(1);
        // The options menu shares the playing track (row 1); context entry group 4 shares the
        // long-pressed row instead.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles().get(1)), share.getStringExtra(Intent.EXTRA_TEXT));

        longPressRow(0, 4);
        assertEquals(screen.getString(R.string.listening_to, titles().get(0)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepsItsStateAcrossARotation() {
        tapRow(1);
        click(R.id.pause);
        // "+land" adds the landscape qualifier, so recreate goes through a real configuration
        // change; screen is read again from the controller afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        runner.controller.recreate();
        runner.settle();
        screen = runner.controller.get();
        assertEquals(titles(), rows());
        assertEquals(titles().get(1), text(R.id.track_title));
        // The paused state and the chosen track must survive the rotation, and play must still
        // resume from there.
        assertTrue(shown(R.id.play) && runner.audio.isPaused());
        click(R.id.play);
        assertTrue(runner.audio.isPlaying() && shown(R.id.pause));
    }

    /** The track the launching intent names plays once: after a stop, a rotation does not play it again. */
    @Test
    public void aTrackFromTheIntentIsNotPlayedAgainByARotation() {
        runner.controller.pause().stop().destroy();
        // A new controller whose intent names track 1 in "AutoPlayTrack", so the screen starts
        // playing that track by itself.
        runner.controller = Robolectric.buildActivity(screenClass(), new Intent(screen.getIntent()).putExtra("AutoPlayTrack", 1)).setup();
        runner.settle();
        screen = runner.controller.get();
        assertEquals(titles().get(1), text(R.id.track_title));
        menu(R.id.stop);
        RuntimeEnvironment.setQualifiers("+land");
        runner.controller.recreate();
        runner.settle();
        // After the stop and a rotation, the service must still be Stopped, so the intent's track
        // is not replayed.
        assertEquals(AudioService.PlaybackState.Stopped, runner.audio.getState());
    }

    /**
     * A rotation while an asset's info loads, before the list is loaded again, ends in the info
     * dialog. Robolectric restores no managed dialog: showDialog(3) does what the restore does.
     */
    @Test
    public void aRotationWhileTrackInfoLoadsStillShowsIt() {
        // This executor drops every task, so the info never finishes loading and the rotation
        // happens while it is still pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longPressRow(0, 6);
        RuntimeEnvironment.setQualifiers("+land");
        // After recreate the list is not loaded yet when dialog 3 is asked for.
        runner.controller.recreate().get().showDialog(3);
        runner.settle();
        assertEquals(titles().get(0), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void theIndicatorButtonsToggleShuffleAndCycleRepeat() {
        List<String> toasts = new ArrayList<>();
        // Shuffle is clicked twice and repeat three times, recording the toast after each click.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat}) {
            click(id);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        // From off, repeat cycles to the current song, then to all songs, then back to off, while
        // shuffle simply toggles on and off.
        assertEquals(Arrays.asList(screen.getString(R.string.audio_shuffle_is_on), screen.getString(R.string.audio_shuffle_is_off),
                screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
                screen.getString(R.string.repeat_is_off)), toasts);
    }

    @Test
    public void thePausedTimeBlinks() {
        tapRow(0);
        click(R.id.pause);
        List<Integer> seen = new ArrayList<>();
        // Four 500 ms steps cover two seconds, in which the paused time must be seen both visible
        // and invisible.
        for (int i = 0; i < 4; i++) {
            runner.advance(500);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
    }

    @Test
    public void aLiveStreamIsNoSound() {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 asks for the notification sound; on the stream row it must stop with the
        // live-stream toast and start no service.
        longPressRow(streamRow(), 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }
}
