package crisis;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Level {
    public byte[] tileData;
    
    public byte[] flagData;
    
    public byte[] mapData;
    
    public Image foreground = null;
    
    public Image backdrop = null;
    
    public int columns;
    
    public int rows;
    
    Graphics graphics;
    
    Rect [] rects;
}
