/*
 * doInBackground turns the stream URL into the /7.html address on the same server, reads the page
 * with read and turns it into a StreamInfo with parse. onPostExecute then passes the outcome to
 * the listener. A failure in any step returns null and leaves its code in error, which
 * onPostExecute reports before handing over the empty value. url and error are fields written in
 * the background and read afterwards, so one instance serves one execution.
 */
package net.mivorio.dev353832.app351666;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status from its server's /7.html page, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * Execute with the stream URL; the page is asked of the same host and port.
 */
public class StreamInfoTask extends MetadataTask<String, StreamInfo>
{
	/** The stream URL names no http server to ask. */
	public static final int ERROR_BAD_URL = -1;
	/** The server could not be reached or answered with an HTTP error (may pass). */
	public static final int ERROR_NETWORK = -2;
	/** The server's /7.html is not a status line. */
	public static final int ERROR_NOT_STATUS = -3;

	private static final int TIMEOUT_MILLIS = 10000;
	private static final int MAX_PAGE_BYTES = 8192;

	/**
	 * Both calls come on the main thread. A failed read gives onError first, then
	 * onStreamInfo(StreamInfo.empty()).
	 */
	public interface DownloadListener
	{
		void onError(String url, int code);

		void onStreamInfo(StreamInfo info);
	}

	private final DownloadListener listener;
	private String url;
	private int error;

	public StreamInfoTask(DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... params)
	{
		url = params[0];
		URL page;
		try
		{
			URL stream = new URL(url);
			// An ftp or file URL, or one with an empty host, gets ERROR_BAD_URL before any
			// connection is tried.
			if (!stream.getProtocol().startsWith("http") || stream.getHost().length() == 0)
			{
				error = ERROR_BAD_URL;
				return null;
			}
			// getPort gives -1 when the stream URL names no port, and the new URL then uses the
			// protocol's default port; a stream on port 8000 has its page asked for on port 8000.
			page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		}
		catch (MalformedURLException e)
		{
			error = ERROR_BAD_URL;
			return null;
		}
		String body;
		try
		{
			body = read(page);
		}
		catch (IOException e)
		{
			error = ERROR_NETWORK;
			return null;
		}
		StreamInfo info = parse(body);
		if (info == null)
		{
			error = ERROR_NOT_STATUS;
		}
		return info;
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		if (info == null)
		{
			listener.onError(url, error);
			info = StreamInfo.empty();
		}
		listener.onStreamInfo(info);
	}

	private static String read(URL page) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast serves the status page, rather than the stream, to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status other than 200 is thrown as an IOException and so becomes ERROR_NETWORK.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// The size is checked before each read, so reading stops after the chunk that reaches
			// 8192 bytes; the text can be up to 9215 bytes.
			while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** The status line inside the page's markup, or null if the page has none. */
	private static StreamInfo parse(String page)
	{
		// Markup is stripped first, and the split keeps at most seven fields so that commas inside
		// the song title stay in it: <body>12,1,30,100,9,128,Band, Song</body> gives the title
		// "Band, Song".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six fields, or a non-number among the first six, means the page is not a
		// status line.
		if (fields.length < 6)
		{
			return null;
		}
		int[] numbers = new int[6];
		try
		{
			for (int i = 0; i < 6; i++)
			{
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		String songTitle = (fields.length == 7) ? fields[6].trim() : "";
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
	}
}
