import javax.microedition.lcdui.Graphics;

/**
 * What GameView draws and feeds with keys.
 */
public interface Drawable {

    /** Draws one frame. */
    void render(Graphics graphics);

    /**
     * Takes a key event.
     *
     * @param keyCode key code from the canvas
     * @param type    event type (0x10000 press, 0x40000 release)
     */
    void onKey(int keyCode, int type);
}
