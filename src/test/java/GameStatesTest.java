/*
 * Runs the game's states end to end through Phone: playing and clearing levels, hard mode and the
 * bonus picture, back and resume, time-outs, the miss penalty, the gallery, the menu screens, New
 * game, pausing and advanceLevel. Each test starts a new Phone and exits the app afterwards if it
 * is still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameStatesTest {

    /**
     * Key codes as the canvas gets them: arrows are negative, FIRE is the '5' key, BACK is the
     * right soft key and ZERO is '0'.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, BACK = -7, ZERO = 48;

    private Phone phone;

    private GameEngine game;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        game = phone.engine;
    }

    @After
    public void stop() {
        if (phone.running()) {
            phone.run(() -> phone.app.exit());
        }
    }

    /** The flat colour of a level's picture, as its resource file holds it. */
    private static int pictureColour(int level) throws Exception {
        // Level n's resource is named n + 3, so level 0 is "/3"; its picture comes first, and its
        // top-left pixel gives the colour.
        java.io.DataInputStream in = new java.io.DataInputStream(
            GameStatesTest.class.getResourceAsStream("/" + (level + 3)));
        SpriteSet picture = new SpriteSet();
        picture.load(in);
        return Phone.pixel(picture.createImage(), 0, 0);
    }

    @Test
    public void playALevel() throws Exception {
        phone.startLevel();
        phone.key(RIGHT);
        // The zoom-in leaves the cursor at 69, and one press moves it by 1.
        assertEquals(70, game.cameraX);
        // Held, the cursor speeds up, and at the panel's edge the picture scrolls.
        phone.hold(RIGHT, 30);
        // 138 is the cursor's limit, the same one aim uses; once the cursor reaches it, further
        // moves scroll the picture.
        assertEquals(138, game.cameraX);
        assertTrue(game.scrollX > 0);

        int[][] spots = Phone.spots(0);
        phone.aim(spots[0]);
        phone.key(FIRE);
        assertEquals(1, game.cleared);
        assertTrue(game.itemState[0][2] >= 0);
        // clearLevel fires at spot 0 again, yet cleared ends at the spot count, so a second hit on
        // a found difference does not count.
        phone.clearLevel();
        assertEquals(spots.length, game.cleared);
    }

    @Test
    public void levelClearLeadsOnThenHardModeAndTheBonusPicture() throws Exception {
        phone.startLevel();
        // For the first four levels, RIGHT then FIRE on the level-clear screen starts the next
        // level: the finished level is unlocked and play (state 4) begins.
        for (int level = 0; level < 4; level++) {
            phone.clearLevel();
            phone.key(RIGHT);
            phone.key(FIRE);
            assertEquals(level, game.unlockedLevel);
            assertEquals(level + 1, game.levelIndex);
            assertEquals(4, game.state);
            phone.until("the zoom-in", () -> game.cameraX == 69);
        }
        // On the fifth level, FIRE alone opens the level menu of hard mode (state 7), with all
        // five levels unlocked.
        phone.clearLevel();
        phone.key(FIRE);
        assertEquals(7, game.state);
        assertTrue(game.hardMode);
        assertEquals(5, game.unlockedLevel);

        // The strip stands on the last level; the bonus cell is right of it.
        phone.key(RIGHT);
        // The strip needs a few frames to slide before FIRE opens the bonus picture (state 12).
        phone.frames(6);
        phone.key(FIRE);
        phone.until("the bonus picture", () -> game.state == 12);
        phone.frames(13);
        phone.key(FIRE);
        phone.until("the level menu", () -> game.state == 7);

        // After the last level, the other button leads to the main menu.
        phone.startLevel();
        phone.clearLevel();
        phone.key(RIGHT);
        phone.key(FIRE);
        assertEquals(2, game.state);
    }

    @Test
    public void backKeepsTheLevelAndPlayResumesItUntilTheTimeRunsOut() throws Exception {
        phone.startLevel();
        phone.aim(Phone.spots(0)[0]);
        phone.key(FIRE);
        int left = game.timeLeft;
        // BACK during play leads to the level menu, and FIRE resumes with the find and the time
        // kept; less than 2000 is lost in between.
        phone.key(BACK);
        assertEquals(5, game.state);
        phone.key(FIRE);
        assertEquals(4, game.state);
        assertEquals(1, game.cleared);
        assertTrue(game.itemState[0][2] >= 0);
        assertTrue(game.timeLeft <= left && game.timeLeft > left - 2000);

        // Forcing the time to 1 makes it run out; the level menu follows, and FIRE then starts the
        // level again with nothing found and more time than before.
        phone.run(() -> game.timeLeft = 1);
        phone.until("the time to run out", () -> game.state == 5);
        assertEquals(0, game.timeLeft);
        phone.key(FIRE);
        assertEquals(4, game.state);
        assertEquals(0, game.cleared);
        assertEquals(-1, game.itemState[0][2]);
        assertTrue(game.timeLeft > left);
    }

    @Test
    public void aMissCostsTimeOnlyWhileTheAlertRuns() throws Exception {
        phone.startLevel();
        // Nothing differs at the picture's centre.
        phone.aim(new int[] {105, 65});
        phone.frames(80);
        int before = game.timeLeft;
        phone.key(FIRE);
        phone.frames(30);
        // The first miss costs less than 1000 over 30 frames.
        assertTrue(game.timeLeft > before - 1000);

        // The first miss restarted the alert, so this one flashes the bar, then drains the penalty.
        before = game.timeLeft;
        phone.key(FIRE);
        phone.frames(5);
        // Five frames after the second miss less than 1000 is gone; 40 frames later between 4000
        // and 6000 has gone.
        assertTrue(game.timeLeft > before - 1000);
        phone.frames(40);
        assertTrue(game.timeLeft < before - 4000);
        assertTrue(game.timeLeft > before - 6000);
    }

    @Test
    public void theGalleryOpensOnFinishedLevelsOnly() throws Exception {
        // With nothing finished yet, DOWN and FIRE stay on the level menu (state 5).
        phone.menu(0);
        phone.key(DOWN);
        phone.key(FIRE);
        assertEquals(5, game.state);

        phone.key(UP);
        phone.key(FIRE);
        phone.until("the zoom-in", () -> game.cameraX == 69);
        phone.clearLevel();
        phone.key(RIGHT);
        phone.key(FIRE);
        phone.until("the zoom-in", () -> game.cameraX == 69);
        phone.clearLevel();
        // Back to the level menu, the strip on the level just finished
        phone.key(FIRE);
        assertEquals(5, game.state);
        // With two levels finished, FIRE on the level menu opens the gallery (state 11).
        phone.key(FIRE);
        assertEquals(11, game.state);
        phone.frames(14);
        // (88, 110) is the centre of the 176×220 screen; it shows level 1's picture first, then
        // level 0's after LEFT.
        assertEquals(pictureColour(1), phone.pixel(88, 110));
        phone.key(LEFT);
        phone.frames(6);
        assertEquals(pictureColour(0), phone.pixel(88, 110));
        phone.key(FIRE);
        phone.until("the level menu", () -> game.state == 5);
    }

    @Test
    public void aboutHelpAndSound() {
        // Entry 4 is About (state 9); FIRE returns to the main menu.
        phone.menu(4);
        assertEquals(9, game.state);
        phone.key(FIRE);
        assertEquals(2, game.state);

        // Entry 3 is Help; its Back command returns to the main menu.
        phone.command(3, phone.app.backCommand);
        assertEquals(2, game.state);

        // '0' on the canvas turns the music off; the Sound screen shows it.
        phone.menu(4);
        phone.key(ZERO);
        phone.menu(2);
        // screenPending going false shows that showScreen has put the prepared form on the
        // display.
        phone.until("the sound screen", () -> phone.current() instanceof Form && !phone.app.screenPending);
        phone.until("music shown off", () -> phone.app.musicChoice.getSelectedIndex() == 1);
        // The Back command runs while engine.state is 10, so the choices are saved: music is now
        // On, and sound stays Off as its choice was preset from soundOn.
        phone.run(() -> {
            phone.app.musicChoice.setSelectedIndex(0, true);
            phone.app.commandAction(phone.app.backCommand, phone.current());
        });
        assertTrue(phone.app.musicOn);
        assertFalse(phone.app.soundOn);
        assertEquals(2, game.state);
    }

    @Test
    public void newGameStartsAgainAndExitQuits() throws Exception {
        phone.startLevel();
        phone.clearLevel();
        phone.key(RIGHT);
        phone.key(FIRE);
        // After level 0 is cleared and the next one started, level 0 is unlocked.
        assertEquals(0, game.unlockedLevel);

        // No returns to the main menu and keeps levelIndex at 1.
        phone.command(1, phone.app.noCommand);
        assertEquals(2, game.state);
        assertEquals(1, game.levelIndex);

        // Yes resets progress and opens the level menu at level 0, with nothing unlocked (-1).
        phone.command(1, phone.app.yesCommand);
        assertEquals(5, game.state);
        assertEquals(0, game.levelIndex);
        assertEquals(-1, game.unlockedLevel);

        // Entry 5 maps to -1, which exits.
        phone.menu(5);
        assertFalse(phone.running());
    }

    @Test
    public void pausingDuringPlayReturnsToTheLevelMenu() {
        phone.startLevel();
        // Pausing goes through MicroEmulator's MIDlet access, on the event thread.
        phone.run(() -> MIDletBridge.getMIDletAccess(phone.app).pauseApp());
        assertEquals(5, game.state);
        phone.run(() -> {
            try {
                // A second startApp returns at once because the engine exists, so the state and
                // the engine object stay the same.
                MIDletBridge.getMIDletAccess(phone.app).startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(5, game.state);
        assertTrue(game == phone.app.engine);
    }

    /**
     * Calls advanceLevel directly on the event thread.
     */
    @Test
    public void advanceLevelUnlocksTheNextLevelAndHardModeAfterTheLast() throws Exception {
        phone.run(() -> {
            try {
                game.advanceLevel();
                assertEquals(0, game.unlockedLevel);
                assertEquals(1, game.levelIndex);
                assertFalse(game.hardMode);
                // Replaying an earlier level unlocks nothing new.
                game.levelIndex = 0;
                // levelIndex 0 is at or below the unlocked level, so nothing new is unlocked.
                game.advanceLevel();
                assertEquals(0, game.unlockedLevel);
                game.levelIndex = 4;
                // Finishing level 4, the last, unlocks 5, turns on hard mode, keeps levelIndex at
                // 4 and goes to the main menu.
                game.advanceLevel();
                assertEquals(5, game.unlockedLevel);
                assertTrue(game.hardMode);
                assertEquals(4, game.levelIndex);
                assertEquals(2, game.state);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
