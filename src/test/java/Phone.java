import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as the phone runs it, and drives it: frames
 * and keys run on the phone's event thread, as its own paints and key presses do.
 */
class Phone {

    App app;
    GameEngine engine;
    GameView view;
    private Image screen;

    Phone() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "App"});
        long end = System.currentTimeMillis() + 20000;
        while (view == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            if (MIDletBridge.getCurrentMIDlet() instanceof App) {
                app = (App) MIDletBridge.getCurrentMIDlet();
                engine = app.engine;
                if (engine != null && engine.state == 0) {
                    view = (GameView) Display.getDisplay(app).getCurrent();
                }
            }
        }
        if (view == null) {
            throw new AssertionError("the game did not start");
        }
        screen = Image.createImage(176, 220);
    }

    Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    /** Picks an entry of the main menu, as its select key does. */
    void menu(int item) {
        setState(2);
        until("the main menu", () -> current() instanceof List);
        run(() -> {
            List list = (List) current();
            list.setSelectedIndex(item, true);
            app.commandAction(List.SELECT_COMMAND, list);
        });
    }

    /** Opens a screen from the main menu and gives it a command. */
    void command(int item, Command command) {
        menu(item);
        until("the screen", () -> current() instanceof Form);
        run(() -> app.commandAction(command, current()));
    }

    /** Play from the main menu, then fire on the level menu; returns once the zoom-in is over. */
    void startLevel() {
        menu(0);
        key(53);
        until("the zoom-in", () -> engine.state == 4 && engine.cameraX == 69);
    }

    /** Moves the cursor onto the difference at spot, its top-left in the picture. */
    void aim(int[] spot) {
        run(() -> {
            engine.cameraX = Math.min(spot[0] + 1, 138);
            engine.scrollX = spot[0] + 1 - engine.cameraX;
            engine.cameraY = Math.min(spot[1] + 1, 81);
            engine.scrollY = spot[1] + 1 - engine.cameraY;
        });
    }

    /** Finds every difference of the current level and waits for the level-clear screen. */
    void clearLevel() throws IOException {
        int[][] spots = spots(engine.levelIndex);
        for (int k = 0; k < spots.length; k++) {
            aim(spots[k]);
            key(53);
        }
        until("the level-clear screen", () -> engine.state == 8);
        // A key during the slide-in only ends it.
        frames(10);
    }

    /** The differences of a level as its resource file holds them. */
    static int[][] spots(int level) throws IOException {
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/" + (level + 3)));
        // the picture, a short, the offsets and three ints
        in.skipBytes(in.readShort() + 16);
        int[][] spots = new int[in.readByte()][2];
        for (int k = 0; k < spots.length; k++) {
            spots[k][0] = in.readUnsignedByte();
            spots[k][1] = in.readUnsignedByte();
        }
        return spots;
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == app;
    }

    /** Runs r on the event thread and waits for it. */
    void run(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        Display.getDisplay(app).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** The screen as the last frame left it. */
    int pixel(int x, int y) {
        return pixel(screen, x, y);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Paints one frame, as the canvas does. */
    void frame() {
        run(() -> view.paint(screen.getGraphics()));
    }

    void frames(int n) {
        while (n-- > 0) {
            frame();
        }
    }

    /** A press and a release between two frames. */
    void key(int code) {
        frame();
        run(() -> {
            view.keyPressed(code);
            view.keyReleased(code);
        });
        frame();
    }

    /** Holds a key down for n frames. */
    void hold(int code, int n) {
        frame();
        run(() -> view.keyPressed(code));
        frames(n);
        run(() -> view.keyReleased(code));
        frame();
    }

    /** Paints frames until the condition holds. */
    void until(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frame();
            Thread.yield();
        }
    }

    /** Calls App.setState on the event thread, as the game does. */
    void setState(int n) {
        run(() -> {
            try {
                app.setState(n);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
