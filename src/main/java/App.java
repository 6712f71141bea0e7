/*
 * The game's MIDlet: on its first start it builds the GameEngine and runs it on a Timer, and
 * setState maps numbered states to engine entry calls or to LCDUI screens. Form and List screens
 * are not shown at once: prepareScreen stores them, sets engine.state and raises screenPending,
 * and showScreen later makes the stored screen current. commandAction turns List selections, Yes
 * and every other command into new states. Leaving the Sound screen copies its choices into
 * musicOn, soundOn and volume.
 */
import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. It starts the engine, owns the menu screens and joins the game's states.
 */
public class App extends MIDlet implements CommandListener {

    /**
     * Kept index for index with menuStates, which commandAction uses to turn the selected row into
     * a state; "Help" at index 3 leads to state 3.
     */
    private static final String[] menuItems = {
        "Play", "New game", "Sound", "Help", "About", "Exit"
    };

    /** The state each main menu entry leads to; Exit has none. */
    private static final int[] menuStates = {
        5, 14, 10, 3, 9, -1
    };

    /**
     * Index 0 means on, so commandAction reads a choice as on when getSelectedIndex() is 0.
     */
    private static final String[] onOff = {
        "On", "Off"
    };

    private static final String helpText =
        "Find the differences between the two pictures.\n"
        + "Arrows or 2/4/6/8: move\n"
        + "5 or left soft key: fire\n"
        + "Right soft key: back\n"
        + "*: level strip\n"
        + "0: sound on/off\n"
        + "#: quit";

    /** Set when a screen is prepared; the engine's timer shows it. */
    public boolean screenPending;

    /** Music: index 0 is on, 1 is off. */
    public ChoiceGroup musicChoice;

    public boolean musicOn = true;

    public boolean soundOn = true;

    /** Volume 0..10 */
    public int volume = 10;

    /**
     * Null until the first startApp; startApp checks it to tell a first start from a resume.
     */
    GameEngine engine;

    /**
     * commandAction does not test for backCommand or noCommand: any command that is not a List
     * select or Yes returns to the main menu.
     */
    Command backCommand = new Command("Back", Command.BACK, 1);

    Command yesCommand = new Command("Yes", Command.OK, 1);

    Command noCommand = new Command("No", Command.BACK, 1);

    /**
     * Only set once startup succeeds, so destroyApp checks it for null.
     */
    private Timer timer;

    private Displayable screen;

    private ChoiceGroup soundChoice;

    private Gauge volumeGauge;

    /**
     * Loads progress and level data, shows state 0, then starts the frame timer; a failure in any
     * setup step becomes a MIDletStateChangeException and no timer is started.
     */
    protected void startApp() throws MIDletStateChangeException {
        // A later start, after a pause, leaves the game as it is.
        if (engine != null) {
            return;
        }
        try {
            engine = new GameEngine(Display.getDisplay(this), this);
            engine.resetProgress();
            engine.loadLevelData();
            engine.resetLevelState();
            setState(0);
        } catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }
        // The timer starts only after setup succeeds, so the engine never gets a frame before
        // state 0 is set.
        timer = new Timer();
        // 66 ms a frame is about 15 frames a second.
        timer.schedule(engine, 0, 66);
    }

    /**
     * The tests show that a pause during play leaves the engine in the level menu, state 5.
     */
    protected void pauseApp() {
        engine.onPause();
    }

    /**
     * Cancels the frame timer before stopping sound, so no later frame can start sound again.
     */
    protected void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.cancel();
        }
        SoundManager.stop();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Shows the prepared screen. */
    public void showScreen() {
        Display.getDisplay(this).setCurrent(screen);
        screenPending = false;
    }

    /**
     * Changes state: engine states call an engine entry method, and screen states build a screen
     * for prepareScreen.
     */
    public void setState(int n) throws Exception {
        engine.resetInput();
        // Leaving the level-clear screen moves on to the next level.
        if (engine.state == 8) {
            engine.advanceLevel();
        }
        switch (n) {
            case 0:
                engine.startGame();
                break;
            case 1:
                engine.startCredits();
                break;
            case 2:
                // An IMPLICIT List sends List.SELECT_COMMAND when a row is picked, which
                // commandAction handles.
                prepareScreen(n, new List("Menu", List.IMPLICIT, menuItems, null));
                break;
            case 3: {
                Form form = new Form("Help");
                form.append(helpText);
                form.addCommand(backCommand);
                prepareScreen(n, form);
                break;
            }
            // State 4 reloads the level data and resets the level, then falls through to state 6;
            // both then release images and restart the level.
            case 4:
                // A fresh start of the current level
                engine.loadLevelData();
                engine.resetLevelState();
                // falls through
            case 6:
                // Resume keeps the time and the found differences.
                engine.releaseImages();
                engine.restartLevel();
                break;
            case 5:
                engine.enterLevel(false);
                break;
            case 7:
                engine.enterLevel(true);
                break;
            case 8:
                engine.enterLevelClear();
                break;
            case 9:
                engine.enterAbout();
                break;
            case 10: {
                // New groups are built each time the screen opens; the sound choice starts from
                // soundOn and the gauge from volume, with a maximum of 10.
                musicChoice = new ChoiceGroup("Music", Choice.EXCLUSIVE, onOff, null);
                soundChoice = new ChoiceGroup("Sound", Choice.EXCLUSIVE, onOff, null);
                soundChoice.setSelectedIndex(soundOn ? 0 : 1, true);
                volumeGauge = new Gauge("Volume", true, 10, volume);
                Form form = new Form("Sound");
                form.append(musicChoice);
                form.append(soundChoice);
                form.append(volumeGauge);
                form.addCommand(backCommand);
                prepareScreen(n, form);
                break;
            }
            case 11:
                engine.enterGallery();
                break;
            case 12:
                engine.enterBonus();
                break;
            case 14: {
                Form form = new Form("New game");
                form.append("Start again from level 1?");
                form.addCommand(yesCommand);
                form.addCommand(noCommand);
                prepareScreen(n, form);
                break;
            }
            // A number with no case, such as 13, leaves both the screen and engine.state as they
            // were.
            default:
                break;
        }
    }

    /**
     * Registers this MIDlet as the listener, so the screen's commands reach commandAction.
     */
    private void prepareScreen(int n, Displayable displayable) {
        displayable.setCommandListener(this);
        engine.state = n;
        screen = displayable;
        screenPending = true;
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            if (command == List.SELECT_COMMAND) {
                // For example, "Exit" at index 5 maps to -1, which exits instead of changing
                // state.
                int n = menuStates[((List) displayable).getSelectedIndex()];
                if (n < 0) {
                    exit();
                } else {
                    setState(n);
                }
            } else if (command == yesCommand) {
                // Repeats startApp's reset sequence, but goes to the level menu (state 5) instead
                // of state 0.
                engine.freeBuffers();
                engine.resetProgress();
                engine.loadLevelData();
                engine.resetLevelState();
                setState(5);
            } else {
                // engine.state is still 10 here because setState(2) comes after, so this runs only
                // when leaving the Sound screen.
                if (engine.state == 10) {
                    musicOn = musicChoice.getSelectedIndex() == 0;
                    soundOn = soundChoice.getSelectedIndex() == 0;
                    volume = volumeGauge.getValue();
                    // The old sound is stopped first, then sound 0 is started again only if music
                    // is now on.
                    engine.stopSound();
                    if (musicOn) {
                        engine.playSound(0);
                    }
                }
                setState(2);
            }
        } catch (Exception e) {
            // Any failure while handling a command ends the MIDlet.
            exit();
        }
    }
}
