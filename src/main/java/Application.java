import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the DCDots canvas and passes the life cycle on to it. */
public class Application extends MIDlet {

    private static Application instance;

    public boolean exitRequested;

    private DCDots canvas;

    public Application() {
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new DCDots();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.resume();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    /** Ends the program after saving; the frame loop calls it once exitRequested is set. */
    final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
