import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PuzzleCanvas extends Canvas 
{ 
    //Width and height of canvas
    private int width, height;
    
    //Aesthetics
    private int offX=4, offY=4, tileSize=30, gridSize=4, numTiles=gridSize*gridSize;
	
    //Array of grid tiles
    private Tile[][] tiles;

    //Full puzzle image
    private Image background;

    //Unused tile reference
    private Tile fixedTile;

    //Unused puzzle image and the solved banner
    private Image puzzle, achieved;

    //Tile index counter used while building the grid
    private int i = 0;

    //cursorposition
    private int cX=0, cY=0;

    //Preview mode and whether the puzzle is solved
    private boolean preview=false, solved=false;

    //A random instance
    private static final Random generator = new Random();

    PuzzleCanvas(ImageShuffle game)
    {	
	// Width and height are read once here; the black clear in paint covers only this size.
	width = getWidth();
	height = getHeight();
	
	try
	{
	    // Any load failure is caught below, leaving tiles null so later paint or key handling
	    // fails.
	    background = Image.createImage("/default.png");
	    achieved = Image.createImage("/win.png");
		
	    //Now, put the tiles into the grid
	    tiles = new Tile[gridSize][gridSize];
	    Image newI;

	    // Index counts row by row: the tile at column x, row y gets y*gridSize+x, e.g. (2,1) is 6.
	    i = 0;
	    
	    for(int y=0;y<gridSize;y++)
		for(int x=0;x<gridSize;x++)
		{
		    // Each tile is a mutable image filled by drawing the background shifted up and left.
		    newI = Image.createImage(tileSize, tileSize);
		    newI.getGraphics().drawImage(background, 
						 -(x*(tileSize)), -(y*tileSize), Graphics.TOP | Graphics.LEFT); 
		    tiles[x][y] = new Tile(newI);
		    tiles[x][y].setIndex(i);
		    i++;
		    //y*gridSize + x is the index.
		}
	    // The bottom-right piece becomes the hole; it is never drawn while the puzzle is unsolved.
	    tiles[gridSize-1][gridSize-1].setEmpty(true);
	    shuffle();
	}
	catch(Exception e)
	{
	    System.err.println("Problem loading image "+e);	
	}	
    }

    //Shuffle the puzzle
    private void shuffle()
    {
	int rX, rY;
	Tile temp;

	for(int x=0;x<gridSize;x++)
	    for(int y=0;y<gridSize;y++)
		{
		    //Get a random x, y
		    rX = Math.abs(generator.nextInt() % gridSize);
		    // Math.abs on a remainder keeps the value in 0..gridSize-1, since % can be negative.
		    rY = Math.abs(generator.nextInt() % gridSize);
		    
		    //Swap the tiles around now
		    temp = tiles[x][y];
		    tiles[x][y] = tiles[rX][rY];
		    tiles[rX][rY] = temp;
		}

	// Sliding can't change whether the out-of-order pairs plus the hole's distance from the
	// bottom-right cell add up odd, so an odd deal gets one more swap in a row without the hole.
	int odd=0, hY=0;
	for(int a=0;a<numTiles;a++)
	    {
		if(tiles[a%gridSize][a/gridSize].isEmpty())
		    {
			hY = a/gridSize;
			odd += 2*gridSize-2-a%gridSize-hY;
		    }
		for(int b=a+1;b<numTiles;b++)
		    if(tiles[a%gridSize][a/gridSize].getIndex() > tiles[b%gridSize][b/gridSize].getIndex())
			odd++;
	    }
	if(odd%2 == 1)
	    {
		hY = (hY+1)%gridSize;
		temp = tiles[0][hY];
		tiles[0][hY] = tiles[1][hY];
		tiles[1][hY] = temp;
	    }
	// The cursor starts at (0,0), matching the initial cX and cY of zero.
	tiles[0][0].setCursor(true);
    }
	
    private boolean isSolved()
    {
	//return false if a tile is out of order
	int i=0;
	
	for(int y=0; y<gridSize; y++)
	    for(int x=0; x<gridSize; x++)
		{
		    // The expected order is row by row, same as the build.
		    if(tiles[x][y].getIndex() != i)
			return false;
		    i++;
		}
	return true;
    }
	
    public void paint(Graphics g)
    {
	//Reset everything
	g.setColor(0,0,0);
	// Clearing first hides the empty cell, which is skipped when tiles are drawn.
	g.fillRect(0, 0, width, height);
	//Now, draw over the play area

	if(!preview)
	    {
		for(int y=0; y<gridSize; y++)
		    for(int x=0; x<gridSize; x++)
			    {
				//Set the tile position
				tiles[x][y].setX(offX + (x * tileSize));
				// Positions are set here rather than on move, so swapped tiles take their new cell
				// on repaint.
				tiles[x][y].setY(offY + (y * tileSize));
		    
				//Draw all tiles now; the hole stays black, but the cursor is outlined on it too
				if(!tiles[x][y].isEmpty())
				    tiles[x][y].draw(g);
				if(tiles[x][y].isCursor())
				    {
					g.setColor(255, 0, 0);
					// Size minus one keeps the red outline inside the tile's 30 pixel square.
					g.drawRect(tiles[x][y].getX(), tiles[x][y].getY(), 
						   tileSize-1, tileSize-1);
				    }
			    }
	    }
	else
	    {
		g.drawImage(background, offX, offY, g.TOP | g.LEFT);
	    }
	if(solved)
	    {
		// The banner sits 50 pixels below the grid's top offset.
		g.drawImage(achieved, offX, offY+60-10,
			    g.LEFT | g.TOP);
	    }
    }

    public void keyPressed(int keyCode)
    {			
	int action = getGameAction(keyCode);
	if(action == UP && !solved)
	    {
		//Set the cursor image stuff
		cY--;
		// A move off the grid is undone, so cX and cY always stay in 0..gridSize-1.
		if(cY>=0)
		    {
			tiles[cX][cY+1].setCursor(false);
			tiles[cX][cY].setCursor(true);	
		    }
		else
		    cY++;
	    }
	else
	    if(action == DOWN && !solved)
		{
		    //Set the cursor image stuff
		    cY++;
		    if(cY<gridSize)
			{
			    tiles[cX][cY-1].setCursor(false);
			    tiles[cX][cY].setCursor(true);	
			}
		    else
			cY--;
		}
	    else
		if(action == LEFT && !solved)
		    {
			//Set the cursor image stuff
			cX--;
			if(cX>=0)
			    {
				tiles[cX+1][cY].setCursor(false);
				tiles[cX][cY].setCursor(true);	
			    }
			else
			    cX++;
		    }
		else
		    if(action == RIGHT && !solved)
			{
			    //Set the cursor image stuff
			    cX++;
			    if(cX<gridSize)
				{
				    tiles[cX-1][cY].setCursor(false);
				    tiles[cX][cY].setCursor(true);	
				}
			    else
				cX--;
			}
		    else
			if(action == FIRE && !solved)
			    {
				// Only a neighbour that is the hole allows a swap; at most one can be, so order of
				// checks does not matter.
				if(hasHoleLeft(cX, cY))
				    moveTile(cX, cY, 0);
				else
				    if(hasHoleRight(cX, cY))
					moveTile(cX, cY, 1);
				    else
					if(hasHoleAbove(cX, cY))
					    moveTile(cX, cY, 2);
					else
					    if(hasHoleBelow(cX, cY))
						moveTile(cX, cY, 3);
				
				// Checked after every fire press, even when no tile moved.
				if(isSolved())
				    {
					//First, fill in the spot
					tiles[gridSize-1][gridSize-1].setEmpty(false);
					
					//Kill the current cursors
					for(int i=0; i<gridSize; i++)
					    for(int j=0; j<gridSize; j++)
						tiles[i][j].setCursor(false);
					
					solved=true;
				    }
			    }
			else
			    //Toggle the preview
			    if(action == GAME_C && !solved)
				{
				    // Preview shows the full image in place of the tiles until toggled back.
				    if(!preview)	    
					preview=true;
				    else
					preview=false;
				}

	//Call paint
	repaint();	
    }

    //Swap the tile under the cursor with its neighbour; the cursor follows
    private void moveTile(int cX, int cY, int direction)
    {
	// The selected tile trades places with the hole and the cursor moves with it, keeping its
	// cursor flag.
	Tile temp = null;
	
	if(direction == 0)
	    {
		temp = tiles[cX][cY];
		tiles[cX][cY] = tiles[cX-1][cY];
		tiles[cX-1][cY] = temp;
		this.cX--;
	    }
	else
	    if(direction == 1)
		{
		    temp = tiles[cX][cY];
		    tiles[cX][cY] = tiles[cX+1][cY];
		    tiles[cX+1][cY] = temp;
		    this.cX++;
		}
	    else
		if(direction == 2)
		    {
			temp = tiles[cX][cY];
			tiles[cX][cY] = tiles[cX][cY-1];
			tiles[cX][cY-1] = temp;
			this.cY--;	
		    }
		else
		    if(direction == 3)
			{
			    temp = tiles[cX][cY];
			    tiles[cX][cY] = tiles[cX][cY+1];
			    tiles[cX][cY+1] = temp;
			    this.cY++;	
			}
    }

    //Whether the neighbour above, below, left or right is the empty tile
    private boolean hasHoleAbove(int cX, int cY)
    {
	if(cY-1 < 0)
	    return false;
	else
	    return tiles[cX][cY-1].isEmpty();
    }
    private boolean hasHoleBelow(int cX, int cY)
    {
	if(cY+1 >= gridSize)
	    return false;
	else
	    return tiles[cX][cY+1].isEmpty();
    }
    private boolean hasHoleLeft(int cX, int cY)
    {
	if(cX-1 < 0)
	    return false;
	else
	    return tiles[cX-1][cY].isEmpty();
    }
    private boolean hasHoleRight(int cX, int cY)
    {
	if(cX+1 >= gridSize)
	    return false;
	else
	    return tiles[cX+1][cY].isEmpty();
    }
}
