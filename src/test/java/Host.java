import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Plays the two outside parts for the tests: the applet's host (stub and context, a shown Frame)
 * and the camera server on loopback, which records each request line. Streams get the handshake
 * and are handed to the test, which sends the frames; any other GET gets a JPEG of one colour:
 * novideo.jpg blue, pleasewait.jpg gray, a snapshot green.
 */
public class Host {
	/**
	 * Loopback only; port 0 lets the system pick a free port, which url() reads back.
	 */
	final ServerSocket server;
	/**
	 * Answer threads add while tests iterate, hence a copy-on-write list.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	final BlockingQueue<Socket> streams = new LinkedBlockingQueue<Socket>();
	final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Read by answer threads and changed by tests between connects. Headers, a blank line, then
	 * the version "4.0.0" ended by a 0 byte.
	 */
	volatile String handshake = "HTTP/1.0 200 OK\r\nContent-Type: video\r\n\r\n4.0.0\0";
	/**
	 * Written by createImage on an applet thread, read by shows on the test thread.
	 */
	volatile BufferedImage screen;
	Frame frame;
	BlueIris applet;

	public Host() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept).start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> answer(s)).start();
			}
		} catch (IOException e) {
			// closed by close()
		}
	}

	private void answer(Socket s) {
		try {
			// ISO-8859-1 maps each byte to one char.
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String request = in.readLine();
			requests.add(request);
			// Skips the header lines up to the blank line that ends them.
			for (String line = request; line != null && !line.isEmpty(); line = in.readLine())
				;
			OutputStream out = s.getOutputStream();
			if (request.startsWith("GET /video/") || request.startsWith("GET /file/")) {
				out.write(handshake.getBytes("ISO-8859-1"));
				// Left open and handed to the test, which sends the frames and closes it.
				streams.add(s);
				return;
			}
			byte[] jpeg = jpeg(request.contains("novideo") ? Color.blue : request.contains("pleasewait") ? Color.gray : Color.green);
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(jpeg);
			s.close();
		} catch (IOException e) {
			// the applet closed the connection
		}
	}

	/** The next stream connection the applet opened. */
	Socket stream() throws InterruptedException, IOException {
		Socket s = streams.poll(10, TimeUnit.SECONDS);
		assertNotNull("no stream connection", s);
		// Makes a later read in closed() fail after 10 s instead of hanging.
		s.setSoTimeout(10000);
		return s;
	}

	static byte[] jpeg(Color color) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 320, 240);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** Sends one frame: a 4-byte little-endian length, then the JPEG. */
	static void send(Socket s, Color color) throws IOException {
		byte[] jpeg = jpeg(color);
		int size = jpeg.length;
		// Size 0x1234 goes out as 0x34, 0x12, 0, 0.
		s.getOutputStream().write(new byte[] { (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) });
		s.getOutputStream().write(jpeg);
	}

	/** True once the applet has closed its end of the connection. */
	static boolean closed(Socket s) throws IOException {
		return s.getInputStream().read() == -1;
	}

	/** Creates the applet in a shown Frame, as a container does, with parameters in name, value pairs. */
	BlueIris open(String... nameValues) {
		// Parameters stay in the map across open calls on the same Host.
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		applet = new BlueIris() {
			private static final long serialVersionUID = 1L;

			@Override
			public Image createImage(int w, int h) {
				// Keeps the last offscreen buffer the applet made, so shows() can sample it.
				return screen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			}
		};
		applet.setPreferredSize(new Dimension(320, 240));
		frame = new Frame("BlueIris");
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		// One proxy serves as stub and context: getAppletContext returns the proxy itself, and any
		// method not listed gets null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(Host.class.getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (host, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return params.get(args[0]);
					case "getCodeBase":
						return new URL(url("/"));
					case "getAppletContext":
						return host;
					case "getImage":
						return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
					default:
						return null;
					}
				}));
		return applet;
	}

	/** True when paint's offscreen buffer shows about this colour. */
	boolean shows(Color color) {
		BufferedImage shown = screen;
		if (shown == null)
			return false;
		// Samples the centre pixel; a summed channel difference under 60 allows for JPEG error, so
		// gray 128,128,128 still matches 130,125,128 (difference 5).
		Color c = new Color(shown.getRGB(shown.getWidth() / 2, shown.getHeight() / 2));
		return Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen()) + Math.abs(c.getBlue() - color.getBlue()) < 60;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 polls 100 ms apart, about 10 s, then one last check.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** True while an applet worker thread is alive. */
	static boolean workerAlive() {
		// A worker is told apart only by the thread name "Timer"; any thread of that name counts.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Timer"))
				return true;
		return false;
	}

	/** Waits for the shown ErrorDialog, presses its Ok button, and returns its title and labels. */
	static List<String> endDialog() throws InterruptedException {
		await(() -> shownDialog() != null);
		Window dialog = shownDialog();
		// Title first, then the label texts in component order.
		List<String> texts = new ArrayList<String>(Collections.singletonList(((ErrorDialog) dialog).getTitle()));
		List<Button> buttons = new ArrayList<Button>();
		walk(dialog, texts, buttons);
		buttons.get(0).dispatchEvent(new ActionEvent(buttons.get(0), ActionEvent.ACTION_PERFORMED, "Ok"));
		// Waits until hidden so the next endDialog cannot find this dialog again.
		await(() -> !dialog.isShowing());
		return texts;
	}

	private static Window shownDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof ErrorDialog && w.isShowing())
				return w;
		return null;
	}

	private static void walk(Container c, List<String> texts, List<Button> buttons) {
		for (Component part : c.getComponents()) {
			if (part instanceof Label)
				texts.add(((Label) part).getText());
			if (part instanceof Button)
				buttons.add((Button) part);
			if (part instanceof Container)
				walk((Container) part, texts, buttons);
		}
	}

	void close() throws Exception {
		// applet is null when no test called open.
		if (applet != null) {
			applet.destroy();
			frame.dispose();
		}
		server.close();
		// Keeps a worker from living on into the next test's workerAlive checks.
		await(() -> !workerAlive());
	}
}
