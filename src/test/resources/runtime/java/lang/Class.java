package java.lang;

/** A type at run time, in the mini runtime. */
public final class Class
{
  /**
   * The private constructor keeps any other code from creating an instance.
   */
  private Class()
  {
  }
}
