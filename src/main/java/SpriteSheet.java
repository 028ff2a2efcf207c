/*
 * Draws one tile from a single image cut into equal tiles, clipped to the tile, then restores the
 * caller's clip. setFrames defines the grid; setIndex and setOffset choose the tile and where it
 * lands.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	int index;
	int frame;
	int tileWidth;
	int tileHeight;
	int offsetX;
	int offsetY;
	int padX;
	int padY;
	int[] frameWidths;
	int[] tileHeights;
	int[] columns;
	Image[] images;
	boolean visible;
	boolean[] states;

	SpriteSheet()
	{
		visible = true;
		states = new boolean[0];
		reset();
	}

	public void reset()
	{
	}

	public SpriteSheet( Image image, int tileWidth, int tileHeight )
	{
		visible = true;
		states = new boolean[0];
		setFrames( image, tileWidth, tileHeight );
	}

	public void setFrames( Image image, int tileWidth, int tileHeight )
	{
		images = new Image[1];
		frameWidths = new int[1];
		tileHeights = new int[1];
		images[0] = image;
		frameWidths[0] = tileWidth;
		tileHeights[0] = tileHeight;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		columns = new int[1];
		// An image 72 wide with 18-wide tiles gives 4 columns.
		columns[0] = image.getWidth() / tileWidth;
	}

	public void setIndex( int index )
	{
		this.index = index;
	}

	public void setOffset( int offsetX, int offsetY )
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public synchronized void render(RaceCanvas game, Graphics g, int originX, int originY)
	{
		if(!visible)
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int maxX = originX + offsetX + padX;
		int maxY = originY + offsetY + padY;

		Image image = images[frame];
		int w = frameWidths[frame];
		int h = tileHeights[frame];

		// Index 5 in 4 columns is column 1, row 1; the image is shifted back by that so only the
		// tile shows.
		int srcX = index % columns[frame] * w;
		int srcY = index / columns[frame] * h;

		// clipRect intersects the current clip, so drawing stays inside the caller's area.
		g.clipRect(maxX, maxY, w, h);

		g.drawImage(image, maxX - srcX, maxY - srcY, Graphics.TOP | Graphics.LEFT);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public void paint(Graphics g)
	{
		render(null, g, 0, 0);
	}
}
