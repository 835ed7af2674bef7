/*
 * Runs StreamInfoTask against a local HTTP server whose /7.html page is set by each test, and
 * records what the task's listener receives. The AsyncTask executor is replaced by one that runs
 * work inline, and the main looper is idled, so both the background work and the listener call
 * finish inside lookUp.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest
{
	private HttpServer server;
	private String page;
	private StreamInfo info;
	private String errorUrl;
	private int errorCode;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, so there is no clash with ScreenRunner's fixed
		// 8080.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The page is read when the request arrives, so each test sets it before calling
			// lookUp.
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private String lookUp()
	{
		// Only /7.html has a handler, so a successful lookup shows the task derived that path from
		// this stream url.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		new StreamInfoTask(new StreamInfoTask.DownloadListener()
		{
			@Override
			public void onError(String url, int code)
			{
				errorUrl = url;
				errorCode = code;
			}

			@Override
			public void onStreamInfo(StreamInfo result)
			{
				info = result;
			}
		}).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		return url;
	}

	@Test
	public void readsTheStatusLineOfTheStreamsServer()
	{
		// The status line maps in order to 12 current listeners, status 1, a peak of 40, a maximum
		// of 100, 9 unique listeners and a bitrate of 128; everything after that, comma included,
		// is the song title.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Band - Song, Live</body></html>";
		lookUp();
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band - Song, Live", info.getSongTitle());
		assertEquals(null, errorUrl);
	}

	@Test
	public void aPageWithoutAStatusLineGivesErrorThenEmpty()
	{
		page = "<html><body>Not found</body></html>";
		String url = lookUp();
		assertEquals(url, errorUrl);
		assertEquals(StreamInfoTask.ERROR_NOT_STATUS, errorCode);
		// assertSame requires that, after the error, the listener got the very instance that
		// StreamInfo.empty returns.
		assertSame(StreamInfo.empty(), info);
	}
}
