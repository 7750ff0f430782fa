package sample;

/**
 * The sample of the feature link: a class that implements an interface that extends another.
 */
public class Feature implements Sized
{
  public int size()
  {
    return 1;
  }

  public int twice()
  {
    // size() is declared in Measured, and Sized only inherits it.
    return size() * 2;
  }

  public static void main(String[] args)
  {
    // Typed as the interface, so twice() is an interface call, not a direct one on Feature.
    Sized sized = new Feature();
    sized.twice();
  }
}

/** The interface that another extends. */
interface Measured
{
  int size();
}

/** The sub-interface, which inherits size(). */
interface Sized extends Measured
{
  int twice();
}
