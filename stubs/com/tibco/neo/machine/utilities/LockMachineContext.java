/* Stand-in for the TIBCO library com.tibco.neo.machine.utilities (not served by any registry): written from its callers in this project. */
package com.tibco.neo.machine.utilities;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.neo.exception.BaseException;

/**
 * An exclusive lock on a machine model file, held until {@link #destroy()}.
 */
public interface LockMachineContext extends Context {

	/** @return the model as it is in the file. */
	Machine readMachine() throws BaseException;

	/** @return the model to change; the same object until it is flushed or aborted. */
	Machine updateMachine() throws BaseException;

	/** Saves the model that {@link #updateMachine()} returned. */
	void flushMachine() throws BaseException;

	/** Drops the unsaved changes. */
	void abortMachine();
}
