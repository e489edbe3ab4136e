package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineQueries;
import com.tibco.neo.machine.utilities.MachineUtilities;

import java.io.File;
import java.net.URI;

/**
 * A command which merges a file contents of the Machine Model fragment into 
 * the specified location, resolving the install id to a TIBCOInstallation.
 * <ul>
 * <li>location - A required file specifying the location of a Machine Model.</li>
 * <li>url - A required URI specified the location of the TIBCOInstallation
 *            resolved to &lt;install_dir&gt; in the TIBCOinstallation
 *            bundles.</li>
 * </ul>
 */
public class MergeMachineModelFragmentCommand extends InstallLocationCommand {

	/**
	 * Construct a MergeMachineModelFragmentCommand that writes user messages
	 * to the specified logger.
	 * 
	 * @param logger the log wrapper
	 */
	public MergeMachineModelFragmentCommand(LogWrapper logger) {

		super(logger);
	}

	/**
	 * Set the File pointing to the Machine Model fragment that should be 
	 * merged into this command's Machine Model.
	 * 
	 * @param machineModelFragment the File.
	 */
	public void setMachineModelFragment(File machineModelFragment) {

		this.machineModelFragment = machineModelFragment;	
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This command invokes an updater to update the Machine Model with the
	 * contents of the specified Machine Model fragment.
	 * </p>
	 */
	@Override
	public boolean execute() throws BaseException {

		// If the super class returns true, return immediately.
		if (super.execute()) return true;

		try {
			URI machineURI = getMachineModelLocation().toURI();
			getLogger().log(CommandsMessageBundle.MERGE_MACH_MODEL_FRAG_COMMAND_MERGING.format(machineModelFragment));
			
			// Lock both machines
			MachineUtilities mu = new MachineUtilities();
			// The target model is locked before the fragment; the finally block releases the
			// target first and then the fragment if it was locked.
			LockMachineContext lockMachineContext = mu.lockMachine(machineURI);
			LockMachineContext fragMachineContext = null;
			
			try
			{
				// Locked inside the try so the target lock is still released if this fails.
				fragMachineContext = mu.lockMachine(machineModelFragment.toURI());
				Machine fragMachine = fragMachineContext.readMachine();
				mergeFragment(fragMachine, getInstallURI(), lockMachineContext);
			}
			finally {
				lockMachineContext.destroy();
				if (fragMachineContext != null) fragMachineContext.destroy();
			}

			getLogger().log(CommandsMessageBundle.MERGE_MACH_MODEL_FRAG_COMMAND_MERGED.format());

			return true;
		} catch (Exception e) {
			
			// Every failure, including BaseExceptions from mergeFragment, is rewrapped as an
			// execution error.
			throw new BaseException(CommandsMessageBundle.MERGE_MACH_MODEL_FRAG_COMMAND_EXECUTION_ERROR, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.devtools.installsupport.commands.Command#getHelpText()
	 */
	@Override
	protected String getHelpText() {

		return CommandsMessageBundle.MERGE_MACH_MODEL_FRAG_COMMAND_HELP.format();
	}

	/* (non-Javadoc)
	 * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#verify()
	 */
	@Override
	protected void verify() throws BaseException {

		// Verify the super class.
		super.verify();
		
		if (machineModelFragment == null)
			throw new BaseException(CommandsMessageBundle.MERGE_MACH_MODEL_FRAG_COMMAND_MISSING_FRAG);
		
		// Only existence is checked; read problems surface later during execute.
		if (!machineModelFragment.exists())
			throw new BaseException(CommandsMessageBundle.MERGE_MACH_MODEL_FRAG_COMMAND_INVALID_FRAG, new Object[] {machineModelFragment.getAbsolutePath()});
	}
	
	/**
	 * Merge the release units of a Machine Model fragment into the
	 * TIBCOInstallation with the specified URI in the locked Machine Model.
	 * The Machine Model is flushed on success and aborted on failure.
	 * 
	 * @param machineModelFragment
	 *            the fragment to merge.
	 * @param installURI
	 *            the URI of the installation to merge into.
	 */
	private void mergeFragment(Machine machineModelFragment, URI installURI, LockMachineContext lockMachineContext) throws BaseException {
	
		// Changes to this editable copy are flushed only on success; any BaseException or
		// RuntimeException aborts them.
		Machine machine = lockMachineContext.updateMachine();
	
		try
		{
			TIBCOInstallation targetInst = MachineQueries.getInstallationFromURI(machine, installURI);
			if (targetInst == null)
				throw new BaseException(CommandsMessageBundle.MERGE_MACH_MODEL_FRAG_COMMAND_NO_SUCH_INSTALLATION, new Object[] {installURI});
			
			// Only the fragment's first installation is merged; an empty list throws
			// IndexOutOfBoundsException, which aborts the update.
			TIBCOInstallation fragInst = (TIBCOInstallation) machineModelFragment.getInstallations().get(0);
			
			for (Object o : fragInst.getReleaseUnits())
			{
					ReleaseUnit ru = (ReleaseUnit)o;
					// A unit is skipped when one with the same component ID and version already
					// exists, so repeating the merge adds nothing.
					if (MachineQueries.getReleaseUnit(targetInst, ru.getComponentID(), ru.getVersion()) == null)
					{
						targetInst.getReleaseUnits().add(ru);
					}
			}
			
			lockMachineContext.flushMachine();
		}
		catch (BaseException e)
		{
			lockMachineContext.abortMachine();
			throw e;
		}
		catch (RuntimeException e)
		{
			lockMachineContext.abortMachine();
			throw e;
		}
	}
	
	private File machineModelFragment;
}
