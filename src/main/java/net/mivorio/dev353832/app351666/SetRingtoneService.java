/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and ringtone type from the extras and calls setRingtone; any IOException or
 * RuntimeException becomes the ERROR broadcast with a message. setRingtone opens the source
 * through openSource, writes it with copy and registers it with the media store in the way that
 * fits the Android version. It sets the default sound only after that, so a failed copy or a
 * refused insert leaves the old sound in place.
 */
package net.mivorio.dev353832.app351666;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset, or the downloaded copy of a remote track) to shared storage, enters
 * it in the media store and makes it the ringtone, notification or alarm sound given by
 * RINGTONE_TYPE. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "net.mivorio.dev353832.app351666.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = (intent != null) ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		String folder = (intent != null) ? intent.getStringExtra(EXTRA_AUDIO_FOLDER) : null;
		// A missing type extra means TYPE_RINGTONE; with a null intent the item is null too, so
		// setRingtone throws and an ERROR broadcast still goes out.
		int type = (intent != null) ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : 0;
		Intent result;
		try
		{
			setRingtone(item, folder, type);
			result = new Intent(BROADCAST_RINGTONE_SET);
		}
		catch (IOException | RuntimeException e)
		{
			result = new Intent(BROADCAST_ERROR);
			// String.valueOf turns a null exception message into the text null rather than
			// failing.
			result.putExtra(AudioService.EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_not_set, String.valueOf(e.getMessage())));
		}
		// With a category set, only receivers whose filter lists CATEGORY_DEFAULT match this
		// broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private Uri setRingtone(AudioItem item, String folder, int type) throws IOException
	{
		if (item == null || item.uri == null || item.type.isLiveStream())
		{
			throw new IOException("no file track");
		}
		// Any type other than alarm or notification is stored with the ringtones.
		String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// For a uri ending in bell.mp3, name is bell.mp3, the extension mp3 and the MIME type
		// audio/mpeg; an unknown extension also falls back to audio/mpeg below.
		String name = Uri.parse(item.uri).getLastPathSegment();
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri uri;
		InputStream in = openSource(item, folder);
		try
		{
			// From Android 10 the media store creates the file under RELATIVE_PATH, so the row is
			// inserted first and the bytes are written through its content uri.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
				{
					throw new IOException("media store refused " + name);
				}
				copy(in, resolver.openOutputStream(uri));
			}
			else
			{
				// Before Android 10 the file is written into the public directory first, and the
				// row then points at it through DATA.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (uri == null)
				{
					throw new IOException("media store refused " + name);
				}
			}
		}
		finally
		{
			// The source is closed here whichever branch ran; copy closes the output stream
			// itself.
			in.close();
		}
		// Reached only after the copy and the insert have succeeded.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}

	/**
	 * An asset is opened as folder + "/" + uri (the uri alone without a folder); a remote track
	 * only through its downloaded copy.
	 */
	private InputStream openSource(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			return getAssets().open(AudioService.assetPath(folder, item.uri));
		}
		File cached = AudioService.getCachedFile(item.uri);
		if (cached == null)
		{
			throw new IOException("not downloaded: " + item.uri);
		}
		return new FileInputStream(cached);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
		}
	}
}
