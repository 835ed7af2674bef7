/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage as a local broadcast that carries the request's extras. onHandleIntent reads the source
 * URI and target path, and downloadFile resolves the destination, holds a Wi-Fi lock and hands the
 * transfer to Downloader with a ProgressBroadcaster. The outcome becomes a DOWNLOADED, ERROR or
 * CANCELLED broadcast. Cancel intents are acted on in onStartCommand on the main thread, which
 * sets volatile flags that the worker and the progress listener check. broadcastManager is
 * assigned in onCreate, so nothing can broadcast before it.
 */
package net.mivorio.dev353832.app351666;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by a matching cancel request or by onDestroy, and read by the
	 * worker after downloadFile returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Source URI of the download in progress, written by the worker so that onStartCommand can
	 * match cancel requests against it and against timestamp.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Listener of the current transfer, replaced for each download, so that a cancel can reach the
	 * running Downloader call.
	 */
	volatile ProgressBroadcaster progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the destination file when it was downloaded, or when it already existed and
	 * overwrite is off. Returns null when either argument is null or the transfer threw
	 * IOException. A directory target whose file name cannot be guessed throws
	 * IllegalArgumentException to the caller.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		File result = null;

		if (fromUri != null && toPath != null)
		{
			File file = new File(toPath);

			if (file.isDirectory())
			{
				String fileName = URLUtil.guessFileName(fromUri, null, null);

				if (fileName == null)
				{
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}

				file = new File(file, fileName);
			}

			// With overwrite off, an existing file is returned as it is, with no broadcast and no
			// transfer.
			if (overwrite || !file.exists())
			{
				WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

				try
				{
					if (lock != null)
					{
						// Not reference counted, so the single release in finally frees the lock.
						lock.setReferenceCounted(false);

						try
						{
							lock.acquire();
						}
						catch (UnsupportedOperationException e)
						{
							// Failing to take the lock does not stop the download.
							e.printStackTrace();
						}
					}

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("net.mivorio.dev353832.app351666.FileDownloader.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null)
					{
						broadcastIntent.putExtras(originalIntent.getExtras());
					}
					broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.TO_PATH", file.getAbsolutePath());
					broadcastManager.sendBroadcast(broadcastIntent);
					// The copied request intent lets every PROGRESS broadcast carry the request's
					// extras.
					progressListener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
					Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
					result = file;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// An I/O failure is reported here and leaves result null, so onHandleIntent
					// sends no DOWNLOADED broadcast.
					broadcastError(fromUri, e.getMessage(), originalIntent);
				}
				finally
				{
					// The isHeld check covers the case where acquire threw.
					if (lock != null && lock.isHeld())
					{
						lock.release();
					}
				}
			}
			else
			{
				result = file;
			}
		}

		return result;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("net.mivorio.dev353832.app351666.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			// All extras of the triggering intent are copied first, so the FROM_URI set next
			// overrides any copied value.
			broadcastIntent.putExtras(originalIntent);
		}
		broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String message, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("net.mivorio.dev353832.app351666.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			broadcastIntent.putExtras(originalIntent);
		}
		broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flagging both the service and the current listener lets a transfer that is still running
		// stop at its next progress report.
		cancelled = true;
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel request was handled in onStartCommand and has nothing left to download.
		if ("net.mivorio.dev353832.app351666.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}
		// Kept in fields rather than locals so that cancel requests arriving on the main thread
		// can be compared with this download.
		fromUri = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.FROM_URI");
		timestamp = intent.getLongExtra("net.mivorio.dev353832.app351666.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev353832.app351666.extra.UNACCEPTABLE_MIME_TYPES");
		// A missing OVERWRITE extra means overwrite.
		boolean overwrite = intent.getBooleanExtra("net.mivorio.dev353832.app351666.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null)
		{
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// Cancellation is checked before the file, so a download stopped partway reports
			// CANCELLED.
			if (cancelled)
			{
				broadcastCancelled(fromUri, intent);
			}
			else if (file != null)
			{
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("net.mivorio.dev353832.app351666.FileDownloader.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.TO_PATH", file.getAbsolutePath());

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else
		{
			// Reached when FROM_URI or TO_PATH is missing; fromUri may be null in this broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (action != null && action.equals("net.mivorio.dev353832.app351666.FileDownloader.action.CANCEL"))
			{
				String fromUri = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.FROM_URI");
				// For example, a cancel stamped 100 against a download stamped 200 is ignored,
				// while 200 or 300 cancels it. A zero on either side skips the check.
				long timestamp = intent.getLongExtra("net.mivorio.dev353832.app351666.extra.TIMESTAMP", 0);
				// a cancel request older than the running download is ignored
				boolean valid = timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp);

				// A cancel without FROM_URI stops whatever is running. An empty FROM_URI never
				// matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid))
				{
					cancelled = true;
					if (progressListener != null)
					{
						progressListener.cancelled = true;
					}
					broadcastCancelled(this.fromUri, intent);
					// Stopping the service leads to onDestroy, which sets the cancel flags again.
					stopSelf();
				}
			}
		}

		// Every intent, cancel requests included, is still queued for onHandleIntent, which skips
		// cancel requests.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Serves one transfer: it sizes the buffer from the total length, turns each progress report
	 * into a PROGRESS broadcast and answers with the cancel flag.
	 */
	final class ProgressBroadcaster implements Downloader.TransferListener
	{
		volatile boolean cancelled;
		private Intent originalIntent;
		private String fromUri;
		private long totalBytes;

		ProgressBroadcaster(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize()
		{
			// Uses 5% of the total but at least 2 MiB. A total of 100,000,000 bytes gives
			// 5,000,000, while 10,000,000 bytes, or a total not yet set, gives 2,097,152.
			return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean reportProgress(long bytes)
		{
			if (!cancelled)
			{
				broadcastProgress(fromUri, bytes, totalBytes, originalIntent);
			}

			// Once cancelled, this returns true and sends no further PROGRESS broadcasts.
			return cancelled;
		}

		private void broadcastProgress(String fromUri, long bytes, long totalBytes, Intent originalIntent)
		{
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction("net.mivorio.dev353832.app351666.FileDownloader.broadcast.PROGRESS");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
			{
				broadcastIntent.putExtras(originalIntent.getExtras());
			}
			broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.PROGRESS_BYTES", bytes);
			broadcastIntent.putExtra("net.mivorio.dev353832.app351666.extra.TOTAL_BYTES", totalBytes);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
