/*
 * Exposes a sandbox directory location and a flag saying whether it should be deleted.
 */
package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.neo.machine.utilities.Context;

import java.net.URI;

public interface SandboxContext
  extends Context
{
  public URI getLocation();

  public boolean isDelete();
}
