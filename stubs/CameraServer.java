/*
 * Stand-in for the camera web server, which can't be had here: a plain loopback server written
 * from what the applet sends and expects. Run: java stubs/CameraServer.java [port] [folder...]
 * It draws every snapshot and frame on the spot and serves other files from the folders given.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class CameraServer {
	static final int CLIP_FRAMES = 20;
	static final AtomicInteger snapshots = new AtomicInteger();
	static String[] folders;

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		folders = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[] { "." };
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Camera server stand-in on http://localhost:" + port + "/");
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	/** Reads a line up to "\n", dropping "\r"; null at the end of the stream. */
	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int x;
		while ((x = in.read()) != '\n') {
			if (x == -1)
				return line.length() > 0 ? line.toString() : null;
			if (x != '\r')
				line.append((char) x);
		}
		return line.toString();
	}

	static void serve(Socket client) {
		try (Socket s = client) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String request = readLine(in);
			if (request == null)
				return;
			System.out.println(request);
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in))
				;
			String[] parts = request.split(" ");
			String path = parts.length > 1 ? parts[1] : "/";
			String target = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
			String[] names = target.split("/");
			if (target.startsWith("/image/") && names.length == 4) {
				ok(out, "image/jpeg", draw(names[2], snapshots.incrementAndGet()));
			} else if (target.startsWith("/video/") && names.length == 4) {
				stream(out, names[2], Integer.MAX_VALUE);
			} else if (target.startsWith("/file/clips/") && names.length == 4) {
				stream(out, names[3], CLIP_FRAMES);
			} else {
				file(out, target);
			}
			out.flush();
		} catch (IOException | InterruptedException e) {
			// the client closed the connection
		}
	}

	/** Header lines, an empty line, the version, a 0 byte, then length-prefixed frames. */
	static void stream(OutputStream out, String name, int frames) throws IOException, InterruptedException {
		out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n4.0.0\0".getBytes("ISO-8859-1"));
		for (int n = 1; n <= frames; n++) {
			byte[] jpeg = draw(name, n);
			int size = jpeg.length;
			out.write(new byte[] { (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) });
			out.write(jpeg);
			out.flush();
			Thread.sleep(250);
		}
	}

	static void file(OutputStream out, String path) throws IOException {
		for (String folder : folders) {
			File f = new File(folder, path);
			if (!path.contains("..") && f.isFile()) {
				String type = path.endsWith(".jnlp") ? "application/x-java-jnlp-file"
						: path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".jar") ? "application/java-archive" : "application/octet-stream";
				ok(out, type, Files.readAllBytes(f.toPath()));
				return;
			}
		}
		out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
	}

	static void ok(OutputStream out, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
	}

	/** A 320x240 JPEG showing the name and number, its colour shifting with the number. */
	static byte[] draw(String name, int n) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.getHSBColor((n % 12) / 12f, 0.6f, 0.8f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.black);
		g.drawString(name + "  #" + n, 20, 120);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
