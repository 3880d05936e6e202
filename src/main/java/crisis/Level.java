/*
 * Plain data holder with no behavior of its own: tile, flag and map bytes, two images, a buffer
 * position, a Graphics and rectangles.
 */
package crisis;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Level {
    public byte[] tileData;
    
    public byte[] flagData;
    
    public byte[] mapData;
    
    public Image tileSet = null;
    
    public Image buffer = null;
    
    public int bufferX;
    
    public int bufferY;
    
    Graphics graphics;
    
    Rect [] rects;
}
