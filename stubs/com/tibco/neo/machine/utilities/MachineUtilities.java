/* Stand-in for the TIBCO library com.tibco.neo.machine.utilities (not served by any registry): written from its callers in this project. */
package com.tibco.neo.machine.utilities;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.devtools.installsupport.commands.machine.MachineMessageBundle;
import com.tibco.neo.exception.BaseException;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Finds, creates and locks machine model files.
 */
public class MachineUtilities {

	private static final String MACHINE_FILE = "machine.xmi"; //$NON-NLS-1$

	/**
	 * @return {@code <install>/machine.xmi}, or
	 *         {@code <install>/components/<store>/<version>/machine.xmi} when a store is named.
	 */
	public static File getMachineModelFile(File installLocation, String componentStoreName, String componentStoreVersion) {
		if (componentStoreName == null) {
			return new File(installLocation, MACHINE_FILE);
		}
		return new File(installLocation, "components/" + componentStoreName + '/' + componentStoreVersion + '/' + MACHINE_FILE); //$NON-NLS-1$
	}

	/**
	 * Writes a new model file, creating its folders.
	 *
	 * @throws BaseException if the file exists.
	 */
	public void createMachine(URI location, Machine machine) throws IOException, BaseException {
		File file = new File(location);
		if (file.exists()) {
			throw new BaseException(MachineMessageBundle.MACHINE_UTILITIES__MACHINE_EXISTS_ERROR, new Object[] { file });
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		MachineXML.save(machine, file);
	}

	/**
	 * Locks the model file (waits up to 30 seconds for another holder).
	 *
	 * @throws BaseException if the file is missing or the lock is not obtained.
	 */
	public LockMachineContext lockMachine(URI machineModel) throws BaseException {
		File file = new File(machineModel);
		if (!file.isFile()) {
			throw new BaseException(MachineMessageBundle.LOCK_MACHINE_CONTEXT_IMPL__FILE_MISSING_ERROR, new Object[] { file });
		}
		return new LockMachineContextImpl(file);
	}
}
