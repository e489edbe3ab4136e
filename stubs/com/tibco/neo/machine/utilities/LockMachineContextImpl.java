/* Stand-in for the TIBCO library com.tibco.neo.machine.utilities (not served by any registry): written from its callers in this project. */
package com.tibco.neo.machine.utilities;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.devtools.installsupport.commands.machine.MachineMessageBundle;
import com.tibco.neo.exception.BaseException;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * Holds an exclusive FileChannel lock on the side file {@code <model>.lock}.
 * A second holder, in this or another process, waits up to
 * {@link #LOCK_TIMEOUT} milliseconds and then fails.
 */
class LockMachineContextImpl implements LockMachineContext {

	/** How long lockMachine waits for the lock, in milliseconds. */
	static final long LOCK_TIMEOUT = 30000;

	private final File file;

	private FileChannel channel;

	private Machine pending;

	LockMachineContextImpl(File file) throws BaseException {
		this.file = file;
		try {
			channel = FileChannel.open(new File(file.getPath() + ".lock").toPath(), //$NON-NLS-1$
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			long end = System.currentTimeMillis() + LOCK_TIMEOUT;
			while (tryLock() == null) {
				if (System.currentTimeMillis() > end) {
					destroy();
					throw new BaseException(MachineMessageBundle.LOCK_MACHINE_CONTEXT_IMPL__LOCK_FAILED_ERROR, new Object[] { file });
				}
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			destroy();
			throw new BaseException(MachineMessageBundle.LOCK_MACHINE_CONTEXT_IMPL__LOCK_FAILED_ERROR, new Object[] { file }, e);
		}
	}

	private FileLock tryLock() throws IOException {
		try {
			return channel.tryLock();
		} catch (OverlappingFileLockException e) {
			return null; // held by this process
		}
	}

	public Machine readMachine() throws BaseException {
		try {
			return MachineXML.load(file);
		} catch (Exception e) {
			throw new BaseException(MachineMessageBundle.LOCK_MACHINE_CONTEXT_IMPL__DESERIALIZE_ERROR, new Object[] { file }, e);
		}
	}

	public Machine updateMachine() throws BaseException {
		if (pending == null) {
			pending = readMachine();
		}
		return pending;
	}

	public void flushMachine() throws BaseException {
		if (pending != null) {
			try {
				MachineXML.save(pending, file);
			} catch (IOException e) {
				throw new BaseException(MachineMessageBundle.LOCK_MACHINE_CONTEXT_IMPL__SERIALIZE_ERROR, new Object[] { file }, e);
			}
			pending = null;
		}
	}

	public void abortMachine() {
		pending = null;
	}

	public void destroy() {
		pending = null;
		try {
			if (channel != null) {
				channel.close(); // releases the lock
			}
		} catch (IOException e) {
			// Ignore
		}
		channel = null;
	}

	public boolean isDestroyed() {
		return channel == null;
	}
}
