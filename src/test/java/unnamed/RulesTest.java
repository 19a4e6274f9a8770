/*
 * Tests the rules under the jobs directly, without keys: the TileMap collision grid and its cache,
 * and the geometry and health of actors. Each test starts from a new game and builds positions
 * from T, 65536 units per tile. The helper cell reads a cell's value through the zero-radius hit
 * test, which leaves that value in the static TileMap.lastHitLayer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.T;
import static unnamed.Host.actor;
import static unnamed.Host.player;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on: the collision grid of the level and the actors' shapes and
 * health.
 */
public class RulesTest {

	private StargateGame game;
	private TileMap map;

	@Before
	public void newGame() throws Exception {
		game = Host.newGame();
		map = game.map;
	}

	/**
	 * The value of the cell at column x, row y.
	 */
	private int cell(int x, int y) {
		// A zero radius at the cell's centre touches only that cell; the static lastHitLayer is
		// read straight after the call that set it.
		map.hitTestRadius(x * T + T / 2, y * T + T / 2, 0);
		return TileMap.lastHitLayer;
	}

	@Test
	public void cellsHoldTheirValuesAndOnlyAWallStopsAShot() {
		assertEquals(1, cell(0, 2));
		assertEquals(0, cell(1, 2));
		assertEquals(2, cell(14, 1));
		assertEquals(1, cell(6, 12));
		// A radius reaches the cells its square covers.
		assertFalse(map.hitTestRadius(T + T / 2, 2 * T + T / 2, T / 2));
		assertTrue(map.hitTestRadius(T + T / 2, 2 * T + T / 2, T / 2 + 1));
		int[] hit = new int[2];
		// The cell at 14,1 holds 2, and hitTest passes through it.
		assertFalse(map.hitTest(new int[] {14 * T + 5, T + 5}, hit));
		assertTrue(map.hitTest(new int[] {T / 2, 3 * T}, hit));
		// At 0.5, 3 the hit reports the queried point itself.
		assertEquals(T / 2, hit[0]);
		assertEquals(3 * T, hit[1]);
	}

	@Test
	public void theLastCellsOfAGridWhoseCountIsNotAMultipleOfFourAreKept() {
		// /8.res: a 5 by 5 grid, 7 bytes of cells, a wall in the last cell only.
		TileMap small = new TileMap();
		small.loadLevel(8);
		// The corner cell 4,4 is the 25th of the 5 by 5 grid and is a wall; its neighbour 3,4
		// stays open.
		assertTrue(small.hitTestRadius(4 * T + T / 2, 4 * T + T / 2, 0));
		assertFalse(small.hitTestRadius(3 * T + T / 2, 4 * T + T / 2, 0));
	}

	@Test
	public void setCellsWritesItsRectangleOnlyUntilTheCacheIsRebuilt() {
		assertEquals(0, cell(2, 2));
		// Arguments (2, 2, 4, 3) fill columns 2 and 3 of row 2 only: 4,2 and 2,3 stay 0, so both
		// end bounds are exclusive.
		map.setCells(2, 2, 4, 3, (byte)3);
		assertEquals(3, cell(2, 2));
		assertEquals(3, cell(3, 2));
		assertEquals(1, cell(0, 2));
		assertEquals(0, cell(4, 2));
		assertEquals(0, cell(2, 3));
		// Rebuilding the cache drops the written value and restores 0.
		map.invalidateCache();
		assertEquals(0, cell(2, 2));
	}

	@Test
	public void theRebuiltCacheTakesLayerFlagsAndListenersIntoAccount() {
		// The platform clears the cell it stands on, but not while it moves.
		assertEquals(0, cell(14, 7));
		// A non-zero moveSpeed on the platform, actor 8, makes the rebuilt cache keep its value 2
		// at 14,7.
		actor(8).moveSpeed = T;
		map.invalidateCache();
		assertEquals(2, cell(14, 7));
		actor(8).moveSpeed = 0;
		// setLayerFlag rebuilds without invalidateCache: with moveSpeed back at 0 the platform
		// cell reads 0, and with layer 1 flagged the wall at 6,12 reads 0 too.
		map.setLayerFlag(1, (byte)1);
		assertEquals(0, cell(14, 7));
		assertEquals(0, cell(6, 12));
		map.setLayerFlag(1, (byte)0);
		// With the flag cleared, layer 1 shows again at 7,12.
		assertEquals(1, cell(7, 12));
	}

	@Test
	public void circlesAndSquaresCollideOnlyWhenTheyOverlap() {
		Actor player = player();
		int x = player.pos[0];
		int y = player.pos[1];
		int r = player.type.radius;
		// Two circles of radius r touch at a centre distance of 2r: exactly 2r does not count, 2r
		// - 1 does.
		assertFalse(player.collidesWith(x + 2 * r, y, r));
		assertTrue(player.collidesWith(x + 2 * r - 1, y, r));
		Actor crate = actor(1);
		int edge = crate.pos[0] + crate.type.radius + (int)(0.3 * T);
		assertFalse(crate.collidesWith(edge, crate.pos[1], (int)(0.3 * T)));
		// The crate collides as a square. A circle 0.7 tile off its row at that edge distance
		// still overlaps, while a circle-to-circle test at that distance would miss it.
		assertTrue(crate.collidesWith(edge - 1, crate.pos[1] + (int)(0.7 * T), (int)(0.3 * T)));
		// Actor 9 collides with nothing, not even a circle of one tile's radius at its own centre.
		assertFalse(actor(9).collidesWith(actor(9).pos[0], actor(9).pos[1], T));
	}

	@Test
	public void insideCountsTheLeftAndTopEdgesAndShrinksByTheMargin() {
		int x = player().pos[0];
		int y = player().pos[1];
		// Rectangles are x1, y1, x2, y2. The player's point on the left and top edges counts as
		// inside, but a rectangle that ends at the player's x does not.
		assertTrue(player().isInside(new int[] {x, y, x + 1, y + 1}, 0));
		assertFalse(player().isInside(new int[] {x - 1, y - 1, x, y + 1}, 0));
		int r = player().type.radius;
		// With margin 1 and radius r, the rectangle must reach r + 1 past the centre; stopping at
		// r fails.
		assertTrue(player().isInside(new int[] {x - r, y - r, x + r + 1, y + r + 1}, 1));
		assertFalse(player().isInside(new int[] {x - r, y - r, x + r, y + r + 1}, 1));
	}

	@Test
	public void aSweepTouchesACircleAheadButNotBehindOrWithoutLength() {
		Actor enemy = actor(6);
		int x = enemy.pos[0];
		int y = enemy.pos[1];
		int[] contact = new int[3];
		// A sweep from x - T that stops at x - T/2 falls short; one through to x + T hits, with
		// contact at the near side x - radius within 16 units.
		assertFalse(enemy.sweepCollide(new int[] {x - T, y, 0}, new int[] {x - T / 2, y, 0}, contact, null));
		assertTrue(enemy.sweepCollide(new int[] {x - T, y, 0}, new int[] {x + T, y, 0}, contact, null));
		assertEquals(x - enemy.type.radius, contact[0], 16);
		// Sweeps that head away, pass one tile off, or have no length all miss. One that starts
		// inside at x + 1 reports its start as the contact.
		assertFalse(enemy.sweepCollide(new int[] {x - T, y, 0}, new int[] {x - 2 * T, y, 0}, contact, null));
		assertFalse(enemy.sweepCollide(new int[] {x - T, y + T, 0}, new int[] {x + T, y + T, 0}, contact, null));
		assertFalse(enemy.sweepCollide(new int[] {x, y, 0}, new int[] {x, y, 0}, contact, null));
		assertTrue(enemy.sweepCollide(new int[] {x + 1, y, 0}, new int[] {x + T, y, 0}, contact, null));
		assertEquals(x + 1, contact[0]);
	}

	@Test
	public void healthHealsUpToItsMaximumAndFlagOneBlocksDamage() {
		Actor player = player();
		// From 100, a hit of 30 leaves 70 and adds 30 to damageTaken; healing 50 stops at 100, and
		// a further 5 changes nothing and returns false.
		assertTrue(player.changeHealth(-30, true));
		assertEquals(70, player.hp);
		assertEquals(30, game.damageTaken);
		assertTrue(player.changeHealth(50, false));
		assertEquals(100, player.hp);
		assertFalse(player.changeHealth(5, false));
		// The crate, at hp 1, refuses a hit of 5 and keeps its 1 hp.
		assertFalse(actor(1).changeHealth(-5, false));
		assertEquals(1, actor(1).hp);
	}

	@Test
	public void aLethalHitKillsAndCountsAVehicle() throws Exception {
		Actor vehicle = actor(13);
		// Taking all of maxHp sets hp to 0, sets blocked bits 4 and 2, drops the vehicle from
		// findActor and counts one vehicle kill.
		assertTrue(vehicle.changeHealth(-vehicle.maxHp, true));
		assertEquals(0, vehicle.hp);
		assertTrue(vehicle.isBlocked(4) && vehicle.isBlocked(2));
		assertNull(actor(13));
		assertEquals(1, game.vehicleKills);
		// Out of the game, it still takes its timed commands: it blinks after 1 s.
		Host.run(1000);
		assertEquals(100, vehicle.blinkPeriod);
	}

	@Test
	public void difficultyScalesVehicleHpAndTheDamageToThePlayer() throws Exception {
		game.handleAction(17, new Integer(2));
		// Vehicle HP 40 times 2 plus the wave's bonus of 20; damage to the player times 2.
		assertEquals(100, actor(13).maxHp);
		// At this level a hit of 10 costs 20: 100 - 20 = 80.
		player().changeHealth(-10, false);
		assertEquals(80, player().hp);
		// Repeats the call Host.newGame makes, so the game left for later tests is not at level 2.
		game.handleAction(17, null);
	}
}
