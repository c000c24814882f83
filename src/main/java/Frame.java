/**
 * One animation sequence of a frame resource: its frames with their durations, whether it repeats,
 * and its bounding box. Frame sets are shared between sprites and reference counted.
 * <br/>getWidth() is the number of frames and getHeight() the total duration in milliseconds.
 */
public final class Frame
{
  final int resourceId;
  final int bitmapId;
  private final boolean repeats;
  private final int minX, minY, maxX, maxY;
  private final int[] durations;
  private final int[] offsets;
  private final int length;
  final FrameSlot[] slots;
  Bitmap bitmap;                // Placeholder picture, made by FrameFactory.loadBitmap
  int references;


  Frame( int resourceId, int bitmapId, boolean repeats, int minX, int minY, int maxX, int maxY, int[] durations )
  {
    this.resourceId = resourceId;
    this.bitmapId = bitmapId;
    this.repeats = repeats;
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
    this.durations = durations;
    offsets = new int[ durations.length ];
    // Each frame starts where the ones before it end: durations {100, 50, 200} give offsets {0,
    // 100, 150} and a length of 350.
    int time = 0;
    for ( int i = 0; i < durations.length; ++i )
    {
      offsets[ i ] = time;
      time += durations[ i ];
    }
    length = time;
    // Art is missing: every frame shows the placeholder bitmap over the whole box
    Layer[] layers = { new Layer( new int[] { 1, minX, minY, bitmapId, 0 } ) };
    slots = new FrameSlot[ durations.length ];
    // Every slot shares the one layers array.
    for ( int i = durations.length; --i >= 0; )
      slots[ i ] = new FrameSlot( layers, maxX - minX, maxY - minY );
  }


  public final int getWidth()
  {
    return durations.length;
  }


  public final int getHeight()
  {
    return length;
  }


  public final int frameDuration( int i )
  {
    return durations[ i ];
  }


  /** Returns the start time of frame i. */
  public final int frameOffset( int i )
  {
    return offsets[ i ];
  }


  public final FrameSlot getSlot( int i )
  {
    return slots[ i ];
  }


  /** True when the sequence repeats, false when it plays once. */
  public final boolean isReverseFrame()
  {
    return repeats;
  }


  /** No animated anchor data ships with the placeholder art. */
  public final boolean hasAnchors()
  {
    return false;
  }


  /** Returns the neutral value of an anchor channel: 0 tint, 1 and 2 x/y offset, 3 and 4 scale, 5 translation. */
  public final int anchorValue( int channel, int time, boolean repeat )
  {
    switch ( channel )
    {
    // Neutral values: an opaque mid tint, and scale 1024 standing for 1 with ten fraction bits.
    case 0: return 0xff808080;
    case 3:
    case 4: return 1024;
    default: return 0;
    }
  }


  /** Position of the sprite's draw point inside the frame buffer. */
  public final int getOriginX()
  {
    return -minX;
  }


  public final int getOriginY()
  {
    return -minY;
  }


  public final int getBufferWidth()
  {
    return maxX - minX;
  }


  public final int getBufferHeight()
  {
    return maxY - minY;
  }


  /** A still picture keeps its own buffer: its pixels never change. */
  public final boolean isCacheable()
  {
    return durations.length == 1;
  }


  public final int getMinX()
  {
    return minX;
  }


  public final int getMinY()
  {
    return minY;
  }


  public final int getMaxX()
  {
    return maxX;
  }


  public final int getMaxY()
  {
    return maxY;
  }


  /** Draws the frame showing at the given play time, its draw point at x, y. */
  public final void draw( int x, int y, int time )
  {
    // A repeating sequence wraps: length 350 at time 400 shows time 50. A play-once sequence stays
    // on its last frame.
    if ( repeats ) time %= length;
    int i = durations.length - 1;
    while ( i > 0 && offsets[ i ] > time ) --i;
    int[][] layers = slots[ i ].getLayerData();
    Painter renderer = Renderer.getPainter();
    for ( int n = 0; n < layers.length; ++n )
    {
      int[] ops = layers[ n ];
      if ( ops[ 0 ] == 1 )
        renderer.drawBitmap( FrameFactory.loadBitmap( ops[ 3 ] ), x + ops[ 1 ], y + ops[ 2 ], ops[ 4 ], 0x14 );
    }
  }


  /** Gives back one reference taken with FrameFactory.retain. */
  public final void dispose()
  {
    // This only lowers the count. What happens at zero is up to FrameFactory.
    --references;
  }

}
