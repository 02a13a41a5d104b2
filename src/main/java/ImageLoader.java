/*
 * Copies a PNG resource byte by byte into pngData while walking its chunks, and records where the
 * PLTE data starts and how many RGB entries it has. setPixels then overwrites those entries and
 * recomputes the chunk's CRC-32 over type and data, as PNG requires, and toImage decodes the
 * edited bytes. Only bytes up to the end of IEND are copied; the rest of the buffer stays zero.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds a PNG file in memory so that its palette can be
 * replaced before the image is created.
 */
public final class ImageLoader 
{
	// PNG file buffer
	private byte[] pngData;
	// Position in PNG data
	private int dataPos;
	// Offset and entry count of the palette data
	private int pixelOffset, pixelCount;
	// Table for CRC32 checksum calculation
	private static int[] crcTable = new int[256];
	
	/**
	 * Builds the standard reflected CRC-32 table. Masking after each shift keeps the sign bit from
	 * being carried in.
	 */
	static 
	{
		// Create CRC32 lookup table
		for (int a = 0; a < crcTable.length; a++) 
		{
			int c = a;
			for (int b = 0; b < 8; b++)
			{
				if ((c & 0x1) != 0) 
				{
					c = 0xEDB88320 ^ ((c >> 1) & 0x7FFFFFFF);
				} 
				else 
				{
					c = ((c >> 1) & 0x7FFFFFFF);
				}
			}
			crcTable[a] = c;	
		}
	}
	
	/**
	 * Loads the PNG file into memory and locates its palette
	 */
	public ImageLoader(String file) throws Exception 
	{
		// The file is read twice: once to count its length, since the stream size is not known in
		// advance, then again to parse it into the sized buffer.
		InputStream stream = getClass().getResourceAsStream(file);
		if( stream == null )
			throw new Exception("Could not load png file:" + file);
		
		// Used to get the size of the file
		int length = 0;
		try 
		{
			while (stream.read() >= 0) 
			{
				length++;
			}
		} 
		catch (Exception exception) 
		{
		}		
		stream.close();
		
		// Allocate memory for the PNG data
		pngData = new byte[length];
		
		// Read the PNG data from file
		stream = getClass().getResourceAsStream(file);
		
		// Make sure it is a PNG file
		int[] pngSignature = {137, 80, 78, 71, 13, 10, 26, 10};
		
		// This makes sure that the data is stored into the buffer for verification
		for (int a = 0; a < pngSignature.length; a++)
		{
			// readByte both checks each signature byte and stores it.
			if (readByte(stream) != pngSignature[a]) 
			{
				throw new Exception("Not a png file:" + file);
			}
		}
		
		// Read through chunks up to the IEND chunk, noting where the palette is
		boolean complete = false;
		while (!complete) 
		{
			// Each chunk is length, type, data and CRC. Every branch consumes the data and the
			// CRC, so the next pass starts on a chunk length.
			int length2 = readInt32(stream);
			switch (readInt32(stream)) 
			{
				// IEND
				case 0x49454E44: 
				{
					complete = true;
					skipBytes(length2, stream);
					readInt32(stream);
					break;
				}
				// IHDR
				case 0x49484452: 
				{
					// Skip to the next chunk
					skipBytes(length2, stream);
					readInt32(stream);					
					break;
				}
				// PLTE
				case 0x504C5445: 
				{
					// Number of palette entries (3 bytes for each RGB entry)
					pixelCount = length2 / 3;
					// dataPos sits just past the chunk type here, so pixelOffset is the first
					// palette byte and pixelOffset - 4 is the type.
					pixelOffset = dataPos;
					
					// Skip to the next chunk
					skipBytes(length2, stream);
					readInt32(stream);
					break;
				}
				default: 
				{
					// Skip to the next chunk
					skipBytes(length2, stream);
					readInt32(stream);
					break;
				}
				}
		}		
		stream.close();
		stream = null;
		System.gc();
	}
	
	// This will generate a checksum for data
	private static int crc32(byte[] data, int off, int len) 
	{
		// Starts with all bits set and inverts at the end, as CRC-32 defines.
		int crc = 0xFFFFFFFF;
		for (int n = off; n < off + len; n++) 
		{
			crc = crcTable[(crc ^ data[n]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF);
		}
		
		return ~crc;
	}
	
	/*
	* This will generate the CRC32 checksum for the palette
	* chunk (chunk type and palette data) and store it after the data
	*/
	private void writeChunkCrc() 
	{
		// Calculate the CRC checksum (for the palette data and chunk type flag)
		int crc = crc32(pngData, pixelOffset - 4, (pixelCount * 3) + 4);
		// The CRC field follows the palette data directly, so rewriting it in place leaves every
		// other offset unchanged.
		int pos = pixelOffset + pixelCount * 3;
		
		// Write the CRC32 checksum into the buffer
		pngData[pos + 0] = (byte) (crc >> 24 & 0xFF);
		pngData[pos + 1] = (byte) (crc >> 16 & 0xFF);
		pngData[pos + 2] = (byte) (crc >> 8 & 0xFF);
		pngData[pos + 3] = (byte) (crc >> 0 & 0xFF);
	}	
	
	/*
	* This will set the RGB palette entries and update
	* the CRC32 checksum of the palette chunk
	*/
	public final void setPixels(int[] rgbData) 
	{
		// Extra colours are ignored and missing ones keep the file's values. Example: 0xFF7E00 is
		// stored as the bytes 0xFF, 0x7E, 0x00.
		int length = Math.min(rgbData.length, pixelCount);
		for (int a = 0; a < length; a++) 
		{
			int pos = a * 3;
			pngData[pixelOffset + pos + 0] = (byte) (rgbData[a] >> 16 & 0xFF);
			pngData[pixelOffset + pos + 1] = (byte) (rgbData[a] >> 8 & 0xFF);
			pngData[pixelOffset + pos + 2] = (byte) (rgbData[a] >> 0 & 0xFF);
		}
		
		// Write the palette chunk's CRC32 checksum
		writeChunkCrc();
	}
	
	// Returns the modified PNG data as an Image
	public final Image toImage() throws Exception 
	{
		return Image.createImage(pngData, 0, pngData.length);		
	}
	
	// Read a big-endian 32-bit value
	private int readInt32(InputStream stream) throws Exception 
	{
		// Example: the bytes 0x49, 0x45, 0x4E, 0x44 combine to 0x49454E44, the IEND case.
		return ((readByte(stream) << 24) & 0xFF000000) | ((readByte(stream) << 16) & 0xFF0000) | ((readByte(stream) << 8) & 0xFF00) | readByte(stream);
	}
	
	private void skipBytes(int length, InputStream stream) throws Exception 
	{
		for (int a = 0; a < length; a++) 
		{
			readByte(stream);
		}
	}
	
	private int readByte(InputStream stream) throws Exception 
	{
		int val = stream.read();
		// Every byte read is mirrored into pngData, so dataPos always equals the number of bytes
		// consumed.
		pngData[dataPos++] = (byte) (val);
		return val;
	}
}
