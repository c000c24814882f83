import java.util.Random;

/** Random numbers and fixed-point trigonometry for effects. */
public final class Rand
{
  private static final Random random = new Random();


  /** Returns a number in 0 .. n - 1, or 0 when the range is empty. */
  public static int nextInt( int n )
  {
    if ( n <= 0 ) return 0;
    return random.nextInt( n );
  }


  /** Sine of an angle in 1/65536 turns, as fixed point with 1.0 = 1 << 15. */
  public static int sin( int angle )
  {
    return (int) Math.floor( Math.sin( angle * ( Math.PI / 32768 ) ) * 32768 + 0.5 );
  }


  /** Cosine of an angle in 1/65536 turns, as fixed point with 1.0 = 1 << 15. */
  public static int cos( int angle )
  {
    return (int) Math.floor( Math.cos( angle * ( Math.PI / 32768 ) ) * 32768 + 0.5 );
  }

}
