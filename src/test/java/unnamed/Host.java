package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's device, as the phone's application
 * manager would, and pauses it there, so that the tests step the game's frames themselves.
 */
public final class Host {

	public static final int T = 65536;

	public static StargateGame game;

	public static synchronized StargateGame start() throws Exception {
		if (null == game) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.StarGate"});
			for (int i = 0; i < 600 && (null == StargateGame.instance || !StargateGame.instance.running); ++i) {
				Thread.sleep(50);
			}
			game = StargateGame.instance;
			StarGate.instance.pauseApp();
		}
		return game;
	}

	/**
	 * A new game, stepped until its opening message has closed.
	 */
	public static StargateGame newGame() throws Exception {
		start().handleAction(17, null);
		run(2000);
		return game;
	}

	public static void run(int ms) throws Exception {
		for (int t = 0; t < ms; t += 40) {
			game.tick(40);
		}
	}

	public static void hold(int action, boolean held) {
		int code = game.getKeyCode(action);
		if (held) {
			game.keyPressed(code);
		}
		else {
			game.keyReleased(code);
		}
	}

	/**
	 * A press and release between two frames, then one frame.
	 */
	public static void tap(int action) throws Exception {
		hold(action, true);
		hold(action, false);
		game.tick(40);
	}

	/**
	 * The host shows a new screen after its pending events: waits for it (or, for null, for
	 * any Alert).
	 */
	public static Displayable assertShown(Display display, Displayable screen) throws InterruptedException {
		for (int i = 0; i < 100; ++i) {
			Displayable current = display.getCurrent();
			if (current == screen || (null == screen && current instanceof Alert)) {
				return current;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("not shown: " + screen);
	}

	public static Actor actor(int id) {
		return game.findActor(id);
	}

	public static Actor player() {
		return game.playerActor;
	}

	/**
	 * Puts the player at the centre of a point given in tiles.
	 */
	public static void place(double x, double y) {
		player().setPosition(new int[] {(int)(x * T), (int)(y * T), 0});
	}
}
