package com.bravetor.soar.loader.support;

import SOAR2R.annotation.lang.Nullable;
import com.bravetor.soar.loader.descriptors.SchemaEntry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
      return new LoadedResource(entry, Files.readAllBytes(entry.getPath()));
    }
    catch (IOException e)
    {
      if (required)
        throw new UncheckedIOException(e);
      return null;
    }
  }
}
