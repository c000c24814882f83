/**
 * Simple particle emitter for 2D particle effects. Particles are drawn with sprites that are
 * picked at random or in sequence when emitted, and play through their animation over their
 * lifespan. The emitter sets parameters for spread, lifespan, speed, acceleration, direction
 * and gravity.
 */
public final class ParticleEmitter
{
  Particle[] particles;         // All particles pooled in this system
  Sprite[] sprites;             // Sprites used to display particles
  int originX, originY;         // Emitter position
  int spreadX, spreadY;         // Offset from position as bounding box
  int burstCount;
  private int particleCount;
  /**
   * 0 means no limit on simultaneously active particles.
   */
  int maxParticles;
  private int elapsed;
  /**
   * With emitInterval 0 every free slot is filled on each update; otherwise one particle is
   * emitted per elapsed interval.
   */
  int emitInterval, lastEmitTime;
  boolean randomSprite = true, useSpriteDuration, randomAngle = true;
  boolean finished, forwardScan = true;
  /**
   * Integer.MIN_VALUE marks that angle stepping has not started, so the first stepped emit uses
   * minAngle.
   */
  private int spriteCursor, angleCursor = Integer.MIN_VALUE;
  int angleStep, minSpeed, maxSpeed, minScale, maxScale, minLife, maxLife;
  int minAlpha, maxAlpha, minAngle, maxAngle, gravityX, gravityY;
  
  public
  ParticleEmitter( int x, int y, int width, int height )
  {
    originX = x;
    originY = y;
    spreadX = width;
    spreadY = height;
  }

  public ParticleEmitter()
  {
  }


  /**
   * Must run before update, emit or draw, which read the pool.
   */
  public final void allocate( int count )
  {
    particleCount = count;
    particles = new Particle[ count ];
    while ( --count >= 0 ) particles[ count ] = new Particle();
    reset();
  }


  /**
   * elapsedTime is the total time since the effect started, not a delta; 0 restarts the effect.
   */
  public final void update( int elapsedTime, int offsetX, int offsetY )
  {
    if ( elapsedTime == 0 ) reset();
    else
    {
      int timeStep = elapsedTime - elapsed;
      if ( timeStep > 0 )
      {
        elapsed += timeStep;
        // remaining ends as the slots free before this step; particles expiring now become
        // reusable only on the next update.
        int remaining = particleCount;
        for ( int i = particleCount; --i >= 0; )
        {
          Particle p = particles[ i ];
          if ( p.active )
          {
            p.age += timeStep;
            if ( p.age >= p.duration ) p.setActive( false );
            --remaining;
          }
        }
        boolean canEmit = ( maxParticles == 0 ) || ( particleCount - remaining < maxParticles );
        // Keeps active particles within maxParticles; e.g. pool 10, 4 active, limit 6 gives min(6,
        // 6 - 10 + 6) = 2.
        if ( canEmit && maxParticles != 0 ) remaining = Math.min( remaining, maxParticles - particleCount + remaining );
        if ( canEmit )
        {
          if ( emitInterval == 0 )
            for ( int i = remaining; --i >= 0; )
              emit( offsetX, offsetY );
          else
          {
            if ( lastEmitTime > elapsed ) lastEmitTime = 0;
            int gapTime = elapsed - lastEmitTime;
            if ( gapTime >= emitInterval )
            {
              // E.g. interval 50 and gap 120 emit 2; lastEmitTime jumps to now, so the leftover 20
              // is not carried over.
              int emitCount = gapTime / emitInterval;
              if ( emitCount > remaining ) emitCount = remaining;
              for ( int i = emitCount; --i >= 0; )
                emit( offsetX, offsetY );
              lastEmitTime = elapsed;
            }
          }
        }
      }
    }
    // Stored even when time did not move forward, so a smaller time becomes the base for the next
    // step.
    elapsed = elapsedTime;    
  }


  private void reset()
  {
    for ( int i = particleCount; --i >= 0; ) particles[ i ].setActive( false );
    spriteCursor = 0;
    angleCursor = Integer.MIN_VALUE;
    elapsed = 0;
  }


  /**
   * Returns early when no particle is free; forwardScan decides whether the lowest or highest free
   * slot is reused.
   */
  private void emit( int offsetX, int offsetY )
  {
    Particle particle = null;
    if ( forwardScan )
    {
      for ( int i = 0; i < particleCount; ++i )
        if ( particles[ i ].active == false ) { particle = particles[ i ]; break; }
    }
    else
      for ( int i = particleCount; --i >= 0; )
        if ( particles[ i ].active == false ) { particle = particles[ i ]; break; }
    if ( particle == null ) return;

    int nextSprite;
    if ( randomSprite )
      nextSprite = Rand.nextInt( sprites.length );    
    else
    {
      nextSprite = spriteCursor++;
      spriteCursor = spriteCursor % sprites.length;
    }
    particle.sprite = sprites[ nextSprite ];
    particle.x = originX + Rand.nextInt( spreadX ) + offsetX;
    particle.y = originY + Rand.nextInt( spreadY ) + offsetY;
    // Sprite.seek treats the sprite height as its play length, so with useSpriteDuration the
    // particle lives for one playthrough.
    particle.duration = useSpriteDuration ? sprites[ nextSprite ].getHeight() :
                                            minLife + Rand.nextInt( maxLife - minLife );
    particle.gravityX = gravityX;
    particle.gravityY = gravityY;
    particle.clampMin = minSpeed;
    particle.clampMax = maxSpeed;
    
    int scale = ( maxScale != minScale ) ?
                minScale + Rand.nextInt( maxScale - minScale ) :
                minScale;    
    // scale holds the starting speed, clamped into the range that draw also uses as its speed
    // limits.
    particle.scale = Math.min( particle.clampMax, Math.max( particle.clampMin, scale ) );
    // draw uses fadeRate as the rate at which speed moves toward clampMax when positive or
    // clampMin when negative.
    particle.fadeRate = ( maxAlpha != minAlpha ) ?
                        minAlpha + Rand.nextInt( maxAlpha - minAlpha ) :
                        minAlpha;
    int angle = minAngle;
    if ( maxAngle != minAngle )
    {
      if ( randomAngle ) angle = minAngle + Rand.nextInt( maxAngle - minAngle );
      else
      {
        // Stepping wraps past either end; e.g. 0 to 90 by 30 gives 0, 30, 60, 90, then 0.
        if ( angleCursor == Integer.MIN_VALUE ) angleCursor = minAngle;
        angle = angleCursor;
        angleCursor += angleStep;
        if ( angleCursor < minAngle ) angleCursor = maxAngle;
        else if ( angleCursor > maxAngle ) angleCursor = minAngle;
      }
    }
    // E.g. 90 becomes (90 << 16) / 360 = 16384.
    angle = ( angle << 16 ) / 360; // Map degrees into fixed-point angle range
    particle.dirX = Rand.cos( angle );
    particle.dirY = - Rand.sin( angle );
    particle.setActive( true );
  }


  public final void draw( int offsetX, int offsetY )
  {
    for ( int i = 0; i < particleCount; ++i )
    {
      Particle b = particles[ i ];
      if ( b.active )
      {
        // Age squared scaled down by 1024, shared by the acceleration and gravity terms.
        int expAge = ( b.age * b.age ) >> 10;
        int fadeTime = 0;
        int fadePeak = 0;
        if ( b.fadeRate != 0 )
        {
          if ( b.fadeRate > 0 ) fadePeak = b.clampMax;
          else if ( b.fadeRate < 0 ) fadePeak = b.clampMin;
          // Time when speed reaches its clamp; since scale lies inside the clamp range, this is
          // never negative. E.g. scale 100, clampMax 300, fadeRate 50 give (200 << 10) / 50 =
          // 4096.
          fadeTime = ( ( fadePeak - b.scale ) << 10 ) / b.fadeRate;
        }
        // Distance travelled; speed changes until it reaches its clamp
        int exp;
        if ( fadeTime == 0 ) exp = ( b.scale * b.age ) >> 10;
        else
          exp = ( b.age < fadeTime ) ?
                ( ( b.age * b.scale ) >> 10 ) + // Primary
                ( ( b.fadeRate * expAge ) >> 11 ) : // Quadratic
                ( ( fadeTime * b.scale ) >> 10 ) + // Primary for fade portion
                ( ( b.fadeRate * ( ( fadeTime * fadeTime ) >> 10 ) ) >> 11 ) + // Quadratic for fade portion
                ( ( ( b.age - fadeTime ) * fadePeak ) >> 10 ); // Primary for static portion
        int posX = b.x + ( ( ( b.dirX * exp ) >> 15 ) );
        int posY = b.y + ( ( ( b.dirY * exp ) >> 15 ) );
        posX += ( b.gravityX * expAge ) >> 11;
        posY += ( b.gravityY * expAge ) >> 11;
        // Maps age onto the sprite's play length so its animation ends with the particle's life.
        b.sprite.seek( ( b.age * b.sprite.getHeight() ) / b.duration );    
        b.sprite.draw( posX + offsetX, posY + offsetY );
      }
    }
  }

}
