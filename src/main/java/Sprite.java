import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a sequence of one or more animation frames. Each frame consists of one or more draw layers
 * managed by a frame set.
 * <br/>The sprite enables frames to be selected and played as a sequence. It can be one shot, repeating
 * indefinitely, or repeated an exact number of times.
 */
public final class Sprite
{
  private Frame[] frames;
  private Frame frameSet;
  private int frameIndex;
  private int frameTime;
  private boolean looping;
  /**
   * -2 takes the loop count from the frame set, -1 repeats without end, and a positive value plays
   * that many passes. Zero is finished at once.
   */
  private int repeatMode;
  private int remainingLoops;
  private static boolean reuseBuffers = true;
  private static Vector bufferPool;
  private static Vector freeBuffers;
  /**
   * Time inside a frame is fixed point with 10 fraction bits. A playbackSpeed of one plays at
   * normal speed.
   */
  private static int fixedShift = 10, one = 1 << fixedShift;
  private int playbackSpeed = one;
  private int cycles;


  public Sprite( int frameResource )
  {
    this( FrameFactory.createFrames( frameResource ) );
  }


  public Sprite( int[] frameIds )
  {
    this( FrameFactory.createFrames( frameIds ) );
  }


  /** Uses the first frame and plays forward. */
  public Sprite( Frame[] frames )
  {
    if ( frames.length == 1 ) setFrames( null, frames[ 0 ], -2 );
    else setFrames( frames, null, -2 );
  }


  /** Uses the provided frame and plays forward. */
  public Sprite( Frame frame )
  {
    setFrames( null, frame, -2 );
  }


  /**
   * reverse true repeats without end, and false plays once.
   */
  private Sprite( Frame[] frames, boolean reverse )
  {
    if ( frames.length == 1 ) setFrames( null, frames[ 0 ], reverse ? -1 : 1 );
    else setFrames( frames, null, reverse ? -1 : 1 );
  }


  public Sprite( Frame frame, boolean reverse )
  {
    setFrames( null, frame, reverse ? -1 : 1 );
  }


  public Sprite()
  {
  }


  /**
   * The copy holds its own frame references and restarts at the start of the current sequence. The
   * playback position is not carried over.
   */
  public final Sprite copy()
  {
    Sprite copy;
    if ( repeatMode == -2 )
    {
      if ( frames == null ) copy = new Sprite( frameSet );
      else copy = new Sprite( frames );
    }
    else
    {
      if ( frames == null ) copy = new Sprite( frameSet, repeatMode == -1 );
      else copy = new Sprite( frames, repeatMode == -1 );
    }
    copy.setFrame( getFrameIndex(), repeatMode, looping );
    return copy;
  }


  /**
   * Releases the frames already held, then retains each new one once so every later dispose is
   * matched. New sprites start on sequence 0 with looping on.
   */
  private void setFrames( Frame[] multiFrames, Frame uniqueFrame, int loops )
  {
    // Retire existing frames so we don't leak when releasing
    if ( frames != null ) release();
    else if ( frameSet != null ) frameSet.dispose();
    frames = multiFrames;
    if ( multiFrames != null )
    {
      // Count up tied animation frames
      for ( int i = multiFrames.length; --i >= 0; )
        FrameFactory.retain( multiFrames[ i ], 1 );
    }
    else
    {
      FrameFactory.retain( uniqueFrame, 1 );
      frameSet = uniqueFrame;
    }
    setFrame( 0, loops, true );
  }


  public final int getWidth()
  {
    return frameSet.getWidth();
  }


  public final int getHeight()
  {
    return frameSet.getHeight();
  }


  /** Returns the play time at the current position. */
  public final int getOffset()
  {
    // Play time in frame-set units: the frame's start offset plus the whole units spent in it.
    return frameSet.frameOffset( frameIndex ) + ( frameTime >> fixedShift );
  }


  public final Frame getFrameSet()
  {
    return frameSet;
  }


  /** Returns an array of the layer set (encoding frame pixels) for the current frame. */
  public final Layer[] getLayers()
  {
    return frameSet.getSlot( frameIndex ).getLayers();
  }


  /** Returns the first render layer in the sprite. */
  public final Layer getFirstLayer()
  {
    return frameSet.getSlot( frameIndex ).getLayer( 0 );
  }


  /** Move through a sprite animation to a specific time. Repeating sprites wrap
      the time, others clamp it to the total length. */
  public final void seek( int time )
  {
    int length = frameSet.getHeight();
    boolean reverse = isReverse();
    int offset = time;
    // Repeating sprites wrap, so time 250 on length 100 lands at 50.
    if ( reverse ) offset %= length;
    else if ( offset > length ) offset = length;

    // Restart with non-looping animation to get final frame

    restart( 0 );
    boolean oldLoop = looping;
    int oldSpeed = playbackSpeed;
    // With looping off, time left over at a frame change carries into the next frame, so the whole
    // offset is used. Speed one keeps it unscaled.
    looping = false;
    playbackSpeed = one;
    advance( offset );
    playbackSpeed = oldSpeed;
    looping = oldLoop;

    // Count completed cycles

    if ( reverse ) cycles = time / length;
  }


  /**
    Advance the sprite animation. This will update the frame based on the frame
    duration, playback speed and repeat mode. If the time exceeds one or more frames,
    it will step through the intermediate frames.
  */
  public final void advance( int time )
  {
    // Finished sprites stay on their last frame.
    if ( remainingLoops == 0 ) return;
    
    int frameCount;
    if ( time > 0 )
    {
      // Converts to fixed point. 16 units at half speed (512) add 8192, which is 8 units.
      time *= playbackSpeed;
      if ( time == 0 && playbackSpeed > 0 ) time = 1;
    }
    
    int duration = frameSet.frameDuration( frameIndex );
    frameTime += time;

    if ( frameTime < 0 ) frameTime -= Integer.MIN_VALUE; // Wrap overflowed time back to positive
    // Steps through as many frames as the accumulated time covers.
    while ( ( frameTime >> fixedShift ) >= duration )
    {
      duration <<= fixedShift;
      frameTime -= duration;
      // When looping, time left over past the frame end is discarded.
      if ( looping ) frameTime = 0;
      frameCount = frameSet.getWidth();
      // Progress to next frame
      frameIndex++;
      if ( frameIndex >= frameCount )
      {
        // Negative counts are never decremented, so such sprites never finish.
        if ( remainingLoops > 0 ) --remainingLoops;
        if ( remainingLoops == 0 )
        {
          // Finished; hold on the last frame
          frameIndex = frameCount - 1;
          // Keeps frameTime just under the last frame's length, so the loop stops and getOffset
          // stays at the end.
          frameTime = duration - 1;
          break;
        }
        else
        {
          frameIndex = 0;
          // draw adds cycles times the frame-set length to the play time.
          ++cycles;
        }
      }
      duration = frameSet.frameDuration( frameIndex );
    }
  }

  
  /**
   * Anchor channels drive tint (0), position (1, 2), scale (3, 4) and translation (5) over time.
   * Bitmap, tinted, mirrored, rotated or some scaled or translated frames are rendered into an
   * offscreen bitmap first, then drawn at x, y.
   */
  public final void draw( int x, int y)
  {
    Frame frame = frameSet;
    FrameSlot slot = frameSet.getSlot( frameIndex );
    int[][] layers = slot.getLayerData();
    int layerCount = layers.length;
    if ( layerCount == 0 ) return;
    Bitmap buffer = null;
    int[] ops = null;
    Painter renderer = Renderer.getPainter();
    
    // Retrieve sprite-level attributes
    int color = renderer.getTint();
    int offset = renderer.getTranslateX();
    int scaleX = renderer.getScaleX(); // frame horizontal scale
    int scaleY = renderer.getScaleY(); // frame vertical scale
    int flags = 0;
    boolean applyTransforms = false;

    int originX, originY;
    
    int time = getOffset();
    applyTransforms = frameSet.hasAnchors();
    if ( applyTransforms )
    {
      x += frameSet.hasAnchors() ? frameSet.anchorValue( 1, getOffset(), isReverse() ) : 0;
      y += frameSet.hasAnchors() ? frameSet.anchorValue( 2, getOffset(), isReverse() ) : 0;

      boolean reverse = isReverse();
      offset += frame.anchorValue( 5, time, reverse );
      // 0xff808080 counts as the neutral tint. Only then does the frame's animated colour apply.
      if ( color == 0xff808080 )
        color = frame.anchorValue( 0, time, reverse );
      // Scales are fixed point with 1024 as unit size.
      scaleX = ( scaleX * frame.anchorValue( 3, time, reverse ) ) >> 10;
      scaleY = ( scaleY * frame.anchorValue( 4, time, reverse ) ) >> 10;
    }

    // A fully transparent colour draws nothing. This returns before beginBlock, so no block is
    // left open.
    if ( ( color & 0xff000000 ) == 0 ) return;
    
    if ( applyTransforms )
    {
      renderer.beginBlock();
      // Apply colour, offset and scale
      renderer.setColor( color );
      renderer.setTranslateX( offset );
      renderer.setScale( scaleX, scaleY );
    }

    originX = frame.getOriginX();
    originY = frame.getOriginY();
    int key;
    boolean directBitmap = false;
    boolean backBuffer = false;
    // A single bitmap layer is drawn directly without an offscreen buffer
    if ( layers.length == 1 &&
         ( ops = layers[0] )[ 0 ] == 1 )
    {
      backBuffer = true;
      directBitmap = true;
      // Draw bitmap directly
      originX = -ops[1];
      originY = -ops[2];
      buffer = FrameFactory.loadBitmap( ops[ 3 ] );
      if ( ( ( key = ops[4] ) & 1 ) != 0 ) flags |= 1;
      if ( ( key & 2 ) != 0 ) flags |= 2;
    }

    if ( !backBuffer )
    {
      // Without colour, mirroring or rotation the frame may be drawn directly
      if ( color == 0xff808080 && renderer.getMirrorX() <= 1 &&
           renderer.getMirrorY() <= 1 &&
           renderer.getRotation() == 0 )
      {
        // Check other instruction-level resize and translation values
        if ( renderer.getScaleX() != 1024 || renderer.getScaleY() != 1024 || renderer.getTranslateX() != 0 )
        {
          for ( int i=0; i < layerCount; ++i )
          {
            ops = layers[ i ];
            // Evaluate instruction opcode
            switch ( ops[ 0 ] )
            {
            case 1:
            case 7:
            case 9:
              backBuffer = true;
              // Setting i ends the scan.
              i = layerCount;
              break;
            case 5:
              if ( ops[ 4] == ops[ 5] || renderer.getTranslateX() == 0 ) break;
              backBuffer = true;
              i = layerCount;
              break;
            }
          }
        }
      }
      else backBuffer = true;
    }
    
    // Adds completed passes, so time inside the frame set keeps increasing across repeats.
    int playTime = time + cycles * frame.getHeight();
    if ( !backBuffer )
    {
      frame.draw( x, y, playTime );
      if ( applyTransforms ) renderer.endBlock();
      return;
    }

    // Cacheable frame sets keep their own offscreen buffer
    boolean offscreenPixels = reuseBuffers && frame.isCacheable();
    
    if ( !directBitmap )
    {
      int width = frame.getBufferWidth();
      int height = frame.getBufferHeight();
      boolean renderBuffer = true;

      // Otherwise take a temporary offscreen image from the pool
      if ( !offscreenPixels )
      {
        slot.markUsed();
        int imageWidth = width;
        int imageHeight = height;
        if ( bufferPool == null )
        {
          bufferPool = new Vector();
          freeBuffers = new Vector();
        }
        buffer = null;
        boolean freed = false;
        int n = freeBuffers.size();
        // Takes the most recently freed buffer that is at least as large as needed.
        while ( --n >= 0 )
        {
          buffer = (Bitmap) freeBuffers.elementAt( n );
          buffer.configure( 0, 0, 0 );
          if ( ( imageWidth <= buffer.getWidth() ) &&
               ( imageHeight <= buffer.getHeight() ) )
          {
            // Found a freed, size-compatible image
            freeBuffers.removeElementAt( n );
            freed = true;
            break;
          }
        }
        // The slack lets slightly larger frames reuse the buffer later, so 50 by 40 becomes 60 by
        // 48.
        if ( !freed )
        {
          // Add 20% to the dimensions
          buffer = new Bitmap( imageWidth * 12 / 10, imageHeight * 12 / 10 );
        }
        // The pools are static and shared by all sprites. A buffer stays listed as in use until
        // drawing ends.
        if ( imageWidth != buffer.getWidth() ||
             imageHeight != buffer.getHeight() )
          buffer.configure( 0, imageWidth, imageHeight );
        // Mark as an in-use buffer
        bufferPool.addElement( buffer );
      }
      else
      {
        buffer = slot.getBuffer();
        // Reuse cached pixels unless the slot is dirty
        if ( !slot.isDirty() )
          renderBuffer = !renderer.tryDrawCached( buffer );
      }


      // Draw the frame into the offscreen buffer
      if ( renderBuffer )
      {
        renderer.beginBlock();

        // clearState would drop the current target, so the target is read before it and set again
        // after it.
        int target = renderer.getTarget();
        renderer.clearState();
        renderer.setTarget( target );

        renderer.beginBitmap( buffer, width, height );
        renderer.setOffset( 0, 0 );
        renderer.setBitmapTarget( buffer );

        frame.draw( originX, originY, playTime );

        renderer.endBlock();
      }
    }
    // Render the offscreen buffer onto the final target
    int offsetX = renderer.getOffsetX();
    int offsetY = renderer.getOffsetY();
    renderer.setOffset( x, y );

    renderer.drawBitmap( buffer, -originX, -originY, flags, 0x14 );
    renderer.setOffset( offsetX, offsetY );
    // On completion, return buffer to pool
    if ( !offscreenPixels && !directBitmap )
    {
      // Only pooled buffers go back. Cached and loaded bitmaps are not pooled.
      bufferPool.removeElement( buffer );
      freeBuffers.addElement( buffer );
    }
    if ( applyTransforms ) renderer.endBlock();
  }


  /** Render to raw Graphics instance. */
  public final void render( Graphics graphics, int x, int y )
  {
    // Swaps the painter's Graphics for the duration of the draw.
    Painter renderer = Renderer.getPainter();
    Graphics oldGraphics = renderer.getGraphics();
    renderer.setGraphics( graphics );
    draw( x, y);
    renderer.setGraphics( oldGraphics );
  }


  /** Select specific sequence(s) of animation frame(s) set. */
  public final void setFrame( int sequence, int repeatCount, boolean looping )
  {
    // sequence is only used with multiple tied sequences. Playback restarts from frame 0.
    if ( frames != null ) // Multiple tied sequences
      frameSet = frames[ sequence ];
    repeatMode = repeatCount;
    this.looping = looping;
    restart( 0 );
  }


  /** Get the sequence index, if this sprite contains multiple tied sequences. */
  public final int getFrameIndex()
  {
    if ( frames == null ) return 0;
    else
    {
      int index = 0;
      while ( frameSet != frames[ index ] ) ++index;
      return index;
    }
  }


  public final int getFrameCount()
  {
    if ( frames == null )
    {
      // No tied frame set
      if ( frameSet != null) return 1;
      else return 0;
    }
    else return frames.length;
  }


  /** Restart played sprite from specified frame. */
  public final void restart( int frame )
  {
    frameIndex = frame;
    cycles = 0;
    // Default mode takes the repeat count from the frame set
    if ( repeatMode == -2 )
    {
      if ( frameSet.isReverseFrame() ) remainingLoops = -1;
      else remainingLoops = 1;
    }
    else remainingLoops = repeatMode;
    frameTime = 0;
  }

  
  /** Returns true when a one shot sprite has finished playing. */
  public final boolean isFinished()
  {
    return remainingLoops == 0;
  }


  /** Compute bounding box. */
  public final int getMinX()
  {
    return frameSet.getMinX();
  }


  public final int getMinY()
  {
    return frameSet.getMinY();
  }


  public final int getMaxX()
  {
    return frameSet.getMaxX();
  }


  public final int getMaxY()
  {
    return frameSet.getMaxY();
  }


  public final int getOffsetX()
  {
    return -getMinX();
  }


  public final int getOffsetY()
  {
    return -getMinY();
  }


  /** Bounding box of the current frame set. */
  public final Rect getBounds()
  {
    return new Rect( getMinX(), getMinY(), getMaxX() - getMinX(), getMaxY() - getMinY() );
  }


  public final void release()
  {
    // With multiple sequences frameSet is one of frames, so it is disposed only once.
    if ( frames != null )
    {
      for ( int i = frames.length; --i >= 0; )
        frames[ i ].dispose();
      FrameFactory.flushBuffers();
      frames = null;
    }
    else if ( frameSet != null )
    {
      frameSet.dispose();
      FrameFactory.flushBuffers();
    }
    frameSet = null;
  }


  private boolean isReverse()
  {
    // True for sprites that repeat, either endlessly (-1) or with more than one pass left. seek
    // wraps time for these, and draw passes the flag to anchor lookups.
    if ( remainingLoops == -1) return true;
    else if ( remainingLoops > 1 ) return true;
    return false;
  }
  
}
