import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * A mobile game where a grid of tiles (a shuffled image) can be shifted
 * around to arrange the tiles in a fashion such that an image is visible.
 *
 */
public class ImageShuffle extends MIDlet implements CommandListener
{
    /**
     * The display is got in the constructor and the canvas on the first startApp.
     */
    private Display display;
    private PuzzleCanvas canvas;
    static final Command  exitCommand = new Command("Exit", Command.STOP, 1);
	
    public ImageShuffle()
    {
	display = Display.getDisplay(this);
    }
	
    public void startApp()
    {
	// Only the first start builds the canvas, so resuming after a pause keeps the puzzle.
	if(canvas==null)
	    {
		canvas = new PuzzleCanvas(this);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
	    }
	display.setCurrent(canvas);
    }   


    public void destroyApp(boolean unconditional){}
    
    public void pauseApp(){}

    public void commandAction(Command c, Displayable s)
    {
	if(c==exitCommand)
	    {
		// destroyApp is empty, so this only keeps the lifecycle order before notifyDestroyed.
		destroyApp(false);
		notifyDestroyed();
	    }

    }
}
