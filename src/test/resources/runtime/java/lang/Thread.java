package java.lang;

/** A thread of the mini runtime: it receives the exceptions that nothing catches. */
public class Thread
{
  /**
   * The empty body drops the exception.
   */
  public void uncaughtException(Throwable e)
  {
  }
}
