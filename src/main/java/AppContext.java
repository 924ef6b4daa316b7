import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppContext extends MIDlet {
    public static cGame s_oGame;
    public static Display s_oDisplay;
    private static Thread thread;
    public AppContext() {
        s_oGame = new cGame(this);
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        thread = null;
    }

    @Override
    public final void pauseApp() {
        // The host hides the game when it pauses the MIDlet; the canvas pauses play and shows its alert.
        s_oGame.hideNotify();
    }

    @Override
    public final void startApp() {
        // The null check keeps a resumed MIDlet from starting a second game thread; startApp runs
        // again after every pause.
        if (thread == null) {
            s_oDisplay = Display.getDisplay(this);
            s_oDisplay.setCurrent(s_oGame);
            // cGame implements Runnable; its run loop drives the game.
            thread = new Thread(s_oGame);
            thread.start();
        }
    }

}
