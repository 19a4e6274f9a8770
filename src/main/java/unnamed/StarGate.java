/*
 * The entry MIDlet: its constructor registers it with AppManager, and startApp hands control to
 * AppManager, which calls launchGame. The first launch creates the game, the resource manager and
 * a loading screen whose thread finishes startup; later launches only resume the game. pauseApp
 * pauses the game, and destroyApp releases resources before AppManager's shutdown.
 */
package unnamed;

import app.AppManager;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class StarGate extends MIDlet {

	public ResourceManager resources;
	public LoadingCanvas loadingScreen;
	public StargateGame gameScreen;
	private boolean initDone;

	/**
	 * Static, so it outlives any one instance and the full setup in launchGame runs only once per
	 * process.
	 */
	private static boolean started = false;

	public void initGame() {
		gameScreen = new StargateGame();
		instance = this;
	}

	public void launchGame() throws MIDletStateChangeException {
		if(!initDone) {
			initDone = true;
			initGame();
		}
		if(started) {
			if (null != resources && null != ResourceManager.game)
				ResourceManager.game.resume();
			return;
		} else {
			started = true;
		}
		resources = new ResourceManager(this);
		// The Display must be stored before the loading thread starts, because that thread paints
		// the game frame to it.
		ResourceManager.display = Display.getDisplay(this);
		ResourceManager.game = gameScreen;
		loadingScreen = new LoadingCanvas();
		AppManager.showScreen(Display.getDisplay(this), loadingScreen);
		loadingScreen.startThread();
	}

	public void pauseApp() {
		if (null != resources && null != ResourceManager.game)
			ResourceManager.game.pause();
	}

	public StarGate() {
		AppManager.midlet = this;
	}

	public static StarGate instance;

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		ResourceManager.release();
		AppManager.finishShutdown();
	}

	public void startApp() {
		AppManager.instance.startOnce();
		AppManager.instance.launch();
	}

}
