package app;

/**
 * The services AppManager starts once with the MIDlet and stops at its end.
 */
public final class GameServices {

	/**
	 * Starts from an empty screen stack.
	 */
	public static void initCore() {
		AppManager.reset();
	}

	/**
	 * The game uses no optional service, so there is nothing more to start.
	 */
	public static void initExtras() {
	}

	/**
	 * Ends the MIDlet.
	 */
	public static void shutdown() {
		AppManager.midlet.notifyDestroyed();
	}
}
