package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.AppManager;

/**
 * The MIDlet's life as the host drives it; the exit comes last, as it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StarGateTest {

	private static boolean anyTrackPlaying() {
		for (int id = 0x1d; id <= 0x26; ++id) {
			if (ResourceManager.isTrackPlaying(id)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void step1_theStartLoadsTheGameAndShowsIt() throws Exception {
		StargateGame game = Host.start();
		// A startupStep of 100 and no loading screen show that loading has finished.
		assertEquals(100, StargateGame.startupStep);
		assertNull(StarGate.instance.loadingScreen);
		assertTrue(game.running);
		assertTrue(null != game.playerActor);
	}

	@Test
	public void step2_aStartAfterAPauseResumesTheWorldAndItsMusic() throws Exception {
		StargateGame game = Host.newGame();
		StarGate midlet = StarGate.instance;
		midlet.startApp();
		Host.assertShown(Display.getDisplay(midlet), game);
		assertTrue(anyTrackPlaying());
		// Actor 10's heading changes within 300 ms while started. After pauseApp and 100 ms, it
		// must stay fixed over the next 300 ms.
		int heading = Host.actor(10).heading;
		Thread.sleep(300);
		assertTrue(heading != Host.actor(10).heading);

		midlet.pauseApp();
		Thread.sleep(100);
		heading = Host.actor(10).heading;
		assertFalse(anyTrackPlaying());
		Thread.sleep(300);
		assertEquals(heading, Host.actor(10).heading);

		midlet.startApp();
		assertTrue(anyTrackPlaying());
	}

	@Test
	public void step3_theExitDisposesTheGameAndEndsTheMIDlet() throws Exception {
		StargateGame game = Host.start();
		StarGate.instance.destroyApp(true);
		assertFalse(game.running);
		assertTrue(game.actors.isEmpty());
		assertFalse(anyTrackPlaying());
		// AppManager.stopped shows that the exit reached the host's application manager.
		assertTrue(AppManager.stopped);
	}
}
