package allevo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * SWT implementation of splash screen.
 */
public class SplashScreen {

  private static final int SPACING = 4;
  private static final String TITLE = "PC Control";
  private static final String COPY = "Copyright 2006";

  private Image logoRT;
  private Image robot;

  private String versionString;

  private int screenWidth;
  private int screenHeight;
  private int robotHeight;
  private int logoHeight;
  private Font fontTitle;
  private Font fontSmall;
  private int titleHeight;
  /**
   * Top of the drawn block. calcLayout() sets it and paint() reads it.
   */
  private int cy;
  private int logoWidth;
  private int smallHeight;
  private boolean hasTitle;
  private boolean hasLogo;
  private boolean hasCopy;
  private int copyWidth;
  private int titleWidth;
  private int robotWidth;
  private String localeString;

  /**
   * Uses Display.getCurrent(), so it must run on the UI thread.
   */
  public SplashScreen(String locale, String version) {
	localeString = locale;
    versionString = "Ver " + version;
    // Load bitmaps
    logoRT = ExtendedImage.loadImage("/robotech-logo.png");
    robot = ExtendedImage.loadImage("/robot-intro.png");
    // Calculate attributes
    robotHeight = robot.getBounds().height;
    robotWidth = robot.getBounds().width;
    logoHeight = logoRT.getBounds().height;
    logoWidth = logoRT.getBounds().width;
    // Calculate fonts
    Display display = Display.getCurrent();
    GC g = new GC(display);
    FontData[] fd = display.getSystemFont().getFontData();
    fontTitle = new Font(display, fd[0].getName(), Settings.FONT_LARGE, SWT.BOLD);
    fontSmall = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.NORMAL);
    // Measure text
    g.setFont(fontTitle);
    Point p = g.stringExtent(TITLE);
    titleHeight = p.y;
    titleWidth = p.x;
    g.setFont(fontSmall);
    // Measures a sample with both tall and hanging letters, so the height covers the font's full
    // extent.
    smallHeight = g.stringExtent("MTqp").y;
    copyWidth = g.stringExtent(COPY).x;
    g.dispose();
  }
  
  /**
   * Frees the resources the constructor created. After this, paint() must not be called.
   */
  protected void dispose() {
	fontSmall.dispose();
	fontTitle.dispose();
	robot.dispose();
	logoRT.dispose();
  }

  /**
   * Drops the parts that do not fit. Example: h=200, robot height 100, title height 20, logo
   * height 30 gives cy=100, then 76 with the title, 42 with the logo, and 21 after halving.
   */
  public void calcLayout(int w, int h) {
    screenWidth = w;
    screenHeight = h;
    // Calculate screen layout
    cy = screenHeight - robotHeight;
    // Add title
    hasTitle = false;
    if (cy >= SPACING + titleHeight) {
      cy -= SPACING + titleHeight;
      hasTitle = true;
    }
    // Add company panel
    hasLogo = false;
    hasCopy = false;
    if (cy >= SPACING + logoHeight) {
      cy -= SPACING + logoHeight;
      hasLogo = true;
      hasCopy = true;
    } else if (cy >= SPACING + smallHeight) {
      cy -= SPACING + smallHeight;
      hasCopy = true;
    }
    // Halves the leftover space, which centers the block vertically.
    cy /= 2;
  }

  public void paint(GC g) {
    // Fill background
    g.setBackground(Palette.WHITE);
    g.fillRectangle(0, 0, screenWidth, screenHeight);
    g.setForeground(Palette.BLACK);
    // Draw splash graphic
    int cx = screenWidth / 2; // Center X
    int y = cy;
    g.drawImage(robot, cx - robotWidth / 2, y);
    y += robotHeight + SPACING;
    if (hasTitle) {
      g.setFont(fontTitle);
      g.drawString(TITLE, cx - titleWidth / 2, y, true);
      y += titleHeight + SPACING;
    }
    int x = cx;
    if (hasCopy) {
      x -= (copyWidth + SPACING) / 2;
    }
    if (hasLogo) {
      x -= (logoWidth + SPACING) / 2;
      g.drawImage(logoRT, x, y);
      x += logoWidth + SPACING;
      // Lowers the text baseline so the small text lines up with the middle of the logo.
      y += (logoHeight - smallHeight) / 2;
    }
    if (hasCopy) {
      g.setFont(fontSmall);
      g.drawString(COPY, x, y, true);
    }
    // Draw version number
    g.setFont(fontSmall);
    // Right-aligned: measured with the small font, then placed SPACING pixels in from the right
    // edge.
    g.drawText(versionString,
        screenWidth - SPACING - g.stringExtent(versionString).x, SPACING, true);
    // Draw locale name
    g.drawString(localeString, SPACING, SPACING, true);
  }
  
}
