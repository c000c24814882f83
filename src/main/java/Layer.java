/** One draw layer of an animation frame: its draw operation (op 1 = {1, x, y, bitmapId, flags}, a bitmap). */
public final class Layer
{
  final int[] ops;


  Layer( int[] ops )
  {
    this.ops = ops;
  }

}
