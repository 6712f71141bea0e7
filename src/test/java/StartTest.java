import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsThenPlaysSplashAndTitleAndAKeyReachesTheMainMenu() throws Exception {
        // The game is at the splash once loadAll has read every resource file.
        Phone phone = new Phone();
        assertTrue(phone.current() instanceof GameView);
        assertEquals(0, phone.engine.state);
        // The phone's own timer paints the splash until the title follows.
        long end = System.currentTimeMillis() + 20000;
        while (phone.engine.state == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, phone.engine.state);
        phone.key(53);
        assertEquals(2, phone.engine.state);
        phone.until("the main menu", () -> phone.current() instanceof List);
        assertEquals(6, ((List) phone.current()).size());
    }
}
