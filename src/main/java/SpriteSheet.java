/*
 * Holds one image and a table of frame rectangles read from a binary descriptor, and draws whole
 * frames or parts of frames from it. The descriptor is a skipped int, the UTF name of the image, a
 * frame count, then four ints per frame for x, y, width and height, which are narrowed to shorts.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private short[][] regions;
    private Image image;

    public SpriteSheet() {
    }

    public SpriteSheet( String path, boolean load ) throws Exception {
        load( path, load );
    }

    public final int getRegionWidth( int frame ) {
        return  regions[ frame ][ 2 ];
    }

    public final int getRegionHeight( int frame ) {
        return  regions[ frame ][ 3 ];
    }

    private void load( String path, boolean loader ) throws Exception {
        InputStream stream = this.getClass().getResourceAsStream( path );
        DataInputStream dis = new DataInputStream( stream );
        dis.readInt();
        String imageName = dis.readUTF();
        int numFrames = dis.readInt();

        // When the flag is false only the frame table is read, and image stays null.
        if ( loader ) {
            image = Image.createImage( "/" + imageName );
        }

        regions = new short[ numFrames ][];

        for ( int i = 0; i < numFrames; i++ ) {
            short[] frame = new short[] { ( short ) dis.readInt(), ( short ) dis.readInt(), ( short ) dis.readInt(), ( short ) dis.readInt() };

            regions[ i ] = frame;
        }

        dis.close();
    }

    public final void release() {
        image = null;
        regions = ( short[][] ) null;
    }

    public final void drawFrame( Graphics g, int frame, int posX, int posY ) {
        // Anchor 20 is TOP | LEFT, so posX, posY is the frame's top-left corner.
        g.drawRegion( image, regions[ frame ][ 0 ], regions[ frame ][ 1 ], regions[ frame ][ 2 ], regions[ frame ][ 3 ], 0, posX, posY, 20 );
    }

    /**
     * Draws a w by h piece starting at srcX, srcY inside the frame; an out-of-range frame index is
     * ignored rather than thrown.
     */
    public final void drawRegionAt( Graphics g, int frame, int dstX, int dstY, int w, int h, int srcX, int srcY ) {
        try {
            g.drawRegion( image, regions[ frame ][ 0 ] + srcX, regions[ frame ][ 1 ] + srcY, w, h, 0, dstX, dstY, 0 );
        } catch ( ArrayIndexOutOfBoundsException ex ) {
        }
    }
}
