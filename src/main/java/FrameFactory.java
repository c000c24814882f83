import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Makes the frame sets of frame resources from the timing data in frames.txt, and the placeholder bitmaps
 * that stand in for the missing art: each sequence draws as a plain rectangle of its box.
 * <br/>A line of frames.txt: id sequence repeat minX minY maxX maxY duration [duration ...]
 * (repeat 1 = loops, 0 = plays once). An id that is not listed is one looping 100 ms frame, box -16,-16,16,16.
 */
public final class FrameFactory
{
  private static Hashtable resources;   // id -> Frame[] of its sequences
  private static Vector frames;         // every frame set made, indexed by bitmap id


  /** Returns all sequences of a frame resource, in order. */
  public static Frame[] createFrames( int id )
  {
    return lookup( id );
  }


  /** Returns the first sequence of each resource. */
  public static Frame[] createFrames( int[] ids )
  {
    Frame[] loaded = new Frame[ ids.length ];
    for ( int i = ids.length; --i >= 0; ) loaded[ i ] = load( ids[ i ] );
    return loaded;
  }


  /** Returns the first sequence of a frame resource. */
  public static Frame load( int id )
  {
    return lookup( id )[ 0 ];
  }


  /** Takes count references to a frame set; Frame.dispose gives one back. */
  public static void retain( Frame frame, int count )
  {
    frame.references += count;
  }


  /** Returns a placeholder bitmap: its frame set's box filled with a colour of the resource, darker at the edge. */
  public static Bitmap loadBitmap( int bitmapId )
  {
    Frame frame = (Frame) frames.elementAt( bitmapId );
    if ( frame.bitmap == null )
    {
      int width = frame.getBufferWidth(), height = frame.getBufferHeight();
      Bitmap bitmap = new Bitmap( width, height );
      int color = ( frame.resourceId * 0x9e3779b1 >>> 8 ) | 0x404040;
      Graphics g = bitmap.image.getGraphics();
      g.setColor( ( color >> 1 ) & 0x7f7f7f );
      g.fillRect( 0, 0, width, height );
      g.setColor( color );
      g.fillRect( 1, 1, width - 2, height - 2 );
      frame.bitmap = bitmap;
    }
    return frame.bitmap;
  }


  /** Drops the images of frame sets that no sprite holds; the frame sets stay usable and remake them. */
  public static void flushBuffers()
  {
    if ( frames == null ) return;
    for ( int i = frames.size(); --i >= 0; )
    {
      Frame frame = (Frame) frames.elementAt( i );
      if ( frame.references <= 0 )
      {
        frame.bitmap = null;
        for ( int n = frame.slots.length; --n >= 0; ) frame.slots[ n ].buffer = null;
      }
    }
  }


  /** Returns the frame resource to show for id: every id is its own (there is no alternative art). */
  public static int getFrameId( int id, boolean alternative )
  {
    return id;
  }


  private static Frame[] lookup( int id )
  {
    if ( resources == null ) readTimings();
    Integer key = new Integer( id );
    Frame[] sequences = (Frame[]) resources.get( key );
    if ( sequences == null )
    {
      sequences = new Frame[] { createDefault( id ) };
      resources.put( key, sequences );
    }
    return sequences;
  }


  private static Frame createDefault( int id )
  {
    return create( id, true, -16, -16, 16, 16, new int[] { 100 } );
  }


  private static Frame create( int id, boolean repeats, int minX, int minY, int maxX, int maxY, int[] durations )
  {
    Frame frame = new Frame( id, frames.size(), repeats, minX, minY, maxX, maxY, durations );
    frames.addElement( frame );
    return frame;
  }


  private static void readTimings()
  {
    resources = new Hashtable();
    frames = new Vector();
    String[] lines;
    try
    {
      lines = Loader.lines( "/frames.txt" );
    }
    catch ( IOException e )
    {
      // Unreadable data: every resource takes the default
      lines = new String[ 0 ];
    }

    Hashtable lists = new Hashtable();  // id -> Vector of sequences by index
    for ( int n = 0; n < lines.length; ++n )
    {
      String line = lines[ n ];
      int comment = line.indexOf( '#' );
      String[] words = Loader.words( comment < 0 ? line : line.substring( 0, comment ) );
      if ( words.length < 8 ) continue;
      int[] values = new int[ words.length ];
      for ( int i = words.length; --i >= 0; ) values[ i ] = Loader.number( words[ i ] );
      addSequence( lists, values );
    }

    for ( Enumeration ids = lists.keys(); ids.hasMoreElements(); )
    {
      Integer id = (Integer) ids.nextElement();
      Vector list = (Vector) lists.get( id );
      Frame[] sequences = new Frame[ list.size() ];
      for ( int i = sequences.length; --i >= 0; )
      {
        sequences[ i ] = (Frame) list.elementAt( i );
        // A sequence missing from the data plays the default
        if ( sequences[ i ] == null ) sequences[ i ] = createDefault( id.intValue() );
      }
      resources.put( id, sequences );
    }
  }


  /** values: id sequence repeat minX minY maxX maxY durations... */
  private static void addSequence( Hashtable lists, int[] values )
  {
    int[] durations = new int[ values.length - 7 ];
    for ( int i = durations.length; --i >= 0; ) durations[ i ] = Math.max( 1, values[ 7 + i ] );
    Integer id = new Integer( values[ 0 ] );
    Vector list = (Vector) lists.get( id );
    if ( list == null ) lists.put( id, list = new Vector() );
    int sequence = values[ 1 ];
    if ( list.size() <= sequence ) list.setSize( sequence + 1 );
    list.setElementAt( create( values[ 0 ], values[ 2 ] == 1, values[ 3 ], values[ 4 ], values[ 5 ], values[ 6 ],
                               durations ), sequence );
  }

}
