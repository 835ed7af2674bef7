/*
 * Runs a music-player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService by starting it with play, pause, stop, previous and next action intents. The
 * playlist is either built at once from string-array resources or, when Playlist.isExpandable says
 * so, loaded, expanded and saved by Audio41083_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver,
 * which updates the seek bar, time labels, title and play/pause buttons only while the service
 * holds the same tracks as this screen. Shuffle and repeat modes live in shared preferences and
 * are pushed into both the local and the service playlist. Per-track context menus share text,
 * show a track-info dialog filled by background metadata tasks, or set a system sound after a
 * write-settings and storage-permission chain.
 */
package net.mivorio.dev353832.app351666;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistAdapter passes this three
 * times.
 */
public class Audio41083 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of the screen; isParentReachable queries
	 * it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;
	int accentColor = -1;
	private int toolbarSwatch;

	/**
	 * Lower-cases a literal, so the result is always "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Rotation of the default display read in onCreate; -1 until a display is available.
	 */
	private int lastRotation = -1;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio41083_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Request codes for the storage permission, echoed back in onRequestPermissionsResult; each
	 * one maps to one RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_SYSTEM_FILES = 1;
	private static final int REQUEST_WRITE_NOTIFICATION_FILES = 2;
	private static final int REQUEST_WRITE_ALARM_FILES = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Request type waiting on an asynchronous permission answer; -1 means none. It is set together
	 * with pendingItemPosition and both are cleared together on each grant, deny and cancel path.
	 */
	private int pendingRequestType = -1;
	/**
	 * The playlist position of the chosen item. -1 means none.
	 */
	private int pendingItemPosition = -1;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so a non-null value means the receiver is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Taken from the binder in playbackConnection and nulled in onDestroy; it is null until the
	 * first connection, so every use here checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and nulled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; it is compared
	 * with the no_track string to decide whether a fresh title is needed and is saved in the
	 * instance state.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;
	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tints for the controls until applyThemeColors replaces them from the toolbar theme
	 * or a supplied accent.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Computed from the track resources in onCreate and restored from the instance state; it
	 * decides whether onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * When set, track 0 is played once both the playlist and the service are available; cleared
	 * after one attempt.
	 */
	private boolean autoPlayPending;

	/**
	 * Builds the share text for one item. Present parts of artist, album and year are joined with
	 * ", " inside parentheses after the title, and a shareable URI is appended after a space; for
	 * example title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". Without a
	 * title only the URI is used, and a null item leaves the details empty. The result is always
	 * the listening_to string formatted with those details.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String details = "";
		if (item != null) {
			String title = item.title,
					artist = item.artist,
					album = item.album,
					year = item.year;
			boolean
					hasArtist = artist != null && artist.length() > 0,
					hasAlbum = album != null && album.length() > 0,
					hasYear = year != null && year.length() > 0;

			if (title != null && title.length() > 0) {
				details = title;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title stays unadorned.
				if (hasArtist || hasAlbum || hasYear)
				{
					details += " (";

					if (hasArtist)
					{
						details += artist;

						if (hasAlbum)
						{
							details += ", " + album;

							if (hasYear)
							{
								details += ", " + year;
							}
						}
						else if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details += album;

						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}

					details += ")";
				}
				// The URI is appended only on the titled path and only when hasShareableUri allows
				// it.
				if (item.hasShareableUri())
				{
					if (details.length() > 0)
					{
						details += " ";
					}
					details += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				details = item.uri;
			}
		}
		return getString(R.string.listening_to, details);
	}

	/**
	 * First step of setting a sound once write-settings access is in place. The request is
	 * recorded in the pending fields so the asynchronous permission answer can resume it; if
	 * WRITE_EXTERNAL_STORAGE is missing it asks for it, showing a rationale dialog first when the
	 * system says one is due, and otherwise sets the sound straight away. The request type doubles
	 * as the permission request code.
	 */
	private void requestStoragePermission(int requestType, int itemPosition)
	{
		pendingRequestType = requestType;
		pendingItemPosition = itemPosition;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog defers the real request: OK asks using pendingRequestType,
			// while Cancel, any other button or a back-press clears both pending fields so nothing
			// is resumed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlg, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio41083.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingItemPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingItemPosition = -1;
							}
						}
				);

				return;
			}

			// The answer arrives in onRequestPermissionsResult, which reads the item from
			// pendingItemPosition because only the request code comes back.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);

			return;
		}

		// The storage write permission is already granted...
		switch (requestType)
		{
			case REQUEST_WRITE_SYSTEM_FILES:
				setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_NOTIFICATION_FILES:
				setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_ALARM_FILES:
				setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Cleared on the synchronous path too; a request type other than the three constants does
		// nothing and is dropped here.
		pendingRequestType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxPlaylistAge in
	 * milliseconds as its max-age extra. onCreate passes 86,400,000 (24 × 60 × 60 × 1000) or 0,
	 * and onRestart passes 86,400,000. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxPlaylistAge)
	{
		Intent loadIntent = new Intent("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.action.LOAD",
				null, this, Audio41083_PlaylistManager.class);

		loadIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41083_playlist.json");
		loadIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(loadIntent);
	}

	/**
	 * OK and Cancel share one click listener, so the listener must switch on the button id it is
	 * given; back-press goes to cancelListener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True only for MEDIA_MOUNTED, so storage mounted read-only counts as unavailable.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so older devices always pass.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE marks a device without
	 * telephony.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three supported constants.
	 */
	private String ringtoneTypeName(int type)
	{
		int nameId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(nameId);
	}

	/**
	 * Each flag gates both the matching context-menu entry and its handler in
	 * onContextItemSelected; they are private and this class only reads them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Volatile because it is written from the StreamInfoTask error callback and read when dialog 3
	 * is prepared; a URI stored here is not queried again, and the value survives recreation under
	 * "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * The metadata task currently running, if any; cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * Item whose track info is being fetched; saved as "GettingTrackInfo" so a recreated activity
	 * can restart the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The trackInfo fields hold what dialog 2 shows; onPrepareDialog reads them and they are saved
	 * and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 should show track info; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * False for a null URI, so null URIs never start a stream lookup; otherwise true unless the
	 * URI failed before.
	 */
	private boolean isDifferentFromLastBad(String uri)
	{
		return (uri != null) && (!uri.equals(lastBadUrl));
	}

	/**
	 * Completion path for stream lookups: clears the task state, then on the handler's thread
	 * removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info)
	{
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// Display the properties
					String shoutcastText, title;
					// StreamInfo.empty() is compared by reference; it is the placeholder passed
					// when a URI is known to be bad, and it yields a dialog with just the item
					// title.
					if ((info != null) && (info != StreamInfo.empty()))
					{
						String ls = System.getProperty("line.separator");

						// The current song title, when present, goes below the item title after
						// two line separators.
						if (info.getSongTitle().length() > 0)
						{
							title = item.title + ls + ls + info.getSongTitle();
						}
						else
						{
							title = item.title;
						}

						// A non-zero status selects the online text; the remaining lines list
						// current and unique listeners, peak, maximum and bitrate.
						shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + ls
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + ls
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						title = item.title;
						shoutcastText = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastText;
					// Streams carry no artist, album or year here, so those dialog sections are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Validates in order storage, playlist, item, live stream and phone capability, toasting the
	 * first failure, then hands the item, playlist folder and type to SetRingtoneService; its
	 * result is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int itemPosition, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range position becomes null and is reported with the same toast as a missing
		// item.
		item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type is refused when isPhoneDevice is false. Notification and alarm
		// sounds still go through.
		if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(setRingtoneIntent);
	}

	/**
	 * The stored preference wins; playlist, service and OFF are used only when loadRepeatMode
	 * returns null because no preferences object was returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode: stored value first, then the local playlist, the service,
	 * and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE tints the existing icon with primaryColor; SEQUENTIAL resets the drawable and tints
	 * it with secondaryColor; any other value resets and dims it and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = findViewById(R.id.indicator_shuffle);

		if (imageView == null)
		{
			return;
		}

		int imageColor;

		switch (shuffleMode)
		{
			case SEQUENTIAL:
				imageColor = secondaryColor;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				imageColor = primaryColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies a shuffle mode everywhere it lives: the local playlist, the service playlist, the
	 * icon and the PLAYLIST_MODE preference, then an optional toast. The service playlist is
	 * shuffled only when its order differs from the already shuffled local one, or when there is
	 * no local playlist. commit writes synchronously so the next getShuffleMode read sees the new
	 * value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable, ALL_TRACKS the plain repeat drawable, and both
	 * end tinted with primaryColor; OFF is dimmed with secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);

		if (imageView == null)
		{
			return;
		}

		int imageColor;

		switch (repeatMode)
		{
			case OFF:
				imageColor = secondaryColor;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				imageColor = primaryColor;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				imageColor = primaryColor;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Pushes the mode to the service first, then the local playlist, the icon and the REPEAT_MODE
	 * preference, which getRepeatMode reads ahead of both playlists.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause appears only when playing is true and the
	 * service holds this playlist. The buttons are looked up lazily and cached.
	 */
	private void updatePlayControls(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Redraws the transport area from the service. The seek bar is looked up on every call because
	 * onStop nulls it. With this playlist in the service the bar is enabled, scaled and wired for
	 * user seeks; otherwise everything resets to 0:00 and the no_track title and the list is
	 * redrawn.
	 */
	private void updatePlaybackViews()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			String positionString;

			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// The seek bar range is the track duration, so progress and seekTo use the
					// same units as getPosition.
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service only when none is cached or it still
					// shows no_track, so a newer broadcast title is not overwritten.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();

					// A position of -1 means unknown and shows 0:00 with the bar at the start; for
					// example 83,000 is passed to TimeFormatter and the bar progress is set to
					// 83,000.
					positionString = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(positionString);
					int totalTime = audioService.getDuration();

					positionString = "0:00";
					if (totalTime != -1)
					{
						positionString = TimeFormatter.format(totalTime);
					}
					setTotalTime(positionString);
					if (audioService.isPlaying())
					{
						// Starts the once-a-second progressUpdater loop while playing; the loop
						// stops itself when playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Replaced on every call. Only user drags act, seeking only while the service
				// holds this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBarParam, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBarParam)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBarParam)
					{
					}
				});
				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				positionString = "0:00";
				updatePlayControls(false);
				setCurrentTime(positionString);
				setTotalTime(positionString);
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// recyclerView is set in onCreate, so this path relies on onCreate having run.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Used on the Stopped broadcast; finds the seek bar again if onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * statusText is stored even when the view is missing, so the instance state and later
	 * comparisons still see the latest title.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Hands the playlist object to the manager through the static setCurrentPlaylist, since the
	 * intent carries only the file name; the outcome is a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist()
	{
		Intent savePlaylist = new Intent("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.action.SAVE",
				null, this, Audio41083_PlaylistManager.class);

		savePlaylist.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41083_playlist.json");
		Audio41083_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylist);
	}

	/**
	 * Builds an empty playlist carrying path, kind, modes and id, stores it as the manager's
	 * current playlist, then asks the manager to fill it from the four track resource arrays and
	 * save it. Refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * hides it.
	 */
	private void expandPlaylist()
	{
		Intent expandPlaylist = new Intent("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio41083_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Audio41083/playlist_5";
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		// The id is this class's name, the same id onCreate gives a resource-built playlist.
		builder.id = getClass().getName();
		Audio41083_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylist.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41083_track_files);
		expandPlaylist.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41083_track_titles);
		expandPlaylist.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41083_track_descriptions);
		expandPlaylist.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41083_track_types);
		expandPlaylist.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41083_playlist.json");
		expandPlaylist.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandPlaylist);
		showRefreshAction();
	}

	/**
	 * Track index taken from the AutoPlayTrack extra on first creation; -1 means no request. It is
	 * consumed by refreshPlaylistAdapter or onServiceConnected, whichever first has both playlist
	 * and service.
	 */
	private int autoPlayTrack = -1;

	// Refreshes the adapter and starts any pending auto-play
	private void refreshPlaylistAdapter()
	{
		// Called before onCreate has set recyclerView only in theory; returning keeps that case
		// harmless.
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		// The first call creates the adapter with this activity as context and both listeners;
		// later calls only swap the playlist in, keeping scroll state.
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_audio41083
			);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll saved by saveListPosition after each data change.
		restoreListPosition();

		// Auto-play needs both a playlist and a bound service; otherwise the request stays pending
		// for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			Playlist audioPlaylist;
			boolean play = false;

			// Plays only if the service is stopped, or paused on different tracks; a service
			// playing, or paused on the same tracks, is left alone. The request is dropped either
			// way, so with autoPlayTrack 3 and the service paused on these tracks nothing plays
			// and autoPlayTrack returns to -1.
			if (autoPlayTrack >= 0)
			{
				audioPlaylist = audioService.getPlaylist();
				boolean sameTracks = playlist.isSameAs(audioPlaylist);

				if (audioService.isStopped())
				{
					play = true;
				}
				else if (audioService.isPaused()
						&& (!sameTracks))
				{
					// We were paused on a different playlist
					play = true;
				}
				if (play)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				audioPlaylist = audioService.getPlaylist();
				boolean sameTracks = playlist.isSameAs(audioPlaylist);

				if (audioService.isStopped())
				{
					play = true;
				}
				else if (audioService.isPaused()
						&& (!sameTracks))
				{
					// We were paused on a different playlist
					play = true;
				}
				if (play)
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named file opened by name, so anything opening the same name shares the stored modes; the
	 * list position uses getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("net.mivorio.dev353832.app351666.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null)
		{
			String enumName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			return Playlist.RepeatMode.valueOf(enumName);
		}
		return null;
	}

	/**
	 * A missing key reads as SEQUENTIAL; an unknown stored name throws like loadRepeatMode.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null)
		{
			String enumName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			return Playlist.ShuffleMode.valueOf(enumName);
		}
		return null;
	}

	/**
	 * An empty grantResults array, as after an interrupted request, counts as a denial. The item
	 * comes from pendingItemPosition, and the pending fields are cleared on every path, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SYSTEM_FILES:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_NOTIFICATION_FILES:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_ALARM_FILES:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Back from the write-settings screen, access is checked again rather than trusting
	 * resultCode; if granted and both pending fields are set, the chain continues with the storage
	 * permission, otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case ACTION_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if ((pendingRequestType != -1) && (pendingItemPosition != -1))
					{
						requestStoragePermission(pendingRequestType, pendingItemPosition);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingItemPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Records the request, then asks the user before opening the system write-settings screen for
	 * this package; the answer arrives in onActivityResult under ACTION_MANAGE_WRITE_SETTINGS.
	 * Declining or cancelling clears the pending fields.
	 */
	private void requestSettingsPermission(int requestType, int itemPosition)
	{
		pendingRequestType = requestType;
		pendingItemPosition = itemPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev353832.app351666"));
								startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemPosition = -1;
					}
				}
		);
	}

	/**
	 * On connect, takes the service from the binder, refreshes the views, starts the blink if this
	 * playlist is paused, reconciles the local and service playlists, runs any pending auto-play
	 * and redraws the mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// serviceRef.get() may give null, which the later checks allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackViews();
			if (audioService != null) {
				// If playback of this playlist is paused, blink the current time
				if (isPlayingCurrentPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service receives this playlist; one with the same tracks is adopted as
				// the local playlist so both share one object with its current index and state.
				if ((servicePlaylist == null)
						|| (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Unlike refreshPlaylistAdapter, auto-play here starts without checking the
				// service state.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);

					autoPlayPending = false;
				}
			}
			// Icons are redrawn after the service is known, since the mode fallbacks can read it.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; bindingRequested stays true so onStop still unbinds, and
		// audioService keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects the shared audio_cache.dat store and merges this screen's own cache file
	 * into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio41083_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Nulled when the cache service disconnects.
	 */
	private AudioLoader cacheHandle;
	private boolean cacheBound;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and cleared in onStop; it stops onStart and playTrackAt from
	 * binding twice before the connection arrives.
	 */
	private boolean bindingRequested = false;
	/**
	 * Each tick toggles the current-time label; blinkVisible starts false, so the first tick hides
	 * the label and the next shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on that thread's looper; metadata
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and time once, then reposts itself every 1000 ms while the service
	 * plays. It stops by itself when playback stops, when there is no service, or when onStop has
	 * nulled the seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar == null)
			{
				return;
			}

			int position = audioService.getPosition();

			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				// A position of -1 is passed to setProgress, which clamps it to the bar's minimum,
				// while the label shows 0:00.
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The label is forced visible because stopping the blink could leave it hidden mid-cycle.
	 */
	private void stopTitleBlink()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The refresh item's action view serves as the progress indicator. Before the menu exists the
	 * request is stored and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		boolean pending;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// The menu is not created yet, so show the progress once it is
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Also clears any stored request, so a menu created later does not start progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the cache
	 * path exists.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Keeps the service's current track when it is given a reloaded copy of the same playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a reloaded or expanded playlist to the service. A service holding unrelated tracks
		// keeps its own playlist; for matching tracks the current index is carried over and the
		// playback state copied, so the new object continues where the service was.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.isSame(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's own index is kept when its entry still matches the playing
					// item; otherwise the playing item is searched in the new list, first as an
					// item and then by URI. For example, if the playing item sits at index 4 of
					// the new list, index becomes 4.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or outside the new list leaves the new playlist's current
					// index as it is.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		eventName();
		Audio41083.this.getActivityTitleForAnalytics();
	}

	/**
	 * Context-menu group ids select the action; the menu item id carries the playlist position.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_CACHE_DELETE = 19;

	/**
	 * Uses the position as each entry's item id so onContextItemSelected can find the item again;
	 * an invalid position adds no entries, and a null item still gets the sound and share entries
	 * under a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);

				if (item != null)
				{
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry appears only when isPhoneDevice is true, matching the check in
				// setRingtoneFromItem.
				if (ringtoneMenuEnabled && isPhoneDevice())
				{
					contextMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
				{
					contextMenu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					contextMenu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id using the position from the item id. An id of -1 and unknown
	 * groups go to the superclass; handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case GROUP_TRACK_INFO:
			{
				// Stores the item and shows progress dialog 3; onPrepareDialog for dialog 3 starts
				// the actual lookup.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// The three sound entries run the same chain: write-settings access first if needed,
			// then the storage permission, then setRingtoneFromItem.
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_WRITE_SYSTEM_FILES, position);
					}
					else
					{
						requestSettingsPermission(REQUEST_WRITE_SYSTEM_FILES, position);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_WRITE_NOTIFICATION_FILES, position);
					}
					else
					{
						requestSettingsPermission(REQUEST_WRITE_NOTIFICATION_FILES, position);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_WRITE_ALARM_FILES, position);
					}
					else
					{
						requestSettingsPermission(REQUEST_WRITE_ALARM_FILES, position);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareMenuEnabled)
				{
					// msgId 0 means no error toast; a share intent and an error toast are never
					// both produced.
					int msgId = 0;
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String nowPlaying = formatNowPlaying(audioItem);

							// Falls back to the listening_to text built from the app name when the
							// item text comes out empty.
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppBranding.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							msgId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						msgId = R.string.error_no_playlist;
					}
					if (msgId > 0)
					{
						Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// For remote, non-live items, prepares a PLAY intent for this track and a playlist
			// load intent, both wrapped in PendingIntents, and gives them to the cache service so
			// playback can start once the download completes. A bound cache service is called
			// directly; otherwise the same request goes through a DOWNLOAD start intent.
			case GROUP_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && (audioItem.isRemote())
							&& (!audioItem.type.isLiveStream()))
					{
						// Fresh request codes from IdGenerator keep the two PendingIntents from
						// matching earlier ones, since intents differing only in extras would
						// otherwise resolve to the same PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.PLAY", null,
								this, AudioService.class);

						playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", position);
						playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_MANAGER_PREFIX",
								Audio41083_PlaylistManager.getActionPrefix());
						if ((itemTitle != null) && (!itemTitle.isEmpty()))
						{
							playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio41083_PlaylistManager.createLoadIntent(
								this, "Audio41083_playlist.json");

						playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, true,
										pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							eventName();
							Audio41083.this.getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case GROUP_CACHE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && (audioItem.isRemote())
							&& (!audioItem.type.isLiveStream()))
					{
						Intent downloadIntent;

						// Queues the download without autoplay, directly when the cache service is
						// bound and by start intent otherwise.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							downloadIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case GROUP_CACHE_CANCEL:
			{
				// Cancelling needs the bound cache service; there is no start-intent path here.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case GROUP_CACHE_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						Intent deleteIntent;

						// Deletes the cached copy directly when bound, otherwise through a DELETE
						// start intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							deleteIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			// Groups 14 and 15 both start playback at the menu position.
			case 14:
			case 15:
				playTrackAt(position);
				eventName();
				Audio41083.this.getActivityTitleForAnalytics();
				break;
			// Group 16 pauses only when the service holds these tracks and this position is the
			// current one.
			case 16:
				if ((audioService != null)
						&& (playlist != null))
				{
					boolean playingThis;

					playingThis = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingThis)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								Audio41083.this, audioService.getClass());

						Audio41083.this.startService(pauseIntent);
					}
				}
				break;
			// Group 17 stops under the same condition as group 16.
			case 17:
				if ((audioService != null)
						&& (playlist != null))
				{
					boolean playingThis;

					playingThis = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingThis)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								Audio41083.this, audioService.getClass());

						Audio41083.this.startService(stopIntent);
					}
				}
				break;
			// Group 18 restarts the current track from 0 and, when the cache service is bound,
			// resets the item's cached size to 0 for any position; the list is redrawn only if
			// something changed.
			case 18:
			{
				if ((audioService != null)
						&& (playlist != null))
				{
					boolean playingThis, refreshAdapter = false;

					playingThis = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingThis)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getItemUri(position), 0);
						}
						refreshAdapter = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getItemUri(position), 0);
						refreshAdapter = true;
					}
					if (refreshAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Keeps the refresh item only for expandable playlists, storing it so showRefreshAction can
	 * expand it, and replays a progress request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio entries matching the stored modes each time the menu opens, so changes made
	 * by the shuffle and repeat buttons show up; repeat defaults to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int menuId = R.id.repeat_mode_off;

				switch (getRepeatMode()) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean selected = false;

		switch (itemId)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				selected = true;
			}
			break;
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			{
				// Repeat changes need a loaded playlist; repeat_mode_all keeps the ALL_TRACKS
				// default.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					switch (itemId)
					{
						case R.id.repeat_mode_off:
							repeatMode = Playlist.RepeatMode.OFF;
							break;
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
					}
					setRepeatMode(repeatMode, null);
					selected = true;
				}
			}
			break;
			case R.id.refresh:
				// The scroll position is saved first so restoreListPosition can bring it back
				// after the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				eventName();
				Audio41083.this.getActivityTitleForAnalytics();
				selected = true;
				break;
			case R.id.share:
			{
				String nowPlaying = "";

				// Prefers the service's now-playing text and current item while it is prepared;
				// otherwise formats the local current item, and finally falls back to the app-name
				// text.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0)
							&& (!title.equals(getString(R.string.no_track))))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && (audioItem.hasShareableUri()))
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				}
				else if ((playlist != null)
						&& (playlist.getCurrentIndex() != -1))
				{
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppBranding.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				selected = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							Audio41083.this, audioService.getClass()));
				}
				selected = true;
				break;
		}

		return selected || super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog 2 is the track-info dialog and 3 the indeterminate progress shown while fetching.
	 * Managed dialogs are created once and reused, so onPrepareDialog refills them each time, and
	 * removeDialog discards the cached one.
	 */
	@Override
	protected Dialog onCreateDialog(int whichDialog)
	{
		Dialog dialog = null;

		switch (whichDialog)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);

				adb.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlg, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface di)
							{
								showingTrackInfo = false;
							}
						});
				dialog = adb.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and discards the dialog, so a
				// late result does not open dialog 2.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						// Cancelling the progress dialog cancels the metadata task.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(whichDialog);
				break;
		}
		return dialog;
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	boolean retainingInstance;

	/**
	 * For dialog 2 fills each section from the trackInfo fields, hiding heading, divider and text
	 * together when a value is empty. For dialog 3 starts the metadata lookup for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int whichDialog, Dialog dialog)
	{
		super.onPrepareDialog(whichDialog, dialog);
		switch (whichDialog)
		{
			case 2:
				// Nothing is filled unless the info flag is set and the dialog view exists.
				if ((showingTrackInfo)
						&& (trackInfoView != null))
				{
					TextView textView;
					View headingView, lineView;

					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = trackInfoTitle;

						if ((title == null) || (title.length() == 0))
						{
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier would clamp to the old height.
							final ScrollView scroll = trackInfoView
									.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								scroll.post(new Runnable()
								{
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Live streams are queried with StreamInfoTask unless their URI failed before, in
			// which case the dialog opens with empty info. Assets use AssetInfoTask and other
			// items UrlInfoTask, and both report to the same listener. A missing item just closes
			// the progress dialog.
			case 3:
				if (pendingTrackItem != null)
				{
					AudioItem audioItem = pendingTrackItem;

					if (audioItem.type.isLiveStream())
					{
						if (isDifferentFromLastBad(audioItem.uri))
						{
							pendingTrackItem = audioItem;

							// Errors only record the bad URL; a result shows the dialog through
							// showTrackInfo.
							StreamInfoTask.DownloadListener callbacks = new StreamInfoTask.DownloadListener()
							{
								@Override
								public void onError(String url, int errCode)
								{
									// Only codes -3 and -1 mark the URI as bad.
									if ((errCode == StreamInfoTask.ERROR_NOT_STATUS) || (errCode == StreamInfoTask.ERROR_BAD_URL))
									{
										Audio41083.this.lastBadUrl = url;
									}
								}

								@Override
								public void onStreamInfo(StreamInfo info)
								{
									Audio41083.this.metadataTask = null;
									Audio41083.this.showTrackInfo(audioItem, info);
								}
							};

							StreamInfoTask task = new StreamInfoTask(callbacks);

							metadataTask = task;
							task.execute(audioItem.uri);
						}
						else
						{
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = audioItem;

						// Fills the dialog fields on the calling thread, then posts the dialog
						// switch to the handler.
						TrackInfoListener callbacks = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo audioInfo)
							{
								String title = audioItem.title;

								// Null metadata fields, or no metadata at all, fall back to the
								// item title for the title and to "" for everything else.
								audioInfo = audioInfo != null ? audioInfo : new TrackInfo(null, null, null, null);
								trackInfoTitle = audioInfo.title != null ? audioInfo.title : title;
								trackInfoArtist = audioInfo.artist != null ? audioInfo.artist : "";
								trackInfoAlbum = audioInfo.album != null ? audioInfo.album : "";
								trackInfoYear = audioInfo.year != null ? audioInfo.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description != null ? audioItem.description : "";
								trackInfoScrollY = 0;

								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						// Asset names are prefixed with the playlist folder when one is set, e.g.
						// folder "music" and uri "a.mp3" open "music/a.mp3".
						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callbacks);

							metadataTask = task;

							String assetName = audioItem.uri;
							String folderName = playlist != null ? playlist.folder : null;

							if ((folderName != null) && (!"".equals(folderName)))
							{
								assetName = folderName + "/" + assetName;
							}
							try
							{
								task.execute(getAssets().openFd(assetName));
								// The lookup continues in the background, and its listener opens
								// dialog 2 later.
								return;
							}
							catch (IOException ioex)
							{
								ioex.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											String title = audioItem.title;

											removeDialog(3);
											showingTrackInfo = false;

											trackInfoTitle = title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask task = new UrlInfoTask(callbacks);

							metadataTask = task;
							task.execute(audioItem.uri);
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/**
	 * Reads the index stored by saveListPosition in this activity's private preferences,
	 * defaulting to the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current track.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			SharedPreferences prefs;

			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Moves the local current index first so the list highlights it. The service gets the playlist
	 * and a play intent only when the adapter yields an item and the service is bound. An unbound
	 * screen then binds with the same intent, and onServiceConnected refreshes the views.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (selected != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					Audio41083.this, audioService.getClass());

			playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Nulled so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindingRequested = true;
				Audio41083.this.bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackViews();
			}
		}
	}

	/**
	 * Compares tracks with isSameAs, so a reloaded copy of the same playlist still counts as this
	 * one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Binds once per start, guarded by both flags so a pending connection is not requested twice.
	 * The three receivers are registered with LocalBroadcastManager and so only hear broadcasts
	 * sent within this app's process. Views are refreshed at the end.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound || bindingRequested)
		{
			// Do not call bindService() if we are already bound
			// or if we have requested binding but not yet connected
		}
		else
		{
			bindingRequested = true; // Don't request binding again
			Intent startIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.START", null, this,
					AudioService.class);

			startIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Listens for state, now-playing text, position, track-change and error broadcasts from
		// the audio service.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter(
					"net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED");

			audioFilter.addAction("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.mivorio.dev353832.app351666.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
					"net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
					"net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updatePlaybackViews();
	}

	/**
	 * Saves an expandable playlist unless the manager is still busy with it, cancels the cache
	 * task, unbinds, unregisters the three receivers, drops cached views and hides refresh
	 * progress; onStart undoes each step.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is still busy with it
		if (playlistExpandable)
		{
			if (!Audio41083_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (bindingRequested)
		{
			// A binding still pending or dropped is undone too. Both flags are reset so onStart
			// binds again.
			this.unbindService(playbackConnection);
			this.serviceBound = false;
			this.bindingRequested = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so later lookups find fresh views after the activity returns.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saved here because onPause always runs before the activity can be stopped or destroyed.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the pending lookup item, the bad URL, the dialog contents and the refresh flags. The
	 * scroll offset is read from the live view and stored only while the dialog shows; otherwise
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		View scrollView;

		if (showingTrackInfo
				&& (trackInfoView != null)
				&& ((scrollView = trackInfoView.findViewById(R.id.scrollview)) != null))
		{
			trackInfoScrollY = scrollView.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Cancels the running metadata task so it reports nothing after destruction, then drops the
	 * item and service references.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the local current index, or 0 without a playlist. Previous and next go to the
	 * service only when it holds this playlist; otherwise they move the local index and redraw the
	 * list, or toast when there is no playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						Audio41083.this, audioService.getClass());

				playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
				Audio41083.this.startService(playIntent);
				eventName();
				Audio41083.this.getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Audio41083.this.startService(new Intent(audioService.getPauseAction(), null,
						Audio41083.this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Audio41083.this.startService(new Intent(audioService.getStopAction(), null,
						Audio41083.this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Audio41083.this.startService(new Intent(audioService.getPreviousAction(), null,
						Audio41083.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Audio41083.this.startService(new Intent(audioService.getNextAction(), null,
						Audio41083.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with a toast each
			// time.
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();

			switch (currentRepeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls stub and wires the buttons, sets up the list, restores saved dialog
	 * and refresh state, reads a first-launch auto-play request, then gets the playlist: loaded
	 * through the manager when expandable, built from resources otherwise, or left to a manager
	 * job already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio41083_activity_title);
		ViewStub controls = this.findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout rather than
			// taking a new one.
			controls.setInflatedId(View.NO_ID);
			// If the stub yields no view, it is hidden.
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Attach a linear layout manager
		recyclerView = this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppBranding.getBrandingColor(this);
		}
		// Local flag that also turns true when a lookup was pending, so a playlist load can be
		// asked with a zero age.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startupIntent = getIntent();

		// A recreated screen reads no AutoPlayTrack again: it would restart the track it plays.
		if (startupIntent != null && savedInstanceState == null) {
			autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
			startupIntent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on each creation; no code path here sets it true.
		autoPlayPending = false;

		// Test whether a playlist load or expansion action is still pending
		if (!Audio41083_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists load asynchronously with a one-day age; others are built from
			// the four resource arrays at once and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41083_track_types, R.array.Audio41083_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
				long maxAge = 24 * 60 * 60 * 1000L;

				if ((this.showingTrackInfo) || (showingTrackInfo))
				{
					// A zero age is passed when the info dialog was open or being fetched.
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.path = "Audio41083/playlist_5";
				builder = builder.fromResources(this, R.array.Audio41083_track_files,
						R.array.Audio41083_track_titles, R.array.Audio41083_track_descriptions, R.array.Audio41083_track_types);
				builder.kind = Playlist.PlaylistKind.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is still working, no new load starts; on first creation the
			// expandable and refresh flags are recomputed, and a running expansion shows progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio41083_track_types, R.array.Audio41083_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio41083_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to use the toolbar theme's text colour.
		applyThemeColors(-1);
	}

	/**
	 * -1 takes the primary tint from the toolbar theme's text colour, otherwise the given accent.
	 * The secondary tint is that colour dimmed by the toolbar theme, or equal to it without a
	 * theme. Transport buttons and time labels use the primary tint and the mode indicators the
	 * secondary one.
	 */
	private void applyThemeColors(int parentAccentColor) {
		if (parentAccentColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = parentAccentColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the accent is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int appAccent)
	{
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}

		applyThemeColors(appAccent);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reuses one Toast so rapid toggles replace the text instead of queuing several toasts; empty
	 * messages are skipped.
	 */
	private void showToast(String message)
	{
		if ((message == null) || (message.length() == 0))
		{
			return;
		}
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * On return to an expandable screen, an EXPANDED status starts another expansion and SAVED
	 * reloads with a one-day age; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio41083_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev353832.app351666.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
	 * failed load starts an expansion, and an expansion error hides refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service is updated only when bound
				// and either empty or holding the old local tracks.
				boolean updateService = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}
				// Modes are read before the swap so the incoming playlist takes the stored modes
				// rather than its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio41083_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saved straight away after a load.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackViews();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
				return;
			}
			if ("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio41083_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Progress is hidden even when no expanded playlist was delivered.
				hideRefreshAction();
				return;
			}
			// Only ERROR broadcasts are inspected; the status must name a PlaylistStatus constant,
			// or valueOf throws, and only ERROR_EXPANDING hides progress.
			if (!"net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives nothing; onReceive is empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors audio service broadcasts into the views, but only while the service holds this
	 * playlist; broadcasts for other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.STATE");

				intent.getIntExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// On Stopped the title is blanked unless it already shows no_track.
					case Stopped:
						resetSeekBar();
						updatePlayControls(false);
						stopTitleBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackViews();
						updatePlayControls(true);
						stopTitleBlink();
						break;
					// Paused starts the time-label blink, which the other states stop.
					case Paused:
						updatePlayControls(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position extra defaults to 0 and is shown with TimeFormatter.
			if ("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("net.mivorio.dev353832.app351666.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			// A missing or empty text shows no_track; text arriving while the service is stopped
			// and a real title is showing blanks the title instead.
			if ("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.NOW_PLAYING_TEXT");

				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// Only ERROR shows its message as the title; TRACK_CHANGED does nothing here.
			if (!"net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev353832.app351666.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services the task reads; it must be set before the task
		 * runs.
		 */
		Audio41083 activity;

		/**
		 * With a bound player, reconciles each item's cached flag and state with the files and the
		 * current track; without one, only the cached flag. Returns whether any item changed so
		 * onPostExecute can redraw. The loops stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist taskPlaylist = activity.playlist;
			boolean changed = false;

			if (taskPlaylist != null && activity.audioCacheService != null)
			{
				boolean canReadCache = CachePrefs.isCachingEnabled();
				boolean canDownload = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Off this playlist the current item is AudioItem.empty(), so no track matches
					// as current.
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// A cached flag is cleared when caching is off or the file is
								// gone; a DOWNLOADED item is marked cached if its file exists, or
								// else reset to NONE.
								if (cacheItem.cached)
								{
									if (!(canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;

								// QUEUED remote, non-live items are queued again when
								// auto-download is on; otherwise a PLAYING or STREAMING mark on
								// anything but the current track becomes STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isRemote() && !trackItem.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(trackItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped player leaves it
							// unchanged.
							if (playingThis && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();

					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null)
						{
							String uri = trackItem.uri;

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// Entries already consistent are skipped with continue so they do
								// not count as changes.
								if (cacheItem.cached)
								{
									if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
