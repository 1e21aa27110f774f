import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void startsAtTheTitleMenuWithItsItems() throws Exception {
        Game.start();
        assertArrayEquals(new String[]{"新游戏", "声音:开", "帮助", "关于", "退出"}, Game.menu());
    }
}
