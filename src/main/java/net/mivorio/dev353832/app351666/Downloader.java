/*
 * Checks a URL's HTTP status and content type, then streams its body into a temporary sibling file
 * while reporting progress to an optional listener that can cancel. The finally block runs on
 * every exit, so it always deletes the temporary file and disconnects.
 */
package net.mivorio.dev353832.app351666;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file. The data goes to the file's path plus ".tmp" and is renamed to the
 * file only when complete, so a failed or cancelled transfer leaves no file behind.
 */
public final class Downloader
{
	public interface TransferListener
	{
		/** How many bytes to transfer between progress reports. */
		int getBufferSize();

		/** Reports the running total; returning true cancels the transfer. */
		boolean reportProgress(long bytes);

		/** The content length, 0 when unknown; set before any progress report. */
		void setTotalBytes(long totalBytes);
	}

	private Downloader()
	{
	}

	/**
	 * Downloads fromUri into file. A refused content type, an HTTP error status or a failed
	 * transfer throws an IOException whose message says what went wrong.
	 * @return the file, or null when the listener cancelled the transfer
	 */
	public static File download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException
	{
		URLConnection connection = new URL(fromUri).openConnection();
		// Connecting may take 20 s and each read 30 s; going past either throws
		// SocketTimeoutException, which is an IOException.
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(30000);
		if (acceptHeader != null)
		{
			connection.setRequestProperty("Accept", acceptHeader);
		}

		File tempFile = new File(file.getPath() + ".tmp");
		boolean cancelled = false;
		try
		{
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection)connection;
				int code = http.getResponseCode();
				// Any code outside 200 to 299 fails, for example 304 or 404. Connections that are
				// not HTTP skip this check.
				if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE)
				{
					throw new IOException("Download of " + fromUri + " failed: HTTP " + code + " " + http.getResponseMessage());
				}
			}

			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null)
			{
				// Parameters are dropped and case is folded, so "Audio/MPEG; charset=x" is
				// compared as "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes)
				{
					if (mimeType.equalsIgnoreCase(unacceptable))
					{
						throw new IOException("Download of " + fromUri + " refused: the server sent " + mimeType);
					}
				}
			}

			// getContentLength gives -1 when the length is unknown, and that is stored as 0.
			long total = Math.max(0, connection.getContentLength());
			if (listener != null)
			{
				listener.setTotalBytes(total);
			}

			long bytes = 0;
			// Without a listener this threshold can never be reached, so the loop never calls the
			// listener.
			long nextReport = (listener != null) ? listener.getBufferSize() : Long.MAX_VALUE;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled && (count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes >= nextReport)
					{
						cancelled = listener.reportProgress(bytes);
						// The next threshold counts from the bytes actually written. With a buffer
						// size of 10000 and 8192-byte reads, the first report comes at 16384; the
						// next threshold is 26384, first met at 32768.
						nextReport = bytes + listener.getBufferSize();
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}

			if (!cancelled && listener != null)
			{
				// A final report with the full count lets the listener see completion, and it can
				// still cancel here.
				cancelled = listener.reportProgress(bytes);
			}
			if (cancelled)
			{
				return null;
			}
			// The old file is deleted first because renameTo onto an existing file does not behave
			// the same on every platform.
			if ((file.exists() && !file.delete()) || !tempFile.renameTo(file))
			{
				throw new IOException("Unable to save " + file.getPath());
			}
			return file;
		}
		finally
		{
			// After a successful rename the temporary name no longer exists, so this only removes
			// what a failure or cancel left behind.
			tempFile.delete();
			if (connection instanceof HttpURLConnection)
			{
				((HttpURLConnection)connection).disconnect();
			}
		}
	}
}
