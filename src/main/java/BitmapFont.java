/*
 * Renders text from one font image whose glyphs are packed in rows, using a binary .cfo descriptor
 * that gives the code range, the glyph widths and any extra character codes. load builds each
 * glyph's source rectangle once; charWidth and stringWidth measure text, while drawChar,
 * drawString and drawLineWithIcon copy glyphs to the screen through GameBase.drawRegion.
 * layoutText is the shared word-wrapping routine behind drawWrapped and wrapText, and it records
 * its line totals in the public lineCount and wrappedLines fields. Bold text is made by drawing
 * every line twice with a one-pixel offset and one extra pixel of spacing, so each draw method
 * raises charSpacing and restores it at the end.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Codes of the glyphs past the contiguous range, in glyph order; entry i maps to glyph
     * glyphCount - charMap.length + i.
     */
    private char[] charMap;
    public int lineHeight;
    private byte[] glyphWidths;
    private short[] glyphX;
    private short[] glyphY;
    private Image fontImage;
    /**
     * Lines counted by the last layoutText call, which is also what that call returns.
     */
    public int lineCount = 0;
    /**
     * First line count measured since the last resetLineCount; later layout calls leave it alone
     * while it is non-zero.
     */
    public int wrappedLines = 0;
    private int glyphCount;
    /**
     * Pixels added after every glyph; the draw methods raise it by one for bold and put it back
     * afterwards.
     */
    private byte charSpacing = 1;
    private int firstChar = '!';
    private int lastChar = 127;
    private int defaultWidth = 0;
    private boolean bold = false;

    public BitmapFont( String name, int color ) {
        load( name, true, color );
        // After loading, the first code is moved up by '!' (33), so charWidth and drawChar map a
        // character c inside their range to glyph c - firstChar.
        firstChar += '!';
    }

    private void load( String name, boolean compressed, int color ) {
        // Any exception during loading is swallowed, so a missing or short resource leaves the
        // later arrays null and the fields at their defaults.
        try {
            if ( compressed ) {
                // The compressed path builds the image through ImageLoader; the plain path loads
                // the PNG as is and does not use color.
                ImageLoader loader = new ImageLoader( "/" + name + ".png" );
                // The pair asks the loader to replace colour 0 with this color, so one font image
                // can be tinted per instance.
                loader.setPixels( new int[] { 0,  color } );
                fontImage = loader.toImage();
            } else {
                fontImage = Image.createImage( "/" + name + ".png" );
            }

            DataInputStream s =
                    new DataInputStream( this.getClass().getResourceAsStream( "/" + name + ".cfo" ) );

            // The first header byte is skipped; every header value is read as a signed byte, so
            // each lies in -128..127.
            s.readByte();
            firstChar = s.readByte();
            lastChar = s.readByte();
            glyphCount = s.readByte();
            lineHeight = s.readByte();
            defaultWidth = s.readByte();

            glyphWidths = new byte[ glyphCount ];
            glyphX = new short[ glyphCount ];
            glyphY = new short[ glyphCount ];

            int kx = 0;
            int ky = 0;

            // Glyphs are placed left to right in rows of lineHeight pixels, and a new row starts
            // when the next glyph would pass the image edge. Example: an image 64 wide and widths
            // 30, 30, 10 give x 0, then 30, then 60 + 10 = 70 > 64, so the third glyph sits at x
            // 0, y lineHeight.
            for ( int i = 0; i < glyphWidths.length; i++ ) {
                glyphWidths[ i ] = s.readByte();

                if ( kx + ( int ) glyphWidths[ i ] > fontImage.getWidth() ) {
                    kx = 0;
                    ky++;
                }

                glyphX[ i ] = ( short ) kx;
                glyphY[ i ] = ( short ) ( ky * lineHeight );

                kx += ( int ) glyphWidths[ i ];
            }

            // Each glyph past the contiguous code range gets one char read from the stream.
            // Example: glyphCount 100 with lastChar - firstChar = 94 leaves 6 mapped codes, read
            // as big-endian 16-bit chars.
            charMap = new char[ glyphCount - ( lastChar - firstChar ) ];

            for ( int j = 0; j < charMap.length; j++ ) {
                charMap[ j ] = s.readChar();
            }

            s.close();
        } catch ( Exception ex ) {
        }
    }

    /**
     * Returns the advance of one character: its glyph width plus charSpacing, or defaultWidth plus
     * charSpacing when the code is neither in the direct range nor in charMap. Example: with
     * charSpacing 1, a 5-pixel glyph advances 6.
     */
    public final int charWidth( char ch ) {
        int rx = -1;

        if ( ch > firstChar - 1 && ch < lastChar + '!' ) {
            rx = ch - firstChar;
        } else {
            // Codes outside the direct range are searched one by one in charMap, and the first
            // match wins.
            for ( int i = 0; i < charMap.length; i++ ) {
                if ( ch == charMap[ i ] ) {
                    rx = glyphCount - charMap.length + i;

                    break;
                }
            }
        }

        int width = rx >= 0 ? ( int ) glyphWidths[ rx ] : defaultWidth;

        return  width + charSpacing;
    }

    /**
     * Sums charWidth over the buffer; in bold mode one pixel per character is added to match the
     * extra spacing used while drawing. Example: "ab" with advances 6 and 5 measures 11, or 13 in
     * bold.
     */
    public final int stringWidth( StringBuffer s ) {
        int width = 0;

        for ( int i = 0; i < s.length(); i++ ) {
            width += charWidth( s.charAt( i ) );
        }

        if ( bold ) {
            width += s.length();
        }

        return  width;
    }

    /**
     * Draws one glyph with its top-left at x, y and returns its glyph index, or -1 when the
     * character has no glyph; then nothing is drawn and callers advance by defaultWidth.
     */
    private int drawChar( Graphics g, char ch, int x, int y ) {
        int right = -1;

        if ( ch > firstChar - 1 && ch < lastChar + '!' ) {
            right = ch - firstChar;
        } else {
            for ( int i = 0; i < charMap.length; i++ ) {
                if ( ch == charMap[ i ] ) {
                    right = glyphCount - charMap.length + i;

                    break;
                }
            }
        }

        if ( right < 0 ) {
            return  right;
        }

        GameBase.drawRegion( g, fontImage, glyphX[ right ], glyphY[ right ],
                glyphWidths[ right ], lineHeight, x, y, 0 );

        return  right;
    }

    /**
     * Draws one line without wrapping; alignFlags bit 1 centres the text on x by moving left by
     * half its stringWidth, and other bits are ignored here.
     */
    public final void drawString( Graphics g, StringBuffer text, int x, int y, int alignFlags ) {
        int charIndex = 0;
        int xPos = x;
        byte origSpacing = charSpacing;

        if ( ( alignFlags & 1 ) != 0 ) {
            xPos -= stringWidth( text ) / 2;
        }

        int passes;

        // Bold text is drawn twice, the second pass shifted by one pixel.
        if ( bold ) {
            passes = 2;
            charSpacing++;
        } else {
            passes = 1;
        }

        // Pass 0 starts at xPos and pass 1 one pixel further right, so the second copy thickens
        // each glyph.
        for ( int id = 0; id < passes; id++ ) {
            int baseX = xPos;
            xPos = baseX + id;
            int drawX = xPos;

            for ( charIndex = 0; charIndex < text.length(); charIndex++ ) {
                int c = drawChar( g, text.charAt( charIndex ), drawX, y );

                if ( c < 0 ) {
                    drawX += defaultWidth + charSpacing;
                } else {
                    drawX += glyphWidths[ c ] + charSpacing;
                }
            }
        }

        charSpacing = origSpacing;
    }

    /**
     * Works like drawString, except that each iconChar is replaced by the given sprite frame,
     * which advances by the frame width plus charSpacing.
     */
    private void drawLineWithIcon( Graphics g, StringBuffer text, int x, int y, int alignFlags, SpriteSheet icons, int iconIndex, char iconChar ) {
        int charIndex = 0;
        int xPos = x;
        byte origSpacing = charSpacing;

        if ( ( alignFlags & 1 ) != 0 ) {
            xPos -= stringWidth( text ) / 2;
        }

        int passes;

        if ( bold ) {
            passes = 2;
            charSpacing++;
        } else {
            passes = 1;
        }

        for ( int id = 0; id < passes; id++ ) {
            int baseX = xPos;
            xPos = baseX + id;
            int drawX = xPos;

            for ( charIndex = 0; charIndex < text.length(); charIndex++ ) {
                char ch = text.charAt( charIndex );

                if ( ch == iconChar ) {
                    // The icon is centred vertically on the text line: a 16-pixel icon on a
                    // 10-pixel line is drawn 3 pixels above y.
                    icons.drawFrame( g, iconIndex, drawX, y - ( icons.getRegionHeight( iconIndex ) - lineHeight ) / 2 );
                    drawX += icons.getRegionWidth( iconIndex ) + charSpacing;
                } else {
                    int idx = drawChar( g, ch, drawX, y );

                    if ( idx < 0 ) {
                        drawX += defaultWidth + charSpacing;
                    } else {
                        drawX += glyphWidths[ idx ] + charSpacing;
                    }
                }
            }
        }

        charSpacing = origSpacing;
    }

    /**
     * Draws text left-aligned at x, wrapped to maxWidth with no extra line spacing; it shows only
     * lines startLine + 1 to startLine + lineCount, or every line when lineCount is 0, and returns
     * the total line count.
     */
    public final int drawWrapped( Graphics g, StringBuffer text, int x, int y, int maxWidth, int startLine, int lineCount ) {
        return  layoutText( g, text, x, y, maxWidth, 0, true, false, startLine, lineCount, false, null, 0, '0' );
    }

    /**
     * With draw set and collect clear, glyphs are drawn left-aligned as they are laid out; with
     * both set, whole lines are centred on x; with draw clear the text is only measured. Returns
     * the line count.
     */
    public final int wrapText( Graphics g, StringBuffer text, int x, int y, int maxWidth, int lineSpacing, boolean draw, boolean collect ) {
        return  layoutText( g, text, x, y, maxWidth, lineSpacing, draw, collect, 0, 0, false, null, 0, '0' );
    }

    /**
     * Walks the text once per bold pass, keeping the current line width in currentWidth and the
     * pen position in y; a line ends at a newline, at a space whose following word would reach
     * maxWidth, or as soon as the width passes maxWidth. In collect mode each finished line is
     * held in lineBuffer and drawn centred on x by drawString, or by drawLineWithIcon when invert
     * is set; flag 4 leaves bit 1 clear, so the centring comes only from the x - currentWidth / 2
     * offset.
     */
    private int layoutText( Graphics g, StringBuffer text, int x, int y, int maxWidth, int lineSpacing, boolean draw, boolean collect, int startLine, int lineCount, boolean invert, SpriteSheet icons, int iconIndex, char iconChar ) {
        int result = 0;
        int startX = x;
        int startY = y;
        int endIndex = 0;
        int currentWidth = 0;
        StringBuffer lineBuffer = new StringBuffer();
        int totalLen = text.length();
        byte origSpacing = charSpacing;
        int passCount;

        if ( bold ) {
            passCount = 2;
            charSpacing++;
        } else {
            passCount = 1;
        }

        for ( int drawOffset = 0; drawOffset < passCount; drawOffset++ ) {
            this.lineCount = 1;
            // The second bold pass starts one pixel to the right, so in that pass a space at the
            // very start of the text is not skipped.
            currentWidth = 0 + drawOffset;
            y = startY;

            for ( int idx = 0; idx < totalLen; idx++ ) {
                char ch = text.charAt( idx );

                if ( ch == '\n' && idx != 1 ) {
                    if ( collect && draw ) {
                        if ( invert ) {
                            drawLineWithIcon( g, lineBuffer, startX - currentWidth / 2, y, 4, icons, iconIndex, iconChar );
                        } else {
                            drawString( g, lineBuffer, startX - currentWidth / 2, y, 4 );
                        }

                        lineBuffer.setLength( 0 );
                    }

                    currentWidth = 0;
                    y += lineHeight + lineSpacing;
                    this.lineCount++;
                } else if ( currentWidth != 0 || ch != ' ' ) {
                    if ( ch != '\r' && ch != '\n' ) {
                        lineBuffer.append( ch );

                        // Glyphs are drawn at once only for lines inside the requested window;
                        // characters on other lines are just measured.
                        if ( draw && !collect &&
                                ( this.lineCount > startLine &&
                                this.lineCount <=
                                startLine + lineCount || lineCount == 0 ) ) {
                            int glyph = drawChar( g, ch, startX + currentWidth, y );

                            if ( glyph < 0 ) {
                                currentWidth += defaultWidth + charSpacing;
                            } else {
                                currentWidth += glyphWidths[ glyph ] + charSpacing;
                            }
                        } else {
                            currentWidth += charWidth( ch );
                        }
                    }
                }

                // At a space, break the line if the following word would not fit.
                if ( ch == ' ' ) {
                    // The look-ahead adds the widths up to the next space or newline. Example:
                    // maxWidth 100, a width of 80 so far including the space, and a next word 25
                    // wide give 105 >= 100, so a new line starts before the word.
                    int wordWidth = currentWidth;
                    boolean done = false;
                    int pos = 1;

                    while ( !done && idx + pos < totalLen ) {
                        if ( text.charAt( idx + pos ) == ' ' ||
                                text.charAt( idx + pos ) == '\n' ) {
                            done = true;
                        } else {
                            wordWidth += charWidth( text.charAt( idx + pos ) );
                            pos++;
                        }
                    }

                    if ( maxWidth <= wordWidth ) {
                        if ( collect && draw ) {
                            if ( invert ) {
                                drawLineWithIcon( g, lineBuffer, startX - currentWidth / 2, y, 4, icons, iconIndex, iconChar );
                            } else {
                                drawString( g, lineBuffer, startX - currentWidth / 2, y, 4 );
                            }

                            lineBuffer.setLength( 0 );
                        }

                        currentWidth = 0;
                        y += lineHeight + lineSpacing;
                        this.lineCount++;
                    }
                }

                // A word wider than maxWidth is split: as soon as a character pushes the width
                // past maxWidth, the line ends right after it.
                if ( currentWidth > maxWidth ) {
                    if ( collect && draw ) {
                        if ( invert ) {
                            drawLineWithIcon( g, lineBuffer, startX - currentWidth / 2, y, 4, icons, iconIndex, iconChar );
                        } else {
                            drawString( g, lineBuffer, startX - currentWidth / 2, y, 4 );
                        }

                        lineBuffer.setLength( 0 );
                    }

                    currentWidth = 0;
                    y += lineHeight + lineSpacing;
                    this.lineCount++;
                }
            }

            // Only the first pass of the first call since resetLineCount stores the count.
            if ( wrappedLines == 0 ) {
                wrappedLines = this.lineCount;
            }
        }

        // The last line, which has no break after it, is drawn once all passes are done.
        if ( collect && draw ) {
            if ( invert ) {
                drawLineWithIcon( g, lineBuffer, startX - currentWidth / 2, y, 4, icons, iconIndex, iconChar );
            } else {
                drawString( g, lineBuffer, startX - currentWidth / 2, y, 4 );
            }
        }

        charSpacing = origSpacing;

        return  this.lineCount;
    }

    public final void resetLineCount() {
        wrappedLines = 0;
    }
}
