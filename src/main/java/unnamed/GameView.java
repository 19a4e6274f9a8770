package unnamed;

/**
 * The canvas that shows a level: TileMap.loadLevel caches the level's collision cell size here.
 */
public abstract class GameView extends GameCanvas {

	public static GameView instance;

	/**
	 * Width and height of one collision cell in world units.
	 */
	public int cellWidth;
	public int cellHeight;
}
