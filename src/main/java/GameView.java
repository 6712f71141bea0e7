/*
 * A full-screen canvas that passes each paint to its Drawable's render, and each key press or
 * release to onKey, with type 0x10000 for a press and 0x40000 for a release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen 176×220 canvas. Paints and keys go to the Drawable.
 */
public class GameView extends Canvas {

    private Drawable drawable;

    public GameView(Drawable drawable) {
        this.drawable = drawable;
        setFullScreenMode(true);
    }

    protected void paint(Graphics graphics) {
        drawable.render(graphics);
    }

    protected void keyPressed(int keyCode) {
        drawable.onKey(keyCode, 0x10000);
    }

    protected void keyReleased(int keyCode) {
        drawable.onKey(keyCode, 0x40000);
    }
}
