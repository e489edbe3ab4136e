package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.OSGiRuntime;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.osgi.LaunchEncoder;
import com.tibco.neo.machine.osgi.ListenerProxy;
import com.tibco.neo.machine.osgi.OSGiLauncher;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * A command which reads and executes an OSGi launch strategy from a stream or
 * from a Machine Model. The stream or the Machine Model contains a launch
 * strategy that will be started, and this command will terminate when the
 * OSGiLauncher underlying this command terminates.
 */
public class LaunchOSGiCommand extends InstallLocationCommand {

	/**
	 * Used when a runtime has no version, so unversioned runtimes compare as 0.0.0 with an empty
	 * qualifier.
	 */
	private static final VersionNumber VERSION = new VersionNumber(0, 0, 0, "");
	/**
	 * The int product 1,000,000,000 fits in an int, but 5 * NANOS_PER_SECOND must be long math
	 * because 5,000,000,000 would overflow an int.
	 */
	private static final long NANOS_PER_SECOND = 1000 * 1000 * 1000;

	/**
	 * Construct an LaunchOSGiCommand that writes user messages to the
	 * specified output stream.
	 *
	 * @param logger the log wrapper.
	 */
	public LaunchOSGiCommand(LogWrapper logger) {
		super(logger);
	}

	/**
	 * Get the OSGi Runtime name to search for.
	 *
	 * @return the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the OSGi Runtime name to search for.
	 *
	 * @param name the name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get whether to launch from a stream.
	 *
	 * @return true if from a stream; false otherwise.
	 */
	public boolean isStream() {
		return stream;
	}

	/**
	 * Set the search strategy to launch from a stream.
	 */
	public void setStream() {
		this.stream = true;
	}

	/**
	 * Get the lock file.
	 *
	 * @return the lock file; null if no lock file should be used.
	 */
	public File getLockFile() {
		return lockFile;
	}

	/**
	 * Set the lock file.
	 *
	 * @param file the lock file; null if no lock file should be used.
	 */
	public void setLockFile(File file) {
		lockFile = file;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getHelpText() {
		return CommandsMessageBundle.LAUNCH_OSGI_COMMAND_HELP.format();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * In this case, verification only occurs if stream is false. 
	 * If stream is false, then name cannot be null.
	 * </p>
	 */
	@Override
	protected void verify() throws BaseException {
		// In stream mode neither the superclass checks nor the name check run, so no Machine Model
		// location is needed.
		if (!isStream()) {
			super.verify();
			if (name == null)
				throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_MISSING_NAME);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This command starts an OSGi Launcher with the initial parameters 
	 * specified in an object that was received from a stream or from the 
	 * Machine Model. This method returns when the OSGi Launcher terminates.
	 * </p>
	 */
	@Override
	public boolean execute() throws BaseException {
		try {
			if (super.execute()) return true;

			// A lock failure has already set exit code 1 and logged a warning, so it ends the
			// command without an exception; the outer finally still closes any file opened before
			// the failure.
			if (!createLock()) return true;

			ObjectInputStream in = null;
			try {
				// Decrypt obfuscated SSL store passwords in the system properties.
				adjust("javax.net.ssl.trustStorePassword");
				adjust("javax.net.ssl.keyStorePassword");

				if (isStream()) {
					in = new ObjectInputStream(new NoCloseInputStream(System.in));
					Object object = in.readObject();
					if (object == null)
						throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_STREAM_NULL);
					if (!(object instanceof Map))
						throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_STREAM_TYPE, new Object[] {object.getClass()});

					// Convert the Map into a String key map.
					Map<String, Object> parameters = new HashMap<String, Object>();
					Map<?,?> map = (Map<?,?>) object;
					// Entries whose key is not a String, including a null key, are dropped without
					// notice.
					for (Map.Entry<?, ?> entry : map.entrySet()) {
						Object key = entry.getKey();
						if (key instanceof String)
							parameters.put((String) key, entry.getValue());
					}

					getLogger().log(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_LAUNCHING_STREAM.format());

					OSGiLauncher launcher = new OSGiLauncher();
					launcher.setDestroyOnExit(true);
					launcher.start(parameters, new ListenerProxy[0]);

					getLogger().log(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_LAUNCHED_STREAM.format());

					// wait for the launcher to be stopped or the vm is exiting.
					launcher.waitForStop(0);
				} else {
					String name = getName();
					URI location = getMachineModelLocation().toURI();
					getLogger().log(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_LAUNCHING_NAME_LOCATION.format(name, location));

					OSGiRuntime launchRuntime = resolveOSGiRuntime(location, name);

					Map<String, Object> parameters = LaunchEncoder.encode(launchRuntime);
					OSGiLauncher launcher = new OSGiLauncher();
					launcher.setDestroyOnExit(true);
					launcher.start(parameters, new ListenerProxy[0]);

					getLogger().log(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_LAUNCHED_NAME_LOCATION.format(name, location));

					// wait for the launcher to be stopped or the vm is exiting.
					launcher.waitForStop(0);
				}
				return true;
			} catch (Exception cause) {
				// Every failure is rewrapped here, including the BaseExceptions thrown above for a
				// null or non-Map stream object.
				throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_EXECUTION_ERROR, cause);
			} finally {
				if (in != null) try { in.close(); } catch (Exception e) {}
			}
		} finally {
			// Runs on every exit, even when the superclass handled the command or locking failed;
			// destroyLock tolerates unset fields.
			destroyLock();
		}
	}

	/**
	 * Checks for a value of a system property and if it has an EncryptionPrefix
	 * then it decrypts it using the ObfuscationEngine and resets the value of
	 * the property to the decrypted value.
	 * 
	 * @param name System property name.
	 */
	private static void adjust(String name) throws AXSecurityException {
		String property = System.getProperty(name);
		// Null, empty and unprefixed values stay as they are; only prefixed values are decrypted.
		if (property == null || property.length() == 0) return;
		if (!ObfuscationEngine.hasEncryptionPrefix(property)) return;
		char[] buffer = ObfuscationEngine.decrypt(property);
		property = new String(buffer);
		// This replaces the process-wide property, so anything reading it later gets the decrypted
		// value.
		System.setProperty(name, property);
	}

	/**
	 * Resolve the OSGi Runtime with the specified name at the specified 
	 * location.
	 * 
	 * @param location the location URI for a file containing the Machine 
	 * model containing the OSGi Runtime to resolve.
	 * 
	 * @param name the name of the OSGi Runtime to resolve.
	 * 
	 * @return the OSGi Runtime.
	 */
	private static OSGiRuntime resolveOSGiRuntime(URI location, String name) throws BaseException {

		if (location == null) throw new NullPointerException("location"); //$NON-NLS-1$
		if (name == null) throw new NullPointerException("name"); //$NON-NLS-1$

		OSGiRuntime result = null;

		MachineUtilities utilities = new MachineUtilities();
		LockMachineContext lock = utilities.lockMachine(location);
		try {
			Machine machine = lock.readMachine();

			for (Object runtimeObject : machine.getRuntimes()) {
				com.tibco.corona.models.installation.machinemodel.Runtime runtime = (com.tibco.corona.models.installation.machinemodel.Runtime) runtimeObject;
				if (!(runtime instanceof OSGiRuntime)) continue;

				String runtimeName = runtime.getName();
				if (!name.equals(runtimeName)) continue;

				VersionNumber runtimeVersion = runtime.getVersion();
				if (runtimeVersion == null) runtimeVersion = VERSION;

				// Keep the newest version.
				if (result != null) {
					VersionNumber resultVersion = result.getVersion();
					if (resultVersion == null) resultVersion = VERSION;
					// Strictly greater keeps the first match on equal versions; for example, two
					// runtimes at 1.0.0 resolve to the earlier one in the list.
					if (runtimeVersion.compareTo(resultVersion) > 0) result = (OSGiRuntime) runtime;
				} else result = (OSGiRuntime) runtime;
			}
		} finally {
			// The machine lock is released even if reading fails; the returned runtime is used
			// after the lock is gone.
			lock.destroy();
		}

		if (result == null)
			throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_OSGI_RUNTIME_NOT_FOUND.format(location, name));

		return result;
	}

	/**
	 * FilterInputStream whose close() does nothing, so the wrapped stream stays open.
	 */
	private final static class NoCloseInputStream extends FilterInputStream {
		/**
		 * Construct a NoCloseInputStream wrapping the specified InputStream.
		 * 
		 * @param in the InputStream.
		 */
		public NoCloseInputStream(InputStream in) {
			super(in);
		}

		/**
		 * Leaves the underlying stream open.
		 */
		@Override
		public void close() throws IOException {
		}
	}

	private String				name;
	private boolean				stream;
	private File lockFile;

	private RandomAccessFile	lockFileRA;
	private FileChannel			lockFileChannel;
	private FileLock			lockFileLock;

	/**
	 * Try to obtain an exclusive lock on the lock file. If it can't be obtained
	 * in 5 seconds, this command will fail.
	 * 
	 * @return true if successful.
	 */
	private boolean createLock() {
		// Stays true when no lock file is set, so the command runs without locking.
		boolean run = true;

		try {
			if (lockFile != null) {

				// Create the lock file if it does not exist
				if (!lockFile.exists()) {
					File parent = lockFile.getParentFile();
					if (parent != null) parent.mkdirs();
					try {
						// A false result, when another process created the file first, is
						// accepted; the exists() check below covers both outcomes.
						lockFile.createNewFile();

					} catch (IOException cause) {
						throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_LOCK_FILE_CREATE_ERROR, new Object[] {lockFile}, cause);
					}
				}
				if (!lockFile.exists())
					throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_LOCK_FILE_CREATE_ERROR, new Object[] {lockFile});

				// Open the lock file
				try {
					lockFileRA = new RandomAccessFile(lockFile, "rw"); //$NON-NLS-1$

				} catch (IOException cause) {
					throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_LOCK_FILE_CREATE_ERROR, new Object[] {lockFile}, cause);
				}
				lockFileChannel = lockFileRA.getChannel();

				// Lock the lock file
				long start = System.nanoTime();
				while (true) {
					try {
						// Returns null while another process holds the lock; an overlap with a
						// lock held in this JVM throws OverlappingFileLockException, which the
						// outer catch handles.
						lockFileLock = lockFileChannel.tryLock();

					} catch (IOException cause) {
						throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_LOCK_FILE_LOCK_ERROR, new Object[] {lockFile}, cause);
					}
					// break on lock success
					if (lockFileLock != null) break;

					// break after 5 seconds
					long now = System.nanoTime();
					if ((now - start) >= (5 * NANOS_PER_SECOND)) break;

					// next time 50-150 milliseconds
					long msec = 50 + (int) (Math.random() * 100);
					Thread.sleep(msec);
				}

				if (lockFileLock == null) {
					throw new BaseException(CommandsMessageBundle.LAUNCH_OSGI_COMMAND_LOCK_FILE_LOCK_ERROR, new Object[] {lockFile});
				}
			}

		} catch (Exception cause) {
			// Any failure becomes exit code 1 and a warning, never an exception.
			setExitCode(1);
			getLogger().log(LogWrapper.WARNING, cause.getLocalizedMessage());
			run = false;
		}

		return run;
	}

	/**
	 * Destroy the lock, ensuring that resources are freed.
	 */
	private void destroyLock() {
		// Released in reverse order of acquisition; each field is nulled even if closing fails, so
		// a second call does nothing.
		if (lockFile != null) {
			if (lockFileLock != null) try {
				lockFileLock.release();
			} catch (Exception e) {
			} finally {
				lockFileLock = null;
			}
			if (lockFileChannel != null) try {
				lockFileChannel.close();
			} catch (Exception e) {
			} finally {
				lockFileChannel = null;
			}
			if (lockFileRA != null) try {
				lockFileRA.close();
			} catch (Exception e) {
			} finally {
				lockFileRA = null;
			}
		}
	}
}
