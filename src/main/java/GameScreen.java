/*
 * Runs one round of a timed grab game. The hook swings, FIRE sends the line out, and the line
 * grows until its tip enters a sprite or nears the screen edge, then pulls back. A sprite held on
 * the hook is scored and removed when the line gets back. update() advances swing, launch or
 * return by one tick, then recomputes the line's geometry. paint() draws the scene from that
 * shared state, and both methods are synchronized so a frame never sees a half-updated tick. A
 * countdown in seconds ends the round through the canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final  class GameScreen 

{
    public MainCanvas canvas;
    public int screenWidth;
    public int screenHeight;

    public int animFrame=0;	
    public int swingOffset=0; //качание крюка
    public int swingDirection=0; //направление качания
    public int lineLength; //текущая длина броска
    /**
     * Left edge of the hero's animation frame. It also anchors the hook pivot at originX + 15.
     */
    public int originX;
    /**
     * The pivot stays fixed. endX and endY are the line tip, which updateAim recomputes every
     * tick.
     */
    public int pivotX,	pivotY, endX, endY;
    /**
     * Absolute swing step, 0..15. It selects the ship sprite column and the cosTable entries.
     */
    public int angleIndex;
    /**
     * Ship sheet row: 0 when swinging right or centred, 3 when swinging left.
     */
    public int shipRow;
    /**
     * 0 is swinging, 1 is extending the line, 2 is pulling it back. update() and onKey() branch on
     * it.
     */
    public int state;
    /**
     * Counts return ticks so the hero animation advances only every second tick.
     */
    public int stateTimer;
    public int panelWidth;
    public int topBarHeight;
    public Random random;
    
    /**
     * Holds up to 100 sprites. Only the first spriteCount entries are live, and removeSprite keeps
     * them packed at the front.
     */
    public Sprite[] sprites = null;
    public int spriteCount;

    public int grabbedIndex; //захваченный спрайт
    public int timeLeft; //счетчик таймаута
    public int tickCounter; //счетчик тиков таймера
    public int score; //набранные очки

    public GameScreen(MainCanvas myCanvas)
    {
        canvas = myCanvas;
        screenWidth = canvas.screenWidth;
        screenHeight = canvas.screenHeight;
        random  = new Random();

        // Subtraction binds before the shift. For example, width 240 and a window 200 wide give
        // (40 >> 1) - 2 = 18.
        originX = (screenWidth-canvas.yanWindow.getWidth()>>1) - 2;
        grabbedIndex = -1;
            
        // Must come before resetGame, because spawnSprites and the Sprite constructor read
        // topBarHeight.
        layout();
        resetGame();	 
    }
    public final void resetGame()
    {
            spawnSprites();        
            timeLeft = 30;
            tickCounter = 0;
            score = 0;      
            lineLength = 5;
            swingOffset = 0;
            swingDirection = 0;
            grabbedIndex = -1;
            // grabbedIndex is already -1 here, so releaseHook() adds no score and only resets
            // lineLength, state and animFrame.
            updateAim();
            releaseHook();
    }

    /**
     * Keeps adding random sprites until their total area exceeds 12% of the play field below
     * topBarHeight + 30. The first sprites, while fill is under 6%, are drawn only from kinds
     * 4..6.
     */
    private void spawnSprites()
    {
            spriteCount = 0;
            sprites = new Sprite[100];
            int area = 0;
            int fill = 0;
            while(true) {
                    // Math.abs of a remainder gives 0..n-1, so kind is 4..6 early on and 0..9
                    // afterwards.
                    int kind = fill < 6 ? 4 + Math.abs(random.nextInt() % 3) : Math.abs(random.nextInt() % 10);
                    sprites[spriteCount] = new Sprite(kind);
                    spriteCount++;

                    area += GameData.spriteSizes[kind][0] * GameData.spriteSizes[kind][1];
                    // Integer percent. For example, on a 240x320 screen with a 60 px bar the field
                    // is 230 * 240 = 55200, and area 6000 gives fill 10.
                    fill = area * 100 / ((screenHeight-topBarHeight-30) * screenWidth);
                    if(fill > 12) {
                            break;
                    }
            }
    }

    /**
     * panelWidth is the space between the two side walls, never less than 92.
     */
    private void layout() 
    {
            topBarHeight = canvas.yanWindow.getHeight();
            panelWidth = screenWidth - 2 * canvas.yanSideWall.getWidth();
            if(panelWidth < 92) {
                    panelWidth = 92;
            }
    }
    /**
     * Draw order sets the layering: window, winch, walls, stands, border, hero, line, ship,
     * sprites, then the text on top. Each clipped draw restores the full-screen clip afterwards.
     */
    public final synchronized void paint(Graphics g) 
    { 
    //Окно     
        g.drawImage(canvas.yanWinBack, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(canvas.yanWindow, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    // Лебедка
        g.drawImage(canvas.yanTrebuna, screenWidth >> 1, topBarHeight, Graphics.BOTTOM | Graphics.HCENTER);

        // Left and right edges of the front panel, which is centred on the screen.
        int sideWallX = (screenWidth - panelWidth) >> 1;
        int sideWallX2 = sideWallX + panelWidth;
        int sideWallWidth = canvas.yanSideWall.getWidth(); 

     //переднии и боковые стены
        tileImage(g, canvas.yanFrontWall, sideWallX, topBarHeight, panelWidth, screenHeight - topBarHeight);
        tileImage(g, canvas.yanSideWall, sideWallX - sideWallWidth, topBarHeight, sideWallWidth, screenHeight - topBarHeight);
        tileImage(g, canvas.yanSideWallRight, sideWallX2, topBarHeight, sideWallWidth, screenHeight - topBarHeight);

        // Stand height, measured from topBarHeight down. On 240x320 it is shortened by the bottom
        // window strip.
        int standHeight = screenHeight - topBarHeight;
        //нижняя граница окна для экрана 240x320
        if( (screenWidth == 240) && (screenHeight == 320)){
                    g.drawImage(canvas.yanWinDown, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    standHeight -= canvas.yanWinDown.getHeight();
        }
        //стойка
        if(panelWidth >= 100) {
                paintStand(g, (screenWidth>>1) - (panelWidth>>2), standHeight);
                paintStand(g, (screenWidth>>1) + (panelWidth>>2), standHeight);
        } else {
                paintStand(g, screenWidth>>1, standHeight);
        }

        //граница
        tileImage(g, canvas.yanBorder, 0, topBarHeight, screenWidth, canvas.yanBorder.getHeight());

        // The hero sheet holds 53x67 frames side by side. The clip shows one frame and the image
        // is shifted left by animFrame * 53.
        g.setClip(originX, 4, 53, 67);
        g.drawImage(canvas.yanHero, originX - animFrame * 53, 4, Graphics.TOP | Graphics.LEFT);


        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawLine(pivotX, pivotY, endX, endY);

        // shipOffsets is indexed 0..30 by swing and gives the ship graphic's offset from the line
        // end.
        int shipX = endX - GameData.shipOffsets[swingOffset + 15][0];
        int shipY = endY - GameData.shipOffsets[swingOffset + 15][1];
        g.setClip(shipX, shipY, 20, 17);
        // Ship cells are 20x17: column angleIndex, row shipRow.
        g.drawImage(canvas.yanShip, shipX - angleIndex * 20, shipY - shipRow * 17, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);

        paintSprites(g);
        // Formats timeLeft as mm:ss with zero padding. For example, 30 gives "00:30" and 75 gives
        // "01:15".
        String timeText = (timeLeft / 60 < 10 ? "0" + timeLeft / 60 : "" + timeLeft / 60) + ":" + (timeLeft % 60 < 10 ? "0" + timeLeft % 60 : "" + timeLeft % 60);
        canvas.textRenderer.shadow = true;
        // The text is drawn black one pixel down and right, then white, which makes a drop shadow.
        canvas.textRenderer.drawText(timeText, 0x0, 255, 3, 15, g);
        canvas.textRenderer.drawText(timeText, 0xffffff, 255, 2, 14, g);
        canvas.textRenderer.shadow = false;
        String scoreText = score + "";
        canvas.textRenderer.shadow = true;
        canvas.textRenderer.drawText(scoreText, 0x0, 255, screenWidth - 20, 15, g);
        canvas.textRenderer.drawText(scoreText, 0xffffff, 255, screenWidth - 21, 14, g);
        canvas.textRenderer.shadow = false;
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    private void paintSprites(Graphics g)
    {
            for(int idx = 0; idx < spriteCount; idx++) {
                    sprites[idx].paint(g);
            }
    }
    /**
     * Tiles a column from topBarHeight down for posY pixels, then puts the foot image with its
     * bottom on the column's lower end.
     */
    private void paintStand(Graphics g, int posX, int posY)
    {
            tileImage(g, canvas.yanColumn, posX - (canvas.yanColumn.getWidth() >> 1), topBarHeight, canvas.yanColumn.getWidth(), posY);
            g.drawImage(canvas.yanColumnDown, posX, posY + topBarHeight, Graphics.BOTTOM | Graphics.HCENTER);
    }
    /**
     * Repeats img across the rectangle from its top-left corner. The clip cuts off the last
     * partial tiles, and the clip is reset to full screen afterwards.
     */
    private void tileImage(Graphics g,Image img, int x, int y, int width, int height)
    {
            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();
            g.setClip(x, y, width, height);
            for(int px = x; px < x + width; px += imgWidth ) {
                    for(int py = y; py < y + height; py += imgHeight ) {
                            g.drawImage(img ,px, py, Graphics.TOP | Graphics.LEFT);
                    }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * One game tick. The state step runs first, so updateAim then places the line and any held
     * sprite from the new length and swing.
     */
    public final synchronized void update()
    {
    
        switch (state) {
            case 0:
                    updateSwing();
                    break;
            case 1:
                    updateLaunch();
                    break;
            case 2:
                    updateReturn();
                    break;
        }

        updateAim();

        // Post-increment compares the old value, so timeLeft drops once every 21 updates.
        if(tickCounter++ == 20) 
        {
            tickCounter = 0;
            // Starting from 30, showResult(0) is called on the 30th decrement, after 630 updates,
            // leaving timeLeft at 0.
            if(timeLeft-- == 1)
            {
               canvas.showResult(0);
            }
        }	
    }

    /**
     * Advances animFrame through 0..3 once every two ticks and shortens the line. releaseHook ends
     * the return.
     */
    private void updateReturn()
    {
            if(stateTimer++ == 1) {
                    if( animFrame++ == 3) {
                            animFrame=0;
                    }
                    stateTimer = 0;
            }

            // A held sprite pulls back by its kind's pullSpeeds value per tick, and an empty hook
            // by 4. Reaching 5 or less ends the return.
            if(grabbedIndex >= 0) {
                    lineLength -= GameData.pullSpeeds[sprites[grabbedIndex].kind];
            } else {
                    lineLength -= 4;
            }

            if(lineLength <= 5) {
                    releaseHook();
            }
    }
    
    /**
     * The hit test runs first, on the tip computed in the previous tick. Otherwise the line grows
     * by 5 while the tip is at least 5 px inside the left, right and bottom edges, and the return
     * starts once it is not.
     */
    private void updateLaunch()
    {
            int idx;
            if((idx = findSpriteAt()) >= 0) {
                    catchSprite(idx); return;
            }
            if(endX >= 5 && endX <= screenWidth-5 && endY <= screenHeight - 5) {
                    lineLength += 5;
                    return;
            }
            startReturn();
    }

    /**
     * swingOffset stays in -15..15. On stepping to 16 or -16 it is set back to 14 or -14 and the
     * direction flips. paint() indexes shipOffsets with swingOffset + 15, which gives 0..30.
     */
    private void updateSwing()
    {
            // Only state 0 calls this, so the angle stays fixed while the line is out.
            switch (swingDirection)
            {
                case 0:
                    if(swingOffset++ == 15) {
                            swingOffset = 14;
                            swingDirection = 1;
                    }    
                    break;

                case 1:
                    if(swingOffset-- == -15)
                    {
                            swingOffset = -14;
                            swingDirection = 0;
                    }    
                    break;
            }
    }

    /**
     * Line end is pivot plus lineLength times table factors, shifted right by 16, so cosTable
     * holds fixed-point values with 16 fractional bits. X uses entry 18 - angleIndex, y uses entry
     * angleIndex, and the x sign mirrors left swings.
     */
    private void updateAim()
    {
            angleIndex = swingOffset >= 0 ? swingOffset : -swingOffset;
            shipRow = swingOffset >= 0 ? 0 : 3;
            pivotX = originX + 15;
            pivotY = 57;
            endX = pivotX + (swingOffset >= 0 ? 1 : -1) * (lineLength *GameData.cosTable[18 - angleIndex] >> 16);
            endY = pivotY + (lineLength * GameData.cosTable[angleIndex] >> 16);

            // A held sprite is centred on a point 8 px past the line end, so it hangs just beyond
            // the hook.
            if(grabbedIndex >= 0) {
                    int hookX = pivotX + (swingOffset >= 0 ? 1 : -1) * ((lineLength + 8) * GameData.cosTable[18 - angleIndex] >> 16);
                    int hookY = pivotY + ((lineLength + 8) * GameData.cosTable[angleIndex] >> 16);
                    sprites[grabbedIndex].x = hookX - (GameData.spriteSizes[sprites[grabbedIndex].kind][0] >> 1);
                    sprites[grabbedIndex].y = hookY - (GameData.spriteSizes[sprites[grabbedIndex].kind][1] >> 1);
            }
    }
    /**
     * The score is read before removeSprite, because removal shifts the array and grabbedIndex
     * would then point at another sprite.
     */
    private void releaseHook()
    {
        if(grabbedIndex >= 0)
        {
            score += GameData.pullScores[sprites[grabbedIndex].kind];
            removeSprite(grabbedIndex);
            grabbedIndex = -1;
        }
        lineLength = 5;
        state = 0;
        animFrame=0;
    }

    private void startReturn()
    {
            // Zeroing stateTimer restarts the two-tick animation pacing for the return.
            state = 2;
            stateTimer = 0;
    }

    private void catchSprite(int idx)
    {
            startReturn();
            // From here on, updateAim carries this sprite and updateReturn pulls at its kind's
            // speed.
            grabbedIndex = idx;
    }
    private void launch() 
    {
            state = 1;
    }

    public final void onKey(int key)
    {
            // Keys are ignored unless the hook is swinging, so FIRE during launch or return does
            // nothing.
            switch(state) {
            case 0:
                    handleAction(key);
                    break;
            }
    }

    private void handleAction(int key) 
    {
            switch(canvas.getGameAction (key)) {
            case Canvas.FIRE:
                    launch();
                    break;
            }
    }

    /**
     * Rectangle overlap test against live sprites, using strict comparisons, so rectangles that
     * only touch count as free. While a sprite is being constructed it is not yet counted, because
     * spriteCount grows after its assignment.
     */
    public final boolean isFree(int kind, int x, int y)
    {
            int width = GameData.spriteSizes[kind][0];
            int height = GameData.spriteSizes[kind][1];

            for(int idx = 0; idx < spriteCount; idx++) {
                    int sx = sprites[idx].x;
                    int sy = sprites[idx].y;
                    int swidth = GameData.spriteSizes[sprites[idx].kind][0];
                    int sheight = GameData.spriteSizes[sprites[idx].kind][1];

                    if(x < sx + swidth && x + width > sx && y < sy + sheight && y + height > sy) return false;
            }
            return true;
    }
    private int findSpriteAt()
    {
            // Tests the tip strictly inside each box and returns the lowest matching index, or -1.
            for(int idx = 0; idx < spriteCount; idx++) {
                    int x = sprites[idx].x;
                    int y = sprites[idx].y;
                    int width = GameData.spriteSizes[sprites[idx].kind][0];
                    int height = GameData.spriteSizes[sprites[idx].kind][1];

                    if(endX > x && endX < x + width && endY > y && endY < y + height) {
                            return idx;
                    }
            }
            return -1;
    }

    /**
     * Shifts the later entries down by one, which keeps their order. Every index above idx drops
     * by one.
     */
    private void removeSprite(int idx)
    {
            sprites[idx] = null;
            for(int shift = idx; shift < spriteCount - 1; shift++) {
                    sprites[shift] = sprites[shift + 1];
            }
            spriteCount--;
    }

    /**
     * Inner class, so it reads the screen's size, topBarHeight and isFree directly.
     */
    public class Sprite
    {
            public int x, y;
            public int kind;

            public Sprite(int kind)
            {
                    this.kind = kind;
                    // x ranges over 3..maxX-1 and y over minY..maxY-1. For example, width 240 and
                    // sprite width 28 give maxX 209, so x is 3..208.
                    int maxX = screenWidth - GameData.spriteSizes[kind][0] - 3;
                    int minY = topBarHeight + 30;
                    int maxY = screenHeight - GameData.spriteSizes[kind][1] - 3;

                    Random random = new Random();
                    // Draws random positions until one is free of existing sprites.
                    while(true) {
                            x = 3 + Math.abs(random.nextInt() % (maxX - 3));
                            y = minY + Math.abs(random.nextInt() % (maxY - minY));

                            if(isFree(kind, x, y)) {
                                    break;
                            }
                    }
            }

            public final void paint(Graphics g)
            {
                    Image img = null;
                    // Picks the image for kinds 0..9.
                    switch(kind)
                    {
                    case 0:
                            img = canvas.butImage;
                            break;
                    case 1:
                            img = canvas.but50Image;
                            break;
                    case 2:
                            img = canvas.but75Image;
                            break;
                    case 3:
                            img = canvas.prImage;
                            break;
                    case 4:
                            img = canvas.pr50Image;
                            break;
                    case 5:
                            img = canvas.pr75Image;
                            break;
                    case 6:
                            img = canvas.svBlueImage;
                            break;
                    case 7:
                            img = canvas.svOrangeImage;
                            break;
                    case 8:
                            img = canvas.kukishImage;
                            break;
                    case 9:
                            img = canvas.komImage;
                            break;
                    }


                    switch(kind)
                    {
                    // Kinds 0 and 3 are clipped to 28x22 and 44x23 at the sprite's position. The
                    // other kinds are drawn uncropped.
                    case 0:
                            g.setClip(x, y, 28, 22);
                            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                            break;
                    case 3:
                            g.setClip(x, y, 44, 23);
                            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                            break;
                    default:
                            g.drawImage(img, x ,y, Graphics.TOP | Graphics.LEFT);
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
            }
    }
}
