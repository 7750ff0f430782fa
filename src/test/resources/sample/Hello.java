package sample;

/**
 * The sample of the link job: an object with a boolean field left to its default, a virtual call, a string literal,
 * a static field set by a static initializer, a dead method and a native method.
 */
public class Hello
{
  static int count = 3;

  private final String text;

  /**
   * Never assigned, so it keeps its default, false.
   */
  private boolean quiet;

  Hello(String text)
  {
    this.text = text;
  }

  int size()
  {
    return text.length();
  }

  /**
   * Nothing calls dead().
   */
  int dead()
  {
    return count;
  }

  /**
   * tick() has no Java body; the link has to supply it.
   */
  static native int tick();

  public static void main(String[] args)
  {
    Hello hello = new Hello("hello");
    count = hello.size() + tick();
  }
}
