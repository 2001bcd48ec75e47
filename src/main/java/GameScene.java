/*
 * Runs one round of a catching game in which items dropped from a moving helicopter are caught by
 * a hero walking along the bottom of the screen. update advances a state machine keyed by phase: 0
 * waits for a key, 1 walks, 5 counts down after the ending item is caught. It also bounces the
 * helicopter, moves and removes items, spawns new ones at random intervals and runs a 90-second
 * clock. pressKey and releaseKey only set flags that the next update reads. update and paint are
 * synchronized so a frame never draws half-updated state. The round ends through
 * canvas.showResult(0) when time runs out or showResult(1) when lives run out.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
	
	/**
	 * update returns false when the item must be removed from the scene.
	 */
	static public interface Item {
		abstract public boolean update();
		abstract public void paint (Graphics graphics);
	}
	
	// SCREEN
	public int screenWidth, screenHeight;
	/**
	 * The background is laid out for a 320 px tall screen, so on a 320 px screen baseY is 0.
	 */
	public int baseY;
	public int catcherY, catcherX;
	
	// STATE
	public int phase;
	public int pressState;
	public int moveDir;
	public int animTick;
	public int helicopterX, helicopterY;
	public int animFrame;
	public int tick;
	public int helicopterDir;
	public int helicopterMinX, helicopterMaxX;
	public boolean pressed;
	public int keyCode;
	
	// ITEMS
	public Item[] items = null;
	public int itemCount;
	public int spawnInterval;
	public int spawnTimer;
	public Random random;
	public int hitType;
	public int hitTimer;
	public boolean showHit;
	public int endTimer;
	public int secondsLeft;
	public int secondTick;
	public int score;
	public int lives;
	
	// REFERENCES
	public MainCanvas canvas;
	
	public GameScene (MainCanvas canvas) {
		this.canvas = canvas;
		this.screenWidth = canvas.screenWidth;
		this.screenHeight = canvas.screenHeight;
		this.baseY = screenHeight - 320;
		reset();
	}
	
	public final void reset() {
		catcherY = screenHeight - 5;
		catcherX = (screenWidth >> 1) - 35;
		phase = 0;
		pressState = 0;
		pressed = false;
		helicopterX = screenWidth >> 1;
		helicopterY = 10;
		animFrame = 0;
		tick = 0;
		helicopterDir = 1;
		helicopterMinX = 5;
		helicopterMaxX = screenWidth - 5;
		
		items = new Item[10];
		itemCount = 0;
		spawnTimer = 0;
		spawnInterval = 0;
		random = new Random();
		showHit = false;
		secondsLeft = 90;
		secondTick = 0;
		score = 0;
		lives = 2;
	}
	
	public final void pressKey (int keyCode) {
		switch (pressState) {
			case 0:
				pressed = true;
				this.keyCode = keyCode;
				break;
		}
	}
	
	public final void releaseKey() {
		pressed = false;
	}
	
	public final synchronized void update() {
		switch (phase) {
			case 0:
				updateAiming();
				break;
			
			case 1:
				updateMoving();
				break;
			
			case 5:
				updateGameOver();
				break;
		}
		
		// Each counter is compared before it increments, so animFrame cycles 0..3 and tick cycles
		// 0..8.
		if (animFrame++ == 3) {
			animFrame = 0;
		}
		if (tick++ == 8) {
			tick = 0;
		}
		
		// The helicopter bounces between helicopterMinX and helicopterMaxX at 5 px per update.
		// Direction 0 is left, 1 is right.
		switch (helicopterDir) {
			case 0:
				if ((helicopterX -= 5) <= helicopterMinX) {
					helicopterX = helicopterMinX;
					helicopterDir = 1;
				}
				break;
			
			case 1:
				if ((helicopterX += 5) >= helicopterMaxX) {
					helicopterX = helicopterMaxX;
					helicopterDir = 0;
				}
				break;
		}
		
		// Каждый предмет, чей update вернул false, удаляется; следующий сдвигается на место i.
		for (int i = 0; i < itemCount; ++i) {
			if (!items[i].update()) {
				// i is decremented so the item shifted into slot i is updated in this same pass.
				removeItem(i--);
			}
		}
		
		// The interval starts at 0, so the first pass spawns nothing and only picks an interval.
		// Each later interval is |nextInt() % 60| + 20, which is 20..79 updates.
		if (spawnInterval == spawnTimer++) {
			if (spawnInterval != 0) {
				spawnItem();
			}
			spawnInterval = Math.abs(random.nextInt() % 60) + 20;
			spawnTimer = 0;
		}
		
		// The hit overlay stays for 21 updates after onHit resets hitTimer.
		if (showHit && hitTimer++ == 20) {
			showHit = false;
		}
		
		// One second passes every 21 updates, and time runs out when secondsLeft drops from 1 to
		// 0.
		if (secondTick++ == 20) {
			secondTick = 0;
			if (secondsLeft-- == 1) {
				canvas.showResult (0);
			}
		}
	}
	
	private void updateGameOver() {
		// The ending lasts 41 updates. With lives starting at 2, the first two endings return to
		// phase 0 and the third calls showResult(1).
		if (endTimer++ == 40) {
			if (lives-- == 0) {
				canvas.showResult (1);
			}
			else {
				phase = 0;
			}
		}
	}
	
	private void updateMoving() {
		// Walking continues only while the key is held; releasing it returns the hero to phase 0.
		if (!pressed) {
			phase = 0;
			return;
		}
		if (animTick++ == 3) {
			animTick = 0;
		}
		switch (moveDir) {
			case 0:
				if ((catcherX -= 5) < 0) {
					catcherX = 0;
				}
				break;
			
			case 1:
				// Clamps so the 49 px wide hero stays on screen.
				if ((catcherX += 5) + 49 > screenWidth) {
					catcherX = screenWidth - 49;
				}
				break;
		}
	}
	
	private void updateAiming() {
		if (pressed) {
			// Only LEFT and RIGHT game actions start walking; other keys leave phase 0 unchanged.
			switch (canvas.getGameAction (keyCode)) {
				case Canvas.LEFT:
					startMove (0);
					break;
				
				case Canvas.RIGHT:
					startMove (1);
					break;
			}
		}
	}
	
	private void startMove (int dir) {
		moveDir = dir;
		phase = 1;
		animTick = 0;
	}
	
	public final synchronized void paint (Graphics g) {
		g.drawImage (canvas.timBack2, screenWidth >> 1, baseY, Graphics.HCENTER | Graphics.TOP);
		tileImage (g, canvas.timBack1, 0, baseY + canvas.timBack2.getHeight(), screenWidth, canvas.timBack1.getHeight());
		g.drawImage (canvas.timHouse1, screenWidth >> 1, baseY + 131, Graphics.HCENTER | Graphics.TOP);
		g.drawImage (canvas.timTreeBack, ((screenWidth - 240) >> 1) + 35, baseY + 171, Graphics.TOP | Graphics.LEFT);
		g.drawImage (canvas.timTreeBack, ((screenWidth - 240) >> 1) + 160, baseY + 171, Graphics.TOP | Graphics.LEFT);
		g.drawImage (canvas.timHouse2, screenWidth >> 1, baseY + 195, Graphics.HCENTER | Graphics.TOP);
		g.drawImage (canvas.timMonument, screenWidth >> 1, baseY + 40, Graphics.HCENTER | Graphics.TOP);
		g.drawImage (canvas.timGlobe, screenWidth >> 1, baseY + 250, Graphics.HCENTER | Graphics.TOP);
		g.drawImage (canvas.timTree, (screenWidth - 240) >> 1, baseY + 176, Graphics.TOP | Graphics.LEFT);
		g.drawImage (canvas.timTree2, (screenWidth + 240) >> 1, baseY + 176, Graphics.TOP | Graphics.RIGHT);
		
		// The hero strip holds 49 px frames. Frame f is 0 when idle, 5 when ending, and 1 + 2 *
		// dir + animTick / 2 when walking: right with animTick 3 gives frame 4, so the strip is
		// drawn at catcherX - 196.
		g.setClip (catcherX, catcherY - 48, 49, 48);
		int f = phase;
		if (phase == 1) {
			f += 2 * moveDir + (animTick >> 1);
		}
		g.drawImage (canvas.timHero, catcherX - f * 49, catcherY, Graphics.LEFT | Graphics.BOTTOM);
		
		g.setClip (0, 0, screenWidth, screenHeight);
		
		if (showHit) {
			switch (hitType) {
				case 0:
					// The overlay rises with animTick, which changes only while walking.
					g.drawImage (canvas.timPrSachek, catcherX - 1, catcherY - animTick, Graphics.LEFT | Graphics.BOTTOM);
					break;
				
				case 1:
					g.drawImage (canvas.timButSachek, catcherX, catcherY - animTick, Graphics.LEFT | Graphics.BOTTOM);
					break;
			}
		}
		
		// The helicopter bobs 2 px down for ticks 5..8.
		int sy = (tick > 4 ? 2 : 0);
		g.drawImage (canvas.timHelicopter, helicopterX, helicopterY + sy, Graphics.HCENTER | Graphics.TOP);
		g.setClip (helicopterX - 42, helicopterY + sy - 5, 85, 15);
		// The propeller strip holds 85 x 15 frames stacked vertically, and animFrame selects the
		// row.
		g.drawImage (canvas.timPropeller, helicopterX - 42, helicopterY + sy - 5 - animFrame * 15, Graphics.LEFT | Graphics.TOP);
		
		g.setClip (0, 0, screenWidth, screenHeight);
		
		for (int i = 0; i < itemCount; ++i) {
			items[i].paint (g);
		}
		
		int minutes = secondsLeft / 60;
		int seconds = secondsLeft % 60;
		
		// Zero-padded mm:ss: 65 seconds gives "01:05".
		String text = (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
		canvas.textRenderer.shadow = true;
		// A black copy is drawn one pixel down and right before the white one, forming an outline
		// around the text.
		canvas.textRenderer.drawText (text, 0x00000000, 255, 3, 15, g);
		canvas.textRenderer.drawText (text, 0x00ffffff, 255, 2, 14, g);
		canvas.textRenderer.shadow = false;
		
		text = "" + score;
		canvas.textRenderer.shadow = true;
		canvas.textRenderer.drawText (text, 0x00000000, 255, screenWidth - 20, 15, g);
		canvas.textRenderer.drawText (text, 0x00ffffff, 255, screenWidth - 21, 14, g);
		canvas.textRenderer.shadow = false;
		
		g.setClip (0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Repeats img across the region in steps of its own size, clipped to the region, then restores
	 * the full-screen clip.
	 */
	private void tileImage (Graphics g, Image img, int regionX, int regionY, int regionWidth, int regionHeight) {
		int w = img.getWidth();
		int h = img.getHeight();
		
		g.setClip (regionX, regionY, regionWidth, regionHeight);
		
		for (int x = regionX; x < regionX + regionWidth; x += w) {
			for (int y = regionY; y < regionY + regionHeight; y += h) {
				g.drawImage (img, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		g.setClip (0, 0, screenWidth, screenHeight);
	}
	
	private void spawnItem() {
		// A new item starts just below the helicopter, and its type 0..9 comes from its own
		// Random.
		items[itemCount++] = new Item() {
			public int type;
			public int x, y;
			private final GameScene scene;
			
			{
				scene = GameScene.this;
				
				type = Math.abs (new Random().nextInt() % 10);
				x = scene.helicopterX;
				y = scene.helicopterY + 20;
			}
			
			public final boolean update() {
				// Сдвинуть предмет вниз; false, если он ушёл за нижний край
				// экрана или попал в героя.
				y += 10;
				if (y > scene.screenHeight) {
					return false;
				}
				else if (x > scene.catcherX && x < scene.catcherX + 20 && Math.abs (scene.catcherY - y) < 20 && type <= 7) {
					if (type <= 5) {
						scene.onHit (type);
					}
					scene.score += GameData.catchScores[type];
					return false;
				}
				else if (x > scene.catcherX + 20 && x < scene.catcherX + 45 && Math.abs (scene.catcherY - y) < 40 && type == 8) {
					scene.startEnding();
					return false;
				}
				return true;
			}
			
			public final void paint (Graphics g) {
				Image img = null;
				switch (type) {
					case 0:
						img = scene.canvas.butImage;
						break;
					case 1:
						img = scene.canvas.but50Image;
						break;
					case 2:
						img = scene.canvas.but75Image;
						break;
					case 3:
						img = scene.canvas.prImage;
						break;
					case 4:
						img = scene.canvas.pr50Image;
						break;
					case 5:
						img = scene.canvas.pr75Image;
						break;
					case 6:
						img = scene.canvas.svBlueImage;
						break;
					case 7:
						img = scene.canvas.svOrangeImage;
						break;
					case 8:
						img = scene.canvas.kukishImage;
						break;
					case 9:
						img = scene.canvas.komImage;
						break;
				}
				switch (type) {
					case 0:
						// Types 0 and 3 are clipped to 28x22 and 44x23 around x; every other type
						// is centred on x without a clip.
						g.setClip (x - 14, y, 28, 22);
						g.drawImage (img, x - 14, y, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						g.setClip (x - 22, y, 44, 23);
						g.drawImage (img, x - 22, y, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						g.drawImage (img, x, y, Graphics.HCENTER | Graphics.TOP);
				}
				g.setClip (0, 0, scene.screenWidth, scene.screenHeight);
			}
		};
	}
	
	private void removeItem (int n) {
		// Items after n shift one slot left, keeping the live items packed in 0..itemCount-1.
		items[n] = null;
		for (int i = n; i < itemCount - 1; ++i) {
			items[i] = items[i + 1];
		}
		--itemCount;
	}
	
	public final void onHit (int type) {
		showHit = true;
		hitTimer = 0;
		// Types 0..2 select overlay 1 (timButSachek) and types 3..5 select overlay 0
		// (timPrSachek).
		hitType = (type <= 2 ? 1 : 0);
	}
	
	public final void startEnding() {
		endTimer = 0;
		// Phase 5 makes update run updateGameOver, starting from endTimer 0.
		phase = 5;
	}
	
}
