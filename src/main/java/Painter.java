import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The painter: draws bitmaps and filled rectangles onto the current Graphics (the screen's) or into a Bitmap,
 * and keeps the drawing state (fill colour, offset, scale, translation) that blocks save and restore.
 * It applies no tint, mirroring or rotation of its own: drawBitmap's flags mirror a bitmap.
 */
public final class Painter
{
  private static final int NEUTRAL_TINT = 0xff808080;
  private Graphics screen;
  private Graphics bitmapGraphics;
  private Bitmap bitmapTarget;
  private int target;           // 0 the screen, 1 the bitmap target
  private int color;
  private int offsetX, offsetY;
  private int translateX;
  /**
   * Scale and translateX are only stored, saved and restored here. fillRect and drawBitmap apply
   * the offset alone.
   */
  private int scaleX = 1024, scaleY = 1024;
  private final Vector blocks = new Vector();


  public final Graphics getGraphics()
  {
    return screen;
  }


  public final void setGraphics( Graphics graphics )
  {
    screen = graphics;
  }


  /** Sets the fill colour of fillRect. */
  public final void setColor( int color )
  {
    this.color = color;
  }


  public final void fillRect( int x, int y, int width, int height )
  {
    Graphics g = current();
    // Graphics takes 0xRRGGBB, so the alpha byte is dropped and fills are opaque.
    g.setColor( color & 0xffffff );
    g.fillRect( offsetX + x, offsetY + y, width, height );
  }


  /** The colour sprites are tinted with; 0xff808080 leaves them as they are. */
  public final int getTint()
  {
    return NEUTRAL_TINT;
  }


  public final int getTranslateX()
  {
    return translateX;
  }


  public final void setTranslateX( int translate )
  {
    translateX = translate;
  }


  /** Horizontal scale, 1024 = 1.0. */
  public final int getScaleX()
  {
    return scaleX;
  }


  public final int getScaleY()
  {
    return scaleY;
  }


  public final void setScale( int x, int y )
  {
    scaleX = x;
    scaleY = y;
  }


  public final int getMirrorX()
  {
    return 0;
  }


  public final int getMirrorY()
  {
    return 0;
  }


  public final int getRotation()
  {
    return 0;
  }


  /** Saves the drawing state; endBlock restores it. */
  public final void beginBlock()
  {
    // A block takes two entries, the state then the bitmap target, and endBlock pops them as that
    // pair.
    blocks.addElement( new int[] { target, color, offsetX, offsetY, translateX, scaleX, scaleY } );
    blocks.addElement( bitmapTarget );
  }


  public final void endBlock()
  {
    // Each endBlock needs a matching beginBlock, or top is negative and elementAt throws.
    int top = blocks.size() - 2;
    int[] state = (int[]) blocks.elementAt( top );
    // This runs before target is restored, because a non-null bitmap sets target to 1 and the
    // saved value must win.
    setBitmapTarget( (Bitmap) blocks.elementAt( top + 1 ) );
    blocks.setSize( top );
    target = state[ 0 ];
    color = state[ 1 ];
    offsetX = state[ 2 ];
    offsetY = state[ 3 ];
    translateX = state[ 4 ];
    scaleX = state[ 5 ];
    scaleY = state[ 6 ];
  }


  /** Returns to the neutral state, drawing on the screen. */
  public final void clearState()
  {
    // The bitmap target and the saved blocks are left as they are. Target 0 is enough to draw on
    // the screen again.
    target = 0;
    color = 0;
    offsetX = offsetY = 0;
    translateX = 0;
    scaleX = scaleY = 1024;
  }


  public final int getTarget()
  {
    return target;
  }


  public final void setTarget( int target )
  {
    this.target = target;
  }


  /** Prepares a bitmap to be drawn into: width x height of it in use, cleared to black. */
  public final void beginBitmap( Bitmap bitmap, int width, int height )
  {
    bitmap.configure( 0, width, height );
    Graphics g = bitmap.image.getGraphics();
    g.setColor( 0 );
    g.fillRect( 0, 0, width, height );
  }


  /** Draws into the bitmap from now on, until the target is set back to the screen. */
  public final void setBitmapTarget( Bitmap bitmap )
  {
    // The Graphics is fetched only when the bitmap changes. Null detaches the bitmap but leaves
    // target as it was.
    if ( bitmap != bitmapTarget )
    {
      bitmapTarget = bitmap;
      bitmapGraphics = bitmap == null ? null : bitmap.image.getGraphics();
    }
    if ( bitmap != null ) target = 1;
  }


  public final void setOffset( int x, int y )
  {
    offsetX = x;
    offsetY = y;
  }


  public final int getOffsetX()
  {
    return offsetX;
  }


  public final int getOffsetY()
  {
    return offsetY;
  }


  /** Draws the used region of a bitmap at offset + x, y; flags 1 mirror it horizontally, 2 vertically. */
  public final void drawBitmap( Bitmap bitmap, int x, int y, int flags, int anchor )
  {
    // Sprite transforms: 2 mirror, 1 mirror and rotate 180 (= vertical mirror), 3 rotate 180 (= both)
    int transform = ( ( flags & 1 ) << 1 ) | ( ( flags & 2 ) >> 1 );
    current().drawRegion( bitmap.image, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform,
                          offsetX + x, offsetY + y, anchor );
  }


  /** True when a bitmap still holds the pixels drawn into it, so they can be drawn again as they are. */
  public final boolean tryDrawCached( Bitmap bitmap )
  {
    return bitmap.image != null;
  }


  private Graphics current()
  {
    // Any target other than 1 draws on the screen.
    return target == 1 ? bitmapGraphics : screen;
  }

}
