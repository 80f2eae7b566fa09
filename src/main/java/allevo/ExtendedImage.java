/*
 * Static image helpers. One loads an SWT image from a classpath resource on the calling thread's
 * Display. Others do nearest-neighbour resizing of int, short and byte pixel arrays, and one
 * expands 16-bit pixels to 32-bit.
 */
package allevo;

import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ExtendedImage
{
	public static Image loadImage(String name) 
	{
		try 
		{
			Display current = Display.getCurrent();
			// Names are resolved as resources relative to the allevo package.
			try (InputStream in = ExtendedImage.class.getResourceAsStream(name)) {
				return new Image(current, in);
			}
		}
		catch (Exception e)
		{
			// Any exception is printed and null is returned, so callers must handle a missing
			// image.
			System.err.println("Error on loading image: " + name);
			e.printStackTrace();
			return null;
		}
	}
	
	/** Resizes a 32 bit image block (nearest neighbour, source index advanced by error accumulation). */
	public static void resizeImage32(int[] rgb1, int w1, int h1, int[] rgb2, int w2, int h2)
	{
		// Error accumulators step the source index through row-major arrays: enlarging w1=2 to
		// w2=4, cx goes 4, 2, 0, and the row copies source pixels 0, 0, 1, 1.
		int y1=0;
		int cy=h2;
		for ( int y2=0; y2<h2; y2++ )
		{
			int x1=0;
			int cx=w2;
			for ( int x2=0; x2<w2; x2++ )
			{
				rgb2[ y2*w2 + x2 ] = rgb1[ y1*w1 + x1 ];
				cx-=w1;
				while ( cx<=0 )
				{
					x1++;
					cx+=w2;
				}
			}
			cy-=h1;
			while ( cy<=0 )
			{
				y1++;
				cy+=h2;
			}
		}
	}

	/** Resizes a 16 bit image block. */
	public static void resizeImage16(short[] rgb1, int w1, int h1, short[] rgb2, int w2, int h2)
	{
		// Same stepping as resizeImage32, on 16-bit pixels.
		int y1=0;
		int cy=h2;
		for ( int y2=0; y2<h2; y2++ )
		{
			int x1=0;
			int cx=w2;
			for ( int x2=0; x2<w2; x2++ )
			{
				rgb2[ y2*w2 + x2 ] = rgb1[ y1*w1 + x1 ];
				cx-=w1;
				while ( cx<=0 )
				{
					x1++;
					cx+=w2;
				}
			}
			cy-=h1;
			while ( cy<=0 )
			{
				y1++;
				cy+=h2;
			}
		}
	}

	/** Resizes a 8 bit image block. */
	public static void resizeImage8(byte[] rgb1, int w1, int h1, byte[] rgb2, int w2, int h2)
	{
		int y1=0;
		int cy=h2;
		for ( int y2=0; y2<h2; y2++ )
		{
			int x1=0;
			int cx=w2;
			for ( int x2=0; x2<w2; x2++ )
			{
				rgb2[ y2*w2 + x2 ] = rgb1[ y1*w1 + x1 ];
				cx-=w1;
				while ( cx<=0 )
				{
					x1++;
					cx+=w2;
				}
			}
			cy-=h1;
			while ( cy<=0 )
			{
				y1++;
				cy+=h2;
			}
		}
	}
	
	/** Converts a 16 bit image block into a 32 bit one.
	 *  16 bit pixels are converted from RGB565 to RGB888. Array dimension must be consistent. */
	public static void convertImage16To32(byte[] rgb16, int[] rgb32)
	{
		// Two bytes make each output pixel, low byte first. Red comes from the high byte's top 5
		// bits, green from 6 bits across both, and blue from the low byte's low 5. Each is shifted
		// to the top of its channel, with alpha 0xFF: bytes 0x1F, 0x00 give 0xFF0000F8.
		int s = rgb32.length;
		if ( s*2 != rgb16.length )
			throw new IllegalArgumentException("Incompatible array dimensions");
		for ( int i=0, j=0; i<s; i++, j++ ) {
			byte p1 = rgb16[j];
			byte p2 = rgb16[++j];
			rgb32[ i ] = 0xFF000000 |
				(( p2 & 0xF8 ) << 16)  | (( p2 & 0x07 ) << 13)  | 
				(( p1 & 0xE0 ) << 5)   | (( p1 & 0x1F ) << 3);
		}
	}
}
