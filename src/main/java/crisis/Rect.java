/*
 * Mutable axis-aligned rectangle with its origin at x, y and exclusive right and bottom edges. It
 * offers point and overlap tests. The setters and copy overwrite the fields in place, so one
 * instance can be reused.
 */
package crisis;

final class Rect {
    public int x;
    
    public int y;
    
    public int width;
    
    public int height;
    
    Rect() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
    }
    
    Rect( final int _x, final int _y, final int _width, final int _height ) {
        x = _x;
        y = _y;
        width = _width;
        height = _height;
    }
    
    public final void setPosition( final int _x, final int _y ) {
        x = _x;
        y = _y;
    }
    
    public final void set( final int _x, final int _y, final int _w, final int _h ) {
        x = _x;
        y = _y;
        width = _w;
        height = _h;
    }
    
    public final void copy( final Rect _rect ) {
        x = _rect.x;
        y = _rect.y;
        width = _rect.width;
        height = _rect.height;
    }
    
    /**
     * The far edges are excluded: a rect at 0,0 with width 10 contains x 9 but not x 10.
     */
    public final boolean contains( final int _x, final int _y ) {
        if( _x < x || _x >= x + width || _y < y || _y >= y + height )
            return false;
        return true;
    }
    
    /**
     * Clips both rects to their overlap by taking the larger left and top and the smaller right
     * and bottom. An empty overlap means false, so rects that only share an edge do not intersect.
     * For example, x spans 0..10 and 10..20 give left 10 and right 10, which returns false.
     */
    final boolean intersects( final Rect _rect ) {
        int _pair;
        _pair = x;
        if( _pair < _rect.x )
            _pair = _rect.x;
        int _left = _pair;
        _pair = x + width;
        if( _pair > _rect.x + _rect.width )
            _pair = _rect.x + _rect.width;
        int _right = _pair;
        _pair = y;
        if( _pair < _rect.y )
            _pair = _rect.y;
        int _top = _pair;
        _pair = y + height;
        if( _pair > _rect.y + _rect.height )
            _pair = _rect.y + _rect.height;
        int _bottom = _pair;
        if( _left >= _right || _top >= _bottom )
            return false;
        return true;
    }
}
