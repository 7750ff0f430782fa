package com.bravetor.soar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Compiles the sample sources of the tests, <code>src/test/resources/sample/*.java</code>, into
 * <code>target/test-sample</code>.
 */
public final class Samples
{
  private Samples()
  {
  }

  /**
   * @return the directory of the compiled samples
   * @throws IOException when the sources cannot be listed
   */
  public static synchronized Path compile() throws IOException
  {
    Path out = Paths.get("target/test-sample");
    List<String> args = new ArrayList<>(List.of("-g", "-d", out.toString()));
    try (Stream<Path> sources = Files.list(Paths.get("src/test/resources/sample")))
    {
      sources.map(Path::toString).filter(s -> s.endsWith(".java")).sorted().forEach(args::add);
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
    {
      throw new IllegalStateException("the samples do not compile");
    }
    return out;
  }
}
