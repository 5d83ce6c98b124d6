/*
 * Starts the game as a MIDlet. The first start creates the shared canvas, queues an opening menu
 * screen, shows the canvas and runs it on its own thread. Later starts and every pause only change
 * the canvas's paused flags.
 */
package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MenuScreen;
import unnamed.GameState;
import unnamed.TextRenderer;

public class FamilyGuy extends MIDlet {
	
	public static GameCanvas gameCanvas;
	
	public FamilyGuy() {
		TextRenderer.setMidlet(this);
	}
	public void startApp() {
		if(gameCanvas == null) {
			gameCanvas = new GameCanvas();
			GameState.gameScreen = new MenuScreen(true);
			gameCanvas.nextScreen = GameState.gameScreen; 
			Display.getDisplay(this).setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		}
		else {
			gameCanvas.setPausedFlags(false, true);
		}
	}

	public void pauseApp() {
		gameCanvas.setPausedFlags(true, true);
	}

	public void destroyApp(boolean unconditional) {}
}
