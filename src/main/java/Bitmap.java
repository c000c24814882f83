import javax.microedition.lcdui.Image;

/** An offscreen image, of which a top-left region is in use. */
public final class Bitmap
{
  Image image;
  private int width, height;


  public Bitmap( int width, int height )
  {
    image = Image.createImage( Math.max( 1, width ), Math.max( 1, height ) );
    configure( 0, 0, 0 );
  }


  /** Uses the top-left width x height region of the image; 0 x 0 takes the whole image. Mode 0 is the only mode. */
  public final void configure( int mode, int width, int height )
  {
    if ( width == 0 || height == 0 )
    {
      width = image.getWidth();
      height = image.getHeight();
    }
    this.width = width;
    this.height = height;
  }


  public final int getWidth()
  {
    return width;
  }


  public final int getHeight()
  {
    return height;
  }

}
