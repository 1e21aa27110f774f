/*
 * Checks that choosing 退出 on the title menu stops the game loop thread within five seconds and
 * sets the canvas's exit flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game.start();
        Thread loop = (Thread) Game.get("gameThread");
        Game.choose("退出");
        loop.join(5000);
        assertFalse("the game loop has ended", loop.isAlive());
        assertTrue(GameCanvas.exitRequested);
    }
}
