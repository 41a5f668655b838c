/*
 * Reads a stream of JPEG frames from a BlueIris server over a raw socket and turns each frame into
 * an AWT Image. connect opens the socket, sends a GET request for either a clip file or a live
 * video path with the session id, skips the response headers and parses the version numbers that
 * follow. After that, each GetImage call reads one frame: a 4-byte little-endian length, then that
 * many bytes. connect must succeed before GetImage, because input is only set there, and Stop
 * closes the socket so that a blocked read fails.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public class BlueIrisImage {
	Socket socket = null;
	byte byteBuffer[];
	InputStream input = null;
	URL url;
	String session;

	public BlueIrisImage(URL url, String Session) {
		socket = null;
		input = null;
		this.url = url;
		this.session = Session;
	}

	// Not synchronized, so that it can close the socket while GetImage holds the lock in a read.
	public void Stop() {
		try {
			if (socket == null)
				return;
			socket.close();
		} catch (Exception e) {
		}
	}

	synchronized public Image GetImage() {
		byte buffer[] = new byte[4];
		int counted = 0;
		int size;
		Image tempImage = null;

		try {
			// The 4 length bytes may arrive over several reads.
			for (int got = 0; (got < buffer.length) && (counted != -1); got += counted)
				counted = input.read(buffer, got, buffer.length - got);
			// A -1 means the stream ended before all 4 length bytes arrived, so null is returned.
			if (counted == -1)
				return tempImage;
			size = FourByteToInt(buffer);
			// A length whose top byte is 128 or more comes out negative from FourByteToInt and is
			// rejected here.
			if (size < 0)
				return tempImage;

			// grow the frame buffer only as data actually arrives
			ByteArrayOutputStream frame = new ByteArrayOutputStream(Math.min(size, 65536));
			byte chunk[] = new byte[8192];
			int total = 0;

			do{
				// Asking for at most size-total bytes stops the reads exactly at the frame's end,
				// leaving the next length prefix unread.
				counted = input.read(chunk, 0, Math.min(chunk.length, size-total));
				if (counted > 0) {
					frame.write(chunk, 0, counted);
					total+=counted;
				}
			}while ((counted >0) && (total < size));

			this.byteBuffer = frame.toByteArray();

			// If the stream ends early, counted is -1, and a zero size gives a last read of 0, so
			// in both cases no image is made.
			if (counted > 0)
				tempImage = Toolkit.getDefaultToolkit().createImage(byteBuffer);

		} catch (UnknownHostException e) {
			System.out.println(e.toString());
		} catch (IOException e) {
			System.out.println(e.toString());
		} catch (Exception e) {
			System.out.println("Unexpected: " + e.toString());
		}

		return tempImage;
	}

	/**
	 * Builds a little-endian int, adding 256 to negative bytes to get their unsigned value; for
	 * example {0x10, 0x27, 0, 0} gives 0x2710 = 10000.
	 */
	public int FourByteToInt(byte buffer[]) {
		int size;

		if (buffer[3] < 0)
			size = buffer[3] + 256;
		else
			size = buffer[3];
		size <<= 8;

		if (buffer[2] < 0)
			size += buffer[2] + 256;
		else
			size += buffer[2];
		size <<= 8;

		if (buffer[1] < 0)
			size += buffer[1] + 256;
		else
			size += buffer[1];
		size <<= 8;

		if (buffer[0] < 0)
			size += buffer[0] + 256;
		else
			size += buffer[0];

		return size;

	}

	synchronized public boolean connect() {
		boolean bResult = false;
		try {
			Stop();
			// A URL with no port reports -1, which is below 80, so port 80 is used.
			socket = new Socket(url.getHost(), (url.getPort() < 80) ? 80 : url.getPort());
			PrintWriter out = new PrintWriter(socket.getOutputStream());

			// Drops the leading slash, so a path such as "/clips/x" selects the file playback
			// request.
			String bi_image_file = url.getFile().substring(1);
			if (bi_image_file.startsWith("clips/")) {
				out.write("GET /file/");
				out.write(new String(bi_image_file.getBytes("UTF-8")));
				out.write("?mode=jpeg&pos=0&speed=100");
				out.write("&session=" + session);
				out.write("\n\n");
			} else {
				out.write("GET /video/");
				out.write(new String(bi_image_file.getBytes("UTF-8")));
				out.write("/1.0");
				out.write("?session=" + session);
				out.write("\n\n");
			}

			out.flush();

			input = socket.getInputStream();
			bResult = true;

			try {
				String sTemp = "";
				int x = 0;
				int nMax = 0;
				int versionNumbers[] = new int[3];
				int versionCount = 0;

				// Skip Headers
				do {
					// Reads lines, keeping only printable ASCII, until an empty line ends the
					// headers; end of stream reads as byte 0, which also ends a line.
					sTemp = "";
					do {
						x = input.read();
						if (x == -1)
							x = 0;
						if ((x > 31) && (x < 127))
							sTemp += (char) x;
					} while ((x != 10) && (x != 0));
				} while (sTemp != "");

				// parse the dot or space separated numbers that follow
				do {
					x = input.read();
					if (x == -1)
						x = 0;

					if ((x > 31) && (x < 127)) {
						if ((x == '.') || (x == ' ')) {
							if (versionCount < versionNumbers.length) {
								versionNumbers[versionCount] = Integer.parseInt(sTemp);
								sTemp = "";
								versionCount++;
							}
						} else
							sTemp += (char) x;
					}
					nMax++;
				} while ((nMax < 20) && (x > 31) && (x < 127));

				// The number loop ends on byte 0 (end of stream) or on any other non-printable
				// byte or the 20-byte limit, and only the end of stream is accepted.
				if (x != 0)
					throw new Exception("Too short!");
				else {
					// A major version below 4 only shows a warning; bResult stays true.
					if (versionNumbers[0] < 4)
						new ErrorDialog("Unexpected server response");
				}

			} catch (Exception e) {
				socket.close();
				System.out.println("EEK!! " + e.toString());
				bResult = false;
			}

		} catch (java.net.UnknownHostException e) {
			new ErrorDialog(e.toString());

		} catch (ConnectException e) {
			new ErrorDialog("Could not connect to BlueIris\n" + e.toString());
		} catch (IOException e) {
			new ErrorDialog(e.toString());
		} catch (Exception e) {
			new ErrorDialog(e.toString());
		}
		return bResult;

	}

}
