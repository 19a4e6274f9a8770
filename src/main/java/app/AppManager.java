/*
 * Holds static application state for the MIDlet: startup and shutdown flags, a stack of screens
 * waiting behind popups, and shared helpers for Base64 lookup, full-screen mode, URL launching,
 * error alerts and byte stream wrapping. Callers run startOnce, which initialises the GameServices
 * core and then its extras, once only, and then launch, which casts the stored midlet to StarGate
 * and turns any throwable into an error alert. finishShutdown runs the service shutdown only after
 * a start, and at most once. A screen shown while popupDepth is zero goes straight to the display;
 * otherwise it waits on screenStack until popScreen restores it.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.StarGate;

public class AppManager {

	/**
	 * Every screen, URL and error call resolves the Display or the platform request through this
	 * field, so it must be set first; StarGate's constructor assigns it.
	 */
	public static MIDlet midlet;

	public static Game game;

	public static int checksum = 18318;

	/**
	 * Screens queued while a popup is open; popScreen restores them last in, first out.
	 */
	private static Stack screenStack = new Stack();

	public static AppManager instance = new AppManager();

	public static boolean started = false;

	public static boolean stopped = false;

	private static Displayable currentScreen;

	private static int popupDepth;

	/**
	 * Set by the first showScreen and never cleared, not even by reset, so getCurrentScreen
	 * returns null before any screen was shown, whatever currentScreen holds.
	 */
	private static boolean screenSet;

	private static byte[] readBuffer = new byte[32];

	private static boolean isSonyEricsson;

	public static void initCore() {
		GameServices.initCore();
	}

	public static void initExtras() {
		GameServices.initExtras();
	}

	/**
	 * The synchronized check of started and stopped lets shutdown run once even when called twice,
	 * and not at all if startOnce never ran.
	 */
	public static synchronized void finishShutdown() {
		if (started && !stopped) {
			stopped = true;
			GameServices.shutdown();
		}
	}

	public static Displayable getCurrentScreen(Display display) {
		return screenSet ? currentScreen : null;
	}

	/**
	 * Discards count bytes by reading them into readBuffer in chunks of at most 32; for example, a
	 * count of 70 reads 32, 32, then 6. A zero or negative count reads nothing, and a stream that
	 * is too short ends in the EOFException from readFully.
	 */
	public static final void skipFully(DataInput in, int count) throws IOException {
		while (count > 0) {
			int chunk = Math.min(count, readBuffer.length);
			in.readFully(readBuffer, 0, chunk);
			count -= chunk;
		}
	}

	/**
	 * The display argument is not used; the Display is looked up from midlet.
	 */
	public static void showScreen(Display display, Displayable screen) {
		screenSet = true;
		if (popupDepth == 0) {
			currentScreen = screen;
			Display.getDisplay(midlet).setCurrent(screen);
		}
		else {
			screenStack.push(screen);
		}
	}

	public static void reset() {
		popupDepth = 0;
		currentScreen = null;
		screenStack.removeAllElements();
	}

	/**
	 * An Alert on top of the stack is shown over the entry beneath it, so an Alert must always be
	 * pushed above the screen to return to. popupDepth drops by one, even when the stack is empty,
	 * but never below zero.
	 */
	public static void popScreen() {
		Display display = Display.getDisplay(midlet);
		// Cleared first so that an empty stack leaves no current screen.
		currentScreen = null;
		if (!screenStack.empty()) {
			currentScreen = (Displayable)screenStack.pop();
			if (currentScreen instanceof Alert) {
				Alert alert = (Alert)currentScreen;
				currentScreen = (Displayable)screenStack.pop();
				display.setCurrent(alert, currentScreen);
			}
			else {
				display.setCurrent(currentScreen);
			}
		}
		if (popupDepth > 0) {
			--popupDepth;
		}
	}

	/**
	 * The started flag is static, so a repeated startApp skips initialisation.
	 */
	public void startOnce() {
		if (!started) {
			started = true;
			initCore();
			initExtras();
		}
	}

	public void launch() {
		try {
			((StarGate)midlet).launchGame();
		}
		catch (Throwable t) {
			// Any failure while launching, including a midlet that is not a StarGate, becomes an
			// error alert carrying the throwable's message.
			showError(t.getMessage(), t);
		}
	}

	public static final char base64Chars[];

	/**
	 * Maps a character code below 128 to its Base64 value 0..63, or -1 for any character outside
	 * the alphabet.
	 */
	public static final byte base64Decode[];

	// Detects Sony Ericsson devices and builds the Base64 alphabet and its reverse lookup table
	static {
		String platform = System.getProperty("microedition.platform");
		if (platform != null) {
			if (platform.startsWith("SonyEricsson")) {
				isSonyEricsson = true;
			}
		}
		base64Chars = new char[64];
		int idx = 0;
		for (char i = 65; i <= 90; ++i) {
			base64Chars[idx++] = i;
		}
		for (char i = 97; i <= 122; ++i) {
			base64Chars[idx++] = i;
		}
		for (char i = 48; i <= 57; ++i) {
			base64Chars[idx++] = i;
		}
		// The last two entries are '+' and '/', at indexes 62 and 63.
		base64Chars[idx++] = 43;
		base64Chars[idx++] = 47;
		base64Decode = new byte[128];
		for (int i = 0; i < base64Decode.length; ++i) {
			base64Decode[i] = -1;
		}
		for (int i = 0; i < 64; ++i) {
			base64Decode[base64Chars[i]] = (byte)i;
		}
	}

	public static boolean enableFullScreen(Canvas canvas) {
		String platform = System.getProperty("microedition.platform");
		// Full screen is skipped when the platform name contains the checked model string; a null
		// property is treated like any other device. A throwable from setFullScreenMode returns
		// false.
		if (platform == null || platform.indexOf("Nokia6600") == -1) {
			try {
				canvas.setFullScreenMode(true);
				return true;
			}
			catch (Throwable t) {
			}
		}
		return false;
	}

	public static boolean openUrl(String url) {
		try {
			// The MIDlet exits when the platform says it must close before the request is handled,
			// and always on the device family flagged at class load; an exception returns false
			// without exiting.
			if (midlet.platformRequest(url) || isSonyEricsson) {
				midlet.notifyDestroyed();
			}
		}
		catch (Exception ex) {
			return false;
		}
		return true;
	}

	public static void showError(String message, Throwable error) {
		Alert dialog = new Alert("error", message, null, AlertType.ERROR);
		// The error stays until the user dismisses it.
		dialog.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(dialog);
	}

	/**
	 * The stream reads len bytes of the array starting at offset.
	 */
	public static DataInputStream wrapBytes(byte bytes[], int offset, int len) {
		return new DataInputStream(new ByteArrayInputStream(bytes, offset, len));
	}
}
