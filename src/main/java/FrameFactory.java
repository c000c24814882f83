import java.io.IOException;
import java.io.InputStream;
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
    byte[] text = new byte[ 0 ];
    try
    {
      InputStream in = FrameFactory.class.getResourceAsStream( "/frames.txt" );
      if ( in != null )
      {
        byte[] chunk = new byte[ 1024 ];
        int n;
        while ( ( n = in.read( chunk ) ) > 0 )
        {
          byte[] grown = new byte[ text.length + n ];
          System.arraycopy( text, 0, grown, 0, text.length );
          System.arraycopy( chunk, 0, grown, text.length, n );
          text = grown;
        }
        in.close();
      }
    }
    catch ( IOException e )
    {
      // Unreadable data: every resource takes the default
    }

    Hashtable lists = new Hashtable();  // id -> Vector of sequences by index
    int[] values = new int[ 64 ];
    int count = 0, start = -1;
    boolean comment = false;
    for ( int i = 0; i <= text.length; ++i )
    {
      char c = i < text.length ? (char) text[ i ] : '\n';
      boolean separator = c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '#';
      if ( !comment && separator && start >= 0 )
      {
        if ( count == values.length )
        {
          int[] grown = new int[ count * 2 ];
          System.arraycopy( values, 0, grown, 0, count );
          values = grown;
        }
        values[ count++ ] = parseNumber( new String( text, start, i - start ) );
      }
      if ( separator ) start = -1;
      else if ( start < 0 ) start = i;
      if ( c == '#' ) comment = true;
      if ( c == '\n' )
      {
        if ( count >= 8 ) addSequence( lists, values, count );
        count = 0;
        comment = false;
      }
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
  private static void addSequence( Hashtable lists, int[] values, int count )
  {
    int[] durations = new int[ count - 7 ];
    for ( int i = durations.length; --i >= 0; ) durations[ i ] = Math.max( 1, values[ 7 + i ] );
    Integer id = new Integer( values[ 0 ] );
    Vector list = (Vector) lists.get( id );
    if ( list == null ) lists.put( id, list = new Vector() );
    int sequence = values[ 1 ];
    if ( list.size() <= sequence ) list.setSize( sequence + 1 );
    list.setElementAt( create( values[ 0 ], values[ 2 ] == 1, values[ 3 ], values[ 4 ], values[ 5 ], values[ 6 ],
                               durations ), sequence );
  }


  private static int parseNumber( String token )
  {
    boolean negative = token.startsWith( "-" );
    if ( negative ) token = token.substring( 1 );
    int value = token.startsWith( "0x" ) || token.startsWith( "0X" ) ?
                Integer.parseInt( token.substring( 2 ), 16 ) : Integer.parseInt( token );
    return negative ? -value : value;
  }

}
