package com.bravetor.soar.loader.support;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.loader.descriptors.SchemaEntry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists and reads the inputs named on the command line.
 */
public class ResourceLoader
{
  /** The inputs. */
  private final List<Path> inputs;

  /**
   * @param inputs the inputs named on the command line
   */
  public ResourceLoader(List<Path> inputs)
  {
    this.inputs = inputs;
  }

  /**
   * @return the immutables files among the inputs: the <code>.xml</code> files
   */
  public SchemaEntry[] getSchemaEntries()
  {
    // Only inputs named directly are taken; .xml files inside directories or jars are not
    // searched.
    return inputs.stream().filter(p -> p.toString().endsWith(".xml")).map(SchemaEntry::new).toArray(SchemaEntry[]::new);
  }

  /**
   * Read a resource.
   *
   * @param entry the resource
   * @param required whether a resource that cannot be read stops the run
   * @return the content, or <code>null</code> when a resource that is not required cannot be read
   * @throws UncheckedIOException when a required resource cannot be read
   */
  @Nullable
  public LoadedResource loadResource(SchemaEntry entry, boolean required)
  {
    try
    {
      // The whole file is read into memory at once.
      return new LoadedResource(entry, Files.readAllBytes(entry.getPath()));
    }
    catch (IOException e)
    {
      // A resource that is not required yields null instead of ending the run.
      if (required)
        throw new UncheckedIOException(e);
      return null;
    }
  }

  /**
   * Read the resources of a kind among the inputs: the files of that kind, and those inside the directories and the
   * jars, each directory and jar in the order of the names.
   *
   * @param suffix the suffix of the kind, such as <code>.class</code>
   * @return the resources
   * @throws UncheckedIOException when an input cannot be read
   */
  public List<LoadedResource> list(String suffix)
  {
    List<LoadedResource> found = new ArrayList<>();
    try
    {
      for (Path input : inputs)
      {
        if (Files.isDirectory(input))
        {
          try (Stream<Path> files = Files.walk(input))
          {
            // Files.walk goes through subdirectories too; sorting gives the same order whatever
            // the file system returns.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(suffix)).sorted()::iterator)
              found.add(new LoadedResource(new SchemaEntry(file), Files.readAllBytes(file)));
          }
        }
        else if (input.toString().endsWith(".jar"))
        {
          // Entries are sorted by name, so their order does not depend on their place in the jar.
          try (ZipFile jar = new ZipFile(input.toFile()))
          {
            for (ZipEntry entry : jar.stream().filter(e -> e.getName().endsWith(suffix))
                .sorted(Comparator.comparing(ZipEntry::getName)).collect(Collectors.toList()))
              found.add(new LoadedResource(new SchemaEntry(input.resolve(entry.getName())), jar.getInputStream(entry).readAllBytes()));
          }
        }
        else if (input.toString().endsWith(suffix))
        {
          // A plain file is taken only when its own name ends with the suffix.
          found.add(new LoadedResource(new SchemaEntry(input), Files.readAllBytes(input)));
        }
      }
    }
    catch (IOException e)
    {
      // Any read failure ends the whole listing; no partial list is returned.
      throw new UncheckedIOException(e);
    }
    return found;
  }
}
