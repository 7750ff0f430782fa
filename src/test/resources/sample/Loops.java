package sample;

/**
 * The sample of the IR printing jobs: a loop, a switch, a sparse switch, a try/catch, a synchronized method, calls
 * (one in a loop) and a post-increment.
 */
public class Loops
{
  private int total;

  static int sum(int n)
  {
    int s = 0;
    for (int i = 0; i < n; i++)
    {
      s += i;
    }
    return s;
  }

  static int pick(int k)
  {
    // Cases 0 to 2 are contiguous: this is the dense switch.
    switch (k)
    {
      case 0:
        return 10;
      case 1:
        return 20;
      case 2:
        return 30;
      default:
        return -1;
    }
  }

  static int sparse(int k)
  {
    // Cases 5, 500 and 50000 are far apart: this is the sparse switch.
    switch (k)
    {
      case 5:
        return 1;
      case 500:
        return 2;
      case 50000:
        return 3;
      default:
        return 0;
    }
  }

  static int first(int[] values)
  {
    try
    {
      return values[0];
    }
    catch (RuntimeException e)
    {
      return -1;
    }
  }

  synchronized void add(int n)
  {
    total += n;
  }

  static int across(int a)
  {
    int x = sum(a);
    int y = sum(a + 1);
    // The result is discarded, so this call's value is unused.
    pick(x);
    return x + y;
  }

  static int count(Object a, Object b, Object k, int n)
  {
    int c = 0;
    for (int i = 0; i < n; i++)
    {
      // The call to equals runs inside the loop, guarded by a reference comparison.
      if (k != a && a.equals(b))
      {
        c++;
      }
    }
    return c;
  }

  static int next(int[] values, int i)
  {
    // values[i++] reads with the old i, then the new i is added: i = 0 gives values[0] + 1.
    return values[i++] + i;
  }
}
