/*
 * MIDlet entry point that builds the GameScreen, gives it a back reference, and passes the
 * lifecycle callbacks on to the game. exit() stops the game before telling the platform the MIDlet
 * has ended.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {
	public Display display;
	public GameScreen game;
	
	public Startup() {
		try {
			game = new GameScreen();
			game.startup = this;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
	
    public final void startApp() {
		display=Display.getDisplay(this);
		display.setCurrent(game);
		// The canvas is initialised after it becomes the current display.
		game.initCanvas();
    }
    
    public final void destroyApp(boolean unconditional) {
    	game.stopGame();
    }
    
    protected final void pauseApp() {
    	game.pauseGame();
    }
    
    public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
