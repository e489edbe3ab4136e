/*
 * Owns a sandbox directory, either a freshly made uniquely named one under an optional parent or a
 * given path, and deletes it recursively on destroy when the delete flag is set.
 */
package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.neo.machine.utilities.MachineUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class SandboxContextImpl
  extends ContextImpl
  implements SandboxContext
{
  private static String PREFIX = "sandbox";

  private File file;
  private boolean delete;
  private URI location;

  public SandboxContextImpl(final MachineUtilities utils, final URI parent)
    throws IOException
  {
    super(utils);

    File dir = null;
    if (parent != null)
    {
      dir = new File(parent);
      dir.mkdirs();
    }

    // createTempFile reserves a unique name starting with "sandbox"; a null dir falls back to the
    // system temporary directory.
    file = File.createTempFile(PREFIX, null, dir);
    file = file.getCanonicalFile();

    dir = file.getParentFile();
    dir.mkdirs();

    // The placeholder file is replaced by a directory with the same name, and failure of either
    // step is an error.
    if (!file.delete() || !file.mkdir())
      throw new IOException(MachineMessageBundle.SANDBOX_CONTEXT_IMPL__INVALID_ERROR
        .format(file));

    location = file.toURI();

    // Generated sandboxes are always deleted on destroy.
    delete = true;
  }

  public SandboxContextImpl(
    final MachineUtilities utilities,
    final URI sandbox,
    final boolean delete)
    throws IOException
  {
    super(utilities);

    boolean rollback = false;

    try
    {
      file = Util.toFile(sandbox);

      // rollback is true only when mkdirs created the directory, so a path that already existed is
      // never deleted on failure.
      rollback = file.mkdirs();

      if (!file.exists() || !file.isDirectory())
        throw new IOException(MachineMessageBundle.SANDBOX_CONTEXT_IMPL__INVALID_ERROR
          .format(file));

      this.delete = delete;
      location = file.toURI();

      // Cleared after success so that the finally block keeps the directory.
      rollback = false;
    }
    finally
    {
      if (rollback)
        Util.delete(file);
    }
  }

  @Override
  protected void doDestroy()
  {
    if (delete)
    {
      try
      {
        Util.delete(file);
      }
      catch (final IOException cause)
      {
        // Falls back to deletion at JVM exit when the recursive delete fails.
        file.deleteOnExit();
      }
    }

    super.doDestroy();
  }

  @Override
  public URI getLocation()
  {
    return location;
  }

  @Override
  public boolean isDelete()
  {
    return delete;
  }
}
