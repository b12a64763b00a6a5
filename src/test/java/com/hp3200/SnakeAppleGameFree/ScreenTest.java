/*
 * Plays the game end to end under Robolectric: launch() opens the launcher Activity named by the
 * package manager and keeps its Screen and the surface holder that ShadowDisplaySurface gives it.
 * Most tests drive Screen.doDraw directly through step(), one posted frame at a time, and feed
 * touches through onTouchEvent; two tests call surfaceChanged to run the real drawing thread and
 * poll with waitFor. What is shown is read back from the last posted canvas: ShadowCanvas's
 * description gives drawable names and positions, mapped to board cells, and its text history
 * gives the status lines. What is heard is read from the ShadowMediaPlayer of each player created
 * since the last launch.
 */
package com.hp3200.SnakeAppleGameFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * Plays the game from its launcher Activity through the calls that Android and the drawing thread
 * make, and reads what a player sees (the frames the surface stand-in keeps) and hears (the
 * players Robolectric records).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	// A point in each sector of the pad, off its axis, by direction constant
	private static final int[][] PAD = {null, {160, 380}, {215, 320}, {310, 420}, {260, 480}};
	/**
	 * Group 1 is the drawable name and groups 2 and 3 its optional x and y; drawn() treats an
	 * entry without a position as drawn at (0,0).
	 */
	private static final Pattern DRAWN = Pattern.compile("drawable/(\\w+)(?: at \\((-?\\d+),(-?\\d+)\\))?");
	private static final int W = Screen.W;

	/**
	 * Filled by the create listener in creation order; launch() clears it, so after a relaunch
	 * only the new Screen's players count.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private Screen screen;
	private ShadowDisplaySurface.Holder surface;
	/**
	 * Set by step(): how many doDraw calls the last frame took before it was posted.
	 */
	private int calls;

	@Before
	public void launch() throws Exception {
		players.clear();
		// Every source reports a 100 ms duration and no preparation delay, so idling the main
		// looper for a second lets a started player that does not loop reach completion, and
		// playing() no longer sees it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Context context = RuntimeEnvironment.getApplication();
		Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The Activity class comes from the manifest's launch intent, so the test starts whatever
		// the app declares as its launcher.
		Class<? extends Activity> launcher = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, start).setup().get();
		// Screen is the only child of the content frame because the Activity passes it to
		// setContentView.
		screen = (Screen) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		surface = (ShadowDisplaySurface.Holder) screen.getHolder();
	}

	// Job 1; a second surface change starts no second drawing thread
	@Test
	public void launchShowsTheLogoThenTheSoundPage() throws Exception {
		screen.surfaceChanged(surface, 0, 320, 480);
		screen.surfaceChanged(surface, 0, 320, 480);
		waitFor("hp3200");
		// Two surfaceChanged calls still leave one thread inside Screen.run.
		assertEquals(1, drawingThreads());
		waitFor("sound");
		// Ends the real thread so it stops posting frames.
		screen.surfaceDestroyed(surface);
	}

	// Job 2
	@Test
	public void soundChoiceOpensTheTitleWithOrWithoutSound() throws Exception {
		stepUntil("sound", 40);
		// This touch hits neither sound choice, so the page stays.
		touch(160, 300);
		step();
		assertTrue(shows("sound"));
		touch(160, 128);
		step();
		assertTrue(shows("title"));
		assertTrue(playing(R.raw.select) && playing(R.raw.bgm));

		// Relaunch inside the same test: a new Activity, Screen and holder, and an empty player
		// list.
		launch();
		stepUntil("sound", 40);
		touch(160, 224);
		step();
		assertTrue(shows("title"));
		assertTrue(silent());
	}

	// Job 3
	@Test
	public void titleSnakeRunsAlongTitleActionAndATouchOpensTheLevels() {
		stepUntil("sound", 40);
		touch(160, 224);
		for (int stage = 1; stage <= 35; stage++) {
			step();
			List<Integer> snake = new ArrayList<>();
			for (int i = 0; i < 6; i++) {
				// Segments already on the route take TITLE_ACTION[(stage - i) % 30], wrapping
				// after 30 stages; the rest count up to cell 286. At stage 1 segment 1 is at 286;
				// at stage 2 segment 1 is at TITLE_ACTION[1] and segment 2 at 286.
				snake.add(i < stage ? Screen.TITLE_ACTION[(stage - i) % 30] : 286 - i + stage);
			}
			assertEquals(snake, cells("snake"));
		}
		touch(160, 240);
		step();
		assertTrue(shows("level"));
	}

	// Job 4
	@Test
	public void levelBOpensReadyGoAtSpeedEight() {
		toLevels(true);
		// A touch here leaves the level page shown; (230,128) picks level B.
		touch(100, 128);
		step();
		assertTrue(shows("level"));
		touch(230, 128);
		step();
		assertTrue(shows("ready"));
		assertEquals("Level B", text(384));
		assertEquals("1/80", text(448));
		step();
		// At speed eight a single frame takes eight doDraw calls.
		assertEquals(8, calls);
	}

	// Job 5
	@Test
	public void readyGoLaysOutTheBoardThenPlayStarts() {
		toLevels(true);
		touch(230, 128);
		for (int stage = 1; stage <= 10; stage++) {
			step();
			// Ready shows in frames 1 to 4, go in 5 to 9, neither in frame 10; the snake waits at
			// cell 210 throughout.
			assertEquals(stage < 5, shows("ready"));
			assertEquals(stage >= 5 && stage < 10, shows("go"));
			assertEquals(List.of(210), cells("snake"));
			assertApplesOnBlankCells();
		}
		step();
		// The eleventh frame is the first move, to cell 190.
		assertEquals(190, head());
	}

	// Job 6
	@Test
	public void playMovesTurnsEatsAndEndsAtAWall() {
		toGame(true);
		step();
		assertEquals(190, head());
		touchPad(Screen.RIGHT);
		step();
		assertEquals(191, head());

		// Lets the turn sound finish so it cannot be mistaken for a later one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int length = length();
		List<Integer> apples = cells("apple");
		// apples keeps the frame before each step, so once the length grows it holds the apple the
		// head ate.
		for (int i = 0; i < 400 && length() == length; i++) {
			apples = cells("apple");
			follow();
		}
		assertEquals(length + 1, length());
		assertTrue(apples.contains(head()));
		assertEquals(List.of(head()), cells("eat"));
		assertTrue(playing(R.raw.eat));
		assertApplesOnBlankCells();

		touchPad(Screen.UP);
		// With the snake moving up and no further turns, a wall ends the game within 20 frames.
		stepUntil("gameover", 20);
	}

	// Job 7
	@Test
	public void gameOverSoundsPlayOnceAndATouchGoesBackToTheTitle() {
		toGame(true);
		stepUntil("gameover", 20);
		int head = head();
		// The end art sits 32 px up and left of the head's cell: for a head at row 1, column 1 it
		// is drawn at (-16,-16).
		assertArrayEquals(new int[] {head % W * 16 - 32, head / W * 16 - 32}, drawn("end").get(0));
		assertTrue(playing(R.raw.over) && playing(R.raw.gameover));
		assertFalse(playing(R.raw.bgm));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The next frame must not restart the finished game-over sounds.
		step();
		assertFalse(playing(R.raw.over) || playing(R.raw.gameover));
		touch(160, 240);
		step();
		assertTrue(shows("title"));
		assertTrue(playing(R.raw.bgm));
	}

	// Job 8; every apple on the way lands on a blank cell
	@Test
	public void levelClearBlastsTheSnakeThenATouchGoesBackToTheTitle() {
		toGame(true);
		// Follows the round for up to 40000 frames, checking the apples each frame, until the
		// snake is 80 long.
		for (int i = 0; i < 40000 && length() < 80; i++) {
			assertApplesOnBlankCells();
			follow();
		}
		List<Integer> snake = cells("snake");
		assertEquals(80, snake.size());
		assertFalse(playing(R.raw.bgm));
		assertTrue(playing(R.raw.gameclear));
		// The blast moves one segment a frame; touches do nothing until it reaches segment 77
		for (int segment = 1; segment <= 77; segment++) {
			touch(160, 240);
			step();
			// Frame number segment draws the eat art on that segment's cell of the final snake.
			assertEquals(List.of(snake.get(segment)), cells("eat"));
			assertEquals(segment < 77, shows("clearlength"));
			assertEquals(segment == 77, shows("clear"));
		}
		touch(160, 240);
		step();
		assertTrue(shows("title"));
	}

	// Job 9; the thread has ended when the surface is gone, and a new surface starts another
	@Test
	public void leavingEndsTheDrawingThreadAndStopsTheMusic() throws Exception {
		stepUntil("sound", 40);
		touch(160, 128);
		// The sound-on touch is already queued when the real thread starts.
		screen.surfaceChanged(surface, 0, 320, 480);
		waitFor("title");
		assertTrue(playing(R.raw.bgm));
		screen.surfaceDestroyed(surface);
		// surfaceDestroyed returns only after the thread has left run.
		assertEquals(0, drawingThreads());
		int posted = surface.posted;
		Thread.sleep(300);
		assertEquals(posted, surface.posted);
		assertFalse(playing(R.raw.bgm));
		// Cleared so that waitFor needs a frame from the new thread.
		surface.frame = null;
		screen.surfaceChanged(surface, 0, 320, 480);
		waitFor("title");
		screen.surfaceDestroyed(surface);
	}

	// The pad's sectors turn the snake, outside the circle nothing; the same direction plays no sound
	@Test
	public void padSectorsTurnTheSnake() {
		toGame(true);
		// This point lies outside the pad's circle, so the snake keeps moving up.
		touch(130, 400);
		step();
		int head = 190;
		assertEquals(head, head());
		int direction = Screen.UP;
		for (int turn : new int[] {Screen.UP, Screen.RIGHT, Screen.RIGHT, Screen.DOWN, Screen.DOWN, Screen.LEFT, Screen.UP}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			touchPad(turn);
			// The turn sound plays only when the direction changes; the idle before each touch
			// lets the previous one finish.
			assertEquals(turn != direction, playing(R.raw.turn));
			direction = turn;
			step();
			head += Screen.MOVE[turn];
			assertEquals(head, head());
		}
	}

	// A turn back into the neck is refused, the snake's own body ends the game, and with sound off
	// nothing of it plays
	@Test
	public void turnBackIsRefusedAndTheBodyEndsTheGameInSilence() {
		toGame(false);
		List<Integer> snake = cells("snake");
		for (int i = 0; i < 4000 && !alongOneRow(snake); i++) {
			follow();
			snake = cells("snake");
		}
		// ahead is the cell offset of the last move, e.g. +1 when moving right.
		int head = snake.get(0), ahead = head - snake.get(1);
		// Asks to turn back into the neck; the snake carries on to head + ahead.
		touchPad(direction(head, head - ahead));
		step();
		assertEquals(head + ahead, head());
		// Down, back the other way, then up turns the head into its own body; game over shows a
		// frame later.
		touchPad(Screen.DOWN);
		step();
		touchPad(direction(0, -ahead));
		step();
		touchPad(Screen.UP);
		step();
		step();
		assertTrue(shows("gameover"));
		touch(160, 240);
		step();
		assertTrue(shows("title"));
		// No player ever started or completed, not just none playing now.
		assertTrue(silent());
	}

	private void toLevels(boolean sound) {
		stepUntil("sound", 40);
		touch(160, sound ? 128 : 224);
		step();
		touch(160, 240);
		step();
	}

	private void toGame(boolean sound) {
		toLevels(sound);
		touch(230, 128);
		// Ten ready/go frames, so the next step() is the first move.
		for (int stage = 1; stage <= 10; stage++) {
			step();
		}
	}

	/** The next cell of a round through every inner cell: a snake that follows it never meets itself. */
	private static int next(int cell) {
		int row = cell / W, column = cell % W;
		if (column == 1 && row > 1) {
			return cell - W;
		}
		if (row % 2 == 1) {
			return column < W - 2 ? cell + 1 : cell + W;
		}
		return column > 2 || row == W - 2 ? cell - 1 : cell + W;
	}

	private void follow() {
		int head = head();
		touchPad(direction(head, next(head)));
		step();
	}

	/** Five or more segments in one inner row, with room round them for a tight turn. */
	private static boolean alongOneRow(List<Integer> snake) {
		// The head must lie in rows 3 to 16 and columns 4 to 15.
		int row = snake.get(0) / W, column = snake.get(0) % W;
		if (snake.size() < 5 || row < 3 || row > 16 || column < 4 || column > 15) {
			return false;
		}
		return snake.stream().allMatch(cell -> cell / W == row);
	}

	private static int direction(int from, int to) {
		// Returns the constant whose MOVE offset takes from to to, or 0 when to is not beside
		// from.
		for (int d = Screen.LEFT; d <= Screen.DOWN; d++) {
			if (from + Screen.MOVE[d] == to) {
				return d;
			}
		}
		return 0;
	}

	private void assertApplesOnBlankCells() {
		List<Integer> apples = cells("apple"), snake = cells("snake");
		assertEquals(2, apples.size());
		assertNotEquals(apples.get(0), apples.get(1));
		for (int apple : apples) {
			// Inside the border: not in the first or last row or column.
			assertTrue(apple / W > 0 && apple / W < Screen.H - 1 && apple % W > 0 && apple % W < W - 1);
			assertFalse(snake.contains(apple));
		}
	}

	/** Makes the drawing thread's calls until the next frame is posted. */
	private void step() {
		int posted = surface.posted;
		// Counts doDraw calls until the holder's post count changes.
		for (calls = 0; surface.posted == posted; calls++) {
			screen.doDraw();
		}
	}

	private void stepUntil(String name, int steps) {
		for (int i = 0; i < steps; i++) {
			step();
			if (shows(name)) {
				return;
			}
		}
		fail(name + " not shown");
	}

	private void waitFor(String name) throws InterruptedException {
		// Polls every 5 ms for up to 10 s until the real thread has posted a frame showing name.
		for (long end = System.currentTimeMillis() + 10000; surface.frame == null || !shows(name); Thread.sleep(5)) {
			assertTrue(name + " not shown", System.currentTimeMillis() < end);
		}
	}

	/** How many threads are in Screen's run. */
	private static long drawingThreads() {
		return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(e -> e.getClassName().equals(Screen.class.getName()) && e.getMethodName().equals("run"))).count();
	}

	private void touch(int x, int y) {
		// ACTION_DOWN at (x, y), with down and event times 0.
		screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private void touchPad(int direction) {
		touch(PAD[direction][0], PAD[direction][1]);
	}

	/** Where each copy of a drawable stands in the last frame, as {x, y}. */
	private List<int[]> drawn(String name) {
		List<int[]> at = new ArrayList<>();
		Matcher m = DRAWN.matcher(((ShadowCanvas) Shadow.extract(surface.frame)).getDescription());
		while (m.find()) {
			if (m.group(1).equals(name)) {
				// Without a position the copy counts as drawn at (0,0).
				at.add(m.group(2) == null ? new int[] {0, 0} : new int[] {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))});
			}
		}
		return at;
	}

	private boolean shows(String name) {
		return !drawn(name).isEmpty();
	}

	/** The board cells a 16 px drawable is drawn on, in drawing order. */
	private List<Integer> cells(String name) {
		List<Integer> cells = new ArrayList<>();
		for (int[] at : drawn(name)) {
			// 16 px cells: the drawing at (32,48) is row 3, column 2, cell 3 * W + 2.
			cells.add(at[1] / 16 * W + at[0] / 16);
		}
		return cells;
	}

	private int head() {
		return cells("snake").get(0);
	}

	/** The texts drawn on one line, joined. */
	private String text(int y) {
		ShadowCanvas canvas = Shadow.extract(surface.frame);
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			if (canvas.getDrawnTextEvent(i).y == y) {
				line.append(canvas.getDrawnTextEvent(i).text);
			}
		}
		return line.toString();
	}

	private int length() {
		// Reads n from the "n/80" text at y 448.
		return Integer.parseInt(text(448).split("/")[0]);
	}

	private boolean playing(int sound) {
		// Only players in the STARTED state count; completed or stopped ones do not.
		return players.stream().anyMatch(p -> p.getSourceResId() == sound && p.getState() == State.STARTED);
	}

	private boolean silent() {
		return players.stream().noneMatch(p -> p.getState() == State.STARTED || p.getState() == State.PLAYBACK_COMPLETED);
	}
}
