import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <h1>BlueIris applet</h1>
 * The BlueIris applet is used to display jpeg snapshots from a BlueIris web
 * server. It draws through an offscreen buffer to avoid flicker.
 * <p>
 * A worker thread fills one of two image slots while paint shows the other, then flips index.
 * 
 * <pre>
 * 
 * Parameters:
 * 	session - BlueIris session id
 * 	StreamIt - greater than 0 to read a video stream instead of snapshots
 * 	URL - Url of video stream
 * </pre>
 * 
 */
public class BlueIris extends Applet {
	private static final long serialVersionUID = 1L;
	private URL streamUrl;
	private Image images[];
	private String session;

	private Image offscreenImage;
	private Graphics offscreenGraphics;
	 
	
	private Thread timerThread = null;
	private BlueIrisImage biImage = null;
	private volatile boolean bStreamIt = false;

	// variables used for double buffering
	private volatile int index;
	private int w;
	private int h;
	private boolean paused;

	// flag to indicate when the worker thread should stop
	private volatile boolean StopRequested = false;
	// flag to indicate when the worker thread has stopped
	private volatile boolean StopAcknowledged = false;

	// lock for pause and resume control
	private final Object pauseLock = new Object();

	public void main() {
	}

	@Override
	public void init() {
		this.index = 0;

		// Two slots so the worker can load into one while paint draws the other; both start as the
		// placeholder so paint has something before the first frame.
		this.images = new Image[2];
		images[0] = getImage(getCodeBase(), "pleasewait.jpg");
		images[1] = getImage(getCodeBase(), "pleasewait.jpg");

		setBackground(Color.black);
		
	
		
		// read "session" parameter
		this.session = getParameter("session");

		String sParameter = getParameter("StreamIt");
		// Any positive integer enables streaming; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException out of init.
		if (sParameter != null && !sParameter.equals("") && Integer.valueOf(sParameter).intValue() > 0) {
			bStreamIt = true;
		}

		sParameter = getParameter("URL");
		if (sParameter != null && !sParameter.equals("")) {
			try {
				this.streamUrl = new URL(sParameter);
			} catch (MalformedURLException e) {
				new ErrorDialog("Invalid URL format \"" + sParameter + "\"");
				return;
			}
			// The worker only starts when a valid URL is given; without one the placeholder stays
			// on screen.
			startThread();
		}
	}

	/** Called when the applet needs to begin running the thread code. */
	private void startThread() {
		// reset flags once a previous worker has left runWork, which holds the applet's lock, so
		// that it still sees its stop
		synchronized (this) {
			StopRequested = false;
			StopAcknowledged = false;
		}

		// start thread
		Runnable r = new Runnable() {
			public void run() {
				runWork();
			}
		};
		timerThread = new Thread(r, "Timer");
		timerThread.start();
	}

	/**
	 * Waits up to 5000 yields for the worker to acknowledge, then gives up and drops the thread
	 * reference anyway, so the old worker may still be running; startThread waits for it to end.
	 */
	private void stopThread() {
		if (timerThread != null) {
			// signal work to stop, and wake it if it is paused
			StopRequested = true;
			timerThread.interrupt();

			// wait for "work" to acknowledge that it's stopping
			int count = 0;
			while (!StopAcknowledged) {
				if (count >= 5000)
					break;
				count++;
				Thread.yield();
			}

			// reset thread to prepare for next run
			timerThread = null;
		}
		// BlueIrisImage destructor
		if (biImage != null) {
			// Closing the socket unblocks a worker stuck reading the stream.
			biImage.Stop();
			biImage = null;
		}
	}

	/**
	 * Synchronized on the applet, so a restarted worker cannot enter until the previous one has
	 * returned.
	 */
	private synchronized void runWork() {
		if (this.streamUrl != null) {
			biImage = new BlueIrisImage(streamUrl, session);
			biImage.connect();
		}

		try {
			// repeatedly process (loop code should run for entire life of
			// component)
			Graphics g = getGraphics();

			// Each pass loads into the slot not being shown, e.g. index 0 gives newIndex 1, then
			// flips index so paint shows the new frame.
			while (!StopRequested) {
				// if paused, wait until resume or stop
				waitWhilePaused();

				// "process" data here
				int newIndex = (index + 1) % 2;

				// read the next image from the stream
				if (bStreamIt) {
					// A null from the stream means end of stream or a read error; the check below
					// shows the novideo image and ends the loop.
					if (this.streamUrl != null)
						images[newIndex] = biImage.GetImage();
				} else
				// load snapshot from the server
				{
					if (images[newIndex] != null)
						images[newIndex].flush();
					// Snapshot mode builds a path from the stream URL's file part, so streamUrl
					// must be non-null here.
					images[newIndex] = getImage(getCodeBase(), "/image" + this.streamUrl.getFile() + "/image.jpg");
					
				}

				// A null image ends the loop after showing the novideo image.
				if (images[newIndex] == null) {
					images[newIndex] = getImage(getCodeBase(), "novideo.jpg");
					StopRequested = true;
				} else {
					MediaTracker tracker = new MediaTracker(this);
					// load image
					tracker.addImage(images[newIndex], 0);

					try {
						// Start downloading the image.
						tracker.waitForAll();
					} catch (Exception e) {
					}

				}

				// Index is flipped only after the image has loaded, so paint never shows a
				// half-loaded frame.
				index = newIndex;

				// display image here
				paint(g);

			}
		} catch (InterruptedException e) {
			// code in "work" should check for interrupts and do this
			Thread.currentThread().interrupt();
		}

		// signal stopping
		StopAcknowledged = true;
	}

	/*
	 * Set work's paused state and wake the worker if it changed.
	 */
	private void setPaused(boolean newPauseState) {
		// Notifies only on an actual change, waking a worker blocked in waitWhilePaused.
		synchronized (pauseLock) {
			// only change state if changing
			if (paused != newPauseState) {
				// change state and notify work
				paused = newPauseState;
				pauseLock.notifyAll();
			}
		}
	}

	/** This should be the first statement in the "work" loop */
	private void waitWhilePaused() throws InterruptedException {
		synchronized (pauseLock) {
			// determine if we need to block
			while (paused == true) {
				// block here
				pauseLock.wait();
			}
		}
	}

	/**
	 * Skips the default background clear to avoid flicker.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		// if needed, (re)create the offscreen image and graphics context as a
		// pair
		if (getSize().height > 0) {
			// The offscreen buffer is rebuilt whenever the applet size changes; a zero height
			// keeps the old buffer.
			if ((getSize().height != h) || (getSize().width != w)) {
				w = getSize().width;
				h = getSize().height;
				offscreenImage = createImage(w, h);
				if (offscreenImage != null)
					offscreenGraphics = offscreenImage.getGraphics(); // creates matching offscreen graphics context
			}
		}

		// if we have an image available to display...
		if (offscreenImage != null) {
			if (this.images[index] != null) {
				// draw it from a "thread safe" offscreen buffer
				offscreenGraphics.drawImage(images[index], 0, 0, getSize().width, getSize().height, this);
				// draw from offscreen graphics buffer into on screen graphics
				// object
				// this makes drawing atomic -- it is either done, or not done,
				// so we could not be in the middle of drawing when a timer
				// tick occured
				// this also allows incremental drawing
				g.drawImage(offscreenImage, 0, 0, getSize().width, getSize().height, this);
				return;
			}
		}
	}

	public void drawImage() {

	}

	/**
	 * The browser's start and stop only pause and resume the worker; the thread itself ends in
	 * destroy.
	 */
	public void start() {
		setPaused(false);
	}

	public void stop() {
		setPaused(true);
	}

	public void destroy() {
		// tell work to stop (if it is running)
		stopThread();
		// destroy buffered image
		offscreenImage = null;
		images[0] = null;
		images[1] = null;
	}

	public void changeURL(String sUrl) throws InterruptedException {

		stopThread();

		// Short pause after stopping before a new worker is created.
		Thread.sleep(100);
		if (sUrl != null) {
			try {
				this.streamUrl = new URL(sUrl);
			} catch (MalformedURLException e) {
				new ErrorDialog("Invalid URL format \"" + sUrl + "\"");
			}
		}
		// Restarts even when the new URL is null or invalid, reusing the previous streamUrl, if any.
		if (this.streamUrl != null)
			startThread();
	}

}
