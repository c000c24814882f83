/** A rectangle: top-left corner and size, in pixels. */
public final class Rect
{
  public int x, y, width, height;


  /**
   * The values are kept as given, with no check on negative sizes.
   */
  public Rect( int x, int y, int width, int height )
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

}
