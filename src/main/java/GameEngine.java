/*
 * Runs a small two-panel game on a 176×220 canvas. A TimerTask tick asks the view to repaint.
 * render then reads a ten-slot circular key queue and draws whichever screen the integer state
 * selects: splash, credits, play, level menu, level clear, about, gallery, bonus picture or
 * loading. onKey turns key codes into bit flags tagged as press (0x10000), repeat (0x20000) or
 * release (0x40000), and updateInputFlags adds repeat events for held keys after each frame. The
 * enter, start and restart methods build the images a screen needs and set its timers before its
 * draw method runs; draw methods leave a screen through app.setState. loadAll reads every image,
 * sprite set, sound and level record at construction, while a shared static random generator and
 * CRC-32 table serve sparkles, gems and palette darkening.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends TimerTask so it can be scheduled for the periodic tick in run; all drawing goes through
 * render.
 */
public class GameEngine extends TimerTask implements Drawable {

    /**
     * Names of the per-level data streams; loadAll opens entries 0 to 4 for levels 0 to 4.
     */
    private static final String[] levelResources = { "/3", "/4", "/5", "/6", "/7", "/8", "/9" };

    /**
     * Screen origin of each panel image: entry 0 for levelPreviews[0] at the top, entry 1 for
     * levelPreviews[1] drawn 111 pixels lower, below the divider lines at y 109 and 110.
     */
    private static final int[][] panelOffsets = {
        {0, 0}, {0, 111}
    };

    /**
     * Top-left corners of the three 20×20 icon slots on the level menu, indexed by selection 0 to
     * 2; drawFrame outlines the focused one from one pixel up and left.
     */
    private static final int[][] slotPositions = {
        {37, 130}, {78, 130}, {119, 130}
    };

    /**
     * Icon cell of buttonIcons shown in each menu slot: slot i draws the 20-pixel cell
     * menuOrder[i], so the three slots show cells 1, 0 and 2.
     */
    private static final int[] menuOrder = {
        1, 0, 2
    };

    /**
     * Icon cells for the two level-clear buttons; enterLevelClear swaps the second to cell 2 after
     * the last level.
     */
    private static final int[] pickOrder = {
        0, 3
    };

    /**
     * Top-left corners of the two level-clear buttons, indexed by toggleIndex.
     */
    private static final int[][] buttonPositions = {
        {37, 85}, {119, 85}
    };

    /** Number of loading steps done so far */
    private int loadingSteps = 0;

    /**
     * Set by loadLevelData so that restartLevel rebuilds both panel images for the new level;
     * buildLevelPreview clears it.
     */
    private boolean needsRebuild = false;
    private int blinkTimer = 0;
    private Graphics levelGraphics;

    private int lastKey = 0;
    /**
     * True from a repaint request until render runs, so run never queues a second full repaint
     * before the first is painted.
     */
    private boolean repaintPending = false;

    /**
     * Wall-clock time of the last play frame; drawPlay subtracts the gap from timeLeft, and
     * restartLevel and the end of the intro reset it so time spent elsewhere is not charged.
     */
    private long lastTickMillis;
    /**
     * Repeat events counted since the last key press, capped at 255; onKey sets it back to 0 on
     * each press.
     */
    private int repeatCount = 0;

    private boolean firstFrame = true;
    private int frameWidth;

    private int frameHeight;

    private long elapsed = 0L;

    /**
     * Seed shared by every caller of nextRandom; it starts at 1, so the sequence is the same on
     * every run.
     */
    private static int randomState = 1;

    private GameView gameView;
    private Display display;
    private App app;

    /** Items collected in the current level */
    public int cleared;

    /** CRC-32 lookup table */
    public static long[] crcTable = new long[256];

    private int slideTimer;
    private int transitionTimer;
    /**
     * Frames left before the level-clear screen once the last item is found; restartLevel sets -1,
     * because drawPlay's non-play branch switches to state 8 as soon as it reads 0.
     */
    public int delayTimer;
    /**
     * Index into the 15 stripe gradients; drawFrame steps it down on each call and wraps from 0 to
     * 14, so the border colours rotate every frame.
     */
    private int rotationIndex;
    /**
     * Frames left in the level-start zoom; resetLevelState sets 32, and play input is handled only
     * once it reaches 0.
     */
    private int introCountdown;
    /**
     * Value of highlightFrames before the previous frame's decrement; opening a level waits until
     * both are equal, which is false on the one frame right after a strip scroll ends.
     */
    private int lastHighlight;

    /**
     * Frames left in the level strip's 41-pixel slide; while it is above 0, drawLevelSelect
     * consumes queued keys without acting on them.
     */
    private int highlightFrames;
    /**
     * Slide-in frames of the level-clear image, counting down from 10; y = 220 × scrollFrames / 10
     * puts the image 22 pixels lower per remaining frame.
     */
    private int scrollFrames;
    /**
     * Phase of the level-clear text pulse, cycling 7, 6, … 0 and back to 7.
     */
    private int scrollOffset;

    /**
     * Penalty still to take from timeLeft; drawHud sets it to timePenalty when the flash ends and
     * drains a quarter of it per frame.
     */
    private int damageTimer;
    /**
     * Frames the cursor stays fully visible; resetAlert sets 66, drawPlay counts it down, and
     * drawCursor fades the cursor over its last seven frames and hides it at 0.
     */
    private int alertTimer;
    /**
     * Frames of the miss flash after a penalised miss; collectItem sets it to 10.
     */
    private int hurtTimer;
    /**
     * Frames the cursor blinks when play begins; set to 10 at the end of the intro, and when it
     * reaches 1 the alert restarts.
     */
    private int bannerTimer;
    /**
     * Frame countdown of the splash, credits and about screens; each of their draw methods
     * decrements it before using it.
     */
    private int stateTimer;
    private int animFrame;
    /**
     * Frames of the penalty flash on the time bar, set to 16 by collectItem; play input is ignored
     * while it or damageTimer is above 0.
     */
    private int pauseTimer;
    /**
     * Caption slide, from ±5 to 0 one step per frame: positive brings the new caption down from
     * above, negative brings it up from below.
     */
    private int slideOffset;
    /**
     * Translucent black pixels (alpha 0x55) that drawGallery draws as shade strips along the top
     * and left of the picture; enterGallery sizes and fills it.
     */
    private int[] pixelBuffer;

    private Image[] sparkleImages = new Image[3];

    // ================================================================
    // Fade frames [0..15] — 176×4 pixels each, ARGB32
    // ================================================================
    private int[][] fadeInFrames = new int[16][];

    /**
     * fadeInFrames[f] and fadeOutFrames[f] are four-row strips of white and of black with alpha f
     * × 17, so f 0 is transparent and f 15 opaque; draw code repeats a strip down the screen to
     * tint it.
     */
    private int[][] fadeOutFrames = new int[16][];

    private Image splashImage;

    private Image scratchImage = Image.createImage(32, 32);
    private int[] pixelScratch = new int[1024];

    private Graphics scratchGraphics = scratchImage.getGraphics();
    /**
     * Full-screen copy that drawLevelSelect paints its last frame into before a gallery or bonus
     * screen; their closing wipes draw it around the shrinking rectangle.
     */
    private Image screenImage = Image.createImage(176, 220);

    // ================================================================
    // Frame border strips
    // ================================================================

    private Image leftBar = Image.createImage(2, 20);

    private Image topBar = Image.createImage(20, 2);

    private Image rightBar = Image.createImage(2, 22);

    private Image bottomBar = Image.createImage(20, 2);

    private Graphics leftBarGraphics = leftBar.getGraphics();

    private Graphics topBarGraphics = topBar.getGraphics();

    private Graphics rightBarGraphics = rightBar.getGraphics();

    private Graphics bottomBarGraphics = bottomBar.getGraphics();

    private Image iconImage = Image.createImage(20, 20);
    private Graphics iconGraphics = iconImage.getGraphics();

    private Image cursorImage = Image.createImage(22, 22);
    private Graphics cursorGraphics = cursorImage.getGraphics();

    private SpriteSet bonusSprites = new SpriteSet();
    /**
     * Fifteen 72-pixel gradient lines built by buildStripes and cycled by drawFrame;
     * stripeImagesVertical holds the same lines upright.
     */
    private Image[] stripeImages = new Image[15];
    private Image[] stripeImagesVertical = new Image[15];
    private SpriteSet galleryLeftSprites = new SpriteSet();
    private SpriteSet galleryTopSprites = new SpriteSet();
    private SpriteSet galleryRightSprites = new SpriteSet();
    private Image levelImage;

    private SpriteSet tileSprites = new SpriteSet();
    private SpriteSet bannerSprites = new SpriteSet();
    /**
     * 380×43 strip of level cells, 41 pixels apart, that enterLevel builds and drawLevelSelect
     * scrolls.
     */
    private Image overlayImage;

    private SpriteSet aboutSprites = new SpriteSet();

    private Image[] flickerImages;

    private SpriteSet trimSprites = new SpriteSet();
    private Image menuImage;

    private SpriteSet menuSprites = new SpriteSet();
    private SpriteSet pauseSprites = new SpriteSet();
    private Image[] gemImages = new Image[3];

    private Image labelImage;
    private Image pointerOnImage;
    private Image pointerOffTopImage;
    private Image pointerOffBottomImage;
    private Image titleImage;
    private Image gameOverImage;
    private Image slotEmptyImage;
    private Image resumeCaption;
    private Image menuCaption;
    private Image levelsCaption;
    private Image startCaption;
    private Image slotFullImage;
    private Image retryCaption;
    private SpriteSet mapSprites = new SpriteSet();

    private Image menuBackground;
    private Image wheelImage;
    private Image sideImage;
    private Image cornerImage;
    private Image tickImage;
    private Image buttonIcons;

    // ================================================================
    // Dual-panel level images
    // [0] = top panel   |  [1] = bottom panel
    // ================================================================
    private Image[] levelPreviews = new Image[2];

    /**
     * ARGB pixels of the 28×28 cursor read by loadAll; drawCursor copies them into cursorBlend
     * with the alpha capped each frame.
     */
    private int[] cursorPixels;

    private int[] missPixels;

    /**
     * Scratch arrays rewritten each frame by drawCursor, allocated at the same lengths as
     * cursorPixels and missPixels.
     */
    private int[] cursorBlend;

    private int[] missBlend;

    private Image tempImage;

    private SpriteSet introSprites = new SpriteSet();

    public SpriteSet creditsSprites = new SpriteSet();

    /**
     * Picture of each of the five levels, loaded by loadAll; its createImage gives both the play
     * panels and the gallery picture.
     */
    private SpriteSet[] levelSprites = new SpriteSet[5];

    /**
     * Item cells of each level, 30 pixels wide each; buildLevelPreview draws cell k at item point
     * k.
     */
    private SpriteSet[] levelTrims = new SpriteSet[5];

    private Image selectImage;

    private int lastSound = -1;

    /**
     * Slide sense for the gallery: 2 after a right press negates the offset, 0 after a left press
     * keeps it.
     */
    private int slideDirection;

    private int wheelFrame;

    /**
     * State the gallery or bonus screen returns to when it closes, recorded on entry.
     */
    private int returnState;

    // ================================================================
    // Level stats [5][5] + item points [5][6][2]
    // ================================================================
    /**
     * levelStats per level: [0] and [1] are preview offsets, [2] timeLimit, [3] timePenalty, [4]
     * item count.
     */
    private int[][] levelStats = new int[5][5];

    /**
     * Item points per level, up to six, each an x and y read as unsigned bytes in picture pixels;
     * loadLevelData copies them into pointPositions.
     */
    private int[][][] levelPoints = new int[5][6][2];

    // ================================================================
    // Key event queue — 10-slot circular buffer
    // ================================================================
    private int[] inputQueue = new int[10];

    /**
     * Next free slot of inputQueue; the queue counts as empty when it equals queueTail, so at most
     * nine events can wait.
     */
    private int queueHead = 0;

    /**
     * Next event to read; each draw method advances it as it consumes events, while handleKeys
     * moves it only past a '0' press.
     */
    private int queueTail = 0;

    /**
     * Milliseconds of play left in this level; drawCaption reads timeLeft equal to timeLimit as
     * not started and 0 as time run out.
     */
    public int timeLeft = 0;

    /** Current game state */
    public int state;

    /**
     * Set once the last level is cleared; enterLevel then shows all five level cells open, and the
     * strip can scroll to slot 5, the bonus cell.
     */
    public boolean hardMode;

    /** Current level index */
    public int levelIndex = -1;

    /** Highest level completed */
    public int unlockedLevel = -1;

    private static int musicTrack = -1;

    /**
     * Menu focus for the next enterLevel, or -1 for the default 0; enterLevel resets it to -1
     * after reading it.
     */
    private int pendingSelection = -1;

    /**
     * Icon slot to return to when focus leaves the level strip.
     */
    private int savedSelection = 1;

    /**
     * Focused menu item: 0 to 2 are the icon slots and 3 the level strip; in state 7 only 2 and 3
     * are used.
     */
    private int selection;

    /**
     * Item the caption slides away from; 3 is drawn as caption 4 so it uses targetScroll rather
     * than the new scrollPos.
     */
    private int prevSelection;

    /**
     * Focused level-clear button, 0 or 1.
     */
    private int toggleIndex;

    /**
     * Level cell framed on the strip, 0 to 4, or 5 for the bonus cell when hardMode is set.
     */
    private int scrollPos = 0;

    /**
     * Strip position enterLevel restores, set when leaving for the gallery, bonus or level-clear
     * screen.
     */
    private int bestLevel = 0;

    /**
     * Level shown in the gallery, wrapping between 0 and the last unlocked level.
     */
    private int galleryIndex = 0;

    /**
     * Strip cell before the last scroll; drawLevelSelect slides from it and drawCaption item 4
     * shows its locked or open state.
     */
    private int targetScroll = 0;

    /**
     * Item points of the current level, one x, y pair each, copied by loadLevelData.
     */
    private int[][] pointPositions;

    /**
     * Level time in milliseconds, from the level record.
     */
    private int timeLimit;

    /**
     * Milliseconds taken from timeLeft after a penalised miss.
     */
    private int timePenalty;

    /**
     * Cursor position inside the visible panel, x 0 to 138 and y 0 to 81, so the 28-pixel cursor
     * stays inside the 166×109 view.
     */
    public int cameraX = 0;

    public int cameraY = 0;

    /**
     * Panel scroll in picture pixels, from 0 to picture width − 166 (height − 109 for scrollY);
     * moveCursor changes it once the cursor reaches an edge.
     */
    public int scrollX = 0;

    public int scrollY = 0;

    /**
     * Gallery picture offset from the level record's first two bytes, subtracted from the draw
     * position.
     */
    private int iconOffsetX = 0;

    private int iconOffsetY = 0;

    /** Current input flags bitmask (set on key-down, cleared on release) */
    private int inputFlags = 0;

    /**
     * Per item of the current level: [0] and [1] where its gem is drawn, [2] reveal frames left
     * (−1 not collected, 4 to 1 revealing, 0 done), [3] gem image index.
     */
    public int[][] itemState;

    /**
     * Sparkles [16][3]:
     * [i][0] = x position
     * [i][1] = y position
     * [i][2] = countdown, re-randomized when it runs out
     */
    private int[][] sparkleState = new int[16][3];

    /**
     * True until render completes its first paint, and again after resetInput; onKey drops keys
     * while it is set.
     */
    private boolean firstRun = true;

    /**
     * The CRC table is built first because loadAll calls darkenPalette, which needs it through
     * crc32; loadAll then reads every resource and shows the canvas.
     */
    public GameEngine(Display display, App app) throws Exception {
        initCrcTable();
        this.display = display;
        this.app = app;
        gameView = new GameView(this);
        loadAll();
    }

    /**
     * Timer tick: repaints canvas states, refreshes form states.
     */
    public final void run() {
        // Canvas states request a full-screen repaint on the tick; states 2, 3, 10 and 14 are
        // shown by app through its own screens.
        switch (state) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
                if (!repaintPending) {
                    repaintPending = true;
                    gameView.repaint(0, 0, 176, 220);
                }
                break;

            case 2:
            case 3:
            case 10:
            case 14:
                // Shows a screen app has prepared; in state 10 it also sets musicChoice to 0 when
                // music is on and 1 when off.
                if (app.screenPending) {
                    app.showScreen();
                    if (state == 10) {
                        app.musicChoice.setSelectedIndex(app.musicOn ? 0 : 1, true);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Queues a repeat event for every held key.
     * Opposite directions held together cancel each other.
     */
    private void updateInputFlags() {
        // Opposite keys held together (left and right 0xa, up and down 0x14, the 0x80 and 0x100
        // keys) are dropped from the repeat set.
        int flags = inputFlags;
        if ((flags & 0xa) == 0xa) {
            flags &= ~0xa;
        }
        if ((flags & 0x14) == 0x14) {
            flags &= ~0x14;
        }
        if ((flags & 0x180) == 0x180) {
            flags &= ~0x180;
        }

        // Walks the eleven bits 0x1 to 0x400, so the 0x800 key never repeats; each held bit
        // becomes a repeat event with 0x20000 added, so held right gives 131080.
        int bit = 1;
        int count = 0;
        while (count++ < 11) {
            if ((bit & flags) > 0) {
                inputQueue[queueHead] = bit | 0x20000;
                queueHead = (queueHead + 1) % inputQueue.length;
                // repeatCount counts repeats since the last press and stops at 255. moveCursor and
                // drawGallery choose their step size from it.
                repeatCount = repeatCount < 255 ? repeatCount + 1 : 255;
            }
            bit *= 2;
        }
    }

    /**
     * Handles the global keys ('#' quits, '0' toggles sound).
     *
     * @return true if the application was closed
     */
    private boolean handleKeys() {
        // Scans pending events: a '#' press (65536) closes the app, and a '0' press (66048) moves
        // queueTail past itself, so the draw method sees neither it nor anything queued before it;
        // other events stay queued.
        for (int i = queueTail; queueHead != i; i++, i %= inputQueue.length) {
            switch (inputQueue[i]) {

                case 65536:
                    app.exit();
                    return true;

                case 66048:
                    // Both flags get the same value, on only if both were off, so from a mixed
                    // setting one press turns everything off.
                    app.musicOn = app.soundOn = !app.musicOn && !app.soundOn;
                    stopSound();

                    if ((state == 11 ||
                         state == 9 ||
                         state == 0 ||
                         state == 1 ||
                         state == 12) &&
                        app.musicOn) {
                        playSound(0);
                    }

                    queueTail = (i + 1) % inputQueue.length;
                    break;

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Main paint dispatch: handles global keys, then draws the current state.
     *
     * @param graphics display graphics context
     */
    public final void render(Graphics graphics) {
        // Cleared first so run can request the next repaint while this one draws.
        repaintPending = false;
        try {
            if (handleKeys())
                return;

            // Read before drawing, so if firstRun is set again during this frame it stays set
            // until the following paint completes.
            boolean firstPaint = firstRun;
            switch (state) {
                case 0:
                    drawSplash(graphics);
                    break;
                case 1:
                    drawCredits(graphics);
                    break;
                case 4:
                    drawPlay(graphics);
                    break;
                case 5:
                case 7:
                    drawLevelSelect(graphics);
                    break;
                case 8:
                    drawLevelClear(graphics);
                    break;
                case 9:
                    drawAbout(graphics);
                    break;
                case 11:
                    drawGallery(graphics);
                    break;
                case 12:
                    drawBonus(graphics);
                    break;
                case 16:
                    drawLoading(graphics);
                    break;
                default:
                    break;
            }

            // Repeat events are queued after the draw, so they are handled on the next frame.
            updateInputFlags();

            if (firstPaint)
                firstRun = false;
        } catch (Throwable e) {
            // Any error or exception during a frame closes the application.
            app.exit();
        }
    }

    /**
     * Bonus picture: a centered rectangle wipe over the captured screen.
     *
     * @param g graphics
     * @throws Exception
     */
    private void drawBonus(Graphics g) throws Exception {
        // transitionTimer above 0 is the opening wipe, below 0 the closing wipe, 0 the picture at
        // rest; a press skips the opening, ends the closing at once, or starts the closing from
        // -12.
        while (queueHead != queueTail) {
            if (transitionTimer != 0) {
                if ((inputQueue[queueTail] & 0x10000) > 0) {
                    if (transitionTimer < 0) {
                        app.setState(returnState);
                        return;
                    }
                    transitionTimer = 0;
                }
            } else if ((inputQueue[queueTail] & 0x10000) > 0) {
                transitionTimer = -12;
                playSound(5);
            }
            queueTail = (queueTail + 1) % inputQueue.length;
        }

        // t runs 12 down to 1 while opening and 0 up to 11 while closing; t 0 is the full screen
        // and t 12 a single point at (88, 185).
        int t = transitionTimer < 0 ? 12 + transitionTimer : transitionTimer;

        // Example: t 6 gives top 92, bottom 220 − 17 = 203, left 44 and right 132.
        int top = 185 * t / 12;
        int bottom = 220 - 35 * t / 12;
        int left = 88 * t / 12;
        int right = 176 - 88 * t / 12;

        // While closing, the saved menu frame fills the screen and the picture is clipped to the
        // shrinking rectangle; at -1 the screen is left before any more drawing.
        if (transitionTimer < 0) {
            setClipRect(g, 0, 0, 176, 220);
            g.drawImage(screenImage, 0, 0, 0);

            if (transitionTimer == -1) {
                app.setState(returnState);
                return;
            }
        }

        // Wipe rectangle
        setClipRect(g, left, top, right - left, bottom - top);
        g.drawImage(levelImage, 0, 0, 0);

        // The green outline marks the moving edge while the timer steps one frame toward 0;
        // sparkles appear only once it rests at 0.
        if (transitionTimer != 0) {
            g.setColor(0xFF008800);
            g.drawRect(left, top, right - left - 1, bottom - top - 1);
            if (transitionTimer > 0) {
                transitionTimer--;
            } else {
                transitionTimer++;
            }
        } else {
            drawSparkles(g);
        }
    }

    /**
     * Intro picture fading in and out on white, then the about picture fading in from white and
     * held until any key press returns to state 2.
     */
    private void drawAbout(Graphics g) throws Exception {
        while (queueHead != queueTail) {
            if ((inputQueue[queueTail] & 0x10000) > 0) {
                app.setState(2);
                return;
            }
            queueTail = (queueTail + 1) % inputQueue.length;
        }

        // stateTimer counts from 67 down to -8 and stays there, the held end of the fade.
        if (--stateTimer < -8) {
            stateTimer = -8;
        }
        setClipRect(g, 0, 0, 176, 220);
        int fadeIdx;
        if (stateTimer > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 220);
            introSprites.drawCentered(g, 88, 110);
            // computeFade(66, t, 16) is 0 at t 66, 15 from t 50 down to 16, and falls below 15
            // under 16, so the white strip goes opaque, clear, then opaque again.
            fadeIdx = 15 - computeFade(66, stateTimer, 16);
        } else {
            aboutSprites.drawCentered(g, 88, 110);
            // Then the about picture: stateTimer 0 gives index 15 (opaque white), -4 gives 15 − 7
            // = 8, and -8 gives 0 (clear).
            fadeIdx = 15 - 15 * -stateTimer / 8;
        }
        // Each fade frame is 176×4 pixels, so 55 copies cover the 220-pixel screen.
        for (int row = 54; row >= 0; row--) {
            g.drawRGB(fadeInFrames[fadeIdx], 0, 176, 0, 4 * row, 176, 4, true);
        }
    }

    /**
     * Level-clear screen: the image slides up from the bottom, then two text bands pulse while
     * left, right and fire pick one of two buttons.
     */
    private void drawLevelClear(Graphics g) throws Exception {
        while (queueHead != queueTail) {
            // First key press only skips the slide-in
            if (scrollFrames > 0 && (inputQueue[queueTail] & 0x10000) > 0) {
                scrollFrames = 0;
                queueTail = (queueTail + 1) % inputQueue.length;
                continue;
            }
            // A left or right press flips between the two buttons; fire acts on the focused one.
            switch (inputQueue[queueTail]) {
                case 65538:
                case 65544:
                    playSound(7);
                    toggleIndex = toggleIndex == 0 ? 1 : 0;
                    break;
                case 65568:
                    playSound(5);
                    // Button 0 returns to the menu focused on the level strip (state 7 after the
                    // last level, otherwise 5); button 1 goes to state 2 after the last level,
                    // otherwise to state 4.
                    if (toggleIndex == 0) {
                        savedSelection = 0;
                        pendingSelection = 3;
                        if (levelIndex == 4) {
                            app.setState(7);
                        } else {
                            app.setState(5);
                        }
                    } else if (levelIndex == 4) {
                        app.setState(2);
                    } else {
                        app.setState(4);
                    }
                    return;
                default:
                    break;
            }
            queueTail = (queueTail + 1) % inputQueue.length;
        }

        setClipRect(g, 0, 0, 176, 220);
        // Frames 10, 9, … 1 put the image at y 220, 198, … 22; the bands, sparkles and button
        // frame are drawn only once it sits at 0.
        int y = 220 * scrollFrames / 10;
        scrollFrames = scrollFrames > 0 ? scrollFrames - 1 : 0;
        g.drawImage(menuImage, 0, y, 0);
        if (y == 0) {
            // Cycles scrollOffset through 7, 6, … 0 and back to 7, an eight-frame pulse.
            scrollOffset += scrollOffset > 0 ? -1 : 7;
            int phase = 8 - scrollOffset;
            // scrollOffset 7 down to 0 gives shade 1, 3, 5, 7, 5, 3, 1, 0, a black tint of alpha
            // up to 7 × 17 = 119.
            int shade = phase < 4 ? 7 * phase / 4 : scrollOffset < 4 ? 7 * scrollOffset / 4 : 7;

            // Pulsing shade over the two text lines
            int firstX = 47;
            int firstY = 26;
            int firstW = 85;
            int firstH = 17;
            setClipRect(g, firstX, firstY, firstW, firstH);
            // Draws the four-row strips covering rows 24 to 43, row index 10 down to 6; the clip
            // trims them to the band.
            for (int row = (firstY + firstH) / 4; row >= firstY / 4; row--) {
                g.drawRGB(fadeOutFrames[shade], 0, 176, 0, 4 * row, 176, 4, true);
            }

            int secondX = 16;
            int secondY = 49;
            int secondW = 141;
            int secondH = 17;
            setClipRect(g, secondX, secondY, secondW, secondH);
            for (int row = (secondY + secondH) / 4; row >= secondY / 4; row--) {
                g.drawRGB(fadeOutFrames[shade], 0, 176, 0, 4 * row, 176, 4, true);
            }

            setClipRect(g, 0, 0, 176, 220);
            drawSparkles(g);
            // Outlines the focused button one pixel outside its 20×20 icon.
            drawFrame(g, buttonPositions[toggleIndex][0] - 1, buttonPositions[toggleIndex][1] - 1, 20, 20);
        }
    }

    /**
     * Level menu (state 5) and game-over menu (state 7): keys move focus between the icon slots,
     * the level strip and, in state 7, the select image; fire on an open strip cell leads to the
     * gallery or bonus picture.
     */
    private void drawLevelSelect(Graphics g) throws Exception {
        int selectX = 176 - selectImage.getWidth() - 1;
        int selectY = 220 - selectImage.getHeight() - 1;
        int result = -1;
        // Strip positions run from 0 to 4, plus slot 5, the bonus cell, in hard mode.
        int lastSlot = hardMode ? 5 : 4;

        while (queueHead != queueTail) {
            if (highlightFrames > 0) {
                queueTail = (queueTail + 1) % inputQueue.length;
                continue;
            }
            switch (inputQueue[queueTail]) {
                // A '*' press moves focus from an icon slot to the strip; from the strip in state
                // 5 it returns to savedSelection.
                case 65537:
                    if (selection < 3) {
                        slideOffset = -5;
                        playSound(7);
                        savedSelection = selection;
                        selection = 3;
                        break;
                    }
                    if (state == 5) {
                        slideOffset = 5;
                        targetScroll = scrollPos;
                        playSound(7);
                        selection = savedSelection;
                    }
                    break;
                // A left press moves between icon slots in state 5, wrapping from 0 to 2;
                // otherwise it falls into the left repeat case and scrolls the strip.
                case 65538:
                    if (selection < 3 && state == 5) {
                        prevSelection = selection;
                        selection = selection > 0 ? selection - 1 : menuOrder.length - 1;
                        playSound(7);
                        slideOffset = 5;
                        break;
                    }
                    // falls through to the held-key scroll
                case 131074:
                    // Scrolls one cell left; targetScroll keeps the old cell so the slide starts
                    // from there.
                    if (scrollPos > 0 && selection == 3) {
                        prevSelection = selection;
                        slideOffset = 5;
                        targetScroll = scrollPos--;
                        highlightFrames = 5;
                    }
                    break;
                // Up press: from the select image to the strip in state 7, from the strip back to
                // the icon slots in state 5.
                case 65540:
                    if (selection == 2 && state == 7) {
                        targetScroll = scrollPos;
                        slideOffset = 5;
                        prevSelection = selection;
                        playSound(7);
                        selection = 3;
                    }
                    if (selection == 3 && state == 5) {
                        targetScroll = scrollPos;
                        slideOffset = 5;
                        prevSelection = selection;
                        playSound(7);
                        selection = savedSelection;
                    }
                    break;
                case 65544:
                    if (selection < 3 && state == 5) {
                        prevSelection = selection;
                        selection = selection < menuOrder.length - 1 ? selection + 1 : 0;
                        playSound(7);
                        slideOffset = -5;
                        break;
                    }
                    // falls through to the held-key scroll
                case 131080:
                    // Scrolls one cell right up to lastSlot; at 4 without hard mode nothing
                    // happens.
                    if (scrollPos < lastSlot && selection == 3) {
                        prevSelection = selection;
                        slideOffset = -5;
                        targetScroll = scrollPos++;
                        highlightFrames = 5;
                    }
                    break;
                // Down press: from the strip to the select image in state 7, from the icon slots
                // to the strip in state 5.
                case 65552:
                    if (selection == 3 && state == 7) {
                        slideOffset = -5;
                        prevSelection = selection;
                        playSound(7);
                        savedSelection = selection;
                        selection = 2;
                    }
                    if (selection < 3 && state == 5) {
                        slideOffset = -5;
                        prevSelection = selection;
                        playSound(7);
                        savedSelection = selection;
                        selection = 3;
                    }
                    break;
                case 65568:
                    playSound(5);
                    switch (selection) {
                        case 0:
                            // Slot 0 goes to state 6 when the level is part played, otherwise to
                            // state 4.
                            if (timeLeft < timeLimit && timeLeft > 0) {
                                app.setState(6);
                            } else {
                                app.setState(4);
                            }
                            return;
                        case 1:
                            slideOffset = 5;
                            playSound(7);
                            savedSelection = selection;
                            selection = 3;
                            break;
                        case 2:
                            app.setState(2);
                            return;
                        case 3:
                            // Only unlocked cells open, and only with the strip at rest (see
                            // lastHighlight); slot 5 gives result 1 (bonus), any other slot result
                            // 0 (gallery).
                            if (scrollPos <= unlockedLevel && highlightFrames == lastHighlight) {
                                result = scrollPos == 5 ? 1 : 0;
                                pendingSelection = 3;
                                // Draw this frame into the screen copy used by the next wipe
                                g = screenImage.getGraphics();
                                queueTail = queueHead;
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Back press leaves state 7 for state 2; in state 5 it moves focus to slot 2,
                // leaves from slot 2, or returns from the strip to savedSelection.
                case 65600:
                    if (state == 7) {
                        app.setState(2);
                        return;
                    }
                    switch (selection) {
                        case 0:
                        case 1:
                            prevSelection = selection;
                            slideOffset = -5;
                            playSound(7);
                            selection = 2;
                            break;
                        case 2:
                            app.setState(2);
                            return;
                        case 3:
                            targetScroll = scrollPos;
                            slideOffset = 5;
                            prevSelection = selection;
                            playSound(7);
                            selection = savedSelection;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            queueTail = (queueTail + 1) % inputQueue.length;
        }

        g.drawImage(menuBackground, 0, 0, 0);
        g.setColor(0);
        g.fillRect(0, menuBackground.getHeight(), 176, 220 - menuBackground.getHeight());
        int baseX = -2;
        // shift eases the strip from the previous cell: moving right from 1 to 2 with
        // highlightFrames 5 gives +41, so x = −2 + 41 − 82 = −43, where cell 1 sat, and each frame
        // removes about 8 pixels.
        int shift = scrollPos < targetScroll ? -highlightFrames * 41 / 5 : highlightFrames * 41 / 5;
        g.drawImage(overlayImage, baseX + shift - 41 * scrollPos, menuBackground.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
        // Recorded before the decrement so the next frame's fire check can tell whether the slide
        // has just ended.
        lastHighlight = highlightFrames;
        if (highlightFrames > 0) {
            highlightFrames--;
        }
        if (state == 7) {
            g.drawImage(selectImage, selectX, selectY, Graphics.LEFT | Graphics.TOP);
        }
        if (state == 7 && selection == 2) {
            drawFrame(g, selectX - 1, selectY - 1, selectImage.getWidth(), selectImage.getHeight());
        } else if (selection < 3) {
            drawFrame(g, slotPositions[selection][0] - 1, slotPositions[selection][1] - 1, 20, 20);
        } else {
            // Frame around the strip's centre cell; cell k of overlayImage sits there when
            // scrollPos is k.
            drawFrame(g, 68, menuBackground.getHeight() + 1 + 8 - 2, 41, 29);
        }

        // Caption slides between the previous and the current item
        if (slideOffset != 0) {
            // slideOffset 5 to 1 gives offset 12, 9, 7, 4, 2; the caption band is 14 pixels tall,
            // so 12 moves a caption fully out of view.
            int offset = 12 * Math.abs(slideOffset) / 5;
            if (slideOffset > 0) {
                drawCaption(g, selection, offset);
                // The outgoing caption sits 12 pixels below the incoming one and leaves as it
                // arrives.
                drawCaption(g, prevSelection == 3 ? 4 : prevSelection, offset - 12);
            } else {
                drawCaption(g, prevSelection == 3 ? 4 : prevSelection, 12 - offset);
                drawCaption(g, selection, -offset);
            }
            slideOffset += slideOffset < 0 ? 1 : -1;
        } else {
            drawCaption(g, selection, 0);
        }

        // The state changes only after this frame has been drawn into screenImage, the backdrop
        // for the next screen's closing wipe.
        if (result == 0) {
            app.setState(11);
        } else if (result == 1) {
            app.setState(12);
        }
    }

    /**
     * Play screen: the top panel shows the level picture, the bottom panel a copy with each item's
     * cell at its point; fire near an item reveals a gem there, misses can cost time, and the
     * level ends when all items are found or time runs out.
     */
    private void drawPlay(Graphics g) throws Exception {
        // Play runs only after the zoom-in and while no clear delay is counting; otherwise keys
        // are thrown away.
        if (introCountdown <= 0 && delayTimer <= 0) {
            // timeLeft is in milliseconds. Each frame removes the wall-clock time since
            // the previous frame.
            int delta = (int) (System.currentTimeMillis() - lastTickMillis);
            lastTickMillis = System.currentTimeMillis();
            while (queueHead != queueTail) {
                // During the miss flash and the penalty drain, keys are consumed without effect.
                if (pauseTimer <= 0 && damageTimer <= 0) {
                    switch (inputQueue[queueTail]) {
                        // A '*' press leaves to the menu with the level strip focused; timeLeft is
                        // kept, so the menu can offer to resume.
                        case 65537:
                            savedSelection = 0;
                            pendingSelection = 3;
                            app.setState(5);
                            return;
                        case 65568:
                            collectItem();
                            break;
                        case 65600:
                            playSound(5);
                            app.setState(5);
                            return;
                        default:
                            moveCursor(inputQueue[queueTail]);
                            break;
                    }
                }
                queueTail = (queueTail + 1) % inputQueue.length;
            }
            // Time runs out
            if ((timeLeft -= delta) < 0) {
                timeLeft = 0;
                playSound(8);
                app.setState(5);
                return;
            }
        } else {
            // Counts the clear delay down once per frame; -1 is left as it is.
            delayTimer -= delayTimer > 0 ? 1 : 0;
            if (delayTimer == 0) {
                playSound(1);
                app.setState(8);
                return;
            }
            // Keys pressed during the intro or the clear delay are dropped.
            queueTail = queueHead;
        }

        // Zoom-in at level start
        int zoomX = 0;
        int zoomY = 0;
        // While more than 16 frames remain the view holds at the picture's far corner; then it
        // moves back toward scroll 0 by 1/16 of the distance per frame.
        if (introCountdown > 0) {
            if (--introCountdown == 0) {
                playSound(4);
                bannerTimer = 10;
                resetAlert();
                // Centres the cursor: 138 / 2 and 81 / 2, rounded down.
                cameraX = 69;
                cameraY = 40;
                lastTickMillis = System.currentTimeMillis();
            }
            int step = introCountdown > 16 ? 16 : introCountdown;
            zoomX = (levelPreviews[0].getWidth() - 166) * step / 16;
            zoomY = (levelPreviews[0].getHeight() - 109) * step / 16;
        }

        // Bottom panel first, then the cursor drawn at the panel origin plus cameraX and cameraY.
        g.drawImage(levelPreviews[1], panelOffsets[1][0] - scrollX - zoomX, panelOffsets[1][1] - scrollY - zoomY, 0);
        drawCursor(g, cameraX + panelOffsets[1][0], cameraY + panelOffsets[1][1]);
        g.setColor(0xFFFFFF);
        // White lines at y 110 and x 166 and a grey line at y 109 separate the panels from each
        // other and from the time bar.
        g.fillRect(0, panelOffsets[1][1] - 1, 176, 1);
        g.fillRect(166, 0, 1, 220);
        g.setColor(0x808080);
        g.fillRect(0, panelOffsets[1][1] - 2, 176, 1);
        drawHud(g);
        // Reveal frames are drawn into levelPreviews[1] after it was shown, so they appear on the
        // next frame.
        renderLevelPreview(1);
        // The top panel is clipped to 166×109 so it cannot cover the bottom panel or the bar.
        setClipRect(g, panelOffsets[0][0], panelOffsets[0][1], 166, 109);
        g.drawImage(levelPreviews[0], panelOffsets[0][0] - scrollX - zoomX, panelOffsets[0][1] - scrollY - zoomY, 0);

        // alertTimer, hurtTimer and bannerTimer count down to 0 once per frame, and blinkTimer
        // cycles 0 to 10.
        blinkTimer = blinkTimer < 10 ? blinkTimer + 1 : 0;
        alertTimer = alertTimer > 0 ? alertTimer - 1 : 0;
        hurtTimer = hurtTimer > 0 ? hurtTimer - 1 : 0;
        bannerTimer = bannerTimer > 0 ? bannerTimer - 1 : 0;
        if (bannerTimer == 1) {
            resetAlert();
        }
    }

    /**
     * Credits screen: 111 frames of the credits picture fading in and out of white, with sparkles
     * while fully visible; a key press or the end of the count goes to state 2.
     */
    private void drawCredits(Graphics g) throws Exception {
        if (--stateTimer < 0) {
            app.setState(2);
            return;
        }

        while (queueHead != queueTail) {
            if ((inputQueue[queueTail] & 0x10000) > 0) {
                app.setState(2);
                return;
            }
            queueTail = (queueTail + 1) % inputQueue.length;
        }

        setClipRect(g, 0, 0, 176, 220);

        creditsSprites.drawCentered(g, 88, 110);

        // With ramp 9 the first frame (stateTimer 110) gives index 14, nearly opaque; the strip is
        // clear from stateTimer 102 down to 9 and turns white again at the end.
        int fadeIdx = 15 - computeFade(111, stateTimer, 9);

        if (fadeIdx != 0) {
            for (int row = 54; row >= 0; row--) {
                g.drawRGB(fadeInFrames[fadeIdx], 0, 176, 0, 4 * row, 176, 4, true);
            }
        } else {
            drawSparkles(g);
        }
    }

    /**
     * Splash: the intro picture on white under a fade strip; any key jumps to state 2, and the end
     * of stateTimer goes to the credits, state 1.
     */
    private void drawSplash(Graphics g) throws Exception {
        while (queueHead != queueTail) {
            if ((inputQueue[queueTail] & 0x10000) > 0) {
                app.setState(2);
                return;
            }
            queueTail = (queueTail + 1) % inputQueue.length;
        }

        if (--stateTimer < 0) {
            app.setState(1);
            return;
        }

        // Called every frame, but playSound ignores a second request for sound 0 while it plays,
        // so the music starts once.
        playSound(0);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 220);

        introSprites.drawCentered(g, 88, 110);

        // Each fade frame covers four rows; repeat it down the screen
        int fadeIdx = 15 - computeFade(66, stateTimer, 22);
        for (int row = 54; row >= 0; row--) {
            g.drawRGB(fadeInFrames[fadeIdx], 0, 176, 0, 4 * row, 176, 4, true);
        }
    }

    /**
     * Caption for an item: 0 is start, resume or retry by timeLeft; 1 and 2 are fixed; 3 and 4 are
     * the open or locked slot image for scrollPos or targetScroll.
     */
    private void drawCaption(Graphics g, int item, int offset) {
        Image image = null;
        switch (item) {
            case 0:
                if (timeLeft == timeLimit) {
                    image = startCaption;
                    break;
                }
                if (timeLeft > 0) {
                    image = resumeCaption;
                    break;
                }
                image = retryCaption;
                break;
            case 1:
                image = levelsCaption;
                break;
            case 2:
                image = menuCaption;
                break;
            case 3:
                if (scrollPos <= unlockedLevel) {
                    image = slotFullImage;
                    break;
                }
                image = slotEmptyImage;
                break;
            case 4:
                if (targetScroll <= unlockedLevel) {
                    image = slotFullImage;
                    break;
                }
                image = slotEmptyImage;
                break;
            default:
                break;
        }
        // The caption band is the 14 rows from y 162; offset 0 puts the caption at y 165.
        g.setClip(0, 162, 176, 14);
        g.drawImage(image, (176 - image.getWidth()) / 2, 165 - offset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Prepares the level menu (fromGameOver false, state 5) or the game-over menu (true, state 7):
     * paints the background with pointers, level number and icons, builds the 380-pixel level
     * strip, then shows the canvas.
     */
    public final void enterLevel(boolean fromGameOver) throws Exception {
        // Returning from the gallery or the bonus picture only restores the menu state; the images
        // are already built.
        if (state == 11 || state == 12) {
            state = fromGameOver ? 7 : 5;
            pendingSelection = -1;
            return;
        }

        // Coming from state 2 stops the sound it left playing.
        if (state == 2) {
            stopSound();
        }

        selection = (pendingSelection >= 0) ? pendingSelection : 0;
        pendingSelection = -1;

        state = fromGameOver ? 7 : 5;

        buildStripes();
        menuBackground = mapSprites.renderTo(menuBackground);

        Graphics g = menuBackground.getGraphics();

        if (!fromGameOver) {

            // One pointer image while time is left, otherwise two images above and below y 85.
            if (timeLeft > 0) {
                g.drawImage(pointerOnImage, menuBackground.getWidth() / 2, 85, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(pointerOffTopImage, menuBackground.getWidth() / 2, 85 - pointerOffTopImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(pointerOffBottomImage, menuBackground.getWidth() / 2, 85 + pointerOffTopImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
            }

            // Level number: one cell of a 10-cell digit strip
            int starW = labelImage.getWidth() / 10;
            int starY = 7 - labelImage.getHeight() / 2;
            // The title is centred half a digit cell left of the middle, and the digit is drawn
            // under a one-cell clip at starX, 2 pixels past the title's half width.
            int starX = (menuBackground.getWidth() + titleImage.getWidth()) / 2 + 2;
            int starH = labelImage.getHeight();

            g.drawImage(titleImage, (menuBackground.getWidth() - starW) / 2, 7, Graphics.HCENTER | Graphics.VCENTER);
            g.setClip(starX, starY, starW, starH);
            // Level index 0 shows cell 1: the 10-cell strip is shifted left by starW × (levelIndex
            // + 1) under the one-cell clip.
            g.drawImage(labelImage, starX - starW * (levelIndex + 1), starY, Graphics.TOP | Graphics.LEFT);

            for (int i = menuOrder.length - 1; i >= 0; i--) {
                setClipRect(g, slotPositions[i][0], slotPositions[i][1], 20, 20);
                // buttonIcons holds 20-pixel icon cells; menuOrder picks the cell for each slot.
                g.drawImage(buttonIcons, slotPositions[i][0] - 20 * menuOrder[i], slotPositions[i][1], 0);
            }

        } else {

            // The game-over menu has no icon slots, so focus starts on the strip.
            g.drawImage(gameOverImage, menuBackground.getWidth() / 2, 8, Graphics.HCENTER | Graphics.VCENTER);
            selection = 3;
        }

        // Build the level strip image
        tileSprites.prepare();
        bannerSprites.prepare();
        overlayImage = Image.createImage(380, 43);

        Graphics ov = overlayImage.getGraphics();
        ov.setColor(0);
        ov.fillRect(0, 0, 380, 43);

        tileSprites.draw(ov, 0, 0);
        // Cells after the unlocked ones are overdrawn from the darkened bannerSprites;
        // unlockedLevel 1 gives optCount 2, so x 152 to 275, cells 2 to 4, are dark.
        int optCount = (!hardMode) ? unlockedLevel + 1 : 5;
        ov.setClip(70 + optCount * 41, 8, (5 - optCount) * 41, 27);
        bannerSprites.draw(ov, 0, 0);

        if (!hardMode) {
            // Without hard mode the sixth cell, from x 275, is blanked to black and redrawn from
            // the tile strip shifted 41 pixels left.
            ov.setClip(275, 0, 515, 43);
            ov.fillRect(0, 0, 380, 43);
            tileSprites.draw(ov, -41, 0);
        }

        // The sprite data is released once drawn into overlayImage.
        tileSprites.release();
        bannerSprites.release();

        highlightFrames = 0;
        // The strip reopens at the last level visited, with no slide running.
        scrollPos = bestLevel;
        slideOffset = 0;

        showCanvas();
    }

    /**
     * Splash of 66 frames with the intro sprites prepared.
     */
    public final void startGame() throws Exception {
        state = 0;
        stateTimer = 66;
        introSprites.prepare();
        showCanvas();
    }

    /**
     * Sparkles are scattered and music started before the first credits frame.
     */
    public final void startCredits() throws Exception {
        creditsSprites.prepare();
        state = 1;
        resetSparkles();
        stateTimer = 111;
        playSound(0);
        showCanvas();
    }

    private void resetSparkles() {
        for (int i = 15; i >= 0; i--) {
            sparkleState[i][0] = nextRandom() % 176;
            sparkleState[i][1] = nextRandom() % 220;
            // Countdowns start at 16 to 31, so each sparkle stays hidden for 0 to 15 frames before
            // its first cycle.
            sparkleState[i][2] = 16 + nextRandom() % 16;
        }
    }

    /** Reads a length-prefixed int array, filling it from the last element. */
    public static final int[] readIntArray(DataInputStream stream) throws IOException {
        // The short is the size in bytes, so 16 bytes read four ints; the first int read lands in
        // the last slot.
        int[] values = new int[stream.readShort() / 4];
        for (int i = values.length - 1; i >= 0; i--) {
            values[i] = stream.readInt();
        }
        return values;
    }

    /** Reads a length-prefixed encoded image. */
    public static final Image readImage(DataInputStream stream) throws IOException {
        // The length is a signed short, so an image is at most 32767 bytes.
        byte[] data = new byte[stream.readShort()];
        stream.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Queues a key event. Bits: 0x40 back, 0x20 fire, 0x8 right, 0x2 left,
     * 0x10 down, 0x4 up, 0x1 '*', 0x200 '0', 0x80 '1', 0x100 '3', 0x800 '7',
     * 0x400 other; '#' has no bit.
     *
     * @param keyCode key code from the canvas
     * @param type    event type (0x10000 press, 0x40000 release)
     */
    public final void onKey(int keyCode, int type) {
        // Keys are dropped until the first frame is painted, and after resetInput until the next
        // one.
        if (firstRun) {
            return;
        }
        this.lastKey = keyCode;
        // Each code maps to one bit combined with the event type; codes not listed fall back to
        // getGameAction, and anything else becomes 0x400.
        switch (keyCode) {
            case -11:
            case -7:
                inputQueue[queueHead] = 0x40 | type;
                break;
            case -6:
            case 53:
                inputQueue[queueHead] = 0x20 | type;
                break;
            case -4:
            case 54:
                inputQueue[queueHead] = 8 | type;
                break;
            case -3:
            case 52:
                inputQueue[queueHead] = 2 | type;
                break;
            case -2:
            case 56:
                inputQueue[queueHead] = 0x10 | type;
                break;
            case -1:
            case 50:
                inputQueue[queueHead] = 4 | type;
                break;
            case 35:
                // '#' has bit 0, so its press is exactly 65536, which handleKeys reads as quit.
                inputQueue[queueHead] = 0 | type;
                break;
            case 42:
                inputQueue[queueHead] = 1 | type;
                break;
            case 48:
                inputQueue[queueHead] = 0x200 | type;
                break;
            case 49:
                inputQueue[queueHead] = 0x80 | type;
                break;
            case 51:
                inputQueue[queueHead] = 0x100 | type;
                break;
            case 55:
                inputQueue[queueHead] = 0x800 | type;
                break;
            default:
                switch (gameView.getGameAction(keyCode)) {
                    case Canvas.UP:
                        inputQueue[queueHead] = 4 | type;
                        break;
                    case Canvas.LEFT:
                        inputQueue[queueHead] = 2 | type;
                        break;
                    case Canvas.RIGHT:
                        inputQueue[queueHead] = 8 | type;
                        break;
                    case Canvas.DOWN:
                        inputQueue[queueHead] = 0x10 | type;
                        break;
                    case Canvas.FIRE:
                        inputQueue[queueHead] = 0x20 | type;
                        break;
                    default:
                        inputQueue[queueHead] = 0x400 | type;
                        break;
                }
                break;
        }
        // A press adds the key's bit to inputFlags and restarts the repeat count; a release
        // removes the bit, so updateInputFlags repeats only keys still held.
        if (type == 65536) {
            inputFlags |= inputQueue[queueHead] & 0xffff;
            repeatCount = 0;
        }
        if (type == 262144) {
            inputFlags &= ~(inputQueue[queueHead] & 0xffff);
        }
        queueHead = (queueHead + 1) % inputQueue.length;
    }

    /**
     * Gives 66 frames of full cursor visibility before drawCursor starts fading it.
     */
    private void resetAlert() {
        alertTimer = 66;
    }

    /** Moves the cursor; at the panel edge the view scrolls instead. */
    private void moveCursor(int key) {
        int width = levelPreviews[0].getWidth();
        int height = levelPreviews[0].getHeight();
        // A press moves 1 pixel; repeats move 3 on the first repeat and 6 after, since repeatCount
        // is already raised when the repeat event is read.
        int step = repeatCount > 1 ? 6 : 3;
        if ((key & 0x10000) > 0) {
            step = 1;
            resetAlert();
        }
        switch (key) {
            case 65538:
            case 131074: {
                if (cameraX - step >= 0) {
                    cameraX -= step;
                    break;
                }
                // The part of the step the cursor cannot take scrolls the panel; cameraX 2 with
                // step 6 left puts the cursor at 0 and lowers scrollX by 4, not below 0.
                int rest = step - cameraX;
                cameraX = 0;
                scrollX = scrollX <= rest ? 0 : scrollX - rest;
                break;
            }
            case 65540:
            case 131076: {
                if (cameraY - step >= 0) {
                    cameraY -= step;
                    break;
                }
                int rest = step - cameraY;
                cameraY = 0;
                scrollY = scrollY <= rest ? 0 : scrollY - rest;
                break;
            }
            case 65544:
            case 131080: {
                if (cameraX + step <= 138) {
                    cameraX += step;
                    break;
                }
                // cameraX 135 with step 6 right puts the cursor at 138 and adds 3 to scrollX,
                // capped at picture width − 166.
                int rest = step - (138 - cameraX);
                cameraX = 138;
                scrollX = scrollX + rest > width - 166 ? width - 166 : scrollX + rest;
                break;
            }
            case 65552:
            case 131088: {
                if (cameraY + step <= 81) {
                    cameraY += step;
                    break;
                }
                int rest = step - (81 - cameraY);
                cameraY = 81;
                scrollY = scrollY + rest >= height - 109 ? height - 109 : scrollY + rest;
                break;
            }
            default:
                break;
        }
    }

    /** Picks the nearest uncollected item within reach of the cursor. */
    private void collectItem() {
        // Finds the uncollected item whose centre lies nearest the cursor centre, within 15
        // pixels, while counting items already collected.
        int found = 0;
        // Cursor centre in picture pixels; 14 is half the 28-pixel cursor.
        int cursorX = cameraX + 14 + scrollX;
        int cursorY = cameraY + 14 + scrollY;
        int nearest = -1;
        // 225 = 15², so an item counts only when its centre is less than 15 pixels away; the +15
        // below is half a 30-pixel item.
        int bestDist = 225;
        for (int i = pointPositions.length - 1; i >= 0; i--) {
            int px = pointPositions[i][0] + 15;
            int py = pointPositions[i][1] + 15;
            int dist = (px - cursorX) * (px - cursorX) + (py - cursorY) * (py - cursorY);
            // itemState[i][2] < 0 marks an item that has not been collected.
            if (dist < bestDist && itemState[i][2] < 0) {
                bestDist = dist;
                nearest = i;
            }
            found += itemState[i][2] >= 0 ? 1 : 0;
        }
        if (nearest >= 0) {
            if (itemState[nearest][2] < 0) {
                cleared++;
                // Starts the four-frame reveal with a random gem, placed 2 pixels up and left of
                // the cursor's top-left in picture pixels.
                itemState[nearest][2] = 4;
                itemState[nearest][3] = nextRandom() % gemImages.length;
                itemState[nearest][0] = cameraX + scrollX - 2;
                itemState[nearest][1] = cameraY + scrollY - 2;
                found++;
                alertTimer = 0;
                playSound(6);
                // The last item starts a 22-frame delay before the level-clear screen.
                if (found >= itemState.length) {
                    delayTimer = 22;
                }
            }
        } else if (timeLeft > 0) {
            // Miss: penalty unless the alert just ran out
            if (alertTimer == 0) {
                resetAlert();
            } else {
                // A miss while the alert runs costs time: 16 flashing frames, after which drawHud
                // drains timePenalty.
                playSound(3);
                hurtTimer = 10;
                pauseTimer = 16;
            }
        }
    }

    /**
     * Reads resource /0 (images, pixel arrays, sounds), /1 (sprite sets and captions) and five
     * level streams in a fixed order that must match their contents; its 41 refreshScreen calls
     * each paint one progress step.
     */
    private void loadAll() throws Exception {
        state = 16;
        DataInputStream r = new DataInputStream(getClass().getResourceAsStream("/0"));
        // The first eight length-prefixed chunks are skipped; the ninth is the loading picture.
        skipChunks(r, 8);
        splashImage = readImage(r);

        // The canvas is shown once the loading picture exists, since drawLoading draws nothing
        // without it.
        showCanvas();
        refreshScreen();
        wheelImage = readImage(r);
        refreshScreen();
        sideImage = readImage(r);
        refreshScreen();
        tickImage = readImage(r);
        refreshScreen();
        cornerImage = readImage(r);
        refreshScreen();
        gemImages[0] = readImage(r);
        refreshScreen();
        gemImages[1] = readImage(r);
        refreshScreen();
        gemImages[2] = readImage(r);
        refreshScreen();
        // Blend buffers get the lengths of the pixel arrays so drawCursor can fill them index for
        // index.
        cursorPixels = readIntArray(r);
        cursorBlend = new int[cursorPixels.length];
        refreshScreen();
        missPixels = readIntArray(r);
        missBlend = new int[missPixels.length];
        refreshScreen();
        buttonIcons = readImage(r);
        refreshScreen();

        flickerImages = new Image[6];
        // Six flicker frames, stored from the last index as they are read.
        for (int k = flickerImages.length - 1; k >= 0; k--) {
            flickerImages[k] = readImage(r);
        }
        refreshScreen();

        selectImage = readImage(r);

        sparkleImages[0] = readImage(r);
        sparkleImages[1] = readImage(r);
        sparkleImages[2] = readImage(r);

        SoundManager.load(r);

        r.close();

        // Resource 1 — SpriteSets + individual images
        r = new DataInputStream(getClass().getResourceAsStream("/1"));
        refreshScreen();

        trimSprites.load(r);
        refreshScreen();

        mapSprites.load(r);
        refreshScreen();

        labelImage = readImage(r);
        refreshScreen();
        pointerOnImage = readImage(r);
        refreshScreen();
        pointerOffTopImage = readImage(r);
        refreshScreen();
        pointerOffBottomImage = readImage(r);
        refreshScreen();
        titleImage = readImage(r);
        refreshScreen();
        gameOverImage = readImage(r);
        refreshScreen();
        slotEmptyImage = readImage(r);
        refreshScreen();
        resumeCaption = readImage(r);
        refreshScreen();
        menuCaption = readImage(r);
        refreshScreen();
        levelsCaption = readImage(r);
        refreshScreen();
        startCaption = readImage(r);
        refreshScreen();
        slotFullImage = readImage(r);
        refreshScreen();
        retryCaption = readImage(r);
        refreshScreen();

        // tileSprites must load before the darkened copy below, which is made from its data.
        tileSprites.load(r);
        refreshScreen();

        // Darkened copy of the tile strip
        byte[] darkStrip = tileSprites.getData();
        // darkenPalette changes this byte array in place before bannerSprites loads from it.
        darkenPalette(darkStrip, 8);
        bannerSprites.load(darkStrip);
        refreshScreen();

        galleryLeftSprites.load(r);
        refreshScreen();
        galleryTopSprites.load(r);
        refreshScreen();
        galleryRightSprites.load(r);
        refreshScreen();
        bonusSprites.load(r);
        refreshScreen();
        introSprites.load(r);
        refreshScreen();
        aboutSprites.load(r);
        refreshScreen();
        creditsSprites.load(r);
        refreshScreen();
        r.close();

        // Fade frames: white (in) and black (out) with rising alpha
        for (int f = 15; f >= 0; f--) {
            // 704 = 176 × 4 pixels, one strip of four full-width rows.
            fadeInFrames[f] = new int[704];
            fadeOutFrames[f] = new int[704];
            for (int col = 175; col >= 0; col--) {
                for (int row = 3; row >= 0; row--) {
                    // f goes into both alpha nibbles, so f 8 gives alpha 0x88 and f 15 gives 0xFF.
                    fadeInFrames[f][row * 176 + col] = (f << 28) + (f << 24) + 0x00FFFFFF;
                    fadeOutFrames[f][row * 176 + col] = (f << 28) + (f << 24) + 0x00000000;
                }
            }
        }

        // Level resources
        for (int level = 4; level >= 0; level--) {
            // Each level stream holds the picture sprite set, a short, two offset bytes, time
            // limit and penalty as ints, an int, an item count byte, one x/y byte pair per item,
            // then the item sprite set.
            DataInputStream lr = new DataInputStream(getClass().getResourceAsStream(levelResources[level]));
            levelSprites[level] = new SpriteSet();
            levelSprites[level].load(lr);
            // A short is skipped after the sprite set, and an int after the time penalty.
            lr.readShort();
            // preview offsets + time limit + time penalty
            levelStats[level][0] = lr.readUnsignedByte();
            levelStats[level][1] = lr.readUnsignedByte();
            levelStats[level][2] = lr.readInt();
            levelStats[level][3] = lr.readInt();
            lr.readInt();
            levelStats[level][4] = lr.readByte();

            // The count must be at most 6, the size of levelPoints' second dimension.
            for (int k = 0; k < levelStats[level][4]; k++) {
                levelPoints[level][k][0] = lr.readUnsignedByte();
                levelPoints[level][k][1] = lr.readUnsignedByte();
            }
            levelTrims[level] = new SpriteSet();
            levelTrims[level].load(lr);
            lr.close();
            refreshScreen();
        }

        // Dropping the loading picture makes drawLoading draw nothing from here on.
        splashImage = null;
    }

    /**
     * Paints at once so the progress bar advances during loading, then counts the step.
     */
    private void refreshScreen() {
        gameView.repaint();
        gameView.serviceRepaints();
        loadingSteps++;
    }

    // ================================================================
    // Border strip images: 15 horizontal (72×1) and vertical (1×72)
    // gradients, built once.
    // ================================================================
    private void buildStripes() {
        // Runs once; freeBuffers clears these images, which makes the next call rebuild them.
        if (stripeImages[0] != null) {
            return;
        }

        int hue = 0xFFFFFF;
        for (int i = stripeImages.length - 1; i >= 0; i--) {
            stripeImages[i] = Image.createImage(72, 1);
            stripeImagesVertical[i] = Image.createImage(1, 72);
            Graphics h = stripeImages[i].getGraphics();
            Graphics v = stripeImagesVertical[i].getGraphics();

            // The base colour drops by 0x111111 per image, so index 14 starts from 0xEEEEEE and
            // index 0 from 0x000000.
            int c = hue = hue - 0x111111 & 0xFFFFFF;

            for (int j = 71; j >= 0; j--) {
                // Each pixel subtracts 0x080310 within 24 bits and forces the low byte to 0xFF;
                // from 0xEEEEEE the pixel at x 71 is 0xE6EBFF.
                c = c - 0x080310 & 0xFFFFFF | 0xFF;
                h.setColor(c);
                h.drawLine(j, 0, j, 0);
                v.setColor(c);
                v.drawLine(0, j, 0, j);
            }
        }
    }

    // ================================================================
    // Animated frame border around (x, y, w, h).
    // All strips draw 2 copies offset by 1px.
    // ================================================================
    private void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Allocate/resize border images
        if (leftBar.getHeight() != h || topBar.getWidth() != w) {
            // Border images are rebuilt only when the frame size changes; the right bar is 2
            // pixels taller so it covers the bottom-right corner.
            leftBar = Image.createImage(2, h);
            topBar = Image.createImage(w, 2);
            rightBar = Image.createImage(2, h + 2);
            bottomBar = Image.createImage(w, 2);
            leftBarGraphics = leftBar.getGraphics();
            topBarGraphics = topBar.getGraphics();
            rightBarGraphics = rightBar.getGraphics();
            bottomBarGraphics = bottomBar.getGraphics();
        }

        // Decrement & rotate image index (cycles through 15 images)
        if (--rotationIndex < 0) {
            rotationIndex = stripeImages.length - 1;
        }
        Image ih = stripeImages[rotationIndex];   // horizontal (72×1)
        Image iv = stripeImagesVertical[rotationIndex];  // vertical (1×72)

        // Draw left & top strips
        leftBarGraphics.drawImage(iv, 0, 0, 0);
        leftBarGraphics.drawImage(iv, 1, 0, 0);
        topBarGraphics.drawImage(ih, 0, 0, 0);
        topBarGraphics.drawImage(ih, 0, 1, 0);
        // Draw right & bottom strips
        rightBarGraphics.drawImage(iv, 0, -w, 0);
        rightBarGraphics.drawImage(iv, 1, -w, 0);
        // The right and bottom bars draw the gradient shifted by w and h, so they show a later
        // part of the 72-pixel ramp than the top and left.
        bottomBarGraphics.drawImage(ih, -h, 0, 0);
        bottomBarGraphics.drawImage(ih, -h, 1, 0);

        // Composite
        g.drawImage(leftBar, x, y, 0);      // left
        g.drawImage(topBar, x, y, 0); // top
        // The right and bottom bars sit just outside the rectangle, at x + w and y + h.
        g.drawImage(rightBar, x + w, y, 0);      // right
        g.drawImage(bottomBar, x, y + h, 0);   // bottom
    }

    /**
     * Enters play, state 4: rebuilds the panels after loadLevelData, returns to the menu when no
     * time is left, and restarts the frame clock.
     */
    public final void restartLevel() throws Exception {
        hurtTimer = 0;
        pauseTimer = 0;
        damageTimer = 0;
        // -1 keeps drawPlay's clear countdown from firing during the intro.
        delayTimer = -1;

        if (needsRebuild) {
            buildLevelPreview();
        }

        if (levelPreviews[0] == null) {
            levelPreviews[0] = levelSprites[levelIndex].createImage();
        }

        // The start sound plays only for a level not yet begun.
        if (timeLeft == timeLimit) {
            playSound(2);
        }

        if (timeLeft <= 0) {
            app.setState(5);
            return;
        }

        if (introCountdown <= 0) {
            resetAlert();
        }
        blinkTimer = 0;
        // The first play delta is measured from here, so time spent outside play is not charged.
        lastTickMillis = System.currentTimeMillis();
        state = 4;
        showCanvas();
    }

    /**
     * Resets the clock and counters for a fresh attempt and starts a 32-frame zoom-in.
     */
    public final void resetLevelState() {
        // timeLimit is kept at 1 or more because drawHud divides by it.
        timeLeft = timeLimit = timeLimit <= 0 ? 1 : timeLimit;
        cleared = 0;
        introCountdown = 32;
        bannerTimer = 0;
        alertTimer = 0;
    }

    /**
     * Builds levelPreviews[0] from the level sprites and a copy in levelPreviews[1] with each
     * item's trim cell at its point; an exception on the last of three attempts is rethrown as a
     * plain Exception, earlier ones are swallowed.
     */
    public void buildLevelPreview() throws Exception {
        int retry = 3;
        while (retry-- > 0) {
            try {
                levelPreviews[0] = null;
                collectGarbage(false);
                levelPreviews[0] = levelSprites[levelIndex].createImage();

                // The bottom panel and its Graphics are created once and reused for later levels.
                if (levelPreviews[1] == null) {
                    levelPreviews[1] = Image.createImage(levelPreviews[0].getWidth(), levelPreviews[0].getHeight());
                    levelGraphics = levelPreviews[1].getGraphics();
                }

                setClipRect(levelGraphics, 0, 0, levelPreviews[0].getWidth(), levelPreviews[0].getHeight());
                levelGraphics.drawImage(levelPreviews[0], 0, 0, 0);

                // Second panel shows the items at their points
                tempImage = levelTrims[levelIndex].createImage();
                for (int k = pointPositions.length - 1; k >= 0; k--) {
                    setClipRect(levelGraphics, pointPositions[k][0], pointPositions[k][1], 30, 30);
                    // Cell k of the trim image, 30 pixels wide, is shifted so it lands on point k
                    // under a 30×30 clip.
                    levelGraphics.drawImage(tempImage, pointPositions[k][0] - k * 30, pointPositions[k][1], 0);
                }
                tempImage = null;
            } catch (Exception e) {
                if (retry == 0)
                    throw new Exception("More than 4 fail");
            }
        }
        needsRebuild = false;
    }

    /**
     * Copies the current level's time values and item points into the play fields and marks every
     * item uncollected; needsRebuild makes the next restartLevel redraw the panels.
     */
    public final void loadLevelData() throws Exception {
        int retry = 3;
        while (retry-- > 0) {
            try {
                scrollY = cameraY = 0;
                scrollX = cameraX = 0;
                timeLimit = levelStats[levelIndex][2];
                timePenalty = levelStats[levelIndex][3];
                int n = levelStats[levelIndex][4];
                pointPositions = new int[n][2];
                itemState = new int[n][4];
                for (int k = 0; k < n; k++) {
                    pointPositions[k][0] = levelPoints[levelIndex][k][0];
                    pointPositions[k][1] = levelPoints[levelIndex][k][1];
                }

                // no item collected yet
                for (int k = pointPositions.length - 1; k >= 0; k--) {
                    itemState[k][3] = 0;
                    itemState[k][2] = -1;
                }
            } catch (Exception e) {
                if (retry == 0) {
                    throw new Exception("More than 4 fail");
                }
            }
        }
        needsRebuild = true;
    }

    /**
     * Runs after a level is cleared: records progress, moves to the next level (staying at 4) and
     * reloads its data with a full clock.
     */
    public final void advanceLevel() throws Exception {
        if (unlockedLevel < levelIndex) {
            // Clearing level 0 to 3 unlocks up to that index; clearing level 4 sets 5, which also
            // turns on hardMode.
            unlockedLevel = (levelIndex < 4) ? levelIndex : 5;
            hardMode = unlockedLevel == 5 ? true : hardMode;
        }

        // After the last level the state becomes 2, otherwise the level menu.
        state = (levelIndex == 4) ? 2 : 5;
        levelIndex += (levelIndex < 4) ? 1 : 0;

        loadLevelData();
        timeLeft = timeLimit;
        cleared = 0;
    }

    /**
     * Level-clear screen, state 8: renders the trim sprites, adds the two button icons, scatters
     * sparkles and starts the 10-frame slide-in.
     */
    public final void enterLevelClear() throws Exception {
        collectGarbage(false);

        state = 8;
        buildStripes();
        menuImage = trimSprites.renderTo(menuImage);

        // Button icons on the menu image
        Graphics g = menuImage.getGraphics();
        for (int i = pickOrder.length - 1; i >= 0; i--) {
            setClipRect(g, buttonPositions[i][0], buttonPositions[i][1], 20, 20);
            g.drawImage(buttonIcons, buttonPositions[i][0] - 20 * pickOrder[i], buttonPositions[i][1], 0);
        }

        // Last level: the second button gets a different icon
        if (levelIndex == 4) {
            setClipRect(g, buttonPositions[1][0], buttonPositions[1][1], 20, 20);
            // After level 4 the second button shows icon cell 2, 40 pixels into buttonIcons.
            g.drawImage(buttonIcons, buttonPositions[1][0] - 40, buttonPositions[1][1], 0);
        }

        toggleIndex = 0;
        scrollOffset = 0;
        resetSparkles();
        pendingSelection = 0;
        // The menu strip will reopen on the level just cleared.
        bestLevel = levelIndex;
        scrollFrames = 10;
        state = 8;
        showCanvas();
    }

    /**
     * Drops large images and sprite data, then runs a compacting collection.
     */
    public final void releaseImages() {
        levelPreviews[0] = null;
        overlayImage = null;
        menuImage = null;

        pauseSprites.release();

        introSprites.release();
        menuBackground = null;
        aboutSprites.release();
        levelImage = null;
        collectGarbage(true);
    }

    /**
     * Moves 16 sparkles through 16-frame cycles: countdown 15 to 12 draws sparkleImages[2], 11 to
     * 8 image 1, 7 to 4 image 0, and 3 to 0 nothing; after 0 a sparkle jumps to a new random
     * place.
     */
    private void drawSparkles(Graphics g) {
        for (int c = 15; c >= 0; c--) {
            // Respawn at a random place when the countdown runs out
            if (sparkleState[c][2]-- == 0) {
                sparkleState[c][2] = 16;
                sparkleState[c][0] = nextRandom() % 176;
                sparkleState[c][1] = nextRandom() % 220;
            }
            // Size grows then shrinks over the countdown
            if (sparkleState[c][2] < 16) {
                g.setColor(0xA0FFFFFF);
                int x = sparkleState[c][0];
                int y = sparkleState[c][1];
                switch (sparkleState[c][2] >> 2) {
                    case 1:
                    case 6:
                    case 7:
                        g.drawImage(sparkleImages[0], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 2:
                    case 5:
                        g.drawImage(sparkleImages[1], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 3:
                    case 4:
                        g.drawImage(sparkleImages[2], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void enterAbout() throws Exception {
        introSprites.prepare();
        aboutSprites.prepare();
        // 67 frames: the first draw decrements to 66, where computeFade gives 0, so the screen
        // starts opaque white.
        stateTimer = 67;
        state = 9;
        showCanvas();
        playSound(0);
    }

    /**
     * Gallery, state 11: an opening wipe, then left and right slide between unlocked level
     * pictures, and fire or back starts the closing wipe back to returnState.
     */
    private void drawGallery(Graphics g) throws Exception {

        // The gallery cycles through levels 0..unlockedLevel, or 0..4 once hard mode is unlocked.
        int maxItem = (unlockedLevel == 5) ? 4 : unlockedLevel;

        // Repeat speed: 1 for a press, 3 for the first repeat, 6 after
        int repeatSpeed = repeatCount > 1 ? 6 : (repeatCount > 0) ? 3 : 1;

        while (queueHead != queueTail) {

            // While a wipe or slide runs, a press ends the closing wipe at once or cuts the
            // opening wipe short; a press during a slide has no effect and other keys are dropped.
            if (transitionTimer != 0 || slideTimer != 0) {
                if ((inputQueue[queueTail] & 0x10000) > 0) {
                    if (transitionTimer < 0) {
                        app.setState(returnState);
                        return;
                    }
                    // cancel animation early
                    transitionTimer = 0;
                }
            } else {
                switch (inputQueue[queueTail]) {
                    case 65538: {
                        galleryIndex = galleryIndex > 0 ? galleryIndex - 1 : maxItem;
                        slideDirection = 0;
                        if (maxItem > 0) {
                            // With a single picture the index stays where it is, so no slide
                            // starts.
                            slideTimer = 2;
                        }
                        break;
                    }
                    case 65544: {
                        galleryIndex = (galleryIndex < maxItem) ? galleryIndex + 1 : 0;
                        // slideDirection 2 mirrors the slide when moving right.
                        slideDirection = 2;
                        if (maxItem > 0) {
                            slideTimer = 2;
                        }
                        break;
                    }
                    case 65568:
                    case 65600:
                        transitionTimer = -12;
                        playSound(5);
                        break;
                    default:
                        break;
                }
            }

            queueTail = (queueTail + 1) % inputQueue.length;
        }

        // Wipe rectangle
        int t = transitionTimer < 0 ? 12 + transitionTimer : transitionTimer;
        // Same wipe geometry as drawBonus, shrinking toward (88, 185).
        int top = 185 * t / 12;
        int bottom = 220 - 35 * t / 12;
        int left = 88 * t / 12;
        int right = 176 - 88 * t / 12;

        if (transitionTimer < 0) {
            setClipRect(g, 0, 0, 176, 220);
            g.drawImage(screenImage, 0, 0, 0);

            if (transitionTimer == -1) {
                app.setState(returnState);
                return;
            }
        }

        setClipRect(g, left, top, right - left, bottom - top);

        if (levelImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
        }
        int previewOffset = 0;

        if (levelImage != null) {
            // slideTimer 2 and 1 give half and all of (width + 304) while sliding out; -1 gives
            // half while sliding in.
            int progress = slideTimer > 0 ? (levelImage.getWidth() + 304) * (2 - slideTimer + 1) / 2
                                          : (levelImage.getWidth() + 304) * -slideTimer / 2;
            // Squaring eases the slide: for a 200-pixel picture, progress 252 gives 252² / 248 =
            // 256 and 504 gives 1024.
            previewOffset = progress * progress / (levelImage.getWidth() * 2 - 152);
        }
        if (slideDirection == 2) {
            previewOffset = -previewOffset;
        }

        // Slide out, swap the image, slide in
        if (slideTimer > 0) {
            slideTimer--;
            // At the end of the slide out the old image is dropped; the same frame's draw loads
            // the new one, and the counter goes on from -1.
            if (slideTimer == 0) {
                levelImage = null;
                slideTimer = -2;
            }
        }
        if (slideTimer < 0) {
            slideTimer++;
        }

        g.setColor(0);
        g.fillRect(0, 0, 176, 220);

        if (levelImage != null) {
            // 12, 16 is the picture's top-left between the side sprites, moved by the level's
            // offsets and the slide.
            g.drawImage(levelImage, 12 - iconOffsetX - previewOffset, 16 - iconOffsetY, 0);

            // Shadow strips along the top and left edge
            g.drawRGB(pixelBuffer, 0, 152, 12, 16, 152, 5, true);
            g.drawRGB(pixelBuffer, 0, 4, 12, 16, 4, 204, true);
        } else {
            // A dropped picture is loaded here, so this frame shows black behind the frame
            // sprites.
            loadLevel(galleryIndex);
        }

        galleryLeftSprites.draw(g, 0, galleryTopSprites.getHeight());
        galleryTopSprites.draw(g, 0, 0);
        galleryRightSprites.draw(g, 176 - galleryRightSprites.getWidth(), galleryTopSprites.getHeight());

        if (transitionTimer != 0) {
            if (transitionTimer > 0) {
                transitionTimer--;
            } else {
                transitionTimer++;
            }
        }

        setClipRect(g, left, top, right - left, bottom - top);
        // The intersected clip shows icon cell 1 of buttonIcons at x 155.
        g.clipRect(155, 199, 20, 20);
        g.drawImage(buttonIcons, 135, 199, 0);
        setClipRect(g, left, top, right - left, bottom - top);

        // During a wipe the green outline is drawn; the animated frame around the icon appears
        // only with the gallery at rest.
        if (t > 0) {
            g.setColor(0xFF008800);
            g.drawRect(left, top, right - left - 1, bottom - top - 1);
        } else if (slideTimer == 0) {
            drawFrame(g, 154, 198, 20, 20);
        }
    }

    /**
     * Opens the gallery on the strip cell that was framed, with a 12-frame opening wipe.
     */
    public final void enterGallery() throws Exception {
        returnState = state;
        state = 11;
        showCanvas();
        bestLevel = scrollPos;
        galleryIndex = scrollPos;

        loadLevel(galleryIndex);

        transitionTimer = 12;

        galleryLeftSprites.prepare();
        galleryTopSprites.prepare();
        galleryRightSprites.prepare();

        int viewW = 176 - galleryLeftSprites.getWidth() - galleryRightSprites.getWidth();
        int viewH = 220 - galleryTopSprites.getHeight();
        // Holds five rows of the view width or four columns of the view height, whichever is
        // larger.
        int size = Math.max(5 * viewW, 4 * viewH);

        pixelBuffer = new int[size];

        for (int i = pixelBuffer.length - 1; i >= 0; i--) {
            pixelBuffer[i] = 0x55000000;
        }

        playSound(0);
    }

    /**
     * The old picture is unreferenced and a collection run before the new one is created.
     */
    private void loadLevel(int index) throws Exception {
        levelImage = null;
        collectGarbage(false);
        levelImage = levelSprites[index].createImage();

        // The level record's first two bytes shift the gallery picture.
        iconOffsetX = levelStats[index][0];
        iconOffsetY = levelStats[index][1];
        frameWidth = levelImage.getWidth();
        frameHeight = levelImage.getHeight();
        firstFrame = false;
    }

    /**
     * Bonus picture, state 12, with a 12-frame opening wipe and sparkles.
     */
    public final void enterBonus() throws Exception {
        returnState = state;
        bestLevel = scrollPos;
        levelImage = bonusSprites.createImage();
        resetSparkles();
        transitionTimer = 12;
        state = 12;
        showCanvas();
        playSound(0);
    }

    /**
     * Next value of the game's pseudo-random generator.
     *
     * @return next pseudo-random value
     */
    public static final int nextRandom() {
        // randomState stays below 2796203, so × 125 stays under 2^31 and cannot overflow; from
        // seed 1 the first two calls return 124 and 15624.
        randomState = randomState * 125 % 2796203;
        return Math.abs(randomState) - 1;
    }

    public final void resetProgress() {
        bestLevel = 0;
        unlockedLevel = -1;
        levelIndex = 0;
        hardMode = false;
    }

    /**
     * Maps game sound ids to SoundManager tracks at a volume scaled from app.volume 0..10; sound 0
     * is the looping music under musicOn, the rest effects under soundOn.
     */
    public final void playSound(int sound) {
        int[] volumeMap = {0, 15, 28, 40, 50, 60, 69, 77, 85, 92, 99};

        try {
            // A request for music while it plays keeps it running instead of restarting it.
            if (lastSound == 0 && sound == 0) {
                return;
            }
            stopSound();
            // Any new sound stops the current one first; -1 or volume 0 only stops it.
            if (sound == -1 || app.volume == 0)
                return;

            // Volumes above 10 use the top entry, 99.
            int vol = volumeMap[Math.min(app.volume, 10)];

            if (app.musicOn && sound == 0) {
                SoundManager.play(0, true, vol);
                lastSound = sound;
            }
            if (app.soundOn && sound == 1) {
                SoundManager.play(1, false, vol);
                lastSound = sound;
            }
            if (app.soundOn && sound == 2) {
                SoundManager.play(2, false, vol);
                lastSound = sound;
            }
            if (app.soundOn && sound == 7) {
                // Game id 7 plays track 3, 5 track 4, 6 track 6, 3 track 5 and 8 track 7; an id
                // with no branch here only stops the current sound.
                SoundManager.play(3, false, vol);
                lastSound = sound;
            }
            if (app.soundOn && sound == 5) {
                SoundManager.play(4, false, vol);
                lastSound = sound;
            }
            if (app.soundOn && sound == 6) {
                SoundManager.play(6, false, vol);
                lastSound = sound;
            }
            if (app.soundOn && sound == 3) {
                SoundManager.play(5, false, vol);
                lastSound = sound;
            }
            if (app.soundOn && sound == 8) {
                SoundManager.play(7, false, vol);
                lastSound = sound;
            }
        } catch (Exception e) {
        }
    }

    /**
     * lastSound -1 lets the next music request start.
     */
    public final void stopSound() {
        SoundManager.stop();
        lastSound = -1;
    }

    /**
     * Pausing during play leaves for the level menu, which keeps the level's time.
     */
    public void onPause() {
        try {
            if (state == 4) {
                app.setState(5);
            }
        } catch (Exception e) {
            app.exit();
        }
    }

    private void setClipRect(Graphics graphics, int x, int y,
                             int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /** Skips count length-prefixed chunks. */
    public static final void skipChunks(DataInputStream stream, int count) throws IOException {
        // Each chunk starts with a signed short byte count.
        while (count-- > 0) {
            stream.skip(stream.readShort());
        }
    }

    /**
     * Fade level 0..15: ramps up over the first ramp steps and down over the last.
     */
    public static final int computeFade(int total, int current, int ramp) {
        // len is ramp, total / 2 for ramp 0, or total for a negative ramp; computeFade(66, 10, 16)
        // gives 15 × 10 / 16 = 9.
        int len = ramp == 0 ? total / 2 : ramp < 0 ? total : ramp;
        int remaining = total - current;
        // Rises over the first len steps of current, falls over the last len, and is 15 between;
        // computeFade(8, 7, -1) gives 13.
        return current < len ? 15 * current / len : remaining < len ? 15 * remaining / len : 15;
    }

    /**
     * Darkens the PLTE palette of the PNG data by level * 17 / 256
     * and rewrites the chunk CRC.
     */
    public static void darkenPalette(byte[] data, int level) {
        // Searches byte by byte for the four tag bytes; pos ends just past them, or at the array
        // end when they are absent.
        byte[] tag = {80, 76, 84, 69};
        int pos = 0;
        int matched = 0;
        int length = data.length;
        // On a mismatch the match count restarts, at one when the byte is itself the tag's first
        // letter. After a full match, pos points just past the last tag byte.
        while (pos < length) {
            if (data[pos++] == tag[matched]) {
                matched++;
            } else {
                matched = data[pos - 1] == tag[0] ? 1 : 0;
            }
            if (matched >= 4) {
                break;
            }
        }
        // With no tag, or a tag in the last bytes, data is left unchanged.
        if (pos < length) {
            // The chunk length comes from the two bytes just before the tag, the low 16 bits of
            // the big-endian length field.
            int count = (data[pos - 5] & 0xff) + ((data[pos - 6] & 0xff) << 8);
            int chunkLength = count;
            int p = pos - 1;
            // PNG chunk CRCs cover the type and the data, so the CRC starts at the tag.
            int crcStart = pos - 4;
            while (count-- > 0) {
                p++;
                // Scales each palette byte by (256 − level × 17) / 256; level 8 gives 120 / 256,
                // so 200 becomes 93.
                data[p] = (byte) ((data[p] & 0xff) * (256 - level * 17) >> 8);
            }
            int crc = (int) crc32(data, crcStart, chunkLength + 4);
            // The new CRC is stored big-endian in the four bytes after the data.
            data[++p] = (byte) (crc >> 24 & 0xff);
            data[++p] = (byte) (crc >> 16 & 0xff);
            data[++p] = (byte) (crc >> 8 & 0xff);
            data[++p] = (byte) (crc & 0xff);
        }
    }

    /**
     * Reflected CRC-32 table for polynomial 0xEDB88320; the constructor fills it before any crc32
     * call.
     */
    private static void initCrcTable() {
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1L) != 0L ? 0xedb88320L ^ c >> 1 : c >> 1;
            }
            crcTable[i] = c;
        }
    }

    public static long crc32(byte[] data, int offset, int length) {
        // The start value and final XOR are both 0xFFFFFFFF, as in standard CRC-32.
        return updateCrc(4294967295L, data, offset, length) ^ 0xffffffffL;
    }

    public static long updateCrc(long crc, byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            // The mask keeps the low 8 bits, so a negative byte still indexes 0..255.
            crc = crcTable[(int) (crc ^ data[i]) & 0xff] ^ crc >> 8;
        }
        return crc;
    }

    /** Drops queued input and marks the held key as released. */
    public final void resetInput() {
        // Flushes the queue, blocks onKey until the next paint, and clears held keys so no repeats
        // fire for them.
        firstRun = true;
        queueTail = queueHead;
        int last = queueTail == 0 ? inputQueue.length - 1 : queueTail - 1;
        inputQueue[last] = inputQueue[queueHead] & 0xff | 0x40000;
        inputFlags = 0;
    }

    private void showCanvas() {
        if (display.getCurrent() != gameView) {
            display.setCurrent(gameView);
        }
    }

    /**
     * Drops the menu images, the bottom panel and all stripe images; buildStripes and
     * buildLevelPreview create the images they own again when next called.
     */
    public void freeBuffers() {
        menuBackground = null;
        menuImage = null;
        levelPreviews[1] = null;
        for (int i = stripeImages.length - 1; i >= 0; i--) {
            stripeImages[i] = null;
            stripeImagesVertical[i] = null;
        }
    }

    // ================================================================
    // Loading screen with progress bar
    // ================================================================
    private void drawLoading(Graphics g) {
        // Draws nothing once loadAll has released the loading picture.
        if (splashImage == null) {
            return;
        }

        setClipRect(g, 0, 0, 176, 220);
        g.drawImage(splashImage, 88, 110, Graphics.VCENTER | Graphics.HCENTER);

        g.setColor(0xFFCCCC);
        // The 41 progress steps, one per refreshScreen in loadAll, fill 142 pixels from x 17 to
        // 159; step 20 draws 69.
        g.fillRect(17, 131, loadingSteps * 142 / 41, 1);

        g.setColor(0xFF4444);
        g.fillRect(17, 132, loadingSteps * 142 / 41, 1);
    }

    /**
     * Play HUD: ticks for collected items, a time bar whose level grows as time runs out, the
     * penalty flash and drain, and a flicker marker at the bar's level.
     */
    private void drawHud(Graphics g) {
        g.drawImage(cornerImage, 176 - cornerImage.getWidth(),
                220 - cornerImage.getHeight(), Graphics.LEFT | Graphics.TOP);

        // One tick per collected item
        for (int k = 5; k >= 6 - cleared; k--) {
            // Ticks fill slots from 5 downward: cleared 2 draws slots 5 and 4, 18 pixels apart.
            g.drawImage(tickImage, 176 - (tickImage.getWidth() + cornerImage.getWidth()) / 2, 220 - cornerImage.getHeight() + 3 + k * 18, 0);
        }

        // Time bar on the right side
        int barX = 176 - sideImage.getWidth();
        int barW = sideImage.getWidth();
        int barH = sideImage.getHeight() - 2;
        g.drawImage(sideImage, barX, 0, Graphics.TOP | Graphics.LEFT);

        // barY grows from the flicker height toward barH as time runs out; with barH 200, flicker
        // height 10 and half the time left, 10 + 190 / 2 = 105.
        int barY = flickerImages[0].getHeight() + (barH - flickerImages[0].getHeight()) * (timeLimit - timeLeft) / timeLimit;
        g.setClip(barX, 0, barW, barY);
        g.drawImage(wheelImage, barX + 2, 1, Graphics.LEFT | Graphics.TOP);

        // Penalty drains the time in steps
        if (damageTimer > 0) {
            // Each frame takes a quarter of the remaining penalty from timeLeft. Once the rest is
            // at most timeLimit / barH (one bar pixel's worth), the timer clears without taking
            // that rest.
            int drain = damageTimer / 4;
            timeLeft -= drain;
            // Penalty 8000 with timeLimit 60000 and barH 200 (a 300 threshold) drains 2000, 1500,
            // 1125 and so on until the rest is 300 or less.
            damageTimer -= damageTimer > timeLimit / barH ? drain : damageTimer;
            // Running out during the drain ends both the flash and the drain at 0.
            if (timeLeft < 0) {
                pauseTimer = 0;
                damageTimer = 0;
                timeLeft = 0;
            }
        }

        if (state == 4) {
            if (pauseTimer > 0) {
                // Flash the part of the bar the penalty will take
                int flashH = Math.min(barH * timePenalty / timeLimit, barH - barY);
                // When the 16-frame flash ends, the drain starts with the full penalty.
                if (--pauseTimer == 0) {
                    damageTimer = timePenalty;
                }
                // The flash shows on 2 of every 4 frames.
                if (pauseTimer % 4 < 2) {
                    g.setClip(barX, barY, barW, flashH);
                    g.drawImage(wheelImage, barX + 2, 1, Graphics.LEFT | Graphics.TOP);
                }
            } else if (timeLeft < timeLimit / 4) {
                // Low time: blink the empty part
                animFrame = (animFrame + 1) % 8;
                // Under a quarter of the time, the rest of the bar blinks on 2 of every 4 frames.
                if (animFrame % 4 < 2) {
                    g.setClip(barX, barY, barW, barH - barY);
                    g.drawImage(wheelImage, barX + 2, 1, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        g.setClip(barX, 0, barW, barH);
        // The marker cycles the six flicker images, 4 pixels above barY.
        wheelFrame = (wheelFrame + 1) % flickerImages.length;
        g.drawImage(flickerImages[wheelFrame], barX + 2, barY - 4, Graphics.LEFT | Graphics.TOP);
    }

    // ================================================================
    // Draws the reveal animation of collected items into a panel image
    // ================================================================
    private void renderLevelPreview(int idx) {
        // The four 16×16 quarters of the gem area, revealed one per frame: top-left, bottom-left,
        // bottom-right, top-right.
        int[][] dirty = {
                {0, 0, 16, 16},  {0, 16, 16, 16}, {16, 16, 16, 16}, {16, 0, 16, 16}
        };

        Graphics g = levelPreviews[idx].getGraphics();
        setClipRect(g, 0, 0, levelPreviews[idx].getWidth(), levelPreviews[idx].getHeight());

        for (int k = pointPositions.length - 1; k >= 0; k--) {
            // Uncollected (−1) and finished (0) items are skipped.
            if (itemState[k][2] <= 0)
                // Nothing left to animate
                continue;
            int gemIdx = itemState[k][3];
            // itemState[k][2] of 4, 3, 2, 1 gives frames 0 to 3.
            int frameIdx = 4 - itemState[k][2];
            int dx = itemState[k][0];
            int dy = itemState[k][1];

            // One quarter of the item per frame
            setClipRect(g, dx + dirty[frameIdx][0], dy + dirty[frameIdx][1], dirty[frameIdx][2], dirty[frameIdx][3]);
            g.drawImage(gemImages[gemIdx], dx, dy, 0);

            itemState[k][2]--;
            // The alert restarts when a reveal finishes, so the cursor becomes fully visible
            // again.
            if (itemState[k][2] == 0) {
                resetAlert();
            }
        }
    }

    // ================================================================
    // Cursor drawn with alpha depending on the alert / hurt timers
    // ================================================================
    private void drawCursor(Graphics g, int originX, int originY) {
        // The cursor is opaque while the alert runs and hidden at 0; the banner blinks it, the
        // last seven alert frames fade it, and the miss flash trades its alpha against the miss
        // overlay.
        int cursorAlpha = (alertTimer > 0) ? 15 : 0;
        int missAlpha = 0;

        if (bannerTimer > 0) {
            // With total 5 and ramp 0, len is 2, so bannerTimer % 5 = 0..4 gives fades 0, 7, 15,
            // 15, 7.
            cursorAlpha = 15 - computeFade(5, bannerTimer % 5, 0);
        } else if (alertTimer < 8 && alertTimer > 0) {
            // computeFade(8, t, -1) is 15 × t / 8: 7 gives 13, 4 gives 7, 1 gives 1.
            cursorAlpha = computeFade(8, alertTimer, -1);
        } else if (hurtTimer > 0) {
            // hurtTimer % 5 gives fades 0, 7, 15, 15, 7, so the miss overlay pulses twice over 10
            // frames while the cursor dims the opposite way.
            cursorAlpha = 15 - computeFade(5, hurtTimer % 5, 0);
            missAlpha = computeFade(5, hurtTimer % 5, 0);
        }

        // Repeating the nibble turns level 0..15 into alpha 0x00..0xFF; 7 gives 0x77.
        int cursorAlphaByte = (cursorAlpha << 4) + cursorAlpha;
        int missAlphaByte = (missAlpha << 4) + missAlpha;

        // While the miss flash runs, the alert is held at its full 66.
        if (hurtTimer > 0) {
            resetAlert();
        }

        // Cap each pixel's alpha at the computed value
        for (int k = cursorPixels.length - 1; k >= 0; k--) {
            // The loop bound comes from cursorPixels, so missPixels and both blended copies must be
            // at least as long. Each draw below reads 28 × 28 = 784 pixels.
            cursorBlend[k] = cursorAlphaByte >= ((cursorPixels[k] >> 24) & 0xFF) ? cursorPixels[k] : ((cursorPixels[k] & 0x00FFFFFF) | (cursorAlphaByte << 24));
            // A pixel keeps its own alpha when it is at or below the cap, otherwise it gets the
            // cap as alpha, so a cap of 0 hides the whole image.
            missBlend[k] = missAlphaByte >= ((missPixels[k] >> 24) & 0xFF) ? missPixels[k] : ((missPixels[k] & 0x00FFFFFF) | (missAlphaByte << 24));
        }

        // The miss overlay is drawn over the cursor at the same 28×28 spot.
        g.drawRGB(cursorBlend, 0, 28, originX, originY, 28, 28, true);
        g.drawRGB(missBlend, 0, 28, originX, originY, 28, 28, true);
    }

    /**
     * compact adds a second collection after creating and dropping an image 10 pixels larger than
     * the screen each way.
     */
    public static final void collectGarbage(boolean compact) {
        System.gc();
        Thread.yield();
        if (compact) {
            Image.createImage(186, 230);
            System.gc();
            Thread.yield();
        }
    }
}
