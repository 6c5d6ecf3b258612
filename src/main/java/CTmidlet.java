/*
 * Creates one RaceCanvas, runs its loop on a separate thread, forwards resume and pause to
 * RaceCanvas.instance, and reports destruction once that loop returns.
 */
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet implements Runnable
{
	/* Instance Game */
    static RaceCanvas game;
    static CTmidlet midlet;
    
    
    public CTmidlet(){
		// Only the first instance starts a game; any later one returns early.
		if(midlet != null)
			return; 
        else
			midlet = this;
		
        game = new RaceCanvas(midlet);
        if(game != null && RaceCanvas.instance != null)
        {
			Thread runner = new Thread(midlet);
			runner.start();
        }	
    }
    
	public final void startApp() {
		if(game == null)
			return;

    	RaceCanvas.instance.showNotify();
    }
    
    public final void pauseApp(){
		if(game == null)
			return;

		RaceCanvas.instance.hideNotify();
	}
                
    public final void destroyApp(boolean unconditional) 
    {
		if(game == null)
			return;

		RaceCanvas.instance.quit = true;
	}

    public final void run() {
        game.run();
        
        // Clearing game makes the lifecycle methods above do nothing from here on.
        game = null;
        
        System.gc();
        
        midlet = null;
        
        System.gc();
        
        notifyDestroyed();
    }  
}
