/*
 * Exercises the BlueIris applet end to end against Host, which acts as both the applet container
 * and a loopback camera server. Each test opens the applet with chosen parameters and then checks
 * three things: the request lines the server recorded, the colour at the centre of paint's
 * offscreen buffer, and whether a thread named "Timer" is alive. Stream tests take each connection
 * from host.stream() and push length-prefixed JPEG frames through it. Error paths are checked by
 * reading and dismissing the ErrorDialog, and the framing helpers of BlueIrisImage are tested
 * directly on in-memory streams.
 */
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BlueIrisTest {
	/**
	 * Host waits of up to ten seconds each could stack up; this bounds a hung test at 30 seconds.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		// close destroys the applet, stops the server and waits until no worker thread remains, so
		// a leaked worker fails the test that left it.
		host.close();
	}

	/**
	 * Mirrors a container: the stream parameters are set first, then init runs before start.
	 */
	private BlueIris live(String path) {
		BlueIris applet = host.open("StreamIt", "1", "URL", host.url(path), "session", "s1");
		applet.init();
		applet.start();
		return applet;
	}

	@Test
	public void clipEndShowsNoVideoAndEndsWorker() throws Exception {
		live("/clips/a.bvr");
		Socket clip = host.stream();
		assertTrue(host.requests.contains("GET /file/clips/a.bvr?mode=jpeg&pos=0&speed=100&session=s1"));
		Host.send(clip, Color.red);
		Host.await(() -> host.shows(Color.red));
		clip.close();
		Host.await(() -> host.shows(Color.blue) && !Host.workerAlive());
	}

	@Test
	public void snapshotsAreFetchedAgainAndDrawn() throws Exception {
		host.open("URL", host.url("/cam1")).init();
		// Without StreamIt the applet polls snapshots; two or more image.jpg requests prove the
		// image is fetched again.
		Host.await(() -> host.shows(Color.green)
				&& host.requests.stream().filter(r -> r.startsWith("GET /image/cam1/image.jpg ")).count() >= 2);
	}

	@Test
	public void noUrlKeepsPleaseWait() throws Exception {
		host.open("session", "s1").init();
		Host.await(() -> host.shows(Color.gray));
		// Leaves time for any later request or thread to appear before the checks below.
		Thread.sleep(300);
		assertFalse(Host.workerAlive());
		for (String request : host.requests)
			assertTrue(request, request.startsWith("GET /pleasewait.jpg "));
	}

	@Test
	public void liveViewDrawsFramesPausedByStop() throws Exception {
		BlueIris applet = live("/cam1");
		Socket cam1 = host.stream();
		assertTrue(host.requests.contains("GET /video/cam1/1.0?session=s1"));
		Host.send(cam1, Color.red);
		Host.await(() -> host.shows(Color.red));
		applet.stop();
		Host.send(cam1, Color.green);
		Host.send(cam1, Color.blue);
		// Frames sent while stopped must not be drawn; after start the newest one, blue, appears.
		Thread.sleep(500);
		assertFalse(host.shows(Color.blue));
		applet.start();
		Host.await(() -> host.shows(Color.blue));
	}

	@Test
	public void changeUrlSwitchesCameraAndDestroyCloses() throws Exception {
		BlueIris applet = live("/cam1");
		Socket cam1 = host.stream();
		Host.send(cam1, Color.red);
		Host.await(() -> host.shows(Color.red));
		applet.changeURL(host.url("/cam2"));
		// closed blocks reading until end of stream, up to the ten-second timeout set by stream().
		assertTrue(Host.closed(cam1));
		Socket cam2 = host.stream();
		assertTrue(host.requests.contains("GET /video/cam2/1.0?session=s1"));
		Host.send(cam2, Color.green);
		Host.await(() -> host.shows(Color.green));
		// a paused worker, too, ends on changeURL and destroy
		applet.stop();
		Host.send(cam2, Color.red);
		Thread.sleep(500);
		applet.changeURL(host.url("/cam3"));
		assertTrue(Host.closed(cam2));
		Socket cam3 = host.stream();
		applet.start();
		Host.send(cam3, Color.yellow);
		Host.await(() -> host.shows(Color.yellow));
		applet.stop();
		Host.send(cam3, Color.red);
		Thread.sleep(500);
		applet.destroy();
		assertTrue(Host.closed(cam3));
		Host.await(() -> !Host.workerAlive());
	}

	@Test
	public void errorsShowDialog() throws Exception {
		BlueIris applet = host.open("StreamIt", "1", "URL", "notaurl");
		// init runs on its own thread so this thread can find and dismiss the dialog while init is
		// inside it.
		Thread init = new Thread(applet::init);
		init.start();
		assertEquals(Arrays.asList("Error", "BlueIris", "Invalid URL format \"notaurl\""), Host.endDialog());
		init.join(5000);
		assertFalse(init.isAlive());

		// A port that was bound and then released has no listener, so connecting to it raises a
		// ConnectException.
		ServerSocket unused = new ServerSocket(0);
		unused.close();
		applet.changeURL("http://127.0.0.1:" + unused.getLocalPort() + "/cam1");
		List<String> texts = Host.endDialog();
		assertEquals("Could not connect to BlueIris", texts.get(2));
		assertTrue(texts.get(3), texts.get(3).startsWith("java.net.ConnectException"));
	}

	@Test
	public void handshakeNeedsVersionEndedByZeroAndAtLeastFour() throws Exception {
		BlueIrisImage image = new BlueIrisImage(new URL(host.url("/cam1")), "s1");
		// A version ending in "\n" instead of a 0 byte fails quietly, while version 3.0 is refused
		// with a dialog.
		host.handshake = "\r\n4.0\n";
		assertFalse(image.connect());
		host.handshake = "\r\n3.0\0";
		new Thread(image::connect).start();
		assertEquals("Unexpected server response", Host.endDialog().get(2));
		host.handshake = "HTTP/1.0 200 OK\r\n";
		// Drops earlier stream sockets so host.stream() returns this connection, which is closed
		// right after the status line.
		host.streams.clear();
		new Thread(image::connect).start();
		host.stream().close();
		assertEquals("Unexpected server response", Host.endDialog().get(2));
	}

	@Test
	public void framing() {
		BlueIrisImage image = new BlueIrisImage(null, null);
		// Little-endian: 1 + 2*256 = 513.
		assertEquals(513, image.FourByteToInt(new byte[] { 1, 2, 0, 0 }));
		// All 0xFF bytes give a length of -1, and a length of 10 with only three bytes left gives
		// null.
		image.input = new ByteArrayInputStream(new byte[] { -1, -1, -1, -1 });
		assertNull(image.GetImage());
		image.input = new ByteArrayInputStream(new byte[] { 10, 0, 0, 0, 1, 2, 3 });
		assertNull(image.GetImage());
		// A stream that hands out one byte per read checks that GetImage keeps reading until all
		// three bytes arrive.
		image.input = new ByteArrayInputStream(new byte[] { 3, 0, 0, 0, 7, 8, 9 }) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		image.GetImage();
		assertArrayEquals(new byte[] { 7, 8, 9 }, image.byteBuffer);
	}

	@Test
	public void multiLineDropsOnlyTrailingNewline() {
		assertEquals(1, new MultiLine("a\n").getComponentCount());
		// The empty middle line is kept, so only the trailing newline is dropped.
		assertEquals(3, new MultiLine("a\n\nb").getComponentCount());
	}
}
