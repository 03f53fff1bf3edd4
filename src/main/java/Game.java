import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet class for the game application.
 * This is the entry point of the game, extending MIDlet to create
 * a mobile application that manages the game lifecycle.
 */
public class Game extends MIDlet {
    // A single screen to display
    GameScreen screen = new GameScreen(this);

    /**
     * Start the program
     */
    protected void startApp() throws MIDletStateChangeException {
        // Display the current screen
        Display.getDisplay(this).setCurrent(screen);
    }

    /**
     * Pause the program
     */
    protected void pauseApp() {
    }

    /**
     * Destroy the program
     * @param unconditional Whether the MIDlet must clean up unconditionally
     */
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Quit the game
     */
    public void quit() {
        // Clearing the field lets the screen be collected before the MIDlet ends.
        screen = null;
        // The platform does not call destroyApp after notifyDestroyed, so any cleanup has to run
        // here first.
        destroyApp(false);
        notifyDestroyed();
    }
}
