/*
 * Ant task that runs a SubstituteClassPathCommand set up through the setters below. When an output
 * file is set, the command writes there itself. Otherwise its output goes to a temporary XML file,
 * which is parsed into the current Ant project as if this build file imported it, and is then
 * deleted. Every failure is printed and rethrown as a BuildException.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.SubstituteClassPathCommand;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.exception.ExceptionUtils;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.ProjectHelper;

public class SubstituteClassPathTask extends InstallLocationTask {

	/**
	 * One command instance is shared by the constructor, every setter and execute.
	 */
	private SubstituteClassPathCommand	command		= new SubstituteClassPathCommand(this);

	public SubstituteClassPathTask() {
		initCommand(command);
	}

	public void setOutputFile(File outputFile) {
		command.setOutputFile(outputFile);
	}

	public void setConfigType(String configType) {
		command.setConfigType(configType);
	}

	public void setConfigTypeVersion(VersionNumber configTypeVersion) {
		command.setConfigTypeVersion(configTypeVersion);
	}

	@Override
	public void execute() throws BuildException {
		try {
			if (command.getOutputFile() != null) {
				command.execute();
			}
			else {
				// Both start as null so the finally block can tell how far setup got before a
				// failure.
				File tempOut = null;
				FileOutputStream fos = null;
				try {
					tempOut = File.createTempFile("ant-exec-", ".xml");
					fos = new FileOutputStream(tempOut);
					// Send command's output to a temporary file, if the provided output path is null
					command.execute(fos);
					// This runs only after the command has written its output through the stream.
					sendToAnt(tempOut);
				}
				finally {
					if (fos != null) {
						try {
							fos.close();
						}
						catch (IOException e) {
							// Ignore exception on close - must be fully written and not used any more at this point
						}
					}
					// The temporary file is removed whether parsing succeeded or failed.
					if (tempOut != null) {
						tempOut.delete();
					}
				}
			}
		}
		catch (BuildException e) {
			e.printStackTrace();
			throw e;
		}
		catch (ContainingException e) {
			e.printStackTrace();
			throw new BuildException(e.getMessage(true, true));
		}
		catch (BaseException e) {
			e.printStackTrace();
			throw new BuildException(ExceptionUtils.getLocalizedThrowableMessage(e, Locale.getDefault(), true, true));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e.getMessage());
		}
	}

	private void sendToAnt(File scriptFile) throws BuildException {
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		// Pushing this task's build file onto the import stack makes the parser treat the
		// temporary file as imported from it.
		helper.getImportStack().addElement(getLocation().getFileName()); // parse it as a file imported by this build file
		helper.parse(getProject(), scriptFile);
	}

}
