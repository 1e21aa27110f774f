import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static GameCanvas canvas;
    // the help and about Forms hand their 返回 to the canvas
    public static CommandListener commandListener;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            commandListener = canvas;
            Display.getDisplay(this).setCurrent(canvas);
            GameCanvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }

    // a new mode starts without the key still held for the old one
    public final void resetInput() {
        canvas.keyReleased(0);
    }
}
