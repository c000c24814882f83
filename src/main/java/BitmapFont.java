/*
 * Draws strings either by clipping single glyph cells out of one strip image or, when built
 * without a bitmap, through an lcdui Font with an optional one-pixel outline. The constructor
 * reads glyph metrics into parallel arrays and indexes them by character in an open-addressed
 * table. glyphIndex resolves characters through that table for getWidth, drawBuffer and
 * drawString. The bitmap path narrows the Graphics clip to each glyph cell, draws the whole strip
 * offset so only that glyph shows, then restores the caller's clip.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text from a bitmap strip of glyphs, or with a system font when no bitmap is supplied.
 * Each glyph entry holds its position in the strip, its advance, height and baseline offset.
 * Glyphs are found through a hash table keyed by character. Spaces are only advanced, not drawn.
 */
public final class BitmapFont
{
  /**
   * Null when no bitmap was given; every method uses this to choose between the strip path and the
   * system font path.
   */
  Image image;
  Font font;
  private int color, outlineColor, ascent, descent;
  boolean shadow;
  int spacing;
  private short[] xOffsets, yOffsets;
  byte[] advances;
  private byte[] heights;
  private byte[] baselines;
  /**
   * Each entry packs the character in the high 16 bits and the glyph index in the low 16 bits; 0
   * marks an empty slot.
   */
  private int[] glyphTable;
  
  public BitmapFont( Bitmap bitmap, DataReader data, Font font, int color, int outline ) throws IOException
  {
    // Without a bitmap the system font is used
    if ( bitmap != null )
    {
      image = bitmap.image;
      int glyphCount = data.readShort();
      spacing = data.readByte();
      ascent = data.readByte();
      descent = data.readByte();
      // Glyph hash table size is aligned to a power of 2
      int glyphSlots = 1;
      while ( glyphSlots < glyphCount ) glyphSlots <<= 1;
      // A power-of-two size lets lookups mask with length - 1, and having at least glyphCount
      // slots leaves room for every insert; e.g. 20 glyphs give 32 slots.
      glyphTable = new int[glyphSlots];
      xOffsets = new short[glyphCount];
      yOffsets = new short[glyphCount];
      advances = new byte[glyphCount];
      heights = new byte[glyphCount];
      baselines = new byte[glyphCount];
      
      // The data is a series of runs, each a count byte, a 16-bit start character, then that many
      // records for consecutive characters. glyphCount counts down, so indices are assigned from
      // the last array slot towards 0.
      while ( glyphCount > 0 )
      {
        int glyphs = data.readUnsignedByte();
        char c = (char) ( ( data.readByte() << 8 ) | data.readUnsignedByte() );
        while ( glyphs-- > 0 )
        {
          glyphCount--;
          xOffsets[ glyphCount ] = (short) data.readUnsignedByte();
          yOffsets[ glyphCount ] = data.readShort();
          advances[ glyphCount ] = data.readByte();
          heights[ glyphCount ] = data.readByte();
          baselines[ glyphCount ] = data.readByte();
          insertGlyph( c, glyphCount );
          c++;
        }
      }
    }
    this.font = font;
    this.color = color;
    this.outlineColor = outline;
    shadow = ( outline != -1 );
  }


  /**
   * Callers index the metric arrays with the result, so the font data needs a space glyph whenever
   * text may hold unmapped characters.
   */
  final int glyphIndex( char c )
  {
    int i = lookupGlyph( c );
    if ( i == -1 )
    {
      // Fall back to the space glyph
      i = lookupGlyph( ' ' );
    }
    return i;
  }


  /** Returns length of string in pixels if rendered with this font. */
  public final int getWidth( String text )
  {
    if ( image != null )
    {
      int w = 0;
      // A negative spacing is given back once because nothing follows the last glyph; e.g.
      // advances 5 and 6 with spacing -1 give 4 + 5 = 9, then 10.
      for ( int i = text.length(); --i >= 0; ) w += advances[ glyphIndex( text.charAt( i ) ) ] + spacing;
      if ( spacing < 0 ) w -= spacing;
      return w;
    }
   else return font.stringWidth( text ) + ( shadow ? 2 : 0 );
  }


  public final int getHeight()
  {
    if ( image != null ) return ascent + descent; // Ignores per-character range
    else return font.getHeight() + ( shadow ? 2 : 0 );
  }


  /**
   * Same glyph loop as drawString but without anchor handling: on the bitmap path x is the left
   * edge and y the baseline.
   */
  public final void drawBuffer( Graphics graphics, StringBuffer buffer, int x, int y, int anchor )
  {
    if ( image != null )
    {
      int clipX, clipY, clipWidth, clipHeight, left, top;
      clipX = graphics.getClipX();
      clipY = graphics.getClipY();
      clipWidth = graphics.getClipWidth();
      clipHeight = graphics.getClipHeight();

      int advance;
      for ( int i = 0, length = buffer.length(); i < length; ++i )
      {
        char c = buffer.charAt( i );
        int g = glyphIndex( c );
        advance = advances[ g ];
        if ( c != ' ' )
        {
          int baseline = baselines[ g ];
          int height = heights[ g ];
          int glyphX = xOffsets[ g ];
          int right = clipX + clipWidth,
              bottom = clipY + clipHeight;
          // Each glyph clip is intersected with the clip saved before the loop, not the previous
          // glyph's; the max with left keeps the size at 0 rather than negative, e.g. a clip
          // ending at 100 with x = 120 gives width 0.
          left = Math.max( clipX, x );
          top = Math.max( clipY, y - baseline );
          graphics.setClip( left, top,
                                          Math.max( left, Math.min( right, x + advance ) ) - left,
                                          Math.max( top, Math.min( bottom, y - baseline + height ) ) - top );
          // The strip is shifted by the glyph's position in it, with 0x14 being TOP | LEFT, so the
          // narrowed clip exposes only this glyph.
          graphics.drawImage( image, x - glyphX, y - yOffsets[ g ] - baseline, 0x14 );
        }
        x += advance + spacing;
      }
      graphics.setClip( clipX, clipY, clipWidth, clipHeight );
    }
    // else System
    else
    {
      graphics.setFont( font );
      int oldColor = graphics.getColor();
      if ( shadow )
      {
        graphics.setColor( outlineColor );
        graphics.drawString( buffer.toString(), x, y - 1, 0 );
        graphics.drawString( buffer.toString(), x - 1, y, 0 );
        graphics.drawString( buffer.toString(), x + 1, y, 0 );
        graphics.drawString( buffer.toString(), x, y + 1, 0 );
      }
      // Draw main text using provided color
      graphics.setColor( color );
      graphics.drawString( buffer.toString(), x, y, 0 );
      graphics.setColor( oldColor );
    }
  }


  public final void drawString( Graphics graphics, String text, int x, int y, int anchor )
  {
    if ( image != null )
    {
      // Afterwards x is the left edge and y the baseline: TOP moves down by the ascent, BOTTOM up
      // by the descent.
      if ( ( anchor & Graphics.HCENTER ) != 0 ) x -= getWidth( text ) >> 1;
      else if ( ( anchor & Graphics.RIGHT ) != 0 ) x -= getWidth( text );
      if ( ( anchor & Graphics.TOP ) != 0 ) y += ascent;
      else if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= descent;
      if ( ( anchor & Graphics.VCENTER ) != 0 ) return; // Vertically centred text is not drawn
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int advance;
      for ( int i = 0, length = text.length(); i < length; ++i )
      {
        char c = text.charAt( i );
        int g = glyphIndex( c );
        advance = advances[ g ];
        if ( c != ' ' )
        {
          int baseline = baselines[ g ];
          int height = heights[ g ];
          int glyphX = xOffsets[ g ];
          int right = clipX + clipWidth,
              bottom = clipY + clipHeight,
              left = Math.max( clipX, x ),
              top = Math.max( clipY, y - baseline );
          graphics.setClip( left, top,
                                          Math.max( left, Math.min( right, x + advance ) ) - left,
                                          Math.max( top, Math.min( bottom, y - baseline + height ) ) - top );
          graphics.drawImage( image, x - glyphX, y - yOffsets[ g ] - baseline, 0x14 );
        }
        x += advance + spacing;
      }
      graphics.setClip( clipX, clipY, clipWidth, clipHeight );
    }
    else
    {
      graphics.setFont( font );
      int oldColor = graphics.getColor();
      if ( shadow )
      {
        // Shift inward from the anchored edges so the outline stays within the anchor bounds
        if ( ( anchor & Graphics.LEFT ) != 0 ) ++x;
        else if ( ( anchor & Graphics.RIGHT ) != 0 ) --x;
        if ( ( anchor & Graphics.TOP ) != 0 ) ++y;
        else if ( ( anchor & Graphics.BOTTOM ) != 0 ) --y;
        graphics.setColor( outlineColor );
        graphics.drawString( text, x, y - 1, anchor );
        graphics.drawString( text, x - 1, y, anchor );
        graphics.drawString( text, x + 1, y, anchor );
        graphics.drawString( text, x, y + 1, anchor );
      }
      // Draw main text using provided color
      graphics.setColor( color );
      graphics.drawString( text, x, y, anchor );
      graphics.setColor( oldColor );
    }
  }


  /**
   * Linear probing from the character code masked to the table size, trying each slot at most
   * once.
   */
  private void insertGlyph( char c, int glyph )
  {
    int hash = c, mask = glyphTable.length - 1;
    for ( int n = mask; n >= 0; --n )
    {
      hash = hash & mask;
      if ( glyphTable[ hash] == 0 )
      {
        glyphTable[ hash] = ( c << 16 ) | glyph;
        return;
      }
      ++hash;
    }
  }


  /**
   * Follows the same probe order as insertGlyph, and an empty slot ends the search as a miss; e.g.
   * with 8 slots, 'A' (65) starts at slot 1.
   */
  private int lookupGlyph( char c )
  {
    int hash = c, mask = glyphTable.length - 1;
    for ( int n = mask; n >= 0; --n )
    {
      int i = glyphTable[ hash & mask];
      if ( ( i >>> 16 ) == c ) return i & 0xffff;
      else if ( i == 0 ) return -1;
      ++hash;
    }
    return -1;
  }

}
