package com.bravetor.soar;

import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.support.ResourceLoader;
import com.bravetor.util.ExecutionContext;
import com.is2t.product.error.ErrorCollector;

import ist.microjvm.MachineSpec;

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
 * <code>target/test-sample</code>, and the mini runtime, <code>src/test/resources/runtime</code>, into
 * <code>target/rt</code>.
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
    // With -g, javac emits local variable names, which the IR prints as L0_n and the like.
    return javac("target/test-sample", "src/test/resources/sample", "-g");
  }

  /**
   * @return the directory of the compiled mini runtime
   * @throws IOException when the sources cannot be listed
   */
  public static synchronized Path runtime() throws IOException
  {
    // The runtime sources are compiled as part of java.base, so they may declare java.lang
    // classes.
    return javac("target/rt", "src/test/resources/runtime/java/lang", "--patch-module", "java.base=src/test/resources/runtime");
  }

  private static Path javac(String out, String sources, String... options) throws IOException
  {
    List<String> args = new ArrayList<>(List.of(options));
    args.addAll(List.of("-d", out));
    try (Stream<Path> files = Files.list(Paths.get(sources)))
    {
      // Files.list is not recursive, so only sources directly in the directory are compiled;
      // sorting keeps the argument order stable.
      files.map(Path::toString).filter(s -> s.endsWith(".java")).sorted().forEach(args::add);
    }
    // Null streams use the standard ones; any status but 0 means compilation failed.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
    {
      throw new IllegalStateException(sources + " do not compile");
    }
    return Paths.get(out);
  }

  /**
   * @param reports the collector of the errors
   * @param inputs the inputs
   * @return a loader context over the inputs, with a new runtime
   */
  public static LoaderContext context(ErrorCollector reports, Path... inputs)
  {
    return new LoaderContext(new Soar(new Preferences(), reports), new ExecutionContext(), new MachineSpec(), new ResourceLoader(List.of(inputs)));
  }
}
