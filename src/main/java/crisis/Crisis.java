/*
 * Entry point of the MIDlet. The constructor keeps the instance in a static so getInstance can
 * return it. startApp builds the GameScreen, loads its assets and starts its thread, then makes
 * the screen current on every start or resume.
 */
package crisis;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Crisis extends MIDlet {
    private GameScreen screen;
    private static Crisis instance;
    
    public Crisis() {
        instance = this;
    }
    
    protected final void startApp() throws MIDletStateChangeException {
        // The null check keeps a resume after pauseApp from building a second screen and starting
        // a second thread.
        if( null == screen ) {
            screen = new GameScreen();
            screen.loadAssets();
            screen.startThread();
        }
        
        Display.getDisplay(this).setCurrent(screen);
    }
    
    protected final void pauseApp() {}
    
    protected final void destroyApp( boolean unconditional ) throws MIDletStateChangeException {}
    
    public static final Crisis getInstance() {
        return instance;
    }
}
