/*
 * Drives the ImageShuffle MIDlet inside MicroEmulator's headless host and checks its puzzle canvas
 * as a user would meet it. Before each test, start launches the MIDlet and waits for its canvas.
 * Tests then send game actions through press and read private state by reflection through get,
 * tiles, grid and cursor. arrange replaces the random deal with a known one, so that key sequences
 * have fixed outcomes. Other tests cover shuffle solvability, painted colours, pause and resume,
 * and the Exit command.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import static org.junit.Assert.*;

//Plays the game in MicroEmulator's headless host, pressing keys as a user does
public class ImageShuffleTest
{
    private ImageShuffle midlet;
    private PuzzleCanvas canvas;

    @Before
    public void start() throws Exception
    {
	Headless.main(new String[]{"--usesystemclassloader", "ImageShuffle"});
	midlet = (ImageShuffle)MIDletBridge.getCurrentMIDlet();
	// Polls every 20 ms for up to 250 tries, about five seconds, because the canvas becomes
	// current some time after main returns. If it never does, canvas stays null.
	for(int i=0; i<250 && canvas==null; i++)
	    {
		Thread.sleep(20);
		canvas = (PuzzleCanvas)Display.getDisplay(midlet).getCurrent();
	    }
    }

    private Object get(Object o, String name) throws Exception
    {
	// getDeclaredField looks only at the object's own class, so the field must be declared in that
	// class itself, not inherited.
	Field f = o.getClass().getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    private Tile[][] tiles(PuzzleCanvas c) throws Exception
    {
	// The array is indexed column first, as tiles[x][y].
	return (Tile[][])get(c, "tiles");
    }

    //The piece indices row by row, the hole as -1
    private int[] grid(PuzzleCanvas c) throws Exception
    {
	int[] g = new int[16];
	for(int y=0; y<4; y++)
	    for(int x=0; x<4; x++)
		g[y*4+x] = tiles(c)[x][y].isEmpty() ? -1 : tiles(c)[x][y].getIndex();
	return g;
    }

    private void press(int... actions)
    {
	// Each game action is mapped to the canvas's key code and passed to keyPressed directly, in
	// the given order.
	for(int a : actions)
	    canvas.keyPressed(canvas.getKeyCode(a));
    }

    //Cursor (cX, cY), checked against the one tile that carries the cursor
    private String cursor() throws Exception
    {
	String at = "none";
	for(int y=0; y<4; y++)
	    for(int x=0; x<4; x++)
		if(tiles(canvas)[x][y].isCursor())
		    {
			// A second tile carrying the cursor fails here.
			assertEquals("none", at);
			at = x+","+y;
		    }
	if(!at.equals("none"))
	    assertEquals(at, get(canvas, "cX")+","+get(canvas, "cY"));
	return at;
    }

    //Lay the pieces in order, the hole at the bottom right and the cursor on the top-left cell
    private void arrange() throws Exception
    {
	Tile[][] t = tiles(canvas);
	Tile[] all = new Tile[16];
	for(int x=0; x<4; x++)
	    for(int y=0; y<4; y++)
		{
		    t[x][y].setCursor(false);
		    // Tiles are filed by their own index, the hole's included, so index i lands at column
		    // i%4, row i/4; index 6, for example, goes to 2,1. Only the tile flags are reset; cX
		    // and cY keep their values, so this relies on the cursor still being at 0,0.
		    all[t[x][y].getIndex()] = t[x][y];
		}
	for(int i=0; i<16; i++)
	    t[i%4][i/4] = all[i];
	t[0][0].setCursor(true);
    }

    @Test
    public void startShowsShuffledGridWithExit() throws Exception
    {
	//Each piece once, the hole, -1, standing for piece 15
	boolean[] seen = new boolean[16];
	int holes = 0;
	for(int v : grid(canvas))
	    {
		// -1&15 is 15, so the hole marks slot 15. With exactly one hole, sixteen true flags mean
		// each piece appears once.
		seen[v&15] = true;
		if(v == -1)
		    holes++;
	    }
	assertEquals(1, holes);
	for(boolean s : seen)
	    assertTrue(s);
	assertEquals("0,0", cursor());
	assertNotNull(exit());
    }

    @Test
    public void arrowsMoveCursorAndStopAtEdges() throws Exception
    {
	// Up and left from 0,0 are blocked, and four rights from column 0 stop at column 3.
	press(Canvas.UP, Canvas.LEFT);
	assertEquals("0,0", cursor());
	press(Canvas.RIGHT);
	assertEquals("1,0", cursor());
	press(Canvas.DOWN);
	assertEquals("1,1", cursor());
	press(Canvas.LEFT, Canvas.UP);
	assertEquals("0,0", cursor());
	press(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
	assertEquals("3,3", cursor());
    }

    @Test
    public void fireSlidesIntoHoleOnly() throws Exception
    {
	arrange();
	// The cursor reaches 3,2, which holds piece 11 above the hole at 3,3. Fire drops the piece
	// down, and the cursor follows it.
	press(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
	int[] g = grid(canvas);
	assertEquals(-1, g[11]);
	assertEquals(11, g[15]);
	assertEquals("3,3", cursor());
	// 2,3 is diagonal to the hole, now at 3,2, so fire changes nothing.
	press(Canvas.LEFT, Canvas.FIRE);
	assertArrayEquals(g, grid(canvas));
	assertEquals("2,3", cursor());
	assertFalse((Boolean)get(canvas, "solved"));
    }

    @Test
    public void solvingFillsHoleAndLocks() throws Exception
    {
	arrange();
	// The second fire slides piece 11 back up from 3,3 to 3,2, which restores the order.
	press(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
	assertTrue((Boolean)get(canvas, "solved"));
	int[] g = grid(canvas);
	for(int i=0; i<16; i++)
	    assertEquals(i, g[i]);
	assertEquals("none", cursor());
	// Once the puzzle is solved, moves, fire and GAME_C are all ignored, so the cursor fields stay
	// at 3,2 and preview stays off.
	press(Canvas.LEFT, Canvas.UP, Canvas.FIRE, Canvas.GAME_C);
	assertArrayEquals(g, grid(canvas));
	assertEquals("3,2", get(canvas, "cX")+","+get(canvas, "cY"));
	assertFalse((Boolean)get(canvas, "preview"));
    }

    @Test
    public void everyDealIsSolvable() throws Exception
    {
	for(int n=0; n<200; n++)
	    {
		int[] g = grid(new PuzzleCanvas(midlet));
		int odd = 0;
		for(int a=0; a<16; a++)
		    {
			// Adds the hole's distance from the bottom right, (3-x)+(3-y). A deal passes when this
			// plus the inversion count is even; the solved layout gives 0+0.
			if(g[a] == -1)
			    odd += 6-a%4-a/4;
			//The hole, -1, counts as piece 15
			for(int b=a+1; b<16; b++)
			    if((g[a]&15) > (g[b]&15))
				odd++;
		    }
		assertEquals(0, odd%2);
	    }
    }

    //The colour painted at the middle of the hole's cell
    private int holeColour() throws Exception
    {
	Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
	canvas.paint(img.getGraphics());
	int[] rgb = new int[1];
	int[] g = grid(canvas);
	int h = 0;
	while(g[h] != -1)
	    h++;
	// Samples the cell centre, assuming a 4-pixel margin and 30-pixel cells; for h=15 that is
	// pixel 109,109. The mask drops alpha.
	img.getRGB(rgb, 0, 1, 4+(h%4)*30+15, 4+(h/4)*30+15, 1, 1);
	return rgb[0] & 0xffffff;
    }

    @Test
    public void gameCTogglesPreview() throws Exception
    {
	// The hole is painted black normally and grey while preview is on.
	assertEquals(0, holeColour());
	press(Canvas.GAME_C);
	assertEquals(0x808080, holeColour());
	press(Canvas.GAME_C);
	assertEquals(0, holeColour());
    }

    @Test
    public void resumeKeepsGame() throws Exception
    {
	press(Canvas.RIGHT);
	int[] g = grid(canvas);
	MIDletBridge.getMIDletAccess(midlet).pauseApp();
	MIDletBridge.getMIDletAccess(midlet).startApp();
	//The host shows a new current screen a moment later
	Thread.sleep(500);
	assertSame(canvas, Display.getDisplay(midlet).getCurrent());
	assertArrayEquals(g, grid(canvas));
	assertEquals("1,0", cursor());
    }

    private Command exit() throws Exception
    {
	// getCommands is declared on Displayable and is not public, so it is fetched from that class
	// and made accessible.
	Method m = Displayable.class.getDeclaredMethod("getCommands");
	m.setAccessible(true);
	for(Object c : (Vector<?>)m.invoke(canvas))
	    if(((Command)c).getLabel().equals("Exit"))
		return (Command)c;
	return null;
    }

    @Test
    public void exitDestroysMidlet() throws Exception
    {
	assertNotNull(MIDletBridge.getMIDletContext(midlet));
	// Firing Exit through the host's display access must clear the MIDlet's context.
	MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(exit(), canvas);
	assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
