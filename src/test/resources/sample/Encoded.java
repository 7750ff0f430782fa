package sample;

/**
 * The sample of the method encoder: a small method, a string literal and a forward branch.
 */
public class Encoded
{
  static int plus(int a, int b)
  {
    return a + b;
  }

  static String greet()
  {
    return "hello";
  }

  static int sign(int a)
  {
    // The test jumps forward past the return of -1 when a is not negative.
    if (a < 0)
    {
      return -1;
    }
    return 1;
  }
}
