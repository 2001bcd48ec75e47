/*
 * Runs the screens of a small MIDP game on one full-screen canvas: splash, main menu, hero choice,
 * two game modes, a pause overlay and a result box, chosen by the state and mode ints. Key presses
 * and paint both branch on state and take the canvas lock. One shared java.util.Timer field is
 * replaced per phase: a one-shot splash timeout, a 100 ms checkmark transition, or a 50 ms game
 * loop calling update then repaint. Before each screen loads its images, releaseImages nulls every
 * image field. Menu choices take effect only when the transition task reaches finishTransition.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements CommandListener {
    public Perevibory midlet = null;
    public Image splashBg = null;
    public Image splashHeroes = null;
    public Image splashName = null;
    public Image splashLogo = null;
	// menu pics
    public Image menuBg = null;
    public Image[] menuGameButtons = null;
    public Image[] menuHelpButtons = null;
    public Image[] menuExitButtons = null;
    /**
     * For the hero buttons the frames are used the other way round: drawSecondMenu draws frame 0
     * for the highlighted hero.
     */
    public Image[] menuTimButtons = null;
    public Image[] menuYanButtons = null;
    public Image checkmark = null;
    public Image backButton = null;
	// yan_hero pics
	public Image yanBorder = null;
	public Image yanColumn = null;
	public Image yanColumnDown = null;
	public Image yanFrontWall = null;
	public Image yanHero = null;
	public Image yanShip = null;
	public Image yanSideWall = null;
	public Image yanSideWallRight = null;
	public Image yanTrebuna = null;
	public Image yanWinBack = null;
	public Image yanWinDown = null;
	public Image yanWindow = null;
	// tim_hero pics
	public Image timBack1 = null;
	public Image timBack2 = null;
	public Image timGlobe = null;
	public Image timHelicopter = null;
	public Image timHero = null;
	public Image timHouse1 = null;
	public Image timHouse2 = null;
	public Image timMonument = null;
	public Image timPropeller = null;
	public Image timTree = null;
	public Image timTree2 = null;
	public Image timTreeBack = null;
	public Image timButSachek = null;
	public Image timPrSachek = null;
	// common game pics
	public Image butImage = null;
	public Image but50Image = null;
	public Image but75Image = null;
	public Image prImage = null;
	public Image pr50Image = null;
	public Image pr75Image = null;
	public Image svBlueImage = null;
	public Image svOrangeImage = null;
	public Image kukishImage = null;
	public Image komImage = null;
    /**
     * Shared by the splash timeout, the menu transition and the game loop; each phase builds a new
     * Timer, because a cancelled java.util.Timer cannot schedule again.
     */
    public Timer timer = null;
    public TimerTask yanTask = null;
    public TimerTask timTask = null;
    public TimerTask transitionTask = null;
	public TimerTask splashTask = null;
    // 0 splash, 1 menu, 3 game, 4 pause menu, 5 result
    public int state;
    // 0 yan, 1 tim
    public int mode;
    // 0 main menu, 1 hero choice
    public int menuScreen;
    /**
     * Range 0..2 (game, rules, exit); UP and DOWN wrap at both ends.
     */
    public int mainMenuIndex;
    /**
     * Range 0..1; 0 starts the mode 1 game and 1 starts the mode 0 game.
     */
    public int secondMenuIndex;
    /**
     * Range 0..3: resume, restart, rules, back to menu.
     */
    public int pauseMenuIndex;
    /**
     * While true, menuKey ignores keys, so the item that finishTransition acts on cannot change
     * mid-animation.
     */
    public boolean animating;
    /**
     * Counts transition ticks from 0; the draw code clamps it to 3 when picking the checkmark
     * slice.
     */
    public int animFrame;
    public GameScreen yanGame = null;
    public GameScene timGame = null;
    public BitmapFont textRenderer = null;
	// 1 lost, otherwise time is up
	public int gameResult;
    public int screenWidth;
    public int screenHeight;
	public Form rulesForm;
	/**
	 * Replaced with a new instance on each showRules call; commandAction matches by identity
	 * against the current one.
	 */
	public Command backCommand = new Command("Назад", Command.BACK, 1);

    public MainCanvas(Perevibory m) {
        midlet = m;
        // Set before reading the size so that the cached width and height are those of the
        // full-screen canvas.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        init();
    }

    private void init() {
        startSplash();
    }

    public final synchronized void keyReleased(int key) {
		// Only the mode 1 game reacts to key release; every other state ignores it.
		if (state == 3 && mode == 1) 
            timGame.releaseKey();
    }
    
    public final synchronized void keyPressed(int key) {
        switch (state) {
        	// In state 0 any key skips the rest of the splash wait.
        	case 0:
        		startFromSplash();
        		break;
			case 1:
			    menuKey(key);
			    break;
            case 3:
            	// '*' is checked before the game gets the key, so neither game ever receives it
            	// while running.
            	if (key == '*') {
            		openPauseMenu();
            		return;
            	}
				switch (mode) {
					case 0:
				    	yanGame.onKey(key);
				    	break;
					case 1:
				    	timGame.pressKey(key);
						break;
				}
				break;
			// No case 2 exists; state 2 is never set, and keys in any unlisted state are ignored.
			case 4:
				pauseMenuKey(key);
				break;
			case 5:
				resultKey(key);
        }
    }
    
    private void resultKey(int key) {
	    switch (getGameAction(key)) {
	    	case FIRE:
	    		showMenu();
	    		break;
	    }
    }
    
    private void pauseMenuKey(int key) {
		switch (getGameAction(key)) {
			// Post-decrement compares the old value: UP at 0 makes the index -1, which is then
			// reset to 3. DOWN at 3 likewise wraps to 0.
			case UP:
				if (pauseMenuIndex-- == 0)
					pauseMenuIndex = 3;
				break;
			case DOWN:
				if (pauseMenuIndex++ == 3)
					pauseMenuIndex = 0;
			    break;
		  	case FIRE:
				switch (pauseMenuIndex) {
					case 0:
					    // openPauseMenu cancelled the old timer, so resuming needs a fresh Timer
					    // and a fresh TimerTask; a TimerTask cannot be scheduled twice.
					    timer = new Timer();
			    		state = 3;
				    	switch (mode) {
				    		case 0:
				    			yanTask = new TimerTask() {
				    				public final void run() {
				    					yanGame.update();
				    					repaint();
				    				}
				    			};
				    			// The game's current state is kept; the first update runs 50 ms
				    			// after resuming, then every 50 ms.
				    			timer.scheduleAtFixedRate(yanTask, 50, 50);
				    			break;
				    		case 1:
				    			timTask = new TimerTask() {
				    				public final void run() {
				    					timGame.update();
				    					repaint();
				    				}
				    			};
				    			timer.scheduleAtFixedRate(timTask, 50, 50);
				    			break;
				    	}
						break;
					// Restart is the same as resume except that the game is reset before its loop
					// is scheduled again.
					case 1:
					    timer = new Timer();
			    		state = 3;
				    	switch (mode) {
				    		case 0:
				    			yanGame.resetGame();
				    			yanTask = new TimerTask() {
				    				public final void run() {
				    					yanGame.update();
				    					repaint();
				    				}
				    			};
				    			timer.scheduleAtFixedRate(yanTask, 50, 50);
				    			break;
				    		case 1:
				    			timGame.reset();
				    			timTask = new TimerTask() {
				    				public final void run() {
				    					timGame.update();
				    					repaint();
				    				}
				    			};
				    			timer.scheduleAtFixedRate(timTask, 50, 50);
				    			break;
				    	}
						break;
					// state stays 4, so after the rules form is dismissed the canvas comes back
					// showing the pause menu.
					case 2:
						showRules();
						break;
					case 3:
						showMenu();
						break;
				}
				break;
		}
		repaint();
    }
	    

    
    private void showRules() {
    	// A new Form is built on each call, and the text is appended to that new form only.
    	rulesForm = new Form("ПереВЫБОРЫ");
    	rulesForm.append("Для того, чтобы начать игру, выберите пункт меню \"Игра\", а затем персонажа.\n\n1) Игрок Юля:\nВаша задача ловить предметы, которые падают с вертолёта и дают Юле очки и избегать тех, которые отнимают очки.\n\n2) Игрок Виктор:\nВаша задача вытягивать предметы, которые добавляют очки и стараться не ловить предметы, которые либо отнимают очки, либо долго вытягиваются и ничего не дают.");
    	backCommand = new Command("Назад", Command.BACK, 1);
    	rulesForm.addCommand(backCommand);
    	rulesForm.setCommandListener(this);
    	// The form replaces this canvas on the display; commandAction puts the canvas back.
    	midlet.display.setCurrent(rulesForm);
    }
    
	private void openPauseMenu() {
		// Cancelling stops the game loop, so the game is frozen while the overlay shows; resume
		// schedules a new loop.
		timer.cancel();
		state = 4;
		pauseMenuIndex = 0;
		textRenderer.loadFrames(GameData.colorAlpha);
		repaint();
	}

	/**
	 * Can be reached from the game loop's timer thread; cancelling its own Timer there lets the
	 * current run finish and schedules no more updates.
	 */
	public final void showResult(int res) {
		gameResult = res;
		timer.cancel();
		// State 5 still paints the frozen game under the result box; FIRE in resultKey goes back
		// to the menu.
		state = 5;
		repaint();
	}

	private void startFromSplash() {
		showMenu();
	}

	/**
	 * Drives the checkmark animation of the selected menu item. Its menu action runs only when the
	 * task ends.
	 */
	private void startTransition() {
    	animFrame = 0;
    	animating = true;
    	timer = new Timer();
    	transitionTask = new TimerTask() {
    		public final void run() {
    			// The old value is compared, so five ticks repaint with animFrame 1..5, and the
    			// sixth tick (about 600 ms after the start) finishes the transition.
    			if (animFrame++ == 5)
    				finishTransition();
    			else
   					repaint();
    		}
    	};
    	timer.scheduleAtFixedRate(transitionTask, 100, 100);
	}

	/**
	 * Runs on the transition timer's thread. It tears that timer down first, so the game start or
	 * menu change below can install its own timer.
	 */
	public final void finishTransition() {
    	timer.cancel();
    	transitionTask.cancel();
    	timer = null;
    	transitionTask = null;
    	animating = false;
    	switch (menuScreen) {
    		case 0:
				switch (mainMenuIndex) {
					case 0:
	    				// Only the game item opens the hero-choice screen; secondMenuIndex starts
	    				// on its first button.
	    				menuScreen = 1;
						secondMenuIndex = 0;
						repaint();
						break;
					case 1:
						showRules();
						break;
					case 2:
						// Ends the MIDlet directly from the menu.
						midlet.notifyDestroyed();
						break;

				}
				break;
			case 1:
				switch (secondMenuIndex) {
					case 0:
						startTimGame();
						break;
					case 1:
						startYanGame();
						break;
				}
    	}
	}

	private void menuKey(int key) {
    	// Keys during a transition are dropped, including '*'.
    	if (animating)
    		return;
    			
    	switch (menuScreen) {
    		case 0:
		    	switch (getGameAction(key)) {
		    		case UP:
						if (mainMenuIndex-- == 0)
			    			mainMenuIndex = 2;
			    		break;
		    		case DOWN:
		    			if (mainMenuIndex++ == 2)
			    			mainMenuIndex = 0;
			    		break;
		    		case FIRE:
		    			startTransition();
						break;
				}
				break;
			case 1:
				// '*' on the hero screen returns to the main menu without a transition;
				// mainMenuIndex keeps its value.
				if (key == '*') {
					menuScreen = 0;
					break;
				}
				switch (getGameAction(key)) {
					case UP:
						if (secondMenuIndex-- == 0)
							secondMenuIndex = 1;
						break;
					case DOWN:
						if (secondMenuIndex++ == 1)
							secondMenuIndex = 0;
						break;
					case FIRE:
						startTransition();
						break;
				}
				break;
		}
    	repaint();
	}
	
    private void loadSplashImages() {
    	// All four images are loaded in one try; if one fails, the ones after it stay null.
    	try {
    		splashBg = Image.createImage("/pic/splash/bg.png");
    		splashHeroes = Image.createImage("/pic/splash/heroes.png");
    		splashName = Image.createImage("/pic/splash/name.png");
    		splashLogo = Image.createImage("/pic/splash/logo.png");
    	} catch (IOException ioe) {
    		
    	}
    }

    private void loadMenuImages() {
    	try {
			menuBg = Image.createImage("/pic/menu/bg.png");
			menuGameButtons = new Image[2];
			menuGameButtons[0] = Image.createImage("/pic/menu/game.png");
			menuGameButtons[1] = Image.createImage("/pic/menu/game_2.png");
			menuHelpButtons = new Image[2];
			menuHelpButtons[0] = Image.createImage("/pic/menu/help.png");
			menuHelpButtons[1] = Image.createImage("/pic/menu/help_2.png");
			menuExitButtons = new Image[2];
			menuExitButtons[0] = Image.createImage("/pic/menu/exit.png");
			menuExitButtons[1] = Image.createImage("/pic/menu/exit_2.png");
			menuTimButtons = new Image[2];
			menuTimButtons[0] = Image.createImage("/pic/menu/tim_1.png");
			menuTimButtons[1] = Image.createImage("/pic/menu/tim_2.png");
			menuYanButtons = new Image[2];
			menuYanButtons[0] = Image.createImage("/pic/menu/yan_1.png");
			menuYanButtons[1] = Image.createImage("/pic/menu/yan_2.png");
			checkmark = Image.createImage("/pic/menu/galochka.png");
			backButton = Image.createImage("/pic/menu/back_button.png");
    	} catch (IOException ioe) {
    		
    	}
    }

    private void loadYanImages() {
    	try {
    		yanBorder = Image.createImage("/pic/game/yan/border.png");
			yanColumn = Image.createImage("/pic/game/yan/colomn.png");
			yanColumnDown = Image.createImage("/pic/game/yan/colomn_down.png");
			yanFrontWall = Image.createImage("/pic/game/yan/front_wall.png");
			yanHero = Image.createImage("/pic/game/yan/hero.png");
			yanShip = Image.createImage("/pic/game/yan/shipcy_fin.png");
			yanSideWall = Image.createImage("/pic/game/yan/side_wall.png");
			yanSideWallRight = Image.createImage("/pic/game/yan/side_wallr.png");
			yanTrebuna = Image.createImage("/pic/game/yan/trebuna.png");
			yanWinBack = Image.createImage("/pic/game/yan/win_back.png");
			yanWinDown = Image.createImage("/pic/game/yan/win_down.png");
			yanWindow = Image.createImage("/pic/game/yan/window.png");
			loadCommonGameImages();
    	} catch (IOException ioe) {
    		
    	}
    }

	/**
	 * Throws instead of catching, so callers load it inside their own try; if a mode image fails
	 * first, the common images are not loaded.
	 */
	private void loadCommonGameImages() throws IOException {
		prImage = Image.createImage("/pic/game/PR.png");
		pr50Image = Image.createImage("/pic/game/PR_50.png");
		pr75Image = Image.createImage("/pic/game/PR_75.png");
		butImage = Image.createImage("/pic/game/but.png");
		but50Image = Image.createImage("/pic/game/but_50.png");
		but75Image = Image.createImage("/pic/game/but_75.png");
		svBlueImage = Image.createImage("/pic/game/sv_bl.png");
		svOrangeImage = Image.createImage("/pic/game/sv_or.png");
		kukishImage = Image.createImage("/pic/game/kukish.png");
		komImage = Image.createImage("/pic/game/kom.png");
	}

	private void loadTimImages() {
    	try {
			timBack1 = Image.createImage("/pic/game/tim/back_1.png");
			timBack2 = Image.createImage("/pic/game/tim/back_2.png");
			timGlobe = Image.createImage("/pic/game/tim/globus.png");
			timHelicopter = Image.createImage("/pic/game/tim/helicopter.png");
			timHero = Image.createImage("/pic/game/tim/hero.png");
			timHouse1 = Image.createImage("/pic/game/tim/house_1.png");
			timHouse2 = Image.createImage("/pic/game/tim/house_2.png");
			timMonument = Image.createImage("/pic/game/tim/pamyatnik.png");
			timPropeller = Image.createImage("/pic/game/tim/propeller.png");
			timTree = Image.createImage("/pic/game/tim/tree.png");
			timTree2 = Image.createImage("/pic/game/tim/tree_2.png");
			timTreeBack = Image.createImage("/pic/game/tim/tree_back.png");
			timPrSachek = Image.createImage("/pic/game/tim/PR_sachek.png");
			timButSachek = Image.createImage("/pic/game/tim/but_sachek.png");
			loadCommonGameImages();
    	} catch (IOException ioe) {
    		
    	}
    }

    /**
     * Entry screen: shows the splash and schedules a single showMenu call 5 seconds later, unless
     * a key press calls showMenu sooner.
     */
    private void startSplash() {
    	state = 0;
    	loadSplashImages();
    	repaint();
    	timer = new Timer();
    	splashTask = new TimerTask() {
    		public final void run() {
    			showMenu();
    		}
    	};
    	timer.schedule(splashTask, 5000);
    }

    /**
     * Reached from a key press, from the splash timer thread, and from the pause or result
     * screens; synchronized so paint never runs partway through.
     */
    public final synchronized void showMenu() {
    	// Images are dropped before the menu set loads, so only one screen's images are held at
    	// once.
    	releaseImages();
    	// Only the splash state owns a pending timer here; in pause or result states the game
    	// timer was already cancelled. This test must come before state is set to 1.
    	if (state == 0) {
    		timer.cancel();
    		splashTask.cancel();
    		timer = null;
    		splashTask = null;
    	}
    	state = 1;
    	mainMenuIndex = 0;
    	menuScreen = 0;
    	// Clears any transition flag left by an earlier screen, so menu keys are accepted at once.
    	animating = false;
    	loadMenuImages();
    	repaint();
    }
    
    // The games start on the timer thread. paint and the key handlers take the same lock, so they
    // never see the menu images released before the game exists.
    private synchronized void startTimGame() {
    	releaseImages();
    	// State and mode are set before the game object and font exist. The lock keeps paint and
    	// key handlers from seeing them until this method returns.
    	state = 3;
    	mode = 1;
    	loadTimImages();
	    timGame = new GameScene(this);
	    textRenderer = new BitmapFont("tahoma8");
	    repaint();
	    timer = new Timer();
	    timTask = new TimerTask() {
	    	public final void run() {
	    		timGame.update();
	    		repaint();
	    	}
	    };
	    // Fixed-rate scheduling at 50 ms aims at 20 updates per second; each tick updates the game
	    // and then asks for a repaint.
	    timer.scheduleAtFixedRate(timTask, 50, 50);
    }
    
    /**
     * Same sequence as the mode 1 start, but with the mode 0 image set and game object.
     */
    private synchronized void startYanGame() {
    	releaseImages();
    	state = 3;
    	mode = 0;
    	loadYanImages();
        yanGame = new GameScreen(this);
        textRenderer = new BitmapFont("tahoma8");
        repaint();
        timer = new Timer();
	    yanTask = new TimerTask() {
	    	public final void run() {
	    		yanGame.update();
	    		repaint();
	    	}
	    };
	    timer.scheduleAtFixedRate(yanTask, 50, 50);
    }
	
    public final synchronized void paint(Graphics g) {
        // Resets the clip, since the menu drawing code narrows it to draw the checkmark.
        g.setClip(0, 0, screenWidth, screenHeight);
    	switch (state) {
    		case 0:
    			drawSplash(g);
    			break;
    		case 1:
    			drawMenu(g);
    			break;
    		// States 3 to 5 all draw the current game first, so the pause menu and result box sit
    		// on top of the frozen scene.
    		case 3:
    		case 4:
    		case 5:
				switch (mode) {
					case 0:
				    	yanGame.paint(g);
				    	break;
					case 1:
				    	timGame.paint(g);
						break;
				}
				switch (state) {
					case 4:
						drawPauseMenu(g);
						break;
					case 5:
						drawResult(g);
						break;
				}
   		}
    }

	private void drawResult(Graphics g) {
		g.setColor(0xC6DAFF);
		final int boxWidth = 110;
		final int boxHeight = 60;
		// >> binds looser than -, so this is (screenWidth - 110) / 2; on a 176 px wide screen x =
		// 33, and on a 208 px high screen y = (208 - 60) >> 1 = 74.
		final int x = screenWidth - boxWidth >> 1;
		final int y = screenHeight - boxHeight >> 1;
		g.fillRect(x, y, boxWidth, boxHeight);
		g.setColor(0);
		g.drawRect(x, y, boxWidth, boxHeight);
		g.setColor(0x990000);
		// Dark red title bar 2 px inside the box; the title baseline at y + 16 falls inside this
		// 20 px bar.
		g.fillRect(x + 2, y + 2, boxWidth - 4, 20);
		// Any gameResult other than 1 shows the time-up text.
		String s = gameResult == 1 ? "Вы проиграли" : "Время вышло";
		textRenderer.shadow = true;
	 	int textWidth = textRenderer.measureText(s);
		textRenderer.drawText(s, 0xffffff, 255, screenWidth - textWidth >> 1, y + 16, g);
		textRenderer.shadow = false;
		s = "Набрано очков:";
		textWidth = textRenderer.measureText(s);
		textRenderer.drawText(s, 0, 255, screenWidth - textWidth >> 1, y + 34, g);
		textRenderer.shadow = true;
		// Score is read from the game of the current mode.
		s = "" + (mode == 1 ? timGame.score : yanGame.score);
	 	textWidth = textRenderer.measureText(s);
		textRenderer.drawText(s, 0, 255, screenWidth - textWidth >> 1, y + 48, g);
	}
	
	private void drawPauseMenu(Graphics g) {
		final int h = textRenderer.lineHeight;
		// Each item is one line plus a 5 px gap above it, with one extra gap at the bottom; with 4
		// items and a 13 px line the box is 4*13 + 5*5 = 77 px high.
		final int boxHeight = GameData.menuItems.length * h + (GameData.menuItems.length + 1) * 5;
		final int boxWidth = 110;
		final int x = screenWidth - boxWidth >> 1;
		final int y = screenHeight - boxHeight >> 1;
		g.setColor(0x444444);
		// Drawn first, 4 px down and right, so it shows as a drop shadow behind the box.
		g.fillRect(x + 4, y + 4, boxWidth, boxHeight);
		g.setColor(0xC6DAFF);
	  	g.fillRect(x, y, boxWidth, boxHeight >> 1);
 		g.setColor(0xFEFFC6);
	  	// The lower half takes boxHeight minus the upper half, so an odd height is covered fully:
	  	// 77 splits into 38 and 39.
	  	g.fillRect(x, y + (boxHeight >> 1), boxWidth, boxHeight - (boxHeight >> 1));
 		g.setColor(0);
	  	g.drawRect(x, y, boxWidth, boxHeight);
		int textWidth;
		for (int i = 0; i < GameData.menuItems.length; ++i) {
			textRenderer.shadow = pauseMenuIndex == i;
			if (pauseMenuIndex == i) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x990000);
				// The bar starts 2 px above item i's top, y + 5*(i+1) + lineHeight*i, and is 18 px
				// high.
				g.fillRect(x + 2, y + 5 * (i + 1) + textRenderer.lineHeight * i - 2, boxWidth - 3, 18);
				
			}
	 		textWidth = textRenderer.measureText(GameData.menuItems[i]);
			// Only the highlighted item is white with a shadow; the others are black on the box
			// background.
			textRenderer.drawText(GameData.menuItems[i], pauseMenuIndex == i ? 0xffffff : 0, 255, screenWidth - textWidth >> 1, y + 5 * (i + 1) + textRenderer.lineHeight * i + textRenderer.baselineOffset, g);
		}	
	}

	private void drawSplash(Graphics g) {
		// y is the top edge of the centred background; the title is drawn there and the heroes
		// image 130 px lower.
		final int y = screenHeight - splashBg.getHeight() >> 1;
        g.drawImage(splashBg, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(splashHeroes, screenWidth >> 1, y + 130, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(splashName, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(splashLogo, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
    private void drawMenu(Graphics g) {
    	g.setColor(0x0AAEF2);
    	g.fillRect(0, 0, screenWidth, screenHeight >> 1);
    	g.setColor(0xFEDE02);
    	// The +1 fills the last row on odd heights: with height 207 the top band is 103 rows and
    	// this band covers rows 103 to 206.
    	g.fillRect(0, screenHeight >> 1, screenWidth, (screenHeight >> 1) + 1);
    	switch (menuScreen) {
    		case 0:
    			drawMainMenu(g);
    			break;
    		case 1:
    			drawSecondMenu(g);
    			break;
    	}
    }
    
    private void drawMainMenu(Graphics g) {
    	// Centres the menu background; all button positions below are offsets from its top-left
    	// corner.
    	final int x = screenWidth - menuBg.getWidth() >> 1;
    	final int y = screenHeight - menuBg.getHeight() >> 1;
    	g.drawImage(menuBg, x, y, Graphics.TOP | Graphics.LEFT);
    	// Fixed vertical offsets of the three buttons inside the background image.
    	final int[] buttonY = new int[] {47, 74, 103};
		int index;
		int checkFrame;
    	for (int i = 0; i <= 2; ++i) {
    		index = i == mainMenuIndex ? 1 : 0;
    		// The frame is clamped to 0..3. The clip is 11 px wide and the checkmark is shifted
    		// left by checkFrame * 11, so only the slice starting at that offset shows. For example,
    		// frame 2 draws the image 22 px left, showing columns 22 to 32.
    		checkFrame = animFrame < 4 ? animFrame : 3;
    		switch (i) {
    			case 0:
					g.drawImage(menuGameButtons[index], x + 20, y + buttonY[i], Graphics.TOP | Graphics.LEFT);
		    		if (animating) {
		    			if (mainMenuIndex == i) {
	    					// Clip is 11 px wide and 14 px high, starting one pixel left of the
	    					// button at x + 20.
	    					g.setClip(x + 19, y + buttonY[i] + 4, 11, 11 + 3);
							g.drawImage(checkmark, x + 19 - checkFrame * 11, y + buttonY[i] + 4, Graphics.TOP | Graphics.LEFT);
		    			}
		    		}
	    		break;
	    		case 1:
					g.drawImage(menuHelpButtons[index], x + 20, y + buttonY[i], Graphics.TOP | Graphics.LEFT);
		    		if (animating) {
		    			if (mainMenuIndex == i) {
	    					g.setClip(x + 19, y + buttonY[i] + 4, 11, 11 + 3);
							g.drawImage(checkmark, x + 19 - checkFrame * 11, y + buttonY[i] + 4, Graphics.TOP | Graphics.LEFT);
		    			}
		    		}
	    		break;
	    		case 2:
					g.drawImage(menuExitButtons[index], x + 20, y + buttonY[i], Graphics.TOP | Graphics.LEFT);
		    		if (animating) {
		    			if (mainMenuIndex == i) {
	    					// The exit item's checkmark sits 1 px below its button top, not 4 px
	    					// like the other two.
	    					g.setClip(x + 19, y + buttonY[i] + 1, 11, 11 + 3);
							g.drawImage(checkmark, x + 19 - checkFrame * 11, y + buttonY[i] + 1, Graphics.TOP | Graphics.LEFT);
		    			}
		    		}
	    		break;
    		}
    		// Restored after each item so the next button is not clipped to the checkmark area.
    		g.setClip(0, 0, screenWidth, screenHeight);
    	}
    }
    
    private void drawSecondMenu(Graphics g) {
    	final int x = screenWidth - menuBg.getWidth() >> 1;
    	final int y = screenHeight - menuBg.getHeight() >> 1;
    	g.drawImage(menuBg, x, y, Graphics.TOP | Graphics.LEFT);
    	final int[] buttonY = new int[] {4, 74};
    	final int[] buttonX = new int[] {22, 37};
		int index;
		int checkFrame;
    	for (int i = 0; i <= 1; ++i) {
    		// Inverted compared with the main menu: the selected hero draws frame 0.
    		index = i == secondMenuIndex ? 0 : 1;
	    	checkFrame = animFrame < 4 ? animFrame : 3;
    		switch (i) {
    			case 0:
		   			g.drawImage(menuTimButtons[index], x + buttonX[i], y + buttonY[i], Graphics.TOP | Graphics.LEFT);
		    		if (animating) {
		    			if (secondMenuIndex == i) {
	    					// The mode 1 button's checkmark sits 61 px right and 33 px down from
	    					// the button's corner.
	    					g.setClip(x + buttonX[i] + 61, y + buttonY[i] + 33, 11, 11 + 3);
							g.drawImage(checkmark, x + buttonX[i] + 61 - checkFrame * 11, y + buttonY[i] + 33, Graphics.TOP | Graphics.LEFT);
		    			}
		    		}
	    		break;
	    		case 1:
		   			g.drawImage(menuYanButtons[index], x + buttonX[i], y + buttonY[i], Graphics.TOP | Graphics.LEFT);
		    		if (animating) {
		    			if (secondMenuIndex == i) {
	    					// The mode 0 button's checkmark sits 1 px left of the button and 48 px
	    					// down.
	    					g.setClip(x + buttonX[i] - 1, y + buttonY[i] + 48, 11, 11 + 3);
							g.drawImage(checkmark, x + buttonX[i] - 1 - checkFrame * 11, y + buttonY[i] + 48, Graphics.TOP | Graphics.LEFT);
		    			}
		    		}
	    		break;
    		}
    		g.setClip(0, 0, screenWidth, screenHeight);
    	}
    	// Drawn bottom-left with a 1 px margin; it marks the '*' key that returns to the main
    	// menu.
    	g.drawImage(backButton, 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
    }

    public final void commandAction(Command c, Displayable d) {
    	// Only the back command of the rules form is handled; the canvas comes back in whatever
    	// state it had.
    	if (c == backCommand) {
    		rulesForm = null;
    		midlet.display.setCurrent(this);
    		repaint();
    	}
    }

	/**
	 * Nulls every image field so the platform can reclaim them. Game objects, the font and the
	 * timer are left untouched.
	 */
	private void releaseImages() {
		splashBg = null;
		splashHeroes = null;
		splashName = null;
		splashLogo = null;
		menuBg = null;
		menuGameButtons = null;
		menuHelpButtons = null;
		menuExitButtons = null;
		menuTimButtons = null;
		menuYanButtons = null;
		checkmark = null;
		backButton = null;
		yanBorder = null;
		yanColumn = null;
		yanColumnDown = null;
		yanFrontWall = null;
		yanHero = null;
		yanShip = null;
		yanSideWall = null;
		yanSideWallRight = null;
		yanTrebuna = null;
		yanWinBack = null;
		yanWinDown = null;
		yanWindow = null;
		timBack1 = null;
		timBack2 = null;
		timGlobe = null;
		timHelicopter = null;
		timHero = null;
		timHouse1 = null;
		timHouse2 = null;
		timMonument = null;
		timPropeller = null;
		timTree = null;
		timTree2 = null;
		timTreeBack = null;
		timButSachek = null;
		timPrSachek = null;
		butImage = null;
		but50Image = null;
		but75Image = null;
		prImage = null;
		pr50Image = null;
		pr75Image = null;
		svBlueImage = null;
		svOrangeImage = null;
		kukishImage = null;
		komImage = null;
	}

}
