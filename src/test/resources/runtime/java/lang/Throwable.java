package java.lang;

/** The root of the exceptions of the mini runtime. */
public class Throwable
{
  /**
   * Only a no-argument constructor, so no message or cause is kept.
   */
  public Throwable()
  {
  }
}
