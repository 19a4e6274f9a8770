/*
 * Plays the level's jobs through the running game the way a player would. Each test starts from a
 * fresh game through Host.newGame, presses or holds keys with Host's hold and tap, and advances
 * time in 40 ms frames with run or tick. It then checks positions, health, phases and actor
 * fields. Positions are fixed point with T = 65536 units per tile, so assertAt converts to tiles
 * before comparing. Most tests first move the player with place so that only the job under test is
 * played.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.T;
import static unnamed.Host.actor;
import static unnamed.Host.hold;
import static unnamed.Host.place;
import static unnamed.Host.player;
import static unnamed.Host.run;
import static unnamed.Host.tap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the level, played with the keys in the running game.
 */
public class JobsTest {

	private StargateGame game;

	/**
	 * Runs before every test; the game is a static instance shared by all tests through Host, so
	 * without this a test would start where the previous one left the player and the actors.
	 */
	@Before
	public void newGame() throws Exception {
		game = Host.newGame();
	}

	/**
	 * Compares in tiles, not in fixed-point units: 5.5 tiles is 5.5 * 65536 = 360448 units. A
	 * tolerance of 0 demands an exact position.
	 */
	private static void assertAt(double x, double y, Actor actor, double tolerance) {
		assertEquals(x, actor.pos[0] / (double)T, tolerance);
		assertEquals(y, actor.pos[1] / (double)T, tolerance);
	}

	@Test
	public void walksWhileAKeyIsHeldAndStopsAtAWall() throws Exception {
		hold(Canvas.LEFT, true);
		// 1000 ms is 25 frames of 40 ms with LEFT held.
		run(1000);
		hold(Canvas.LEFT, false);
		// The wall's cell ends at 1.0 and the player's radius is 0.3: it stops within one step.
		double x = player().pos[0] / (double)T;
		assertTrue(x >= 1.3 && x < 1.43);
		assertEquals(1, player().getAction());
		// Half a second with no key held must leave x exactly where it was, so the walk does not
		// go on after the key is released.
		run(500);
		assertEquals(x, player().pos[0] / (double)T, 0);
	}

	@Test
	public void tapsOfFirePushTheCrateOneCell() throws Exception {
		// 800 ms of walking right brings the player up against the crate, actor 1.
		hold(Canvas.RIGHT, true);
		run(800);
		hold(Canvas.RIGHT, false);
		// Each tap counts once: three fall short of a push.
		for (int i = 0; i < 3; ++i) {
			tap(Canvas.FIRE);
		}
		// The extra 200 ms would let a late push show; with tolerance 0 the crate must not have
		// moved at all.
		run(200);
		assertAt(5.5, 2.5, actor(1), 0);
		// The fourth tap completes the push, and 700 ms lets the crate slide one cell from 5.5 to
		// 6.5 within 0.05 tile.
		tap(Canvas.FIRE);
		run(700);
		assertAt(6.5, 2.5, actor(1), 0.05);
	}

	@Test
	public void tapsOfUpClimbTheLadderOverTheWall() throws Exception {
		// Starts below the ladder at y 7.2; the loop taps UP at most ten times and stops once
		// pos[1] is no more than 5 * T.
		place(4.5, 7.2);
		for (int i = 0; i < 10 && player().pos[1] > 5 * T; ++i) {
			tap(Canvas.UP);
		}
		run(200);
		assertAt(4.5, 4.5, player(), 0.001);
		assertTrue(player().hasBehavior(1));
	}

	@Test
	public void aTapOfDownDropsFromTheWall() throws Exception {
		// Placed on the wall's edge at y 4.0; one DOWN tap starts the drop and 1600 ms lets it end
		// at y 6.5.
		place(7.5, 4.0);
		tap(Canvas.DOWN);
		run(1600);
		assertAt(7.5, 6.5, player(), 0.001);
	}

	@Test
	public void swingingWithTheRopeCrossesTheRiver() throws Exception {
		place(13.0, 2.5);
		tap(Canvas.FIRE);
		// The rope is actor 4; FIRE next to it makes the player its partner.
		Actor rope = actor(4);
		assertTrue(player() == rope.partner);
		// Hold the direction that the prompt shows until the swing lets go at the far end.
		for (int i = 0; i < 600 && null != rope.partner; ++i) {
			// Comparing the rope's velocity with its subProgress picks the key to hold. The loop
			// is capped at 600 frames (24 s) and ends as soon as partner is cleared.
			boolean right = rope.velocity > rope.subProgress;
			hold(Canvas.LEFT, !right);
			hold(Canvas.RIGHT, right);
			game.tick(40);
		}
		hold(Canvas.LEFT, false);
		hold(Canvas.RIGHT, false);
		// 267 / 16.0 = 16.6875 tiles is where the player lands on the far side.
		assertAt(267 / 16.0, 2.5, player(), 0.001);
	}

	@Test
	public void theBeamThrowsAnIdlePlayerBackAndCarriesOneWhoKeepsBalance() throws Exception {
		place(13.5, 5.2);
		tap(Canvas.FIRE);
		// First crossing with no balancing input: waits up to 100 frames for progress to return to
		// 0. Afterwards the overlay shows, specialKills is 1, hp has fallen from 100 to 90 and the
		// player is back at 5.5.
		for (int i = 0; i < 100 && 0 != player().progress; ++i) {
			game.tick(40);
		}
		assertTrue(game.isOverlayVisible());
		assertEquals(1, game.specialKills);
		assertEquals(90, player().hp);
		assertAt(13.5, 5.5, player(), 0.001);

		tap(Canvas.FIRE);
		for (int i = 0; i < 200 && 0 != player().progress; ++i) {
			// Second crossing: when subProgress leans past 500 and velocity carries it further
			// that way, a tap of the other direction counters it; otherwise one frame passes. At
			// most 200 rounds, ending at 16.5.
			if (player().subProgress > 500 && player().velocity > 0) {
				tap(Canvas.LEFT);
			}
			else if (player().subProgress < 500 && player().velocity < 0) {
				tap(Canvas.RIGHT);
			}
			else {
				game.tick(40);
			}
		}
		assertAt(16.5, 5.5, player(), 0.001);
	}

	@Test
	public void aTapOfFireTakesTheEnemyDownAndTheNextWaveFollows() throws Exception {
		place(3.5, 13.7);
		// FIRE from 3.5, 13.7 removes enemy 6 at once. findActor then returns null and the next
		// phase is wave done; 3000 ms later the wave index is 1, play resumes and actor 6 exists
		// again.
		tap(Canvas.FIRE);
		assertNull(actor(6));
		assertEquals(StargateGame.PHASE_WAVE_DONE, StargateGame.nextPhase);
		run(3000);
		assertEquals(1, game.waveIndex);
		assertEquals(StargateGame.PHASE_PLAYING, StargateGame.nextPhase);
		assertTrue(null != actor(6));
	}

	@Test
	public void theZipLineCarriesThePlayerUnhurt() throws Exception {
		place(18.5, 11.2);
		tap(Canvas.FIRE);
		// isBlocked(1) holds while the zip line carries the player and is cleared again after
		// arrival at 25.5.
		assertTrue(player().isBlocked(1));
		run(1500);
		assertAt(25.5, 11.5, player(), 0.001);
		assertFalse(player().isBlocked(1));
	}

	@Test
	public void thePlatformCarriesAPlayerWhoStandsOnItAcrossTheRiver() throws Exception {
		place(13.5, 7.5);
		hold(Canvas.RIGHT, true);
		run(600);
		hold(Canvas.RIGHT, false);
		// The first 600 ms of walking puts the player past 14.3. The next 1500 ms, with no key
		// held, bring the platform (actor 8) to exactly 15 tiles and carry the player past 15.3.
		// The last walk reaches beyond 16.3.
		assertTrue(player().pos[0] > 14.3 * T);
		run(1500);
		assertEquals(15 * T, actor(8).pos[0]);
		assertTrue(player().pos[0] > 15.3 * T);
		hold(Canvas.RIGHT, true);
		run(400);
		hold(Canvas.RIGHT, false);
		assertTrue(player().pos[0] > 16.3 * T);
	}

	@Test
	public void theObstacleMarkerOpensTheDoorAndItsCollisionLayer() throws Exception {
		// The centre of column 7, row 12 with radius 0 tests that one cell: it is solid before
		// marker 4 fires.
		assertTrue(game.map.hitTestRadius(7 * T, 12 * T + T / 2, 0));
		game.triggerMarker(4);
		// A single tick applies the marker; after it the cell is open and bonus time is active.
		game.tick(40);
		assertFalse(game.map.hitTestRadius(7 * T, 12 * T + T / 2, 0));
		assertTrue(game.hasBonusTime());
		run(2100);
		// After 2100 ms the door, actor 9, has a subProgress of 1000.
		assertEquals(1000, actor(9).subProgress);
	}

	@Test
	public void theGuardCatchesThePlayerInItsConeAndTheWaveRestarts() throws Exception {
		place(8.0, 16.5);
		// The guard sways: the player is caught once the cone turns to them.
		for (int i = 0; i < 75 && StargateGame.PHASE_PLAYING == StargateGame.nextPhase; ++i) {
			game.tick(40);
		}
		assertEquals(StargateGame.PHASE_ATTEMPT_OVER, StargateGame.nextPhase);
		// 3000 ms after the attempt is over, play resumes with the player back at 2.5, 2.5.
		run(3000);
		assertEquals(StargateGame.PHASE_PLAYING, StargateGame.nextPhase);
		assertAt(2.5, 2.5, player(), 0.001);
	}

	@Test
	public void theWalkerWalksWhereTheMarkerScriptSendsIt() throws Exception {
		// No key is pressed: within 1500 ms actor 11 moves to 8.5, 17.5 by itself.
		run(1500);
		assertAt(8.5, 17.5, actor(11), 0.001);
		assertEquals(1, actor(11).getAction());
	}

	@Test
	public void theTurretsShotHurtsThePlayer() throws Exception {
		place(11.5, 17.5);
		// After 2600 ms at 11.5, 17.5, hp is 90, 10 below its start of 100.
		run(2600);
		assertEquals(90, player().hp);
	}

	@Test
	public void theScreenShowsTheMapAndTheActorsAroundThePlayer() throws Exception {
		// Paints into a 176 by 220 off-screen image. getRGB reads one pixel at a time, and the
		// mask 0xffffff drops the alpha before comparing.
		Image image = Image.createImage(176, 220);
		game.paint(image.getGraphics());
		int[] pixel = new int[1];
		// At the map's top-left corner the camera stops: the wall at 0,0, the player's art
		// standing on its point at 40,40.
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0x808080, pixel[0] & 0xffffff);
		image.getRGB(pixel, 0, 1, 40, 35, 1, 1);
		assertEquals(0x3060ff, pixel[0] & 0xffffff);
		// The rope's swing, its prompt and the sliding door draw too.
		place(13.0, 2.5);
		tap(Canvas.FIRE);
		game.triggerMarker(4);
		run(1200);
		// This second paint has no assertion: it only runs the drawing of the rope, its prompt and
		// the door, so the test fails here only if painting throws.
		game.paint(image.getGraphics());
	}
}
