package ist.microjvm.disassembly;

import static org.junit.jupiter.api.Assertions.assertTrue;

import SOAR2R.core.data.ByteArray;

import com.bravetor.soar.Soar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class MethodDisassemblerTest
{
  @Test
  void disassemblesTheSampleMethodFile() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Soar.main prints to System.out, so its output is captured here.
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try
    {
      Soar.main(new String[] { "--disassemble", "src/test/resources/disasm/method.bin", "16", "19" });
    }
    finally
    {
      // Done in finally so that System.out is put back even when main throws.
      System.setOut(out);
    }
    String text = bytes.toString("UTF-8");
    // The output starts at offset 00016, the first of the two numbers given.
    assertTrue(text.startsWith("Header:\n00016: \n\tclass 7\n\targsRefSize 1\n\tmaxLocalsBaseType 2\n"), text);
    assertTrue(text.contains("\texceptionsNumber 1\n\tisCompact true\n\treturnsAReference false\n00025: op1(1) 2 <- 1\n"), text);
    assertTrue(text.contains("00027: op41(41) 5 2[-> 32]\n"), text);
    assertTrue(text.contains("00032: op205(205) 7[-> 27]\n"), text);
    assertTrue(text.endsWith("Exception Table:\n00000: 3 [25:35] -> 34\n\n"), text);
  }

  @Test
  void readsTheSizesOfAFullHeaderFromItsBytes()
  {
    ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
    // Two little-endian ints, six one-byte sizes, then the byte 16 at offset 14.
    buffer.putInt(2).putInt(5).put(new byte[] { 1, 2, 3, 4, 5, 0 }).put((byte) 16).put((byte) 0);
    String text = new MethodDisassembler().disassemble(0, new ByteArray(buffer.array()), 16).toString();
    // The six bytes give the six sizes in order, ending with exceptionsNumber 0. The byte at
    // offset 14 is read as the first instruction.
    assertTrue(text.contains("\tclass 5\n\targsRefSize 1\n\tmaxLocalsBaseType 2\n\tmaxLocalsRef 3\n"
        + "\tmaxStackBaseType 4\n\tmaxStackRef 5\n\texceptionsNumber 0\n\tisCompact false\n\treturnsAReference true\n"
        + "00014: op16(16) 0 <- null\n"), text);
  }
}
