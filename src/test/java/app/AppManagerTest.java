/*
 * Checks AppManager's screen stack, error alert, link opening and stream skipping against the
 * running host. Each test starts the host, takes the MIDlet's display and clears the stack. The
 * stack is cleared again afterwards, so no screen carries over into the next test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Host;

/**
 * The screen stack, errors, links and byte helpers of the app framework, in the running MIDlet.
 */
public class AppManagerTest {

	private Display display;

	@Before
	public void start() throws Exception {
		Host.start();
		display = Display.getDisplay(AppManager.midlet);
		AppManager.reset();
	}

	@After
	public void reset() {
		AppManager.reset();
	}

	private Displayable assertShown(Displayable screen) throws InterruptedException {
		return Host.assertShown(display, screen);
	}

	@Test
	public void aScreenStillShowsAtOnceAfterPoppingTheEmptyStack() throws Exception {
		Form first = new Form("first");
		AppManager.showScreen(display, first);
		assertSame(first, AppManager.getCurrentScreen(display));
		assertShown(first);
		// No popup is open, so popping leaves none open either.
		AppManager.popScreen();
		// The second screen must become current at once even after a pop on a stack that holds no
		// popup.
		Form second = new Form("second");
		AppManager.showScreen(display, second);
		assertSame(second, AppManager.getCurrentScreen(display));
		assertShown(second);
	}

	@Test
	public void anErrorStaysOnScreenUntilDismissed() throws Exception {
		AppManager.showError("no data", new RuntimeException());
		Alert alert = (Alert)assertShown(null);
		assertEquals("no data", alert.getString());
		assertEquals(Alert.FOREVER, alert.getTimeout());
	}

	@Test
	public void aLinkThatTheHostOpensWithoutClosingTheMIDletSucceeds() {
		assertTrue(AppManager.openUrl("http://localhost/"));
	}

	@Test
	public void skipFullyDiscardsExactlyTheCountThroughItsBuffer() throws Exception {
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; ++i) {
			bytes[i] = (byte)i;
		}
		// The stream starts at byte 10, so skipping 70 lands on the byte whose value is 80.
		DataInputStream in = AppManager.wrapBytes(bytes, 10, 80);
		AppManager.skipFully(in, 70);
		// Skips of zero and of a negative count must discard nothing, or the read below would not
		// give 80.
		AppManager.skipFully(in, 0);
		AppManager.skipFully(in, -3);
		assertEquals(80, in.readByte());
		// Only 9 of the 80 bytes are left after the read, so skipping 10 must raise EOFException.
		try {
			AppManager.skipFully(in, 10);
		}
		catch (EOFException ex) {
			return;
		}
		throw new AssertionError("skipped past the end");
	}
}
