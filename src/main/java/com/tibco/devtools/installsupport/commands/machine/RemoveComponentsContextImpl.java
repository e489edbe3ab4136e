/*
 * Prunes a locked machine model of release units, features, components and member bundles whose
 * installed location no longer exists on disk. The work runs in three passes over the model
 * obtained from the lock context. The first pass only reads, and collects every object whose
 * location URI is null or names a missing file. The second removes those objects from
 * installations, and the third removes them from OSGi runtime member lists. Success flushes the
 * machine and an exception aborts it, and public calls are synchronized and check that the context
 * is not destroyed.
 */
package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.corona.models.installation.machinemodel.Component5x;
import com.tibco.corona.models.installation.machinemodel.Feature5x;
import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.OSGiRuntime;
import com.tibco.corona.models.installation.machinemodel.Product5x;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.Runtime;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class RemoveComponentsContextImpl
    extends ContextImpl
    implements RemoveComponentsContext
{
  /**
   * Source of the editable machine model; nulled by doDestroy, so the public methods call
   * checkDestroyed before touching it.
   */
  private LockMachineContext lockContext;

  public RemoveComponentsContextImpl(
    final MachineUtilities utilities,
    final LockMachineContext lockContext)
    throws BaseException
  {
    super(utilities);

    // Rejecting null here lets remove() dereference lockContext without further checks.
    if (lockContext == null)
      throw new NullPointerException("lockContext");

    this.lockContext = lockContext;
  }

  protected void doDestroy()
  {
    if (lockContext != null)
      lockContext = null;

    super.doDestroy();
  }

  @Override
  public LockMachineContext getLockMachineContext()
  {
    synchronized (this)
    {
      checkDestroyed();
      return lockContext;
    }
  }

  @Override
  public void removeComponents() throws ContainingException
  {
    synchronized (this)
    {
      checkDestroyed();
      remove();
    }
  }

  private void remove() throws ContainingException
  {
    // Built before any work as a container; it is thrown only if a checked exception is attached
    // to it below.
    final ContainingException exception = new ContainingException(
      MachineMessageBundle.REMOVE_COMPONENTS_CONTEXT_IMPL__REMOVE_ERROR);

    try
    {
      // Every machine obtained this way is finished below by either flushMachine or abortMachine.
      final Machine machine = lockContext.updateMachine();

      try
      {
        // Holds model objects to drop; later lookups compare by identity, not equals.
        final List<Object> deleted = new ArrayList<Object>();

        {
          // This pass never mutates the lists, so caching each size in imax, jmax and kmax is safe
          // here.
          for (int i = 0, imax = machine.getInstallations().size(); i < imax; i++)
          {
            final TIBCOInstallation installation = (TIBCOInstallation)machine
              .getInstallations().get(i);

            for (int j = 0, jmax = installation.getReleaseUnits().size(); j < jmax; j++)
            {
              final ReleaseUnit ru = (ReleaseUnit)installation.getReleaseUnits()
                .get(j);

              // ruDeleted is reused for the member bundles below, so a missing release unit takes
              // all its bundles with it even when a bundle's own file still exists.
              final boolean ruDeleted = isDeleted(ru.getLocation());
              if (ruDeleted)
                deleted.add(ru);

              if (ru instanceof Product5x)
              {
                final Product5x p5x = (Product5x)ru;

                for (int k = 0, kmax = p5x.getFeatures().size(); k < kmax; k++)
                {
                  final Feature5x f5x = (Feature5x)p5x.getFeatures().get(k);

                  // Features and components are judged separately; a missing feature does not by
                  // itself mark its components.
                  if (isDeleted(f5x.getLocation()))
                    deleted.add(f5x);

                  for (int l = 0, lmax = f5x.getComponents().size(); l < lmax; l++)
                  {
                    final Component5x c5x = (Component5x)f5x.getComponents().get(l);

                    if (isDeleted(c5x.getLocation()))
                      deleted.add(c5x);
                  }
                }
              }

              for (int k = 0, kmax = ru.getMemberBundles().size(); k < kmax; k++)
              {
                final ReleaseUnitMember rum = (ReleaseUnitMember)ru.getMemberBundles()
                  .get(k);

                final boolean rumDeleted = isDeleted(rum.getLocation());
                if (ruDeleted || rumDeleted)
                  deleted.add(rum);
              }
            }
          }
        }

        {
          // Inner list sizes are re-read on each iteration, and the index steps back after each
          // remove, because the next element shifts into the freed slot; for example, removing
          // index 2 and then incrementing would otherwise skip the old index 3.
          for (int i = 0, imax = machine.getInstallations().size(); i < imax; i++)
          {
            final TIBCOInstallation installation = (TIBCOInstallation)machine
              .getInstallations().get(i);

            for (int j = 0; j < installation.getReleaseUnits().size(); j++)
            {
              final ReleaseUnit ru = (ReleaseUnit)installation.getReleaseUnits()
                .get(j);

              // A removed release unit is still walked below, so its features, components and
              // bundles are pruned too.
              if (isDeleted(deleted, ru))
                installation.getReleaseUnits().remove(j--);

              if (ru instanceof Product5x)
              {
                final Product5x p5x = (Product5x)ru;

                for (int k = 0; k < p5x.getFeatures().size(); k++)
                {
                  final Feature5x f5x = (Feature5x)p5x.getFeatures().get(k);

                  if (isDeleted(deleted, f5x))
                    p5x.getFeatures().remove(k--);

                  for (int l = 0; l < f5x.getComponents().size(); l++)
                  {
                    final Component5x c5x = (Component5x)f5x.getComponents().get(l);

                    if (isDeleted(deleted, c5x))
                      f5x.getComponents().remove(l--);
                  }
                }
              }

              for (int k = 0; k < ru.getMemberBundles().size(); k++)
              {
                final ReleaseUnitMember rum = (ReleaseUnitMember)ru.getMemberBundles()
                  .get(k);

                if (isDeleted(deleted, rum))
                  ru.getMemberBundles().remove(k--);
              }
            }
          }
        }

        {
          // Runtimes can hold the same bundle objects as release units, so the identity match also
          // drops them from the framework and release-unit member lists.
          for (int i = 0, imax = machine.getRuntimes().size(); i < imax; i++)
          {
            final Runtime runtime = (Runtime)machine.getRuntimes().get(i);

            if (runtime instanceof OSGiRuntime)
            {
              final OSGiRuntime osgiRuntime = (OSGiRuntime)runtime;

              for (int j = 0; j < osgiRuntime.getFrameworkMembers().size(); j++)
              {
                final ReleaseUnitMember rum = (ReleaseUnitMember)osgiRuntime
                  .getFrameworkMembers().get(j);

                if (isDeleted(deleted, rum))
                  osgiRuntime.getFrameworkMembers().remove(j--);
              }

              for (int j = 0; j < osgiRuntime.getReleaseUnitMembers().size(); j++)
              {
                final ReleaseUnitMember rum = (ReleaseUnitMember)osgiRuntime
                  .getReleaseUnitMembers().get(j);

                if (isDeleted(deleted, rum))
                  osgiRuntime.getReleaseUnitMembers().remove(j--);
              }
            }
          }
        }
        // Reached only after all three passes succeed, so a partial prune is never written.
        lockContext.flushMachine();
      }
      catch (final Exception cause)
      {
        // Discards the in-memory edits before the exception reaches the outer handlers.
        lockContext.abortMachine();
        throw cause;
      }
    }
    catch (final RuntimeException cause)
    {
      // Unchecked exceptions propagate as they are, without being wrapped.
      throw cause;
    }
    catch (final Exception cause)
    {
      // Checked exceptions become children of the container that is thrown just below.
      exception.addChild(cause);
    }

    if (exception.getChildCount() > 0)
      throw exception;
  }

  /**
   * Linear identity scan, so each lookup costs time proportional to the size of the deleted list.
   */
  private static boolean isDeleted(final List<Object> objects, final Object object)
  {
    for (int i = 0, imax = objects.size(); i < imax; i++)
    {
      if (object == objects.get(i))
        return true;
    }

    return false;
  }

  private static boolean isDeleted(final URI location)
  {
    // A missing location counts as deleted, so entries without one are always pruned.
    if (location == null)
      return true;

    // new File(URI) accepts only absolute file: URIs; any other scheme throws
    // IllegalArgumentException, which aborts the machine and propagates unwrapped.
    final File file = new File(location);
    return !file.exists();
  }
}
