import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//This is a tile in the puzzle
class Tile
{
    //Tile image
    protected Image image;

    //X position, Y position
    protected int x, y;	
	
    //Whether this tile is selected, whether this is an empty tile
    protected boolean selected, empty;

    //The position of this tile on the image
    protected int index;

    //Whether the cursor is on this tile
    protected boolean cursor;

    //Make a tile with the given image
    public Tile(Image image)
    {
	// The image is kept as passed; a tile drawn here is tileSize square, cut from the background.
	this.image = image;
	empty = false;
	// Selected is never set by the canvas, so only empty and cursor affect drawing and play.
	cursor = false;
    }
	
    //Draw the tile
    public void draw(Graphics g)
    {
	// x and y are set by the canvas each paint, so a tile draws at its current grid cell.
	g.drawImage(image, x, y, g.LEFT | g.TOP);
    }
	
    //Get the image
    public Image getImage(){return image;}
	
    //Get the x position
    public int getX(){return x;}
	
    //Set the x position
    public void setX(int x){this.x=x;}
	
    //Get the y position
    public int getY(){return y;}
	
    //Set the y position
    public void setY(int y){this.y=y;}

    //Get the tile index
    public int getIndex(){return index;}

    //Set the tile index
    public void setIndex(int i){index=i;}
	
    //Determine if this tile is selected
    public boolean isSelected(){return selected;}

    //Tell this tile whether it is selected
    public void setSelected(boolean s){selected = s;}

    //Is it an empty tile
    public boolean isEmpty(){return empty;}
    
    //Set whether this is an empty tile
    public void setEmpty(boolean e){empty = e;}

    //Is the cursor on this tile
    public boolean isCursor(){return cursor;}
    
    //Set whether the cursor is on this tile
    public void setCursor(boolean c){cursor = c;}
}
