package sample;

public class Parsed
{
  int count;

  static int wide(int i)
  {
    // 1000 does not fit in a signed byte, so the increment needs the wide form of iinc.
    i += 1000;
    return i;
  }

  static int table(int k)
  {
    // Contiguous cases 0 to 2 give a table switch.
    switch (k)
    {
      case 0:
        return 10;
      case 1:
        return 11;
      case 2:
        return 12;
      default:
        return -1;
    }
  }

  int guarded(int[] a)
  {
    try
    {
      return a[0];
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      return -1;
    }
  }
}
