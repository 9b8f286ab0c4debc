import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTO2007 extends MIDlet {

    // ==================== Static Fields ====================

    /** Singleton instance of the MIDlet */
    public static GloftTO2007 instance;

    /** The main game canvas */
    public static GameCanvas gameCanvas;

    // ==================== MIDlet Lifecycle Methods ====================

    /**
     * Constructor - Creates the singleton instance and initializes the game canvas
     */
    public GloftTO2007() {
        // The static instance lets exitGame reach the MIDlet without a reference being passed in.
        instance = this;
        gameCanvas = new GameCanvas();
    }

    /**
     * Called when the application starts
     */
    public void startApp() {
        // startApp runs again after a pause. The canvas is set only when it is not already shown:
        // setting it again queues a hideNotify for it after its showNotify, which suspends the game.
        Display display = Display.getDisplay(this);
        if (display.getCurrent() != gameCanvas) display.setCurrent(gameCanvas);
    }

    /**
     * Called when the application is paused
     */
    public void pauseApp() {
        notifyPaused();
    }

    /**
     * Called when the application is being destroyed/closed
     * 
     * @param unconditional true if the MIDlet must be destroyed, false if optional
     */
    public void destroyApp(boolean unconditional) {
        // Stop the game loop
        GameCanvas.running = false;

        // Clean up resources
        Display.getDisplay(this).setCurrent(null);

        // The game loop flag and display are cleared first, so the canvas stops before the
        // platform is told the MIDlet is gone.
        notifyDestroyed();

        // Clear static references
        instance = null;
        // Static references are cleared last. After this, instance is null, so exitGame must not
        // be called again.
        gameCanvas = null;
    }

    /**
     * Exits the game properly and destroys the MIDlet
     */
    public static void exitGame() {
        // Stop the game loop
        GameCanvas.running = false;

        // Notify the MIDlet that it's being destroyed
        instance.notifyDestroyed();

        // Properly clean up and exit
        instance.destroyApp(true);
    }
}
