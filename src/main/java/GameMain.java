/*
 * Holds the game's shared static state and its main entry points on a MIDP device. init shows the
 * canvas, restores settings, tables and scores from record store "c", loads the cosine/sine table,
 * and then starts the music and the Clock. On each frame, presentFrame lets the current state draw
 * and then flushes the canvas. pollKeys and endFrame keep a current and a previous key mask, so
 * isKeyPressed can detect the moment a key goes down, and setState clears all key tracking when it
 * swaps states. saveRecord and loadRecord must write and read fields in the same order. The
 * instance methods read strings from resources and drive multi-tap text entry into a
 * zero-terminated byte buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMain extends GameBase {

    public static GameCanvas2 canvas;
    public static Display display;
    public static MID midlet;

    /**
     * Key mask for the current frame, while prevKeys holds the previous poll's mask, so
     * isKeyPressed reports a key only on the frame it goes down.
     */
    public static int keysDown;
    public static int prevKeys;

    public static BaseCanvas state;

    public static int softLeftKey;
    public static int softRightKey;
    public static long ticks;
    public static long lastTime;
    public static int pendingCount;
    public static int frameCount;

    static public MidiPlayer music;
    public static Clock loop;

    private static Random random = new Random(System.currentTimeMillis());

	public static int speed;
	public static int mode;
	public static int marginX;
	public static int marginY;
	public static int screenWidth;
	public static int screenHeight;

    public static BitmapFont blackText=new BitmapFont("9", 0);
    public static BitmapFont whiteText=new BitmapFont("9", 0xFFFFFF);

    public static StringBuffer[] buffers=new StringBuffer[3];

    public static StringBuffer[] texts;
    public static StringBuffer textB;
    public static StringBuffer textC;
    public static boolean ready;
    public static int selectedItem;
    public static String statusText;
    public static boolean exitEnabled;
    public static boolean paused;
    public static byte difficulty=(byte)1;
    public static byte saveSlot=(byte)0;
    public final static byte[] keyCodes = new byte[] {1, 2, 3, 4, 5, 6};
    public static SpriteSheet sheetA;
    public static SpriteSheet sheetB;
    public static Image titleImage;
    public static Image gameImage;

    public static boolean bDrawInventory = false;
    public static boolean hasSave;
    public static byte    bInventoryMode;
    
    /**
     * Seven rows of four ints, written and read as a whole by saveRecord and loadRecord;
     * defaultTable holds the same starting numbers.
     */
    public static int[][] levelTable = 
    		{	
				{      8,         12,         14,         16 }, 
				{     50,         65,         85,         90 }, 
				{     16,         22,         38,         44 }, 
				{     12,         20,         26,         32 }, 
				{    800,       1200,       2200,       3150 }, 
				{   2100,       1900,       1550,       1330 }, 
				{   8100,       6900,       3550,       1266 } 
    		};
    
    public static int[][] defaultTable = 
		{	
			{      8,         12,         14,         16 }, 
			{     50,         65,         85,         90 }, 
			{     16,         22,         38,         44 }, 
			{     12,         20,         26,         32 }, 
			{    800,       1200,       2200,       3150 }, 
			{   2100,       1900,       1550,       1330 }, 
			{   8100,       6900,       3550,       1266 } 
		};


	/**
	 * Two rows of seven counters, persisted right after levelTable.
	 */
	public static int[][] stats = { {0,0,0,0,0,0,0}, {0,0,0,0,0,0,0}};

	/**
	 * Each of the seven rows packs four names of nameLength ints, 32 values per row, and
	 * saveRecord writes every value as a full int; defaultNames holds the same starting contents.
	 */
	public static int [][] highScoreNames={ 
		{	109, 105, 107, 101, 31, 31, 31, 31, 116, 111, 109, 31, 31, 31, 31, 31, 98, 111, 98, 31, 31, 31, 31, 31, 109, 97, 114, 107, 31, 31, 31, 31 },	
		{	98, 97, 114, 114, 105, 101, 31, 31, 115, 97, 109, 31, 31, 31, 31, 31, 99, 97, 114, 114, 105, 101, 31, 31, 119, 105, 108, 108, 31, 31, 31, 31 },
		{	114, 111, 122, 31, 31, 31, 31, 31, 115, 101, 97, 110, 31, 31, 31, 31, 100, 97, 110, 31, 31, 31, 31, 31, 106, 111, 104, 110, 31, 31, 31, 31 },
		{	101, 114, 105, 99, 31, 31, 31, 31, 110, 105, 99, 107, 31, 31, 31, 31, 97, 109, 97, 110, 100, 97, 31, 31, 100, 101, 97, 110, 31, 31, 31, 31 },
		{	114, 111, 115, 115, 31, 31, 31, 31, 99, 104, 114, 105, 115, 31, 31, 31, 97, 100, 97, 109, 31, 31, 31, 31, 121, 118, 111, 110, 110, 101, 31, 31 },
		{	112, 97, 117, 108, 31, 31, 31, 31, 103, 101, 111, 114, 103, 101, 31, 31, 98, 101, 110, 31, 31, 31, 31, 31, 115, 97, 114, 97, 104, 31, 31, 31 },
		{	116, 97, 115, 104, 97, 31, 31, 31, 97, 110, 100, 121, 31, 31, 31, 31, 100, 97, 118, 105, 100, 31, 31, 31, 98, 101, 110, 32, 99, 111, 111, 107 }
	};
	public static int [][] defaultNames={ 
		{	109, 105, 107, 101, 31, 31, 31, 31, 116, 111, 109, 31, 31, 31, 31, 31, 98, 111, 98, 31, 31, 31, 31, 31, 109, 97, 114, 107, 31, 31, 31, 31 },	
		{	98, 97, 114, 114, 105, 101, 31, 31, 115, 97, 109, 31, 31, 31, 31, 31, 99, 97, 114, 114, 105, 101, 31, 31, 119, 105, 108, 108, 31, 31, 31, 31 },
		{	114, 111, 122, 31, 31, 31, 31, 31, 115, 101, 97, 110, 31, 31, 31, 31, 100, 97, 110, 31, 31, 31, 31, 31, 106, 111, 104, 110, 31, 31, 31, 31 },
		{	101, 114, 105, 99, 31, 31, 31, 31, 110, 105, 99, 107, 31, 31, 31, 31, 97, 109, 97, 110, 100, 97, 31, 31, 100, 101, 97, 110, 31, 31, 31, 31 },
		{	114, 111, 115, 115, 31, 31, 31, 31, 99, 104, 114, 105, 115, 31, 31, 31, 97, 100, 97, 109, 31, 31, 31, 31, 121, 118, 111, 110, 110, 101, 31, 31 },
		{	112, 97, 117, 108, 31, 31, 31, 31, 103, 101, 111, 114, 103, 101, 31, 31, 98, 101, 110, 31, 31, 31, 31, 31, 115, 97, 114, 97, 104, 31, 31, 31 },
		{	116, 97, 115, 104, 97, 31, 31, 31, 97, 110, 100, 121, 31, 31, 31, 31, 100, 97, 118, 105, 100, 31, 31, 31, 98, 101, 110, 32, 99, 111, 111, 107 }
	};

	public static byte nameLength = 8; // characters per name; each row holds four names

	public static boolean unlocked;
	public static int currentColor;
	public static int colorDark = 0x015353;
	public static int colorDarkDefault = 0x015353;
	public static int colorHighlight = 0xFF7C00;
	public static int colorAccent = 0xFF890D;

	public static boolean sfxEnabled;

    /**
     * Indexed by key number, so pressing the same key again within tapTimeout ticks steps through
     * its row; for example, key 0 gives '0', then 'm', then '0' again, while row 10 has only a
     * space.
     */
    public final static byte [][] multiTapLetters= {
        { '0', 'm' },
        { '1', 'r' },
        { '2', 't' },
        { '3', 'y' },
        { '4', 'f' },
        { '5', 'g' },
        { '6', 'h' },
        { '7', 'v' },
        { '8', 'b' },
        { '9', 'n' },
        { ' ' },
    };
    /**
     * Each row has a single entry, so repeated presses never cycle in numeric mode.
     */
    public final static byte [][] digitKeys={
        { '0' },
        { '1' },
        { '2' },
        { '3' },
        { '4' },
        { '5' },
        { '6' },
        { '7' },
        { '8' },
        { '9' },
        { ' ' },		
    };
    /**
     * Per-instance text-entry state: cursorPos is the index of the last written character (-1 when
     * empty), lastKey and lastKeyTime detect repeated presses, and tapIndex picks the entry within
     * the key's row.
     */
    public byte [][] activeKeyMap;
    public short cursorPos;
    public int lastKey;
    public int tapIndex;
    public long lastKeyTime;
    public int tapTimeout = 30;
    public byte [] textBuffer;
    public boolean numericMode;
    
	public static int[] cosSinTable;
    
	/**
	 * Clears the canvas's pending key flags and both masks, so a key still held when the state
	 * changes is not seen by the new state as a fresh press.
	 */
	public static void setState(BaseCanvas gs) {
	    state = gs;
	    
	    canvas.lastKey = 0;
	    canvas.leftKeyDown = false;
	    canvas.rightKeyDown = false;
	    
	    keysDown = 0;
	    prevKeys = 0;
	}

    /**
     * Moves the current mask into prevKeys before reading the canvas; when a soft-key flag is set,
     * keysDown becomes that flag's single bit, and the right flag wins if both are set.
     */
    public static void pollKeys() {
        prevKeys = keysDown;
        keysDown = 0;
        keysDown = canvas.getKeyStates();
	    if (canvas.leftKeyDown)
	        keysDown = 65536;
	    if (canvas.rightKeyDown) 
	        keysDown = 131072;
    }

    public static boolean isKeyDown(int k) {
        return (keysDown & k) != 0;
    }

    public static boolean isKeyPressed(int k) {
        return (keysDown & k) != 0 && (prevKeys & k) == 0;
    }

    /**
     * The zero check returns 0 before the modulo, which would otherwise throw ArithmeticException.
     */
    public static int randomInt(int max) {
        if (max == 0) 
            return 0;
        
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * The canvas is created and given its graphics before Display shows it, and persisted values
     * are restored before Clock.start is called.
     */
    public static void init(MID midlet) {
    	GameMain.midlet = midlet;
    	canvas = new GameCanvas2();
    	canvas.initGraphics();
    	
        display = Display.getDisplay(midlet);
        display.setCurrent(canvas);
        
        loadRecord();
        loadCosSinTable();
        music = new MidiPlayer();
        music.setMode(0);
        loop = new Clock();
        loop.start();
    }

    public static void drawImageRegion(Graphics g, Image ii, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor) {
        g.drawRegion(ii, x_src, y_src, width, height, 0, x_dest, y_dest, anchor);
    }

    public final StringBuffer readStringAt(String path, int index) {
    	return readResourceString(path, index);
    }

    /**
     * Splits the resource string on '|', using a first pass that counts separators to size the
     * array; for example, "a|b|" gives a count of 3 and the pieces "a", "b" and "".
     */
    public final StringBuffer[] readSplitStrings(String path, int index) {
    	StringBuffer buffer = readResourceString(path, index);

    	int count = 1;
    	for (int i = 0, n = buffer.length(); --n >= 0;)
    		if (buffer.charAt(i++) == '|') 
    			count++;

    	int bufferIndex = 0;
    	StringBuffer[] buffers = new StringBuffer[count];
    	for (int i = 0; i < count; i++) {
    		buffers[i] = new StringBuffer();
    		// A piece ends at a separator or at the end of input, and bufferIndex steps past the
    		// separator so the next piece starts after it.
    		for (boolean finished = false; !finished;) {
    			if (bufferIndex >= buffer.length() || buffer.charAt(bufferIndex) == '|') {
    				finished = true;
    				bufferIndex++;
    			} else {
    				buffers[i].append(buffer.charAt(bufferIndex++));
    			}
    		}
    	}

    	return buffers;
    }

    /**
     * Strings are stored back to back in the format readUTF reads, with index counted from 1, so
     * index-1 entries are skipped (0 and 1 both give the first); any read error is swallowed and
     * yields an empty buffer.
     */
    private StringBuffer readResourceString(String path, int index) {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        StringBuffer buffer = new StringBuffer();
        try {
            for (int i = 1; i < index; i++)
                in.readUTF();
            buffer.append(in.readUTF());
        } catch (Throwable t) {
        }
        try { in.close(); } catch (Exception e) {}
        return buffer;
    }

    /**
     * Deletes and recreates store "c" so that it holds one record, and swallows any failure.
     */
    public static void saveRecord() {
        RecordStore recordStore = null;
        try {
            try { RecordStore.deleteRecordStore("c"); } catch (RecordStoreNotFoundException e) {}
            recordStore = RecordStore.openRecordStore("c", true);
           
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeByte(language);
            dos.writeBoolean(unlocked);
            // Layout after the language byte and the unlocked flag: 7x4 ints, then 2x7 ints, then
            // 7x32 ints, then hasSave, for 1 + 1 + 112 + 56 + 896 + 1 = 1067 bytes.
            for (int m=0; m<7; m++)
            	for (int n=0; n<4; n++)
            		dos.writeInt(levelTable[m][n]);
            for (int m=0; m < 2; m++)
            	 for (int n=0; n < 7; n++)
            		 dos.writeInt(stats[m][n]);
            for (int m=0; m < 7; m++)
           	 	for (int n=0; n < 4*nameLength; n++)
           	 		dos.writeInt(highScoreNames[m][n]);
            
            dos.writeBoolean(hasSave);
            dos.flush();
            byte[] data = os.toByteArray();
            // In the freshly created store, record 1 does not exist yet, so setRecord throws
            // InvalidRecordIDException and addRecord creates it as the store's first record, ID 1.
            try {
                recordStore.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                recordStore.addRecord(data, 0, data.length);
            }
            dos.close();
            os.close();
        } catch (Exception e) {
            
        } finally { 
        	try {
        		if (recordStore != null) {
        			recordStore.closeRecordStore();
        		}
        	} catch (Exception e2) {
         
        	}
        }
    }
    
    /**
     * Opens with create set to true, so on a first run getRecord(1) throws, the exception is
     * swallowed and every field keeps its initial value; a read that fails partway leaves the
     * earlier fields updated and the later ones unchanged.
     */
    public static void loadRecord() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("c", true);
            
            byte[] buffer = recordStore.getRecord(1);
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(buffer));
            language = is.readByte();      
            unlocked = is.readBoolean();
            
            for (int m=0; m < 7; m++)
            	 for (int n=0; n < 4; n++)
            		 levelTable[m][n] = is.readInt();
            for (int m=0; m < 2; m++)
            	 for (int n=0; n < 7; n++)
            		 stats[m][n] = is.readInt();
            for (int m=0; m < 7; m++)
           	 	for (int n=0; n < 4*nameLength; n++)
           	 		highScoreNames[m][n]=is.readInt();
            
            hasSave = is.readBoolean();
            
            is.close();
        } catch (Exception e) {

        } finally {   
        	try {
        		if (recordStore != null)
        			recordStore.closeRecordStore();
        	} catch (Exception e2) { }
        }
    }
    
    /**
     * Lets the current state draw into canvas.graphics and then flushes; when no state is set,
     * only the flush happens.
     */
    public static void presentFrame() {
        frameCount++;
        if (state != null)
            state.drawGame(canvas.graphics);
        canvas.flushGraphics();
        System.gc();
        Thread.yield();
        System.gc();
    }
    
	/**
	 * value is a percentage of the bar; for example, with screenWidth 240 the bar is 144 pixels
	 * wide and value 50 fills 72 of them. The bar starts a fifth of the width in from marginX
	 * inside a 2-pixel frame and is flushed at once rather than waiting for presentFrame.
	 */
	public static void drawProgressBar(Graphics g, int value) {
		int width = screenWidth*3/5;
		int done = value*width/100;
		int y = marginY+screenHeight-screenHeight/25-7;
		
		g.setColor(0x101010);
		g.fillRect(marginX+screenWidth/5-2, y, width+4, 7);
		g.setColor(0);
		g.fillRect(marginX+screenWidth/5, y+2, width, 3);
		g.setColor(GameMain.colorAccent);
		g.fillRect(marginX+screenWidth/5, y+2, done, 3);
		
		GameMain.canvas.flushGraphics();
	}

    /**
     * Returns the index of the first 0 byte, the array length if there is none, and 0 for null.
     */
    public static int stringLength(byte[] s) {
    if(s == null) {
        return 0;
    }
    for(int i = 0; i < s.length; i++) {
            if(s[i] == 0) {
                return i;
            }
        }
        return s.length;
    }    
    
    /**
     * Polls first and then clears the canvas's key flags, so each key event is seen in one frame
     * only.
     */
    public static void endFrame() {
        pollKeys();
        canvas.lastKey = 0;
        canvas.leftKeyDown = false;
        canvas.rightKeyDown = false;
    }
    
    /**
     * cursorPos starts on the last existing character, so the first press moves past it; for an
     * empty buffer it is -1, and the first press writes index 0.
     */
    public final void startTextInput(byte[] textBuffer, boolean numericMode) {
    	this.textBuffer = textBuffer;
    	cursorPos = (byte) (stringLength(textBuffer)-1);

        if (numericMode) {
        	activeKeyMap = digitKeys;
            // With a timeout of 0, a repeated key only cycles letters when ticks has not
            // changed since the previous press.
            tapTimeout = 0;
            this.numericMode = true;
        } else {
        	activeKeyMap = multiTapLetters;
            tapTimeout = 0;
            this.numericMode = false;
        }
        // A lastKey of -1 matches no key, so the first press is never treated as a repeat.
        lastKey = -1;
        lastKeyTime = ticks;
    }
    
    /**
     * When the same key comes again within tapTimeout ticks, the character under the cursor is
     * replaced with the next entry in that key's row; any other key moves the cursor on and starts
     * again at entry 0.
     */
    public final void pressKey(int key) {
        if (key == lastKey && ticks - lastKeyTime <= tapTimeout) {
            if (key >= 0 && key <= 9)
                tapIndex = (tapIndex + 1) % activeKeyMap[key].length;
        } else {
            cursorPos++;
            tapIndex = 0;
        }
        // Keeps the cursor below the last index so that a slot remains for the terminator; for
        // example, with length 9 the cursor stops at 7 and index 8 takes the 0 written at the end.
        if (cursorPos >= textBuffer.length-1) 
            cursorPos--;
        // In numeric mode, keys outside 0..9 undo the cursor advance, so nothing is written.
        if (numericMode) {
            if(key >= 0 && key <= 9) 
                textBuffer[ cursorPos ] = activeKeyMap[ key ][ tapIndex ];
            else  
                cursorPos--;
        } else {
            // key is treated as an offset from '0': results in 'a'..'z' are stored directly (key
            // 49 gives 'a'), key -2 stores '.', '#' and '*' store fixed letters, and all other
            // keys index the multi-tap row.
            if((key+'0')>='a' && (key+'0')<='z' || key==-2)
                textBuffer[ cursorPos ] = (byte) (key+'0');    
            else if((key+'0')=='#')
                textBuffer[ cursorPos ] = 'j';    
            else if((key+'0')=='*')
                textBuffer[ cursorPos ] = 'u';    
            else
                textBuffer[ cursorPos ] = activeKeyMap[ key ][ tapIndex ];
        }
        lastKeyTime = ticks;
        // key 10 ends the multi-tap cycle immediately
        if(key == 10)
            lastKeyTime -= tapTimeout;
        lastKey = key;
        // Writes the terminator right after the cursor so the buffer ends at the last written
        // character.
        textBuffer[ cursorPos+1 ]=0;
    }
    
    /**
     * Zeroes the last character and steps back; once cursorPos is -1, further calls only reset the
     * tap state, and a lastKey of -1 keeps the next press from counting as a repeat.
     */
    public final void deleteChar() {
        if(cursorPos >= 0) {
            textBuffer[ cursorPos ]=0;
            cursorPos--;
        }
        lastKey   = -1;
        tapIndex  = -1;
        lastKeyTime = ticks;
    }
    
    /**
     * Reads 451 ints from the resource. sineAt indexes them directly and cosineAt adds 90, so
     * cosine accepts angles 0..360; a failed read leaves the remaining entries at 0.
     */
    public static void loadCosSinTable() {
    	DataInputStream is = null;
    	try {
			cosSinTable = new int[451];
			is = new DataInputStream(cosSinTable.getClass().getResourceAsStream("cossin.bin"));
			for (int i = 0; i < cosSinTable.length; ++i) {
				cosSinTable[i] = is.readInt();
			}
    	} catch (Exception e) {
    		
    	} finally {
    		try { is.close(); } catch (Exception e) {}
    	}
    }
    
    // fixed-point multiply: both operands are shifted down by 8 bits before multiplying
    public static final int fixedMultiply(int a, int b) {
		int result;
		// Works on magnitudes and restores the sign from the XOR of the sign bits; for example,
		// with 16.16 values, 1.5 (0x18000) times 2.0 (0x20000) gives 0x180*0x200 = 0x30000, which
		// is 3.0, and the low 8 bits of each operand are dropped.
		boolean isMinus = ((a^b)&0x80000000)!=0;
		if (a<0) a=-a;
		if (b<0) b=-b;
		result = (a>>8)*(b>>8);
		if (isMinus) return -result; else return result;
	}
    
    // cosine is read from the sine table shifted by 90 degrees
    public static final int cosineAt(int angle) {
    	return cosSinTable[angle+90];
    }
    
    public static final int sineAt(int angle) {
    	return cosSinTable[angle];
    }

    
}
