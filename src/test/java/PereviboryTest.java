import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and plays it through MainCanvas's key
 * handlers and commands. The games' clocks are stepped by their own update() once the timer that
 * drives them is cancelled.
 */
public class PereviboryTest {
	Perevibory midlet;
	MainCanvas canvas;

	@Before
	public void start() {
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Perevibory"});
		midlet = (Perevibory) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.mainCanvas;
		waitFor(() -> midlet.display.getCurrent() == canvas);
	}

	@After
	public void stopTimer() {
		if (canvas.timer != null) {
			canvas.timer.cancel();
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs action on the display's event thread, where the host paints and sends keys. */
	RuntimeException onEventThread(Runnable action) {
		RuntimeException[] thrown = new RuntimeException[1];
		boolean[] done = new boolean[1];
		midlet.display.callSerially(() -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				thrown[0] = e;
			}
			done[0] = true;
		});
		waitFor(() -> done[0]);
		return thrown[0];
	}

	/** A key goes through the display's event thread, as the host sends it, between paints. */
	void key(int code, boolean pressed) {
		assertNull(onEventThread(() -> {
			if (pressed) {
				canvas.keyPressed(code);
			} else {
				canvas.keyReleased(code);
			}
		}));
	}

	void press(int action) {
		key(canvas.getKeyCode(action), true);
		key(canvas.getKeyCode(action), false);
	}

	void star() {
		key('*', true);
		key('*', false);
	}

	/** FIRE in a menu, then waits for the checkmark transition to end. */
	void fire() {
		press(Canvas.FIRE);
		assertTrue(canvas.animating);
		waitFor(() -> !canvas.animating);
	}

	/** Row y of the canvas painted into an offscreen image, as RGB. */
	int[] row(int y) {
		Image screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[canvas.screenWidth];
		screen.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
		for (int x = 0; x < rgb.length; ++x) {
			rgb[x] &= 0xffffff;
		}
		return rgb;
	}

	int pixel(int x, int y) {
		return row(y)[x];
	}

	/** Columns of row y, within [x0, x1), that hold colour. */
	int columns(int x0, int x1, int y, int colour) {
		int[] rgb = row(y);
		int n = 0;
		for (int x = x0; x < x1; ++x) {
			n += rgb[x] == colour ? 1 : 0;
		}
		return n;
	}

	/** From the splash to a running game (hero 0 the catcher, 1 the hook), its timer stopped. */
	void startGame(int hero) throws Exception {
		if (canvas.state == 0) {
			press(Canvas.FIRE);
		}
		fire();
		if (hero == 1) {
			press(Canvas.DOWN);
		}
		fire();
		waitFor(() -> canvas.state == 3 && canvas.timer != null
				&& (hero == 0 ? canvas.timTask != null && canvas.timGame.tick > 0 : canvas.yanTask != null && canvas.yanGame.tickCounter > 0));
		canvas.timer.cancel();
		Thread.sleep(100);
	}

	/** The catcher game's falling items are anonymous classes with public int fields. */
	static Field field(Object item, String name) throws Exception {
		Field f = item.getClass().getField(name);
		f.setAccessible(true);
		return f;
	}

	static void set(Object item, String name, int value) throws Exception {
		field(item, name).setInt(item, value);
	}

	static int get(Object item, String name) throws Exception {
		return field(item, name).getInt(item);
	}

	@Test
	public void splashThenMenuAndResumeKeepsState() {
		assertEquals(0, canvas.state);
		assertEquals(0xf2c14e, pixel(120, 200));
		key(canvas.getKeyCode(Canvas.LEFT), true);
		assertEquals(1, canvas.state);
		midlet.pauseApp();
		midlet.startApp();
		waitFor(() -> midlet.display.getCurrent() == canvas);
		assertEquals(1, canvas.state);
	}

	@Test
	public void mainMenuWrapsAndFireOpensHeroChoice() {
		press(Canvas.FIRE);
		press(Canvas.UP);
		assertEquals(2, canvas.mainMenuIndex);
		press(Canvas.DOWN);
		assertEquals(0, canvas.mainMenuIndex);
		// The selected button is drawn with its second image.
		assertEquals(0xe8402a, pixel(50, 85 + 47 + 5));
		press(Canvas.FIRE);
		press(Canvas.DOWN);
		assertEquals(0, canvas.mainMenuIndex);
		waitFor(() -> !canvas.animating);
		assertEquals(1, canvas.menuScreen);
	}

	@Test
	public void rulesFormBackReturnsToTheStateItLeft() throws Exception {
		press(Canvas.FIRE);
		press(Canvas.DOWN);
		fire();
		waitFor(() -> midlet.display.getCurrent() instanceof Form);
		canvas.commandAction(canvas.backCommand, midlet.display.getCurrent());
		waitFor(() -> midlet.display.getCurrent() == canvas);
		assertEquals(1, canvas.state);
		press(Canvas.UP);
		startGame(0);
		star();
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitFor(() -> midlet.display.getCurrent() instanceof Form);
		canvas.commandAction(canvas.backCommand, midlet.display.getCurrent());
		waitFor(() -> midlet.display.getCurrent() == canvas);
		assertEquals(4, canvas.state);
		assertEquals(2, canvas.pauseMenuIndex);
	}

	@Test
	public void exitEndsTheMidlet() {
		press(Canvas.FIRE);
		press(Canvas.UP);
		fire();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void heroChoiceWrapsGoesBackAndStartsEitherGame() throws Exception {
		press(Canvas.FIRE);
		fire();
		press(Canvas.UP);
		assertEquals(1, canvas.secondMenuIndex);
		press(Canvas.DOWN);
		assertEquals(0, canvas.secondMenuIndex);
		star();
		assertEquals(0, canvas.menuScreen);
		startGame(0);
		assertEquals(1, canvas.mode);
		star();
		press(Canvas.UP);
		press(Canvas.FIRE);
		assertEquals(1, canvas.state);
		startGame(1);
		assertEquals(0, canvas.mode);
		assertNotNull(canvas.yanGame);
	}

	@Test
	public void heroChoicePaintsNoHalfStartedGame() {
		press(Canvas.FIRE);
		fire();
		press(Canvas.FIRE);
		// The host keeps painting on its event thread while the timer thread starts the game.
		Image screen = Image.createImage(240, 320);
		while (canvas.timTask == null) {
			assertNull(onEventThread(() -> canvas.paint(screen.getGraphics())));
		}
	}

	/** Steps the catcher game until one item has fallen from the helicopter, the only one. */
	Object spawn(GameScene game) throws Exception {
		game.itemCount = 0;
		while (game.itemCount == 0) {
			game.update();
		}
		return game.items[0];
	}

	@Test
	public void catcherMovesCatchesAndEnds() throws Exception {
		startGame(0);
		GameScene game = canvas.timGame;
		// The HUD: the clock 01:30 top left, white with its shadow column, and the score 0 top right.
		int white = canvas.textRenderer.measureText("01:30") + 1;
		assertEquals(white, columns(0, 60, 8, 0xffffff));
		assertEquals(canvas.textRenderer.measureText("0") + 1, columns(200, 240, 8, 0xffffff));

		key(canvas.getKeyCode(Canvas.LEFT), true);
		for (int i = 0; i < 30; ++i) {
			game.update();
		}
		assertEquals(0, game.catcherX);
		key(canvas.getKeyCode(Canvas.LEFT), false);
		game.update();
		assertEquals(0, game.phase);
		key(canvas.getKeyCode(Canvas.RIGHT), true);
		for (int i = 0; i < 60; ++i) {
			game.update();
		}
		assertEquals(240 - 49, game.catcherX);
		key(canvas.getKeyCode(Canvas.RIGHT), false);
		game.update();

		Object item = spawn(game);
		assertEquals(game.helicopterY + 20, get(item, "y"));
		int y = get(item, "y");
		game.update();
		assertEquals(y + 10, get(item, "y"));

		set(item, "type", 3);
		set(item, "x", game.catcherX + 10);
		set(item, "y", game.catcherY - 25);
		game.update();
		assertEquals(0, game.itemCount);
		assertEquals(-5, game.score);
		assertTrue(game.showHit);

		for (int ending = 0; ending < 3; ++ending) {
			item = spawn(game);
			set(item, "type", 8);
			set(item, "x", game.catcherX + 30);
			set(item, "y", game.catcherY - 30);
			game.update();
			assertEquals(5, game.phase);
			for (int i = 0; i < 41; ++i) {
				game.itemCount = 0;
				game.update();
			}
		}
		assertEquals(5, canvas.state);
		assertEquals(1, canvas.gameResult);
	}

	/** Steps a game until one update before its clock ends, then once more: time is up. */
	void runOutClock(Runnable update, int updates) {
		for (int i = updates; i > 1; --i) {
			update.run();
		}
		assertEquals(3, canvas.state);
		update.run();
		assertEquals(5, canvas.state);
		assertEquals(0, canvas.gameResult);
	}

	@Test
	public void catcherClockRunsOutAfterNinetySeconds() throws Exception {
		startGame(0);
		GameScene game = canvas.timGame;
		assertEquals(90, game.secondsLeft);
		runOutClock(() -> {
			game.itemCount = 0;
			game.update();
		}, 90 * 21 - game.secondTick);
	}

	@Test
	public void hookSwingsCastsGrabsAndPullsBack() throws Exception {
		startGame(1);
		GameScreen game = canvas.yanGame;
		int min = 0, max = 0;
		for (int i = 0; i < 70; ++i) {
			game.update();
			min = Math.min(min, game.swingOffset);
			max = Math.max(max, game.swingOffset);
		}
		assertEquals(-15, min);
		assertEquals(15, max);

		// An empty line goes out to the bottom edge and comes back with no score.
		game.spriteCount = 0;
		game.swingOffset = 0;
		press(Canvas.FIRE);
		assertEquals(1, game.state);
		while (game.state == 1) {
			game.update();
		}
		assertTrue(game.endY > canvas.screenHeight - 5);
		press(Canvas.FIRE);
		assertEquals(2, game.state);
		while (game.state == 2) {
			game.update();
		}
		assertEquals(0, game.score);

		// Straight down, the line's end enters the first sprite on its way.
		game.swingOffset = 0;
		game.spriteCount = 2;
		game.sprites[0] = game.new Sprite(3);
		game.sprites[0].x = game.pivotX - 22;
		game.sprites[0].y = 150;
		game.sprites[1] = game.new Sprite(0);
		game.sprites[1].x = game.pivotX - 14;
		game.sprites[1].y = 200;
		press(Canvas.FIRE);
		while (game.state == 1) {
			game.update();
		}
		assertEquals(0, game.grabbedIndex);
		int lineLength = game.lineLength;
		press(Canvas.FIRE);
		assertEquals(lineLength, game.lineLength);
		game.update();
		assertEquals(lineLength - 2, game.lineLength);
		while (game.state == 2) {
			game.update();
		}
		assertEquals(5, game.score);
		assertEquals(1, game.spriteCount);
		assertEquals(0, game.sprites[0].kind);
	}

	@Test
	public void hookClockRunsOutAfterThirtySeconds() throws Exception {
		startGame(1);
		assertEquals(30, canvas.yanGame.timeLeft);
		runOutClock(canvas.yanGame::update, 30 * 21 - canvas.yanGame.tickCounter);
	}

	@Test
	public void pauseMenuStopsResumesRestartsAndExits() throws Exception {
		startGame(0);
		GameScene game = canvas.timGame;
		star();
		assertEquals(4, canvas.state);
		// The box of four rows is centred; the selected row has the dark red bar.
		int top = (320 - (4 * canvas.textRenderer.lineHeight + 25)) / 2;
		assertEquals(0x990000, pixel(68, top + 4));
		press(Canvas.UP);
		assertEquals(3, canvas.pauseMenuIndex);
		press(Canvas.DOWN);
		assertEquals(0, canvas.pauseMenuIndex);
		press(Canvas.DOWN);
		assertNotEquals(0x990000, pixel(68, top + 4));
		assertEquals(0x990000, pixel(68, top + 4 + 5 + canvas.textRenderer.lineHeight));
		press(Canvas.UP);

		game.score = 7;
		int seconds = game.secondTick;
		press(Canvas.FIRE);
		assertEquals(3, canvas.state);
		waitFor(() -> game.secondTick != seconds);
		star();
		// An update already under way when the timer is cancelled may still finish.
		Thread.sleep(100);
		int tick = game.tick;
		Thread.sleep(200);
		assertEquals(tick, game.tick);
		assertEquals(7, game.score);

		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(3, canvas.state);
		assertEquals(0, game.score);
		assertEquals(90, game.secondsLeft);

		star();
		press(Canvas.UP);
		press(Canvas.FIRE);
		assertEquals(1, canvas.state);
		assertEquals(0, canvas.menuScreen);
	}

	@Test
	public void resultShowsBoxTextAndScoreAndFireReturns() throws Exception {
		startGame(1);
		canvas.yanGame.score = -12;
		canvas.yanGame.timeLeft = 1;
		for (int i = 0; i < 21; ++i) {
			canvas.yanGame.update();
		}
		assertEquals(5, canvas.state);
		int y = (320 - 60) / 2;
		assertEquals(0xC6DAFF, pixel(66, y + 30));
		assertEquals(0x990000, pixel(68, y + 3));
		// The title is centred by its width; the score line is black, one shadow column a glyph.
		int[] title = row(y + 10);
		int left = 0;
		while (title[left] != 0xffffff) {
			++left;
		}
		assertEquals(canvas.screenWidth - canvas.textRenderer.measureText("Время вышло") >> 1, left);
		assertEquals(canvas.textRenderer.measureText("-12") + 1, columns(70, 170, y + 44, 0));

		press(Canvas.UP);
		star();
		assertEquals(5, canvas.state);
		press(Canvas.FIRE);
		assertEquals(1, canvas.state);
	}

	@Test
	public void bitmapFontDrawsTintedGlyphsAtTheirWidths() {
		BitmapFont font = new BitmapFont("tahoma8");
		font.loadFrames(new int[][] {{0xff0000, 0xff}, {0x0000ff, 0x80}});
		assertEquals(6 + 5 + 1, font.measureText("Аb"));
		assertEquals(6 + 3 + 5 + 2, font.measureText("А b"));

		Image image = Image.createImage(40, 20);
		font.drawText("Аb", 0xff0000, 0xff, 10, 14, image.getGraphics());
		font.drawText("b", 0x0000ff, 0x80, 30, 14, image.getGraphics());
		int[] row = new int[40];
		image.getRGB(row, 0, 40, 0, 14 - font.baselineOffset, 40, 1);
		for (int x = 0; x < 40; ++x) {
			int expected = x >= 10 && x < 16 || x >= 17 && x < 22 ? 0xff0000 : x >= 30 && x < 35 ? 0x7f7fff : 0xffffff;
			assertEquals("x " + x, expected, row[x] & 0xffffff);
		}
	}
}
