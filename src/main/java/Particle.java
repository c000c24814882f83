/** One particle of a ParticleEmitter: where and when it was emitted, how it moves and the sprite showing it. */
public final class Particle
{
  boolean active;
  Sprite sprite;
  int x, y;                     // Emission point
  int age, duration;            // Milliseconds lived, and lifespan
  int dirX, dirY;               // Unit direction, 1.0 = 1 << 15
  int scale, fadeRate;          // Speed and its change over time
  int clampMin, clampMax;       // Speed limits
  int gravityX, gravityY;


  /** Activating a particle starts its life again. */
  final void setActive( boolean active )
  {
    this.active = active;
    if ( active ) age = 0;
  }

}
