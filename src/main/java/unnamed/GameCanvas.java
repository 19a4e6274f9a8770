package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.AppManager;

/**
 * The game's canvas: 16.16 fixed-point math, tile banks, key state and the frame thread.
 * World positions are 16.16 fixed point with 65536 for one map tile; angles are 16.16 radians.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

	public static final int PI = 205888;
	public static final int HALF_PI = 102944;
	public static final int TWO_PI = 2 * PI;

	/** Angle and length of the vector given to the last toPolar call. */
	public static int lastAngle;
	public static int lastDist;

	/** The step computed by the last fromPolar call. */
	public static int offsetX;
	public static int offsetY;

	private static final int[] turn = new int[2];

	/** atan(2^-i) in 16.16, for the CORDIC in atan2. */
	private static final int[] ATAN = {51472, 30386, 16055, 8150, 4091, 2047, 1024, 512, 256, 128, 64, 32, 16, 8, 4, 2};

	private static final Random random = new Random();

	private static final int FRAME_MS = 40;

	private static final int DIRECTION_KEYS = (1 << UP) | (1 << LEFT) | (1 << RIGHT) | (1 << DOWN);

	/** Tile banks by number, and how many users hold each one. */
	private final Image[] banks = new Image[256];
	private final int[] bankUsers = new int[256];

	/** Animations: for each id, one strip of tile ids per direction. */
	protected short[][][] animations;

	/** Bit n is set while game action n is held, pressed since the last latch, pressed before this frame. */
	private int heldKeys;
	private int pressedKeys;
	private int touchedKeys;

	private Thread frameThread;
	protected boolean running;
	protected boolean paused;

	/**
	 * One frame: the frame thread calls it every FRAME_MS.
	 */
	public abstract void paintFrame(Display display) throws Exception;

	/**
	 * Every key event goes through here.
	 */
	public abstract void handleKey(boolean pressed, int keyCode);

	// ============================================================
	//  Fixed-point math
	// ------------------------------------------------------------

	public static int mulFixed(int a, int b) {
		return (int)((long)a * b >> 16);
	}

	public static int ratio(int a, int b) {
		return (int)(((long)a << 16) / b);
	}

	/**
	 * Turns a fixed value into a whole number (rounding down).
	 */
	public static int toInt(int x) {
		return x >> 16;
	}

	public static int cosOf(int angle) {
		int a = Math.abs(angleOffset(angle));
		boolean negative = a > HALF_PI;
		if (negative) {
			a = PI - a;
		}
		// Taylor series 1 - x^2/2! + x^4/4! - ..., five terms are exact to 1/65536 up to pi/2.
		long x2 = (long)a * a >> 16;
		long term = 65536;
		long sum = 65536;
		for (int n = 1; n <= 5; ++n) {
			term = -term * x2 / (65536L * (2 * n - 1) * (2 * n));
			sum += term;
		}
		return (int)(negative ? -sum : sum);
	}

	public static int sqrt(int x) {
		return (int)isqrt((long)x << 16);
	}

	public static int distance(int dx, int dy) {
		return (int)isqrt((long)dx * dx + (long)dy * dy);
	}

	private static long isqrt(long n) {
		if (n <= 0) {
			return 0;
		}
		long root = 0;
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			}
			else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	/**
	 * Into 0 .. 2 pi.
	 */
	public static int wrapAngle(int a) {
		a %= TWO_PI;
		return a < 0 ? a + TWO_PI : a;
	}

	/**
	 * Into -pi .. pi, pi included.
	 */
	public static int angleOffset(int a) {
		a = wrapAngle(a);
		return a > PI ? a - TWO_PI : a;
	}

	public static int angleDelta(int a, int b) {
		return angleOffset(a - b);
	}

	private static int atan2(long y, long x) {
		// CORDIC: turn the vector onto the x axis in ever smaller steps, summing the angles.
		y <<= 16;
		x <<= 16;
		int angle = 0;
		if (x < 0) {
			x = -x;
			y = -y;
			angle = PI;
		}
		for (int i = 0; i < ATAN.length; ++i) {
			long nx;
			if (y > 0) {
				nx = x + (y >> i);
				y -= x >> i;
				angle += ATAN[i];
			}
			else {
				nx = x - (y >> i);
				y += x >> i;
				angle -= ATAN[i];
			}
			x = nx;
		}
		return wrapAngle(angle);
	}

	public static int vecAngle(int[] v) {
		return atan2(v[1], v[0]);
	}

	public static void toPolar(int dx, int dy) {
		lastAngle = atan2(dy, dx);
		lastDist = distance(dx, dy);
	}

	public static void fromPolar(int angle, int dist) {
		rotateVec(turn, angle, dist);
		offsetX = turn[0];
		offsetY = turn[1];
	}

	/**
	 * Writes x and y of the vector of length len at angle.
	 */
	public static void rotateVec(int[] dst, int angle, int len) {
		dst[0] = mulFixed(cosOf(angle), len);
		dst[1] = mulFixed(cosOf(angle - HALF_PI), len);
	}

	/**
	 * One of n direction frames, frame 0 starting at angle 0 (or centred on it).
	 */
	public static int frameFor(int angle, int n, boolean centred) {
		int sector = TWO_PI / n;
		return Math.min(n - 1, wrapAngle(centred ? angle + sector / 2 : angle) / sector);
	}

	public static int sideOf(int v) {
		return v > 0 ? 1 : (v < 0 ? -1 : 0);
	}

	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/**
	 * The cell that holds v, rounding down for negative values too.
	 */
	public static int toCell(int v, int cell) {
		return (v < 0 ? v - cell + 1 : v) / cell;
	}

	// ============================================================
	//  Vectors: "Vec" on x, y, z and "Point" on x, y
	// ------------------------------------------------------------

	public static void copyVec(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}

	public static void copyPoint(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
	}

	public static void addVec(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
		dst[2] = a[2] + b[2];
	}

	public static void addPoints(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
	}

	public static void subVec(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
		dst[2] = a[2] - b[2];
	}

	public static void subPoints(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
	}

	public static int dotVec(int[] a, int[] b) {
		return (int)(((long)a[0] * b[0] + (long)a[1] * b[1]) >> 16);
	}

	public static int vecLength(int[] v) {
		return distance(v[0], v[1]);
	}

	public static int vecMagnitude(int[] v) {
		return (int)isqrt((long)v[0] * v[0] + (long)v[1] * v[1] + (long)v[2] * v[2]);
	}

	/**
	 * dst = a + (b - a) * (t - t0) / (t1 - t0), b itself when t0 equals t1. Each component is
	 * read before it is written, so dst may be a or b.
	 */
	public static void lerpVec(int[] dst, int[] a, int[] b, int t0, int t1, int t) {
		for (int i = 0; i < 3; ++i) {
			dst[i] = (t1 == t0) ? b[i] : a[i] + (int)((long)(b[i] - a[i]) * (t - t0) / (t1 - t0));
		}
	}

	/**
	 * dst = src scaled to length len; a zero src gives zero.
	 */
	public static void scaleVec(int[] dst, int[] src, int len) {
		int magnitude = vecMagnitude(src);
		for (int i = 0; i < 3; ++i) {
			dst[i] = (0 == magnitude) ? 0 : (int)((long)src[i] * len / magnitude);
		}
	}

	// ============================================================
	//  Clip rectangles: left, top, right, bottom
	// ------------------------------------------------------------

	/**
	 * Writes the rectangle that drawSprite(g, tile, x, y) covers.
	 */
	public void spriteRect(int tile, int x, int y, int[] rect) {
		int size = cellSize(tile);
		rect[0] = x - size / 2;
		rect[1] = y - size / 2;
		rect[2] = rect[0] + size;
		rect[3] = rect[1] + size;
	}

	/**
	 * Grows rectangle a to hold rectangle b too.
	 */
	public static void unionRect(int[] a, int[] b) {
		a[0] = Math.min(a[0], b[0]);
		a[1] = Math.min(a[1], b[1]);
		a[2] = Math.max(a[2], b[2]);
		a[3] = Math.max(a[3], b[3]);
	}

	/**
	 * Saves g's clip (x, y, width, height) into save.
	 */
	public static void pushClip(Graphics g, int[] save) {
		save[0] = g.getClipX();
		save[1] = g.getClipY();
		save[2] = g.getClipWidth();
		save[3] = g.getClipHeight();
	}

	/**
	 * Narrows g's clip to the rectangle.
	 */
	public static void narrowClip(Graphics g, int[] rect) {
		g.clipRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	public static void popClip(Graphics g, int[] save) {
		g.setClip(save[0], save[1], save[2], save[3]);
	}

	// ============================================================
	//  Tiles: id = bank << 8 | index, bank n being the image resource n
	// ------------------------------------------------------------

	public void registerTile(int bank) {
		if (0 == bankUsers[bank]++) {
			banks[bank] = ResourceManager.loadImage(bank);
		}
	}

	public void unregisterTile(int bank) {
		if (0 == --bankUsers[bank]) {
			banks[bank] = null;
		}
	}

	/**
	 * A bank is a row of square cells as high as its image; 0 for a bank not loaded.
	 */
	protected int cellSize(int id) {
		Image image = banks[id >> 8];
		return (null == image) ? 0 : image.getHeight();
	}

	/**
	 * Draws the tile with its top-left corner at x, y.
	 */
	public void drawTile(Graphics g, int id, int x, int y) {
		int size = cellSize(id);
		if (0 != size) {
			g.drawRegion(banks[id >> 8], (id & 255) * size, 0, size, size, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the tile centred on x, y.
	 */
	public void drawSprite(Graphics g, int id, int x, int y) {
		int size = cellSize(id);
		drawTile(g, id, x - size / 2, y - size / 2);
	}

	public short[][] loadFrames(int id) {
		return animations[id];
	}

	// ============================================================
	//  Input
	// ------------------------------------------------------------

	protected void keyPressed(int keyCode) {
		handleKey(true, keyCode);
	}

	protected void keyReleased(int keyCode) {
		handleKey(false, keyCode);
	}

	/**
	 * Holds or releases a game action; a press is also kept until the next frame has seen it.
	 */
	protected synchronized void holdAction(int action, boolean held) {
		if (held) {
			heldKeys |= 1 << action;
			pressedKeys |= 1 << action;
		}
		else {
			heldKeys &= ~(1 << action);
		}
	}

	/**
	 * At the start of a frame: the presses since the last frame become this frame's touches.
	 */
	protected synchronized void latchKeys() {
		touchedKeys = pressedKeys;
		pressedKeys = 0;
	}

	public boolean isHeld(int action) {
		return 0 != (heldKeys & (1 << action));
	}

	public boolean wasPressed(int action) {
		return 0 != (touchedKeys & (1 << action));
	}

	/**
	 * The angle of the held direction keys, Integer.MIN_VALUE when they give none.
	 */
	public int aimAngle() {
		int dx = (isHeld(RIGHT) ? 1 : 0) - (isHeld(LEFT) ? 1 : 0);
		int dy = (isHeld(DOWN) ? 1 : 0) - (isHeld(UP) ? 1 : 0);
		if (0 == dx && 0 == dy) {
			return Integer.MIN_VALUE;
		}
		return atan2(dy, dx);
	}

	public boolean isDirectionHeld() {
		return 0 != (heldKeys & DIRECTION_KEYS);
	}

	// ============================================================
	//  Lifecycle
	// ------------------------------------------------------------

	/**
	 * Loading is over: the loading canvas goes and no key from the loading time is kept.
	 */
	public void finishLoading() {
		StarGate.instance.loadingScreen = null;
		heldKeys = pressedKeys = touchedKeys = 0;
		System.gc();
	}

	/**
	 * Makes the game current and starts its frame thread.
	 */
	public void showGame() {
		AppManager.showScreen(ResourceManager.display, this);
		if (null == frameThread) {
			running = true;
			frameThread = new Thread(this);
			frameThread.start();
		}
	}

	public void run() {
		while (running) {
			long start = ResourceManager.now();
			try {
				paintFrame(ResourceManager.display);
			}
			catch (Exception ex) {
				running = false;
				AppManager.showError(ex.toString(), ex);
			}
			try {
				Thread.sleep(Math.max(5, FRAME_MS - (ResourceManager.now() - start)));
			}
			catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * The world stands still and the music is muted until resume.
	 */
	public void pause() {
		paused = true;
		ResourceManager.setMuted(true);
	}

	/**
	 * Ends the frame thread.
	 */
	public void shutdown() {
		running = false;
	}
}
