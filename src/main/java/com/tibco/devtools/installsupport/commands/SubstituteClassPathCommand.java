/*
 * Builds a class path for a config type and version from the installations in the machine model,
 * puts it into that config's template and writes the result to a file or to a stream. Both execute
 * methods call substitute(), which holds the machine model lock while it reads the model. It finds
 * the class path configs, needs exactly one config ID and one template among them, and gathers the
 * member bundle locations of every config's product feature and of the release units of that
 * feature's BOM. write() then fills the template, either as a TRA property or as Ant pathelement
 * entries.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.devtools.installsupport.commands.classpath.ClassPathConfig;
import com.tibco.devtools.installsupport.commands.classpath.ClassPathMetaDataLocator;
import com.tibco.devtools.installsupport.commands.classpath.TRAFile;
import com.tibco.devtools.installsupport.commands.prodfeatures.ProductFeatureUtils;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineQueries;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.ComponentVersionInfo;
import com.tibco.neo.model.types.VersionNumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Command to write the class path template of a config type and version with the
 * class path of its product features substituted.
 */
public class SubstituteClassPathCommand extends InstallLocationCommand {

	/**
	 * Compared with the template's format; any other format, including none, takes the Ant XML
	 * path in write().
	 */
	private static final String TRA_FORMAT = "tra"; //$NON-NLS-1$

	/**
	 * Required by execute() only; execute(OutputStream) never reads it.
	 */
	private File outputFile;

	private String configType;

	/**
	 * Checked non-null by verify() and passed with configType to the metadata locator and to every
	 * error message of substitute().
	 */
	private VersionNumber configTypeVersion;

	public SubstituteClassPathCommand(LogWrapper logger) {
		super(logger);
	}

	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	public void setConfigType(String configType) {
		this.configType = configType;
	}

	public void setConfigTypeVersion(VersionNumber configTypeVersion) {
		this.configTypeVersion = configTypeVersion;
	}

	/**
	 * Writes the substituted template to the output file.
	 */
	@Override
	public boolean execute() throws BaseException {
		// When the inherited execute returns true, this command returns true without writing
		// anything.
		if (super.execute()) {
			return true;
		}
		// Checked here rather than in verify() so that execute(OutputStream) can run without an
		// output file.
		if (outputFile == null) {
			throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_MISSING_OUTPUT_FILE);
		}
		getLogger().log(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_CREATING.format(outputFile));
		try {
			// substitute() runs before Files.write opens the file, so a failure while building the
			// content leaves an existing file untouched.
			Files.write(outputFile.toPath(), substitute());
		} catch (Exception e) {
			// BaseExceptions thrown by substitute() are caught too, so every failure surfaces as
			// the execution error with the specific one as its cause.
			throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_EXECUTION_ERROR, e);
		}
		getLogger().log(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_CREATED.format(outputFile));
		return true;
	}

	/**
	 * Writes the substituted template to the stream (flushed, not closed).
	 */
	public boolean execute(OutputStream out) throws BaseException {
		if (super.execute()) {
			return true;
		}
		getLogger().log(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_CREATING_2.format());
		try {
			// The caller owns the stream: it is flushed but left open.
			out.write(substitute());
			out.flush();
		} catch (Exception e) {
			throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_EXECUTION_ERROR, e);
		}
		getLogger().log(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_CREATED_2.format());
		return true;
	}

	private byte[] substitute() throws Exception {
		// The lock is released by destroy() in the finally block, on success and on every failure.
		LockMachineContext lockMachineContext = new MachineUtilities().lockMachine(getMachineModelLocation().toURI());
		try {
			Machine machine = lockMachineContext.readMachine();
			List<TIBCOInstallation> insts = machine.getInstallations();
			List<ClassPathConfig> configs = new ClassPathMetaDataLocator(configType, configTypeVersion).getResourceConfigs(insts);
			if (configs.isEmpty()) {
				throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_NO_INFO_FOUND, new Object[] { configType, configTypeVersion });
			}
			// A LinkedHashSet collapses repeated IDs: two configs that both give ID cp pass, while
			// cp and cp2 give two IDs and fail.
			Set<String> ids = new LinkedHashSet<String>();
			List<ClassPathConfig> templates = new ArrayList<ClassPathConfig>();
			for (ClassPathConfig config : configs) {
				config.validate();
				if (config.getID() != null) {
					ids.add(config.getID());
				}
				// Only one config may carry a template, but every config contributes its product
				// feature to the class path.
				if (config.getInputTemplateStream() != null) {
					templates.add(config);
				}
			}
			if (ids.isEmpty()) {
				throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_MISSING_CONFIG_ID, new Object[] { configType, configTypeVersion });
			}
			if (ids.size() > 1) {
				throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_WRONG_NUM_IDS, new Object[] { configType, configTypeVersion });
			}
			if (templates.isEmpty()) {
				throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_MISSING_CONFIG_INPUT_TEMPLATE, new Object[] { configType,
						configTypeVersion });
			}
			if (templates.size() > 1) {
				throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_WRONG_NUM_TEMPLATES, new Object[] { configType, configTypeVersion });
			}

			// the member bundles of the product features and of every release unit of their BOM
			Set<String> classPath = new LinkedHashSet<String>();
			// The LinkedHashSet keeps the first-seen order and drops repeats, so a bundle shared
			// by two features or release units appears once.
			for (ClassPathConfig config : configs) {
				ReleaseUnit pf = getProductFeature(insts, config);
				List<ReleaseUnit> rus = new ArrayList<ReleaseUnit>();
				rus.add(pf);
				try {
					// Any failure while resolving the BOM is reported with the feature's
					// component:version text.
					rus.addAll(MachineQueries.getAllProductFeatureRUs(insts, pf));
				} catch (Exception e) {
					throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_PROV_ERROR, new Object[] { ComponentVersionInfo.toString(
							pf.getComponentID(), pf.getVersion()) }, e);
				}
				for (ReleaseUnit ru : rus) {
					for (Object member : ru.getMemberBundles()) {
						// Passing through File gives each location the platform's path form before
						// duplicates are compared.
						classPath.add(new File(((ReleaseUnitMember) member).getLocation()).getPath());
					}
				}
			}
			// By now the checks above guarantee exactly one template and one ID.
			return write(templates.get(0), ids.iterator().next(), new ArrayList<String>(classPath));
		} finally {
			lockMachineContext.destroy();
		}
	}

	/**
	 * The product feature ID falls back to the provisioner arguments when it is null or empty; it
	 * is trimmed and parsed as component and version, and the release unit found must exist and be
	 * a product feature.
	 */
	private ReleaseUnit getProductFeature(List<TIBCOInstallation> insts, ClassPathConfig config) throws BaseException {
		String pfID = config.getProductFeatureID();
		if (pfID == null || pfID.length() == 0) {
			pfID = config.getProvisionerArgs();
		}
		ComponentVersionInfo pfInfo;
		try {
			pfInfo = new ComponentVersionInfo(pfID.trim());
		} catch (IllegalArgumentException e) {
			// A parse failure becomes a BaseException naming the untrimmed ID.
			throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_INVALID_PF_ID, new Object[] { pfID });
		}
		ReleaseUnit pf = MachineQueries.getReleaseUnit(insts, pfInfo.getComponentID(), pfInfo.getVersion());
		if (pf == null) {
			throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_MISSING_PF, new Object[] { pfInfo });
		}
		if (!pf.isProductFeature()) {
			throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_NOT_PF, new Object[] { pfInfo });
		}
		return pf;
	}

	/**
	 * tra: the path id set to the class path, one entry a line; otherwise (Ant XML):
	 * every @id@ replaced by a pathelement per entry.
	 */
	private byte[] write(ClassPathConfig template, String id, List<String> classPath) throws Exception {
		InputStream in = template.getInputTemplateStream();
		if (TRA_FORMAT.equals(template.getFormat())) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// No file is given: the template comes from the stream, and the result goes to memory.
			TRAFile tra = new TRAFile(null);
			tra.read(in);
			String[] pieces = new String[classPath.size()];
			for (int i = 0; i < pieces.length; i++) {
				// Each piece after the first starts with the path separator, so joining the pieces
				// gives the whole path; a.jar and b.jar with ':' give a.jar and :b.jar, which join
				// to a.jar:b.jar.
				pieces[i] = (i == 0 ? "" : File.pathSeparator) + classPath.get(i); //$NON-NLS-1$
			}
			tra.setProperty(id, pieces);
			tra.write(out);
			return out.toByteArray();
		}
		StringBuilder elements = new StringBuilder();
		for (String entry : classPath) {
			// Line separators go only between elements, never before the first or after the last.
			if (elements.length() > 0) {
				elements.append(System.lineSeparator());
			}
			// Entries are XML-escaped because they become attribute values.
			elements.append("<pathelement location=\"").append(ProductFeatureUtils.escapeXML(entry)).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// Every @id@ token is replaced (for ID cp, each @cp@); a template without the token comes
		// out unchanged, still as UTF-8.
		return text.replace("@" + id + "@", elements).getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String getHelpText() {
		return CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_HELP.format();
	}

	@Override
	protected void verify() throws BaseException {
		// The inherited checks run first, so their errors come before the config type errors.
		super.verify();
		if (configType == null) {
			throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_MISSING_CONFIG_TYPE);
		}
		if (configTypeVersion == null) {
			throw new BaseException(CommandsMessageBundle.SUBST_CLASS_PATH_COMMAND_MISSING_CONFIG_TYPE_VERSION);
		}
	}
}
