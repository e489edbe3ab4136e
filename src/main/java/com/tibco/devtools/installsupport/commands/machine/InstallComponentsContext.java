package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.machine.utilities.Context;
import com.tibco.neo.machine.utilities.LockMachineContext;

import java.net.URI;

/**
 * <code>InstallComponentsContext</code> is used to update the machine model
 * and copy package files such that components are installed.
 */
public interface InstallComponentsContext extends Context {

    /**
     * Returns the lock machine context that is locking the machine model that
     * is being updated to install the components.
     * 
     * @return The lock machine context; never <code>null</code>.
     */
    public LockMachineContext getLockMachineContext();

    /**
     * Add a template for release units being installed. This may be called
     * multiple times to add as many templates as are needed.
     * 
     * @param template The release unit template; must not be <code>null</code>.
     */
    public void addReleaseUnitTemplate( ReleaseUnit template );

    /**
     * Add a new sandbox to install from. Only the installation with an
     * installation home equal to <code>installHome</code> can be updated.
     * This method may be called multiple times to add as many sandboxes as
     * need to be used.
     * 
     * @param sandboxContext The sandbox to use; must not be <code>null</code>.
     * @param installHome The installation home to restrict installation to;
     *        must not be <code>null</code>.
     */
    public void addSandbox( SandboxContext sandboxContext, URI installHome );

    /**
     * Install all of the components found in supplied the sandbox locations.
     * This method ensures that the machine model lock stays in place while the
     * installation is being carried out.
     * 
     * @throws ContainingException If the components cannot be installed.
     */
    public void installComponents() throws ContainingException;
}
