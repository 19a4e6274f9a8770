package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import app.AppManager;
import app.Game;

/**
 * The game: loading in steps, the waves of the level, its actors, shots and timed commands.
 */
public final class StargateGame extends GameView implements Game {

	public static StargateGame instance;

	/** Loading progress; 100 once the game is loaded. */
	public static int startupStep;

	/** The game action of each prompt icon: up, down, left, right, fire. */
	public static final int[] iconActions = {UP, DOWN, LEFT, RIGHT, FIRE};

	/**
	 * [row][difficulty][wave]: row 0 the balance rotation speed, row 1 the wave's strength, row 2
	 * the vehicle HP bonus.
	 */
	public static short[][][] waveScripts;

	public static final int PHASE_LOADING = 0;
	public static final int PHASE_PLAYING = 39;
	public static final int PHASE_ATTEMPT_OVER = 40;
	public static final int PHASE_WAVE_DONE = 41;

	/** The game's state for the next frame: one of the PHASE values. */
	public static int nextPhase = PHASE_LOADING;

	/** Resources: data files and the image banks that are not the level's own. */
	private static final int RES_STRINGS = 0;
	private static final int RES_TYPES = 1;
	private static final int RES_ANIMATIONS = 2;
	private static final int RES_WAVES = 4;
	private static final int RES_LEVEL = 6;
	private static final int RES_OBJECTS = 7;
	private static final int HUD_BANK = 5;
	private static final int[] ART_BANKS = {HUD_BANK, 9, 10};
	private static final int FIRST_TRACK = 0x1d;

	/** Bank 5 holds each prompt icon in three states from this cell on. */
	private static final int ICON_CELL = 12;

	private static final int STR_CAUGHT = 110;
	private static final int STR_DOWN = 111;
	private static final int STR_WAVE_DONE = 112;
	private static final int STR_ALL_DONE = 114;

	/** The key code that a guard raises on sight of the player. */
	static final int CAUGHT_KEY = 72;

	/** Game verbs, for commands whose target is -1. */
	private static final int VERB_MARKER = 1;
	private static final int VERB_DROP = 2;
	private static final int VERB_LAYER = 3;
	private static final int VERB_MESSAGE = 4;
	private static final int VERB_BONUS = 5;

	private static final int MAX_FRAME_MS = 100;

	/** 16.16 multipliers by difficulty: 0 vehicle HP, 1 damage to the player. */
	private static final int[][] STATS = {{65536, 98304, 131072}, {65536, 98304, 131072}};

	/** The live actors. */
	public Vector actors = new Vector();
	public Actor playerActor;
	/** The level's map. */
	public TileMap map = new TileMap();
	public int waveIndex;
	public int bonusHits;
	public int specialKills;
	public int vehicleKills;
	public int damageTaken;

	/** Actors out of the game that blink until a drop command; flying shots; timed commands. */
	private final Vector dying = new Vector();
	private final Vector shots = new Vector();
	private final Vector commands = new Vector();

	private String[] strings;
	private ObjectDef[] unitTypes;
	/** For each marker, its commands: delay, target, verb, a, b. */
	private int[][][] markers;
	private int difficulty;
	private int heldSlots;
	private int gameTime;
	private long lastFrame;
	private int bonusTime;
	private String message;
	private int messageTime;

	private Actor[] frameActors = new Actor[0];
	private final int[] placeBuf = new int[3];
	private final int[] shotStart = new int[3];
	private final int[] shotHit = new int[3];

	public StargateGame() {
		instance = this;
		GameView.instance = this;
		AppManager.enableFullScreen(this);
	}

	// ============================================================
	//  Frames
	// ------------------------------------------------------------

	/**
	 * While loading, one loading step shown on the loading screen; then one frame of the game.
	 */
	public void paintFrame(Display display) throws IOException {
		if (100 != startupStep) {
			loadStep();
			StarGate.instance.loadingScreen.setProgress(50 + startupStep / 2);
			return;
		}
		long now = ResourceManager.now();
		int delta = (int)Math.min(MAX_FRAME_MS, now - lastFrame);
		lastFrame = now;
		if (paused) {
			return;
		}
		tick(delta);
		if (display.getCurrent() == this) {
			repaint();
			serviceRepaints();
		}
	}

	private void loadStep() throws IOException {
		DataInputStream in = null;
		switch (startupStep) {
			case 0:
				in = open(RES_STRINGS);
				strings = ResourceManager.readStrings(in);
				break;
			case 20:
				in = open(RES_TYPES);
				ObjectDef.readIndex(in);
				unitTypes = new ObjectDef[in.readShort()];
				for (int i = 0; i < unitTypes.length; ++i) {
					unitTypes[i] = new ObjectDef();
					unitTypes[i].read(in);
				}
				break;
			case 40:
				in = open(RES_ANIMATIONS);
				animations = ResourceManager.readShortCube(in);
				break;
			case 60:
				in = open(RES_WAVES);
				waveScripts = ResourceManager.readShortCube(in);
				break;
			case 80:
				for (int i = 0; i < ART_BANKS.length; ++i) {
					registerTile(ART_BANKS[i]);
				}
				break;
		}
		if (null != in) {
			in.close();
		}
		startupStep += 20;
	}

	private static DataInputStream open(int id) {
		return new DataInputStream(ResourceManager.openResource(id));
	}

	/**
	 * Advances the world by delta ms.
	 */
	void tick(int delta) throws IOException {
		latchKeys();
		gameTime += delta;
		bonusTime = Math.max(0, bonusTime - delta);
		int count = actors.size();
		if (frameActors.length < count) {
			frameActors = new Actor[count];
		}
		actors.copyInto(frameActors);
		for (int i = 0; i < count; ++i) {
			frameActors[i].update(delta);
		}
		for (int i = 0; i < dying.size(); ++i) {
			((Actor)dying.elementAt(i)).blinkTimer += delta;
		}
		runCommands();
		moveShots(delta);
		if (null != message && (messageTime -= delta) <= 0) {
			message = null;
			Actor.resetThrottle();
			if (PHASE_ATTEMPT_OVER == nextPhase) {
				startWave(waveIndex);
			}
			else if (PHASE_WAVE_DONE == nextPhase) {
				startWave((waveIndex + 1) % waveScripts[0][difficulty].length);
			}
		}
	}

	public void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (null == playerActor) {
			return;
		}
		// The camera follows the player and stops at the map's edges.
		int cameraX = Math.max(0, Math.min(pixelX(playerActor.pos) - width / 2, map.originX + map.columns * map.tileWidth - width));
		int cameraY = Math.max(0, Math.min(pixelY(playerActor.pos) - height / 2, map.originY + map.rows * map.tileHeight - height));
		g.translate(-cameraX, -cameraY);
		map.paint(g, (byte)0);
		for (byte pass = 0; pass < 5; ++pass) {
			drawActors(g, actors, pass);
			drawActors(g, dying, pass);
			drawActors(g, shots, pass);
		}
		g.translate(cameraX, cameraY);
		if (null != message) {
			g.setColor(0x203060);
			g.fillRect(4, height - 36, width - 8, 32);
			g.setColor(0xffffff);
			g.drawString(message, width / 2, height - 14, Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	private static void drawActors(Graphics g, Vector list, byte pass) {
		for (int i = 0; i < list.size(); ++i) {
			((Actor)list.elementAt(i)).draw(g, pass);
		}
	}

	// ============================================================
	//  Game, waves and level
	// ------------------------------------------------------------

	/**
	 * Action 17 starts a new game at wave 0, at the difficulty given as an Integer (else 0).
	 */
	public void handleAction(int action, Object arg) throws IOException {
		if (17 == action) {
			difficulty = (arg instanceof Integer) ? ((Integer)arg).intValue() : 0;
			bonusHits = specialKills = vehicleKills = damageTaken = 0;
			startWave(0);
		}
	}

	private void startWave(int wave) throws IOException {
		waveIndex = wave;
		dropLevel();
		heldSlots = 0;
		message = null;
		bonusTime = 0;
		TileMap level = new TileMap();
		level.loadLevel(RES_LEVEL);
		map = level;
		loadObjects();
		ResourceManager.stopAllPlayers();
		ResourceManager.playTrack(FIRST_TRACK + wave % 10);
		nextPhase = PHASE_PLAYING;
		triggerMarker(0);
	}

	/**
	 * The level's actors (type, id, x, y in level pixels, heading, slot, path), then the command
	 * list of each marker.
	 */
	private void loadObjects() throws IOException {
		DataInputStream in = open(RES_OBJECTS);
		for (int i = in.readShort(); i > 0; --i) {
			Actor actor = new Actor(getUnitType(in.readShort()), in.readShort());
			placeBuf[0] = toFixed(in.readShort());
			placeBuf[1] = toFixedY(in.readShort());
			actor.setPosition(placeBuf);
			actor.setHeading(in.readInt());
			actor.slot = in.readByte();
			actor.load(in);
			if (-1 != actor.slot) {
				notifyRelease(actor.slot, true, 0, actor);
			}
			if (0 == actor.type.category) {
				playerActor = actor;
			}
			actors.addElement(actor);
		}
		markers = new int[in.readShort()][][];
		for (int i = 0; i < markers.length; ++i) {
			markers[i] = ResourceManager.readIntMatrix(in);
		}
		in.close();
	}

	public ObjectDef getUnitType(int id) {
		return (id < unitTypes.length) ? unitTypes[id] : null;
	}

	public Actor findActor(int id) {
		return find(actors, id);
	}

	private static Actor find(Vector list, int id) {
		for (int i = 0; i < list.size(); ++i) {
			Actor actor = (Actor)list.elementAt(i);
			if (id == actor.id) {
				return actor;
			}
		}
		return null;
	}

	/**
	 * Takes the actor out of the game at once; it blinks on until a drop command. Losing the
	 * player ends the attempt.
	 */
	public void removeActor(Actor actor) {
		actors.removeElement(actor);
		dying.addElement(actor);
		if (actor == playerActor) {
			endAttempt(STR_DOWN);
		}
	}

	private void endAttempt(int text) {
		if (PHASE_PLAYING == nextPhase) {
			nextPhase = PHASE_ATTEMPT_OVER;
			showMessage(getString(text), 3);
		}
	}

	/**
	 * Holds or frees an objective slot; with none held the wave is done.
	 */
	public void notifyRelease(int slot, boolean held, int value, Actor actor) {
		if (held) {
			heldSlots |= 1 << slot;
		}
		else {
			heldSlots &= ~(1 << slot);
		}
		if (0 == heldSlots && PHASE_PLAYING == nextPhase) {
			nextPhase = PHASE_WAVE_DONE;
			showMessage(getString((waveIndex + 1 < waveScripts[0][difficulty].length) ? STR_WAVE_DONE : STR_ALL_DONE), 3);
		}
	}

	public void handleKey(boolean pressed, int keyCode) {
		if (CAUGHT_KEY == keyCode) {
			endAttempt(STR_CAUGHT);
			return;
		}
		if (KEY_POUND == keyCode) {
			if (pressed) {
				ResourceManager.toggleSound();
			}
			return;
		}
		try {
			int action = getGameAction(keyCode);
			if (0 != action) {
				holdAction(action, pressed);
			}
		}
		catch (IllegalArgumentException ex) {
		}
	}

	// ============================================================
	//  Commands and markers
	// ------------------------------------------------------------

	/**
	 * After delay ms, target.dispatchCommand(verb, a, b); target -1 is the game itself.
	 */
	public void queueCommand(int delay, int target, int verb, int a, int b) {
		commands.addElement(new int[] {gameTime + delay, target, verb, a, b});
	}

	public void triggerMarker(int marker) {
		if (marker < markers.length) {
			for (int i = 0; i < markers[marker].length; ++i) {
				int[] command = markers[marker][i];
				queueCommand(command[0], command[1], command[2], command[3], command[4]);
			}
		}
	}

	private void runCommands() {
		for (int i = 0; i < commands.size();) {
			int[] command = (int[])commands.elementAt(i);
			if (command[0] > gameTime) {
				++i;
				continue;
			}
			commands.removeElementAt(i);
			if (-1 == command[1]) {
				runGameCommand(command[2], command[3], command[4]);
				continue;
			}
			Actor target = findActor(command[1]);
			if (null == target) {
				target = find(dying, command[1]);
			}
			if (null != target) {
				target.dispatchCommand(command[2], command[3], command[4]);
			}
		}
	}

	private void runGameCommand(int verb, int a, int b) {
		switch (verb) {
			case VERB_MARKER:
				triggerMarker(a);
				break;
			case VERB_DROP:
				dying.removeElement(find(dying, a));
				break;
			case VERB_LAYER:
				map.setLayerFlag(a, (byte)b);
				break;
			case VERB_MESSAGE:
				showMessage(getString(a), b);
				break;
			case VERB_BONUS:
				bonusTime = a;
				break;
		}
	}

	// ============================================================
	//  Collisions and shots
	// ------------------------------------------------------------

	/**
	 * The map when withMap is set and it is hit, else the first actor other than ignore (of that id,
	 * -1 for any) that the circle touches and that is not blocked by mask; else null.
	 */
	public Object queryCollision(int x, int y, int r, boolean withMap, boolean withActors, Actor ignore, int id, int mask) {
		if (withMap && map.hitTestRadius(x, y, r)) {
			return map;
		}
		if (withActors) {
			for (int i = 0; i < actors.size(); ++i) {
				Actor actor = (Actor)actors.elementAt(i);
				if (actor != ignore && (-1 == id || id == actor.id) && actor.collidesWith(x, y, r) && !actor.isBlocked(mask)) {
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * The actors, other than the one of that id, inside rect shrunk by margin radii.
	 */
	public Vector collectActors(int[] rect, int id, int margin) {
		Vector found = new Vector();
		for (int i = 0; i < actors.size(); ++i) {
			Actor actor = (Actor)actors.elementAt(i);
			if (id != actor.id && actor.isInside(rect, margin)) {
				found.addElement(actor);
			}
		}
		return found;
	}

	/**
	 * A shot of the given type flies from pos along heading at speed per second; its id is
	 * its owner, velocity its speed and subProgress its damage.
	 */
	public void spawnShot(int type, int[] pos, int heading, int owner, int speed, int damage) {
		Actor shot = new Actor(getUnitType(type), owner);
		shot.setPosition(pos);
		shot.setHeading(heading);
		shot.velocity = speed;
		shot.subProgress = damage;
		shots.addElement(shot);
	}

	/**
	 * A shot hurts the first solid actor it sweeps other than its owner, and ends there or at a
	 * wall.
	 */
	private void moveShots(int delta) {
		for (int i = shots.size() - 1; i >= 0; --i) {
			Actor shot = (Actor)shots.elementAt(i);
			shot.update(delta);
			copyVec(shotStart, shot.pos);
			fromPolar(shot.heading, shot.velocity * delta / 1000);
			shot.pos[0] += offsetX;
			shot.pos[1] += offsetY;
			boolean ended = map.hitTest(shot.pos, null);
			for (int j = 0; j < actors.size(); ++j) {
				Actor actor = (Actor)actors.elementAt(j);
				if (actor.id != shot.id && !actor.isBlocked(2) && actor.sweepCollide(shotStart, shot.pos, shotHit, null)) {
					actor.changeHealth(-shot.subProgress, true);
					ended = true;
					break;
				}
			}
			if (ended) {
				shots.removeElementAt(i);
			}
		}
	}

	// ============================================================
	//  Rules
	// ------------------------------------------------------------

	public int currentDifficulty() {
		return difficulty;
	}

	public int currentWeapon() {
		return waveScripts[1][difficulty][waveIndex];
	}

	public int statFor(int stat) {
		return STATS[stat][difficulty];
	}

	public boolean hasBonusTime() {
		return bonusTime > 0;
	}

	/**
	 * On for alternate 250 ms.
	 */
	public boolean blinkOn() {
		return 0 == gameTime / 250 % 2;
	}

	// ============================================================
	//  Messages, strings and art
	// ------------------------------------------------------------

	public boolean isOverlayVisible() {
		return null != message;
	}

	public void showMessage(String text, int seconds) {
		message = text;
		messageTime = seconds * 1000;
	}

	public String getString(int index) {
		return strings[index];
	}

	/**
	 * Icon 0..4 as iconActions orders them; state 0 normal, 1 blink, 2 disabled.
	 */
	public void drawIcon(Graphics g, int x, int y, int icon, int state) {
		drawSprite(g, HUD_BANK << 8 | (ICON_CELL + state * 5 + icon), x, y);
	}

	/**
	 * Actor art standing on its point: centred on x, its bottom on baseY, which the callers pass
	 * equal to the point's own y.
	 */
	public void drawTile(Graphics g, int id, int x, int y, int baseY) {
		int size = cellSize(id);
		drawTile(g, id, x - size / 2, baseY - size);
	}

	/**
	 * Screen pixel of a world point, its y lifted by its height.
	 */
	public static int pixelX(int[] pos) {
		TileMap map = instance.map;
		return map.originX + mulFixed(pos[0], map.tileWidth);
	}

	public static int pixelY(int[] pos) {
		TileMap map = instance.map;
		return map.originY + mulFixed(pos[1] - pos[2], map.tileHeight);
	}

	/**
	 * Level pixel to world.
	 */
	public static int toFixed(int x) {
		return ratio(x, instance.map.tileWidth);
	}

	public static int toFixedY(int y) {
		return ratio(y, instance.map.tileHeight);
	}

	// ============================================================
	//  Lifecycle
	// ------------------------------------------------------------

	public void resume() {
		paused = false;
		ResourceManager.setMuted(false);
		if (running) {
			AppManager.showScreen(ResourceManager.display, this);
		}
	}

	/**
	 * Releases the level's tiles, drops every actor and stops the music.
	 */
	public void dispose() {
		dropLevel();
		ResourceManager.stopAllPlayers();
	}

	private void dropLevel() {
		if (null != map.tileBanks) {
			map.releaseTiles();
		}
		actors.removeAllElements();
		dying.removeAllElements();
		shots.removeAllElements();
		commands.removeAllElements();
	}
}
