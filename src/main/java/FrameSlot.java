/** One frame of an animation sequence: its draw layers and an offscreen copy of its pixels. */
public final class FrameSlot
{
  private final Layer[] layers;
  private final int[][] layerData;
  private final int width, height;
  Bitmap buffer;
  private boolean dirty = true;


  FrameSlot( Layer[] layers, int width, int height )
  {
    this.layers = layers;
    this.width = width;
    this.height = height;
    layerData = new int[ layers.length ][];
    for ( int i = layers.length; --i >= 0; ) layerData[ i ] = layers[ i ].ops;
  }


  /** Returns the draw operations of each layer. */
  public final int[][] getLayerData()
  {
    return layerData;
  }


  public final Layer[] getLayers()
  {
    return layers;
  }


  public final Layer getLayer( int i )
  {
    return layers[ i ];
  }


  /** The frame was drawn through a shared buffer, so a copy kept here may be out of date. */
  public final void markUsed()
  {
    dirty = true;
  }


  /** Returns this frame's own offscreen buffer, made when first asked for (again after a flush). */
  public final Bitmap getBuffer()
  {
    if ( buffer == null )
    {
      buffer = new Bitmap( width, height );
      dirty = true;
    }
    return buffer;
  }


  /** True when the buffer must be redrawn. Asking clears it, as the caller then redraws the buffer. */
  public final boolean isDirty()
  {
    boolean wasDirty = dirty;
    dirty = false;
    return wasDirty;
  }

}
