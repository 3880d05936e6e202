/*
 * Holds a packed pixel bitmap and returns one value per coordinate. load checks a three-byte
 * header and reads six single-byte fields: mode, width, height, bits per pixel, tile size and tag
 * length. It then reads the tag, builds the buffer and fills its byte array from the rest of the
 * stream. getPixel unpacks values stored at 1, 2, 3 or 4 bits per pixel and returns background for
 * coordinates outside the bounds.
 */
package crisis;

import java.io.DataInputStream;
import java.io.InputStream;

public final class PixelBuffer {
    public int mode;
    
    public int width;
    
    public int height;
    
    public int bitsPerPixel;
    
    public int tileSize;
    
    private byte[] pixels;
    
    public int background = 0;
    
    private PixelBuffer() {}
    
    public PixelBuffer( int _mode,int _width, int _height, int bpp, int _tileSize, String tag ) {
        mode = _mode;
        width = _width;
        height = _height;
        bitsPerPixel = bpp;
        tileSize = _tileSize;
        // Size rounds up to whole bytes. A 5x3 image at 3 bpp needs 45 bits, and 45>>3 = 5 plus 1
        // for the remainder gives 6 bytes.
        int _bufferSize = (width*height*bitsPerPixel) >> 3;
        if( 0 != ((width*height*bitsPerPixel) % 8) )
            ++_bufferSize;
        // Only mode 0 gets a pixel array. For any other mode getPixel returns 0 for in-bounds
        // coordinates.
        if( 0 == mode )
            pixels = new byte[_bufferSize];
    }
    
    // Pixels are packed MSB first; 3 bpp values may span two bytes.
    public final int getPixel( int x, int y ) {
        if( x < 0 || x >= width || y < 0 || y >= height )
            return background;
        if( 0 == mode ) {
            // offset is the pixel's row-major index, and ofs is the byte that holds its first bit.
            int offset = y * width + x;
            int ofs = (offset * bitsPerPixel) >> 3;
            // At 1, 2 and 4 bpp a pixel never crosses a byte, so it is shifted down from the high
            // end. At 2 bpp, offset 6 is in byte 1 with shift (3-(6&3))<<1 = 2.
            if( 1 == bitsPerPixel )
                return (pixels[ofs] >> (7-(offset&7))) & 1;
            else if( 2 == bitsPerPixel )
                return (pixels[ofs] >> ((3-(offset&3))<<1)) & 3;
            else if( 4 == bitsPerPixel )
                return (pixels[ofs] >> ((1-(offset&1))<<2)) & 0xF;
            else if( 3 == bitsPerPixel ) {
                // bitPtr is offset*3, the absolute index of the pixel's first bit. The loop takes
                // three bits, high bit first, and steps ofs each time bitPtr reaches a multiple of
                // 8. For example, offset 2 starts at bit 6 and uses bits 6 and 7 of byte 0 and
                // then bit 0 of byte 1.
                int bitPtr = offset + (offset<<1);
                int result = 0;
                for( int i=2; 0<=i; --i ) {
                    result |= ((pixels[ofs] & (128 >> (bitPtr&7)))  >> (7-(bitPtr&7))) << i;
                    ++bitPtr;
                    if( 0 == (bitPtr&7) )
                        ++ofs;
                }
                return result;
            }
        }
        return 0;
    }
    
    // Reads a buffer stored behind the "psm" header.
    public static final PixelBuffer load( InputStream stream ) {
        PixelBuffer _buffer = null;
        try {
            // On a wrong header the exception is printed and load returns null. The finally block
            // closes the stream on every path.
            if( 112 != stream.read()
            ||  115 != stream.read()
            ||  109 != stream.read() ) {
                throw new Exception( "Invalid file!" );
            }
            // Each field is a single byte from read(), so width and height cannot exceed 255.
            int mode = stream.read();
            int width = stream.read();
            int height = stream.read();
            int bpp = stream.read();
            int tileSize = stream.read();
            int tagLength = stream.read();
            DataInputStream data = new DataInputStream( stream );
            String tag = null;
            if( 0 != tagLength ) {
                byte[] tagBuffer = new byte[tagLength];
                
                data.readFully( tagBuffer );
                tag = new String( tagBuffer );
            }
            _buffer = new PixelBuffer( mode, width, height, bpp, tileSize, tag );
            // _buffer is assigned before this read. If the stream ends early, the caught exception
            // still leaves a partly filled buffer to be returned.
            data.readFully( _buffer.pixels );
        }
        catch( Exception ex ) {
            System.out.println( ex );
        }
        finally {
            try {
                stream.close();
            }
            catch( Exception ex ) {}
        }
        return _buffer;
    }
}
