import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {
    public static GameCanvas canvas;
    public static Display display;
    private static Thread thread;
    public AppMidlet() {
        canvas = new GameCanvas(this);
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        thread = null;
    }

    @Override
    public final void pauseApp() {

    }

    @Override
    public final void startApp() {
        // The null check keeps a resumed MIDlet from starting a second game thread; startApp runs
        // again after every pause.
        if (thread == null) {
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            // GameCanvas must implement Runnable; its run loop drives the game.
            thread = new Thread(canvas);
            thread.start();
        }
    }

}
