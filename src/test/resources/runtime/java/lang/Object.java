package java.lang;

/** The root of the mini runtime that the link tests use. */
public class Object
{
  /**
   * Every constructor in the samples chains to this one.
   */
  public Object()
  {
  }
}
