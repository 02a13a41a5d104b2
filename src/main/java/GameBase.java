/*
 * Shared static state and helpers for the game: start wires the midlet, screen canvas, music
 * player and game thread together; saveData and loadData keep settings and tables in one
 * record-store record; readTextPart pulls language-tagged text from resources; updateKeys keeps
 * polled key snapshots; and lookup-table and fixed-point math sits at the end. Instances add
 * multi-tap text entry into a zero-terminated byte buffer, driven by setKeyTable, pressKey and
 * backspace. saveData and loadData must stay in step, since both walk the same fields in the same
 * order. isKeyPressed compares the two latest snapshots taken by updateKeys.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameBase {
    public static int fps;
    
    /**
     * Numbers matched against each '^' header in a text file; language picks the entry
     * readTextPart looks for.
     */
    public static final byte[] languageIds =
   {
      1, 2, 3, 4, 5, 6

   };

   public static MID midlet;
   public static MidiPlayer music;
   public static GameScreen canvas;
   public static BaseCanvas screen;
   public static Display display;
   public static GameThread loop;
   
   public static int keyStates, prevKeyStates, softLeftKey, softRightKey, gameState, loadCount;
   public static long ticks, startTime;
   
   public static BitmapFont blackStyle = new BitmapFont( "9", 0 ), whiteStyle = new BitmapFont( "9", 0xFFFFFF );
   public static int barX, barY , barWidth , barHeight;
   public static int frameCount;
   public static StringBuffer[] textParts = new StringBuffer[ 3 ];
   public static StringBuffer dialogText;
   public static StringBuffer hintText, labelText;
   public static boolean dirty;
   public static int lastKeyCode;
   public static String inputText;

   /**
    * Seeded from the clock, so sequences differ between runs.
    */
   private static Random random = new Random( System.currentTimeMillis() );
   /**
    * Per-key character lists used by pressKey; setKeyTable points this at digitChars or
    * multiTapChars.
    */
   public byte[][] activeKeyTable;
   /**
    * Index of the last written character in chars; -1 when the buffer is empty.
    */
   public short cursorPos;

   public static boolean soundOn;

   public static byte difficulty = 1, language = 0;
   public static SpriteSheet playerSprite, enemySprite;
   public static Image logoImage, iconImage;
   
   /**
    * Rewrites the whole save as record 1 of store "c". Deleting the store first leaves the new one
    * empty, so setRecord throws InvalidRecordIDException and addRecord creates the record. Any
    * other failure is swallowed, and the store is still closed in finally.
    */
   public static void saveData()
   {
      RecordStore store = null;

      try
      {

         try
         {
            RecordStore.deleteRecordStore( "c" );
         }
         catch( RecordStoreNotFoundException e ) { }

         store = RecordStore.openRecordStore( "c", true );

         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream( byteArrayOutputStream );

         // The order of these writes is the record layout and must match loadData exactly. With
         // scoreColumns at 8 it is 1 byte, 1 boolean, 28 + 14 + 224 ints and a final boolean, 1067
         // bytes in all.
         out.writeByte( language );
         out.writeBoolean( saveFlag );

         for( int i = 0; i < 7; ++i )
            for( int j = 0; j < 4; ++j )
               out.writeInt( stats[ i ][ j ] );

         for( int i = 0; i < 2; ++i )
            for( int j = 0; j < 7; ++j )
               out.writeInt( counters[ i ][ j ] );

         // Each scoreTable row must hold at least scoreColumns * 4 ints; the initial rows have
         // exactly 32.
         for( int i = 0; i < 7; ++i )
            for( int j = 0; j < scoreColumns * 4; ++j )
               out.writeInt( scoreTable[ i ][ j ] );

         out.writeBoolean( hintsEnabled );
         out.flush();

         byte[] recordData = byteArrayOutputStream.toByteArray();

         try
         {
            store.setRecord( 1, recordData, 0, recordData.length );
         }
         catch( InvalidRecordIDException e )
         {
            store.addRecord( recordData, 0, recordData.length );
         }

         out.close();
         byteArrayOutputStream.close();

      }
      catch( Exception e ) { }
      finally
      {

         try
         {
            if( store != null )
               store.closeRecordStore();
         }
         catch( Exception e ) { }

      }
   }

   /**
    * Restores the fields saveData wrote. The store is opened with create set, so on a first run it
    * is empty: getRecord(1) throws and every field keeps its initial value. A short record stops
    * at the failing read, and the fields read before it keep their new values.
    */
   public static void loadData()
   {
      RecordStore store = null;

      try
      {
         store = RecordStore.openRecordStore( "c", true );

         ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( store.getRecord( 1 ) );
         DataInputStream in = new DataInputStream( byteArrayInputStream );

         language = in.readByte();
         saveFlag = in.readBoolean();

         for( int i = 0; i < 7; ++i )
            for( int j = 0; j < 4; ++j )
               stats[ i ][ j ] = in.readInt();

         for( int i = 0; i < 2; ++i )
            for( int j = 0; j < 7; ++j )
               counters[ i ][ j ] = in.readInt();

         for( int i = 0; i < 7; ++i )
            for( int j = 0; j < scoreColumns * 4; ++j )
               scoreTable[ i ][ j ] = in.readInt();

         hintsEnabled = in.readBoolean();

         in.close();
         byteArrayInputStream.close();
      }
      catch( Exception e ) { }
      finally
      {

         try
         {
            if( store != null )
               store.closeRecordStore();
         }
         catch( Exception e ) { }

      }
   }

   public static boolean paused = false;

   /**
    * Same values as the initial stats rows, held in a separate array from stats.
    */
   public static int[][] defaultStats =
   {
      { 8,12,14,16, }
      ,{ 50,65,85,90, }
      ,{ 16,22,38,44, }
      ,{ 12,20,26,32, }
      ,{ 800,1200,2200,3150, }
      ,{ 2100,1900,1550,1330, }
      ,{ 8100,6900,3550,1266, }
   };
   
   /**
    * Two rows of seven ints, saved and loaded with the other tables.
    */
   public static int[][] counters =
   {
      { 0,0,0,0,0,0,0, }
      ,{ 0,0,0,0,0,0,0, }
   };
   
   /**
    * Working copy of seven rows of four, written by saveData and overwritten by loadData.
    */
   public static int[][] stats =
   {
      // Saved stats
      { 8,12,14,16, }
      ,{ 50,65,85,90, }
      ,{ 16,22,38,44, }
      ,{ 12,20,26,32, } 
      
      ,{ 800,1200,2200,3150, }
      ,{ 2100,1900,1550,1330, }
      ,{ 8100,6900,3550,1266, }
   };
   
   
   /**
    * Seven rows of scoreColumns * 4 values, persisted by saveData; defaultScoreTable holds the
    * same starting values in a separate array.
    */
   public static int[][] scoreTable =
   {
      { 0x6D,0x69,0x6B,0x65,0x1F,0x1F,0x1F,0x1F, 0x74,0x6F,0x6D,0x1F,0x1F,0x1F,0x1F,0x1F, 0x62,0x6F,0x62,0x1F,0x1F,0x1F,0x1F,0x1F, 0x6D,0x61,0x72,0x6B,0x1F,0x1F,0x1F,0x1F, }
      ,{ 0x62,0x61,0x72,0x72,0x69,0x65,0x1F,0x1F, 0x73,0x61,0x6D,0x1F,0x1F,0x1F,0x1F,0x1F, 0x63,0x61,0x72,0x72,0x69,0x65,0x1F,0x1F, 0x77,0x69,0x6C,0x6C,0x1F,0x1F,0x1F,0x1F, }
      ,{ 0x72,0x6F,0x7A,0x1F,0x1F,0x1F,0x1F,0x1F, 0x73,0x65,0x61,0x6E,0x1F,0x1F,0x1F,0x1F, 0x64,0x61,0x6E,0x1F,0x1F,0x1F,0x1F,0x1F, 0x6A,0x6F,0x68,0x6E,0x1F,0x1F,0x1F,0x1F, }
      ,{ 0x65,0x72,0x69,0x63,0x1F,0x1F,0x1F,0x1F, 0x6E,0x69,0x63,0x6B,0x1F,0x1F,0x1F,0x1F, 0x61,0x6D,0x61,0x6E,0x64,0x61,0x1F,0x1F, 0x64,0x65,0x61,0x6E,0x1F,0x1F,0x1F,0x1F, }
      ,{ 0x72,0x6F,0x73,0x73,0x1F,0x1F,0x1F,0x1F, 0x63,0x68,0x72,0x69,0x73,0x1F,0x1F,0x1F, 0x61,0x64,0x61,0x6D,0x1F,0x1F,0x1F,0x1F, 0x79,0x76,0x6F,0x6E,0x6E,0x65,0x1F,0x1F, }
      ,{ 0x70,0x61,0x75,0x6C,0x1F,0x1F,0x1F,0x1F, 0x67,0x65,0x6F,0x72,0x67,0x65,0x1F,0x1F, 0x62,0x65,0x6E,0x1F,0x1F,0x1F,0x1F,0x1F, 0x73,0x61,0x72,0x61,0x68,0x1F,0x1F,0x1F, }
      ,{ 0x74,0x61,0x73,0x68,0x61,0x1F,0x1F,0x1F, 0x61,0x6E,0x64,0x79,0x1F,0x1F,0x1F,0x1F, 0x64,0x61,0x76,0x69,0x64,0x1F,0x1F,0x1F, 0x62,0x65,0x6E,0x20,0x63,0x6F,0x6F,0x6B, }
   };

   public static int[][] defaultScoreTable =
   {
      { 0x6D,0x69,0x6B,0x65,0x1F,0x1F,0x1F,0x1F, 0x74,0x6F,0x6D,0x1F,0x1F,0x1F,0x1F,0x1F, 0x62,0x6F,0x62,0x1F,0x1F,0x1F,0x1F,0x1F, 0x6D,0x61,0x72,0x6B,0x1F,0x1F,0x1F,0x1F, }
      ,{ 0x62,0x61,0x72,0x72,0x69,0x65,0x1F,0x1F, 0x73,0x61,0x6D,0x1F,0x1F,0x1F,0x1F,0x1F, 0x63,0x61,0x72,0x72,0x69,0x65,0x1F,0x1F, 0x77,0x69,0x6C,0x6C,0x1F,0x1F,0x1F,0x1F, }
      ,{ 0x72,0x6F,0x7A,0x1F,0x1F,0x1F,0x1F,0x1F, 0x73,0x65,0x61,0x6E,0x1F,0x1F,0x1F,0x1F, 0x64,0x61,0x6E,0x1F,0x1F,0x1F,0x1F,0x1F, 0x6A,0x6F,0x68,0x6E,0x1F,0x1F,0x1F,0x1F, }
      ,{ 0x65,0x72,0x69,0x63,0x1F,0x1F,0x1F,0x1F, 0x6E,0x69,0x63,0x6B,0x1F,0x1F,0x1F,0x1F, 0x61,0x6D,0x61,0x6E,0x64,0x61,0x1F,0x1F, 0x64,0x65,0x61,0x6E,0x1F,0x1F,0x1F,0x1F, }
      ,{ 0x72,0x6F,0x73,0x73,0x1F,0x1F,0x1F,0x1F, 0x63,0x68,0x72,0x69,0x73,0x1F,0x1F,0x1F, 0x61,0x64,0x61,0x6D,0x1F,0x1F,0x1F,0x1F, 0x79,0x76,0x6F,0x6E,0x6E,0x65,0x1F,0x1F, }
      ,{ 0x70,0x61,0x75,0x6C,0x1F,0x1F,0x1F,0x1F, 0x67,0x65,0x6F,0x72,0x67,0x65,0x1F,0x1F, 0x62,0x65,0x6E,0x1F,0x1F,0x1F,0x1F,0x1F, 0x73,0x61,0x72,0x61,0x68,0x1F,0x1F,0x1F, }
      ,{ 0x74,0x61,0x73,0x68,0x61,0x1F,0x1F,0x1F, 0x61,0x6E,0x64,0x79,0x1F,0x1F,0x1F,0x1F, 0x64,0x61,0x76,0x69,0x64,0x1F,0x1F,0x1F, 0x62,0x65,0x6E,0x20,0x63,0x6F,0x6F,0x6B, }
   };

   /**
    * Prepares a zero-terminated buffer for editing. cursorPos lands on its last character, so
    * typing appends: for {x, y, 0, 0, 0}, stringLength gives 2 and cursorPos becomes 1.
    * digitChars gets a delay of 0, and since every digitChars key holds one entry, each press moves
    * on. Resetting lastKeyIndex stops the first press from cycling a character typed earlier.
    */
   public final void setKeyTable( byte[] chars, boolean digitsOnly )
   {
      this.chars = chars;
      cursorPos = (byte)( stringLength( chars ) - 1 );
      if( digitsOnly )
      {
         activeKeyTable = digitChars;
         tapTimeout = 0;
      } else
      {
         activeKeyTable = multiTapChars;
         tapTimeout = 30;
      }
      lastKeyIndex = -1;
      lastTapTime = ticks;
   }


   // Multi-tap input: a repeated key within the delay cycles its characters
   public void pressKey( int keyIndex )
   {
      // Cycling needs the same key again, a key with more than one entry and a gap no larger than
      // tapTimeout. Example: with a delay of 30, key 2 pressed at 100 and again at 120 gives
      // tapIndex 1 and rewrites the same slot. A third press at 140 still cycles, because the gap
      // is measured from the latest tap.
      if( keyIndex == lastKeyIndex && activeKeyTable[ keyIndex ].length != 1 && ticks - lastTapTime <= tapTimeout )
      {
         tapIndex = ( tapIndex + 1 ) % activeKeyTable[ keyIndex ].length;
     } else
      {
         ++cursorPos;
         tapIndex = 0;
      }
      
      // The last slot is kept for the terminator written below, so a full buffer replaces its
      // final character instead of growing. With length 5, cursorPos never passes 3.
      if( cursorPos >= chars.length - 1 )
         --cursorPos;

      chars[ cursorPos ] = activeKeyTable[ keyIndex ][ tapIndex ];

      lastTapTime = ticks;
      // The space key ends the tap at once
      if( keyIndex == 10 )
         lastTapTime -= tapTimeout;

      lastKeyIndex = keyIndex;
      // Cuts off any older text after the cursor, so chars stays zero-terminated.
      chars[ cursorPos + 1 ] = 0;
   }

   public final void backspace()
   {
      // On an empty buffer (cursorPos -1) only the tap state is reset. Setting lastKeyIndex to -1
      // makes the next press start a new character rather than cycle one.
      if( cursorPos >= 0 )
      {
         chars[ cursorPos ] = 0;
         --cursorPos;
      }

      lastKeyIndex = -1;
      tapIndex = -1;
      lastTapTime = ticks;
   }

   public static int randomInt( int n )
   {
      // Guards the modulo below against dividing by zero.
      if( n == 0 )
         return 0;
      return Math.abs( random.nextInt() ) % n;
   }

   /**
    * The canvas is built and shown first, then saved data is loaded before the MidiPlayer and
    * GameThread are created.
    */
   public static void start( MID midlet ) throws Exception {
      GameBase.midlet = midlet;
      canvas = new GameScreen();
      canvas.initGraphics();
      display = Display.getDisplay( midlet );
      display.setCurrent( canvas );

      loadData();
      music = new MidiPlayer();
      music.setMode( 0 );
      loop = new GameThread();
      loop.start();
   }



   /**
    * Draws part of an image untransformed through Graphics.drawRegion.
    */
   public static void drawRegion( Graphics graphics, Image image, int sx, int sy, int sw, int sh, int dx, int dy, int anchor )
   {
      graphics.drawRegion( image, sx, sy, sw, sh, Sprite.TRANS_NONE, dx, dy, anchor );
   }

   private static int readChar( InputStreamReader reader ) throws IOException
   {
      return reader.read();
   }

   public final StringBuffer loadText( String filename, int partId )
   {
      // Returns a single part as one buffer; readTextPart does the lookup.
      return readTextPart( filename, partId );
   }

   // Splits a text part into the pieces separated by '|'
   public final StringBuffer[] loadTextParts( String filename, int partId )
   {
      StringBuffer buffer = readTextPart( filename, partId );

      int pos = 0;
      int count = 0;

      // Counts separators to size the array: k pipes give k + 1 parts. Example: "ab||c" yields
      // "ab", "" and "c", and a trailing pipe yields an empty last part.
      for( int i = buffer.length(); --i >= 0; )
         if( buffer.charAt( i ) == '|' )
            ++count;
      ++count;

      StringBuffer[] parsed = new StringBuffer[ count ];

      for( int part = 0; part < count; ++part )
      {
         parsed[ part ] = new StringBuffer();
         boolean done = false;
        while( !done ) 
        {
          if( pos >= buffer.length() || buffer.charAt( pos ) == '|' )
         {
             done = true;
             // Stepping past the pipe starts the next part after it; at the end of the buffer the
             // extra step changes nothing.
             ++pos;
         } else
            {
               parsed[ part ].append( buffer.charAt( pos ) );
               ++pos;

        }
      }
      }

      return parsed;
   }

   // Text file layout: '^' starts a language, '#' starts a part, '~' ends a number or text, '@' ends the search
   private StringBuffer readTextPart( String filename, int partId )
   {
      // Scans the resource once, front to back. It first looks for the language header equal to
      // languageIds[language], then for the part header equal to partId after it, and
      // returns the text up to the next '~'. Any failure, including a missing language or part, is
      // printed and yields an empty buffer.
      StringBuffer buffer = new StringBuffer();
      InputStream stream = null;
 
      try 
      {
         boolean found = false;

         stream = getClass().getResourceAsStream( filename );
         // ISO8859_1 maps each byte to one char, so header digits and markers compare as plain
         // characters.
         InputStreamReader reader = new InputStreamReader( stream, "ISO8859_1" );

         int c = readChar( reader );
         while( c != -1 && !found )
         {
            if( c == '^' )
            {
               // readUntil consumes the '~', so the scan resumes right after the header number.
               StringBuffer langIndexText = readUntil( reader, (byte)'~' );
               if( Integer.parseInt( langIndexText.toString() ) == languageIds[ language ] )
                  found = true;
            }
            if( !found )
               c = readChar( reader );
         }

         if( c == -1 )
            throw new Exception( "unknown language" + languageIds[ language ] + " @ part=" + partId );

         boolean partFound = false;
         int partIndex = 0;
         // A negative partId returns the text that directly follows the language header.
         if( partId < 0 )
            return readUntil( reader, (byte)'~' );

         // partIndex holds the last character read, not a count; starting at 0 makes the first
         // pass read a character.
         while( partIndex != -1 && !partFound && partIndex != '@' )
         {
            if( partIndex == '#' )
            {
               StringBuffer partNumberText = readUntil( reader, (byte)'~' );
               if( Integer.parseInt( partNumberText.toString() ) == partId )
                  partFound = true;
            }
            if( !partFound )
               partIndex = readChar( reader );
         }

         if( partIndex == -1 || partIndex == '@' )
            throw new Exception( "Unknown part of file" + partId );


         buffer = readUntil( reader, (byte)'~' );

      }
      catch( Exception e )
      {
         System.out.println( "Part File Read Error: " + e );e.printStackTrace();
      }
      finally
      {
         try { stream.close(); } catch( Exception e ) { }
      }

      return buffer;
   }

   /**
    * Returns the characters before the marker and consumes the marker. If the stream ends first or
    * reading fails, it returns null rather than the partial text.
    */
   private static StringBuffer readUntil( InputStreamReader reader, byte marker )
   {
      try
      {
         StringBuffer result = new StringBuffer();

         int ch = readChar( reader );
         while( ch != -1 )
         {
            if( ch == marker )
               return result;
            result.append( (char)ch );
            ch = readChar( reader );

         }
         return null;
      }
      catch( IOException e ) { }
      
      return null;
   }

   public static void collectGarbage()
   {
      // Paints the current screen and pushes the frame out, then requests collection twice with a
      // yield between.
      ++frameCount;
      if( screen != null )
         screen.drawGame( canvas.graphics );
      canvas.flushGraphics();
      System.gc();
      Thread.yield();
      System.gc();
   }

   /**
    * Draws a bar centred over the middle three fifths of the box given by barX, barY, barWidth and
    * barHeight, just above its bottom edge, and flushes at once. Example: barX 0, barY 0, barWidth
    * 200, barHeight 100 and percent 50 give barLength 120 and yStart 89. The outer rect starts at
    * x 38 with width 124, and the fill starts at x 40 with width 60 and height 3.
    */
   public static void drawProgressBar( Graphics graphics, int percent )
   {
      final int fill = 4; // Internal padding width
      final int bar = 7; // Bar height
      final int yStart = barY + barHeight - barHeight / 25 - 7;
      final int barLength = barWidth * 3 / 5; // Bar horizontal space

      // Expects percent in 0..100; 100 fills exactly barLength.
      int progressWidth = percent * barLength / 100;

      // Outer border
      graphics.setColor( 0x101010 );
      graphics.fillRect( barX + barWidth / 5 - fill / 2, yStart, barLength + fill, bar );

      // Inner border
      graphics.setColor( 0x000000 );
      graphics.fillRect( barX + barWidth / 5, yStart + fill / 2, barLength, bar - fill );

      // Fill progress
      graphics.setColor( progressColor );
      graphics.fillRect( barX + barWidth / 5, yStart + fill / 2, progressWidth, bar - fill );


      canvas.flushGraphics();
   }

   public static void setScreen( BaseCanvas next )
   {
      // Installs the next screen and forgets the key snapshots, soft-key flags and lastKey left
      // from the previous one.
      screen = next;
      canvas.lastKey = 0;
      canvas.leftKeyDown = false;
      canvas.rightKeyDown = false;
      keyStates = 0;
      prevKeyStates = 0;
   }

   public static void updateKeys()
   {
      // The previous snapshot shifts here, so isKeyPressed compares the two latest calls.
      prevKeyStates = keyStates;
      keyStates = 0;
      keyStates |= canvas.getKeyStates();
      // A held soft key replaces the polled key state
      if( canvas.leftKeyDown )
         keyStates = 0x10000;
      // Checked last, so the right soft key wins when both are held.
      if( canvas.rightKeyDown )
         keyStates = 0x20000;
        
   }

   public static boolean isKeyDown( int key )
   {
      return ( keyStates & key ) != 0;
   }

   public static boolean isKeyPressed( int key )
   {
      // True only when the bit is set now and was clear in the previous snapshot, so a held key
      // reports once.
      return ( keyStates & key ) != 0 && ( prevKeyStates & key ) == 0;
   }

   public static void resetKeys() {
      // The snapshot is taken before the flags are cleared, so the clearing only shows on the next
      // updateKeys.
      updateKeys();
      canvas.lastKey = 0;
      canvas.leftKeyDown = false;
      canvas.rightKeyDown = false;
   }

   // Length of a zero-terminated byte string
   public static int stringLength( byte[] s ) {
      // Example: {5, 7, 0, 9} gives 2. With no zero byte the whole length counts, and null gives
      // 0.
      if( s == null )
         return 0;
      for( int i = 0; i < s.length; ++i )
         if( s[ i ] == 0 )
            return i;
      return s.length;
   }



   public GameBase() {
   }

   public static byte volume;
   public static boolean hintsEnabled;
   public static boolean saveFlag;
   /**
    * Width factor for scoreTable: each row is scoreColumns * 4 ints in the save record.
    */
   public static byte scoreColumns = 8;

   public static int highScore;
   public static int backColor = 0x15353;
   public static int frontColor = 0x15353;
   public static int highlightColor = 0xFF7E00;
   public static int progressColor = 0xFF8B0D;
   public static boolean inputMode;
   /**
    * Character lists indexed by key 0..10; index 10 is the key pressKey treats specially.
    */
   public static final byte[][] multiTapChars = { { 48 }, { 46, 44, 49 }, { 97, 98, 99, 50 }, { 100, 101, 102, 51 }, { 103, 104, 105, 52 }, { 106, 107, 108, 53 }, { 109, 110, 111, 54 }, { 112, 113, 114, 115, 55 }, { 116, 117, 118, 56 }, { 119, 120, 121, 122, 57 }, { 32 }, };
   public static final byte[][] digitChars = { { 48 }, { 49 }, { 50 }, { 51 }, { 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 }, { 32 }, };
   public byte[] chars;
   /**
    * tapTimeout is the multi-tap delay, compared with the gap in ticks since lastTapTime.
    */
   public int lastKeyIndex, tapIndex, tapTimeout = 30;
   public long lastTapTime;

   public static int[] cosSinTable;

   /**
    * Fills 451 big-endian ints from the resource cossin.bin. Failures are swallowed, so any
    * entries not read stay 0.
    */
   public static void loadCosSin()
   {
      DataInputStream in = null;
      try
      {
         cosSinTable = new int[ 451 ];
         in = new DataInputStream( cosSinTable.getClass().getResourceAsStream( "cossin.bin" ) );
         for( int i = 0; i < cosSinTable.length; ++i )
            cosSinTable[ i ] = in.readInt();
      }
      catch( Exception e ) { }
      finally
      {
         try { in.close(); } catch( Exception e ) { }
      }
   }

   // Multiplies two fixed-point values, dropping 8 fraction bits of each
   public static final int fixedMul( int p, int q )
   {
      // Works on magnitudes and puts the sign back afterwards, so both operands truncate toward
      // zero. Example: p 512 and q -768 have opposite signs, shift to 2 and 3, and give -6.
      // Precision is dropped before the multiply, not after it.
      boolean negResult = false;

      if( ( p ^ q ) < 0 )
         negResult = true;
      if( p < 0 )
         p = -p;
      if( q < 0 )
         q = -q;

      p >>= 8;
      q >>= 8;

      int result = p * q;

      if( negResult )
         return -result;
      return result;
   }

   /**
    * cos reads 90 entries past sin. To stay inside the 451-entry table, cos needs angle in 0..360
    * and sin needs it in 0..450.
    */
   public static final int cos( int angle )
   {
      return cosSinTable[ angle + 90 ];
   }

   public static final int sin( int angle ) {
      return cosSinTable[ angle ];
   }


}
