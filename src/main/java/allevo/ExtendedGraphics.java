/*
 * Draws outlined, optionally filled arrows and octagons on an SWT GC. Each shape method builds its
 * corner points as a flat x,y array. When a fill color is set, it fills the shape with rectangles
 * for the body and triangles for the rest, then passes the array to drawPolygon, which outlines it
 * only when a line color is set. The colors are state set through the setters before drawing, and
 * with both null nothing is drawn. Odd sizes split with the extra pixel on the negative side.
 */
package allevo;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;

/** Wrapper class for SWT's {@link GC} that handles onscreen rendering. */
public class ExtendedGraphics
{
	private GC g; 
	/**
	 * A null color turns off filling or outlining.
	 */
	private Color fillColor, lineColor;
	
	public ExtendedGraphics(GC g)
	{
		this.g = g;
	}
	
	public static Font chooseFontSizeToFit(String text, int face, int style, int maxWidth, int maxHeight)
	{
		return null;
	}
	
	/** Draws a number of line segments, linking a specified series of points. */
	public void drawPolygon(int[] p)
	{
		// Needs at least one x,y pair; each point is joined to the next, then the last back to the
		// first, so 4 points give 4 segments.
		if ( lineColor != null )
		{
			g.setForeground(lineColor);
			for ( int i = 3; i < p.length; i+=2 )
				g.drawLine(p[i-3], p[i-2], p[i-1], p[i]);
			g.drawLine(p[p.length-2], p[p.length-1], p[0], p[1]);
		}
	}
	
	/** Draws an arrow pointing right. */
	public void drawArrowRight(int x, int y, int bodySize, int bodyLength, int tipSize, int tipLength)
	{
		// For bodySize 5, bodyPos is 2 and bodyNeg 3, so the odd pixel goes above the center line.
		int bodyPos =  bodySize/2;
		int bodyNeg =  bodySize-bodyPos;
		int tipPos =  tipSize/2;
		int tipNeg =  tipSize-tipPos;
		// Seven points run from the tail's top corner along the top edge, round the tip, and back
		// along the bottom edge.
		int[] coord = new int[] {
				x,                  y-bodyNeg,
				x+                  bodyLength, y-bodyNeg,
				x+                  bodyLength, y-tipNeg,
				x+bodyLength+       tipLength,  y,
				x+bodyLength,       y+tipPos,
				x+bodyLength,       y+bodyPos,
				x,                  y+bodyPos
		};
		if ( fillColor != null )
		{
			g.setBackground(fillColor);
			// The rectangle covers the body; points 2 to 4 (coord 4 to 9) form the tip triangle.
			g.fillRectangle(coord[0], coord[1], bodyLength, bodySize);
			g.fillPolygon(new int[] { 
					coord[ 4], coord[ 5], 
					coord[ 6], coord[ 7], 
					coord[ 8], coord[ 9]
			});
		}
		drawPolygon(coord);
	}
	
	/** Draws an arrow pointing left. */
	public void drawArrowLeft(int x, int y, int bodySize, int bodyLength, int tipSize, int tipLength)
	{
		int bodyPos =  bodySize/2;
		int bodyNeg =  bodySize-bodyPos;
		int tipPos =  tipSize/2;
		int tipNeg =  tipSize-tipPos;
		int[] coord = new int[] {
				x,                  y-bodyNeg,
				x-                  bodyLength, y-bodyNeg,
				x-                  bodyLength, y-tipNeg,
				x-bodyLength-       tipLength,  y,
				x-bodyLength,       y+tipPos,
				x-bodyLength,       y+bodyPos,
				x,                  y+bodyPos
		};
		if ( fillColor != null )
		{
			g.setBackground(fillColor);
			// The body lies left of x, so the rectangle starts at the far end of the top edge.
			g.fillRectangle(coord[ 2], coord[ 3], bodyLength, bodySize);
			g.fillPolygon(new int[] { 
					coord[ 4], coord[ 5], 
					coord[ 6], coord[ 7], 
					coord[ 8], coord[ 9]
			});
		}
		drawPolygon(coord);
	}
	
	/** Draws an arrow pointing up. */
	public void drawArrowUp(int x, int y, int bodySize, int bodyLength, int tipSize, int tipLength)
	{
		int bodyPos =  bodySize/2;
		int bodyNeg =  bodySize-bodyPos;
		int tipPos =  tipSize/2;
		int tipNeg =  tipSize-tipPos;
		int[] coord = new int[] {
				x-bodyNeg, y,
				x-bodyNeg, y-bodyLength,
				x-tipNeg,  y-bodyLength,
				x,         y-bodyLength-tipLength,
				x+tipPos,  y-bodyLength,
				x+bodyPos, y-bodyLength,
				x+bodyPos, y
		};
		if ( fillColor != null )
		{
			g.setBackground(fillColor);
			// The body lies above y, so the rectangle starts at its far top-left corner.
			g.fillRectangle(coord[ 2], coord[ 3], bodySize, bodyLength);
			g.fillPolygon(new int[] { 
					coord[ 4], coord[ 5], 
					coord[ 6], coord[ 7], 
					coord[ 8], coord[ 9]
			});
		}
		drawPolygon(coord);
	}
	
	/** Draws an arrow pointing down. */
	public void drawArrowDown(int x, int y, int bodySize, int bodyLength, int tipSize, int tipLength)
	{
		int bodyPos =  bodySize/2;
		int bodyNeg =  bodySize-bodyPos;
		int tipPos =  tipSize/2;
		int tipNeg =  tipSize-tipPos;
		int[] coord = new int[] {
				x-bodyNeg, y,
				x-bodyNeg, y+bodyLength,
				x-tipNeg,  y+bodyLength,
				x,         y+bodyLength+tipLength,
				x+tipPos,  y+bodyLength,
				x+bodyPos, y+bodyLength,
				x+bodyPos, y
		};
		if ( fillColor != null )
		{
			g.setBackground(fillColor);
			// The body grows downward from y, so the tail's left corner is already the top-left.
			g.fillRectangle(coord[ 0], coord[ 1], bodySize, bodyLength);
			g.fillPolygon(new int[] { 
					coord[ 4], coord[ 5], 
					coord[ 6], coord[ 7], 
					coord[ 8], coord[ 9]
			});
		}
		drawPolygon(coord);
	}
	
	/** Draws an octagon centered on the given point. */
	public void drawOctagon(int x, int y, int diameter, int side)
	{
		// For diameter 10 and side 4, the top edge runs from x-2 to x+2 at y-5, and the right edge
		// runs from y-2 to y+2 at x+5.
		int sidePos =  side/2;
		int sideNeg =  side-sidePos;
		int diaPos =  diameter/2;
		int diaNeg =  diameter-diaPos;
		int[] coord = new int[] {
				x-sideNeg, y-diaNeg, 
				x+sidePos, y-diaNeg, 
				x+diaPos,  y-sideNeg, 
				x+diaPos,  y+sidePos, 
				x+sidePos, y+diaPos, 
				x-sideNeg, y+diaPos, 
				x-diaNeg,  y+sidePos,
				x-diaNeg,  y-sideNeg
		};
		if ( fillColor != null )
		{
			g.setBackground(fillColor);
			// A vertical and a horizontal rectangle form a cross; four triangles from the center
			// to each slanted edge fill the corners.
			g.fillRectangle(coord[ 0], coord[ 1], side,     diameter);
			g.fillRectangle(coord[14], coord[15], diameter, side);
			g.fillPolygon(new int[] { 
					x, y,
					coord[ 2], coord[ 3], 
					coord[ 4], coord[ 5]
			});
			g.fillPolygon(new int[] { 
					x, y,
					coord[ 6], coord[ 7], 
					coord[ 8], coord[ 9]
			});
			g.fillPolygon(new int[] { 
					x, y,
					coord[10], coord[11], 
					coord[12], coord[13]
			});
			g.fillPolygon(new int[] { 
					x, y,
					coord[14], coord[15], 
					coord[ 0], coord[ 1]
			});
		}
		drawPolygon(coord);
	}
	
	
	
	public Color getFillColor() {
		return fillColor;
	}
	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}
	public Color getLineColor() {
		return lineColor;
	}
	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}


	
}
