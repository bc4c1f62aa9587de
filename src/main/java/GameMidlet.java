/*
 * Starts the game when the MIDlet is constructed: it builds the canvas, runs it on its own thread
 * and shows it. startApp then gates the launch on a one-time trial billing check, and destroyApp
 * stops the game.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
	/**
	 * Static, so the billing check runs only on the first startApp; calls after a pauseApp skip
	 * it.
	 */
	private static boolean isMasTrialStarted = false;
	public static Thread gameThread;
	public static MainCanvas gameCanvas;
	
	public GameMidlet() 
	{
		gameCanvas = new MainCanvas(this);
		gameThread = new Thread(gameCanvas);
		// The game thread is already running when startApp performs the billing check.
		gameThread.start();
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	protected void startApp() throws MIDletStateChangeException 
	{
		// The trial billing check runs once; a failed check ends the MIDlet.
		if(!isMasTrialStarted)
		{
			if(!TrialOnLaunches.checkOnLaunchesBilling(this))
			{
				notifyDestroyed();
				return;
			}
			
			isMasTrialStarted = true;
		}
		
		printStartApp();
	}

	public final void exit() 
	{
		// notifyDestroyed does not call destroyApp, so exit calls it first to stop the game.
		destroyApp(true);
		notifyDestroyed();
	}

	public final void destroyApp(boolean anUnconditional) 
	{
		System.out.println("MIDlet.destroyApp():" + anUnconditional);
		MainCanvas.stopGame();
	}
	
	public final void pauseApp() {
		System.out.println("MIDlet.pauseApp()");
	}

	public final void printStartApp() {
		System.out.println("MIDlet.startApp()");
	}
}
