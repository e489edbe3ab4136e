package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.machine.utilities.Context;
import com.tibco.neo.machine.utilities.LockMachineContext;

/**
 * <code>RemoveComponentsContext</code> is used to update the machine model to
 * remove components.
 */
public interface RemoveComponentsContext extends Context {

    /**
     * Returns the lock machine context that is locking the machine model that
     * is being updated to remove the components.
     * 
     * @return The lock machine context; never <code>null</code>.
     */
    public LockMachineContext getLockMachineContext();

    /**
     * Remove the components.
     * 
     * @throws ContainingException If the components cannot be removed.
     */
    public void removeComponents() throws ContainingException;
}
