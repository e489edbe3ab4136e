package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.MachinemodelFactory;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitDependency;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.devtools.installsupport.commands.machine.Util;
import com.tibco.devtools.installsupport.commands.prodfeatures.ProductFeatureUtils;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineQueries;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.ComponentVersionInfo;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.model.types.VersionNumberRange;
import com.tibco.neo.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * CreateProductFeatureCommand provides a command that generates a product
 * feature of a particular format (machine model, feature) from a list of
 * properties.
 * 
 * The command accepts:
 * <ol>
 * <li>output format - one of feature or machine model.
 * <li>output folder where the generated artifact will be put.
 * <li>list of properties files comprised of the following name/value
 * pairs:
 * <ul>
 * <li>rpf.name=&lt;string&gt; - required name of the feature.
 * <li>rpf.description=&lt;string&gt; - required description of the feature.
 * <li>rpf.id=&lt;string&gt; - required ID of the feature.
 * <li>rpf.type=&lt;string&gt; - required type of the feature.
 * <li>rpf.version=&lt;string&gt; - required version number of the created
 * feature.
 * <li>rpf.requireCodeSegregation=&lt;boolean&gt; - optional flag marking the
 * feature as requiring code segregation.
 * <li>rpf.closure.roots=&lt;string&gt; - list of release unit ids that
 * specify the roots that form the closure of release units in the feature.
 * Comma delimited.
 * <li>rpf.closure.exclusions=&lt;string&gt; - optional list of release units
 * whose existence is ignored in the closure that otherwise meet criteria for
 * dependency closure. Comma delimited.
 * <li>rpf.closure.subtractions=&lt;string&gt; - optional list of release units
 * which will be removed from the consolidated closure after all other closure
 * calculations have been applied. Comma delimited.
 * <li>rpf.custom.property.&lt;propname&gt;=&lt;string&gt; - optional custom
 * property that is installed with the product feature. &lt;propname&gt; will
 * be installed as a custom property with &lt;string&gt; as the value.
 * <li>rpf.dependent.rpfs=&lt;string&gt; - list of rpfs that are required by
 * this rpf. Will create an import with compatible matching of the
 * dependent rpf.
 * <li>rpf.optional.dependent.rpfs=&lt;string&gt; - list of rpfs that are
 * optional to be installed with this rpf. Will create an import with optional
 * and compatible matching of the dependent rpf.
 * </ul>
 * </ol>
 * When several properties files define the same single-valued property, the
 * first file in the list that defines it is used. Closure properties are
 * collected from all files.
 */
public class CreateProductFeatureCommand extends InstallLocationCommand {

	public CreateProductFeatureCommand(LogWrapper logger) {
		super(logger);
	}

	/**
	 * @param outputFolder
	 *            The target destination on local file system to place the
	 *            generated artifact
	 */
	public void setOutputFolder(File outputFolder) {
		this.outputFolder = outputFolder;
	}

	/**
	 * @param provisioningPropertyFiles
	 *            The list of Files of build properties to use for generating
	 *            the RPF.
	 */
	public void setProvisioningPropertyFiles(List<File> provisioningPropertyFiles) {
		this.provisioningPropertyFiles = provisioningPropertyFiles;
	}

	/**
	 * Sets the output format defaults to feature.
	 * 
	 * @param outputFormat
	 *            valid formats include 'feature' or 'machinemodel';
	 */
	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * Specifies the qualifier to add to the feature version if the
	 * provisioning properties do not have a qualifier already.
	 * 
	 * @param buildQualifier
	 *            String that usually represents a hotfix.
	 */
	public void setBuildQualifier(String buildQualifier) {
		this.buildQualifier = buildQualifier;
	}

	@Override
	protected String getHelpText() {
		return CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_HELP.format();
	}

	@Override
	public boolean execute() throws BaseException {
		// When the superclass execute returns true, the command counts as handled and nothing is
		// generated.
		if (!super.execute()) {
			try {
				URI machineURI = getMachineModelLocation().toURI();
				getLogger().log(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_CREATING.format(outputFormat,
						outputFolder.getAbsolutePath()));
				getLogger().pushIndent();
				for (File f : provisioningPropertyFiles) {
					getLogger().log(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_CREATING_PROV_PROPS
							.format(f.getAbsolutePath()));
				}
				getLogger().popIndent();
				MachineUtilities mu = new MachineUtilities();

				// From this point on, the machine lock context must be freed
				// before a return or throw
				LockMachineContext lockMachineContext = mu.lockMachine(machineURI);
				try {
					Machine machine = lockMachineContext.readMachine();
					// Files are read in the order given, and that order decides which file wins
					// for single-valued properties.
					List<Properties> provProps = getProvPropsFromFiles(provisioningPropertyFiles);
					String pfName = getPFProperty(provProps, PF_NAME_PROP);
					String pfDesc = getPFProperty(provProps, PF_DESC_PROP);
					String pfIDStr = getPFProperty(provProps, PF_ID_PROP);
					String pfVersionStr = getPFProperty(provProps, PF_VERSION_PROP);
					String pfType = getPFProperty(provProps, PF_TYPE_PROP);
					String dependentPFStr = getPFProperty(provProps, DEPENDENT_PFS_PROP);
					String optionalDependentPFStr = getPFProperty(provProps, OPTIONAL_DEPENDENT_PFS_PROP);
					String pfRequireCodeSegregationStr = getPFProperty(provProps, PF_REQUIRE_CODE_SEGREGATION_PROP);

					Properties customProps = getPFCustomProperties(provProps);
					VersionNumber pfVersion;
					ComponentID pfID;

					// Required properties are checked in this order, and only the first missing
					// one is reported.
					if (pfName == null) {
						throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_PROP,
								new Object[] { PF_NAME_PROP });
					}
					if (pfDesc == null) {
						throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_PROP,
								new Object[] { PF_DESC_PROP });
					}
					if (pfType == null) {
						throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_PROP,
								new Object[] { PF_TYPE_PROP });
					}
					if (pfIDStr == null) {
						throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_PROP,
								new Object[] { PF_ID_PROP });
					}
					if (pfVersionStr == null) {
						throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_PROP,
								new Object[] { PF_VERSION_PROP });
					}
					try {
						pfVersion = new VersionNumber(pfVersionStr);
					} catch (IllegalArgumentException e) {
						throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_INVALID_VERSION,
								new Object[] { pfVersionStr });
					}
					try {
						pfID = new ComponentID(pfIDStr);
					} catch (IllegalArgumentException e) {
						throw new BaseException(
								CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_INVALID_COMPONENT_ID,
								new Object[] { pfIDStr });
					}
					// Boolean.parseBoolean yields true only for "true" in any letter case. Any
					// other value, including "yes", means false.
					boolean pfRequireCodeSegregation;
					if (pfRequireCodeSegregationStr == null) {
						pfRequireCodeSegregation = false;
					} else {
						pfRequireCodeSegregation = Boolean.parseBoolean(pfRequireCodeSegregationStr);
					}

					// Entries are split on commas with the surrounding whitespace dropped. Each
					// must parse as a ComponentVersionInfo, and any failure is reported with the
					// offending entry.
					Collection<ComponentVersionInfo> dependentPFs = new ArrayList<ComponentVersionInfo>();
					if (dependentPFStr != null) {
						String[] parts = dependentPFStr.split("\\s*,\\s*");
						for (String dependentPF : parts) {
							try {
								dependentPFs.add(new ComponentVersionInfo(dependentPF));
							} catch (Exception e) {
								throw new BaseException(
										CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_INVALID_DEPENDENT_PF,
										new Object[] { dependentPF });
							}
						}
					}

					Collection<ComponentVersionInfo> optionalDependentPFs = new ArrayList<>();
					if (optionalDependentPFStr != null) {
						String[] parts = optionalDependentPFStr.split("\\s*,\\s*");
						for (String optionalDependentPF : parts) {
							try {
								optionalDependentPFs.add(new ComponentVersionInfo(optionalDependentPF));
							} catch (Exception e) {
								throw new BaseException(
										CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_INVALID_DEPENDENT_PF,
										new Object[] { optionalDependentPF });
							}
						}
					}

					// The closure needs the parsed required dependents because their contents are
					// subtracted from it.
					File generatedFile = generatePFRU(outputFolder, outputFormat, pfName, pfDesc, pfType, pfID,
							pfVersion, pfRequireCodeSegregation, customProps, dependentPFs, optionalDependentPFs,
							generateRUClosure(machine, provProps, dependentPFs), buildQualifier);
					getLogger().log(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_CREATED.format(outputFormat,
							generatedFile.getAbsolutePath()));
				}
				finally {
					// release machine lock
					lockMachineContext.destroy();
				}
				return true;
			} catch (Exception e) {
				throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_EXECUTION_ERROR, e);
			}
		} else {
			return true;
		}
	}

	@Override
	protected void verify() throws BaseException {
		super.verify();
		if (outputFolder == null) {
			throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_OUTPUT_FOLDER);
		} else if (!outputFolder.exists()) {
			throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_INVALID_OUTPUT_FOLDER,
					new Object[] { outputFolder.getAbsolutePath() });
		}
		if (outputFormat == null) {
			throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_OUTPUT_FORMAT);
		} else if (!(outputFormat.equalsIgnoreCase(OUTPUT_FORMAT_FEATURE)
				|| outputFormat.equalsIgnoreCase(OUTPUT_FORMAT_MACH_MODEL))) {
			throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_INVALID_OUTPUT_FORMAT,
					new Object[] { outputFormat, OUTPUT_FORMAT_FEATURE, OUTPUT_FORMAT_MACH_MODEL });
		}
		if (provisioningPropertyFiles == null || provisioningPropertyFiles.size() == 0) {
			throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_PROVISIONING_PROPERTY_FILE);
		} else {
			for (File f : provisioningPropertyFiles) {
				if (!f.exists()) {
					throw new BaseException(
							CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_INVALID_PROVISIONING_PROPERTY_FILE,
							new Object[] { f.getAbsolutePath() });
				}
			}
		}
	}

	/**
	 * Returns one Properties per file, in list order. Properties.load on a stream reads ISO 8859-1
	 * with escapes. A read failure propagates, but a failure on close is ignored.
	 */
	private List<Properties> getProvPropsFromFiles(List<File> fileList) throws IOException {
		List<Properties> propList = new ArrayList<Properties>();
		for (File f : fileList) {
			Properties p = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				p.load(fis);
				propList.add(p);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
					}
				}
			}
		}
		return propList;
	}

	// If a property exists in more than one file, the value from the first
	// file that defines it is returned.
	private String getPFProperty(List<Properties> propList, String propName) {
		for (Properties p : propList) {
			String pval = p.getProperty(propName);
			if (pval != null) {
				return pval;
			}
		}
		return null;
	}

	// If a property exists in more than one file, get all values of the
	// properties.
	private List<String> getAllPFProperties(List<Properties> propList, String propName) {
		List<String> pvals = new ArrayList<String>();
		for (Properties p : propList) {
			String pval = p.getProperty(propName);
			if (pval != null) {
				pvals.add(pval);
			}
		}
		return pvals;
	}

	/**
	 * Unlike getPFProperty, later files win here, since each setProperty overwrites an earlier
	 * value. The prefix is stripped, so "rpf.custom.property.foo=bar" becomes "foo=bar". Keys are
	 * cast to String, which holds for properties loaded from files.
	 */
	final Properties getPFCustomProperties(List<Properties> provProps) {
		Properties customProps = new Properties();
		for (Properties p : provProps) {
			for (Map.Entry<Object, Object> ent : p.entrySet()) {
				if (((String) ent.getKey()).startsWith(CUSTOM_PROP_PREFIX)) {
					customProps.setProperty(((String) ent.getKey()).substring(CUSTOM_PROP_PREFIX.length()),
							(String) ent.getValue());
				}
			}
		}

		return customProps;
	}

	/**
	 * Builds the set of release units the feature bundles, keyed by component ID, so only one
	 * version per ID is kept. Roots add themselves and their dependency closure. Subtracted units
	 * and the contents of required product features go into a separate map, which is removed only
	 * after every root is expanded.
	 */
	private Collection<ReleaseUnit> generateRUClosure(Machine machine, List<Properties> provProps,
			Collection<ComponentVersionInfo> dependentPFs) throws BaseException {
		// A TreeMap keeps the result ordered by component ID, which fixes the order of the
		// generated BOM imports.
		Map<ComponentID, ReleaseUnit> closure = new TreeMap<ComponentID, ReleaseUnit>();
		Set<ComponentID> exclusions = new HashSet<ComponentID>();
		Map<ComponentID, ReleaseUnit> subtractions = new HashMap<ComponentID, ReleaseUnit>();

		List<TIBCOInstallation> insts = machine.getInstallations();
		List<String> rootProps = getAllPFProperties(provProps, CLOSURE_ROOTS_PROP);
		List<String> exclusionProps = getAllPFProperties(provProps, CLOSURE_EXCLUSIONS_PROP);
		List<String> subtractionProps = getAllPFProperties(provProps, CLOSURE_SUBTRACTIONS_PROP);
		Map<ComponentID, List<ReleaseUnit>> ruMap = makeRUMap(insts);
		// At least one file must define the roots property. An empty value still passes this check
		// and yields one empty entry from split.
		if (rootProps.size() == 0) {
			throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_PROP,
					new Object[] { CLOSURE_ROOTS_PROP });
		}

		// Exclusions are parsed first because addClosure consults them while building both the
		// subtraction and root closures.
		for (String exclusionProp : exclusionProps) {
			for (String exclusion : exclusionProp.split("\\s*,\\s*")) {
				exclusions.add(new ComponentID(exclusion));
			}
		}

		Map<String, ReleaseUnit> pfValidationMap = null;

		// A product feature named here subtracts each of its BOM members, and any other unit
		// subtracts itself. Either way addClosure also collects every dependency it would pull in,
		// so those leave the final closure too.
		for (String subtractionProp : subtractionProps) {
			for (String subtraction : subtractionProp.split("\\s*,\\s*")) {
				ReleaseUnit ru = MachineQueries.getReleaseUnit(insts, new ComponentID(subtraction), null);
				if (ru == null) {
					throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_RU,
							new Object[] { subtraction, CLOSURE_SUBTRACTIONS_PROP });
				}

				if (ru.isProductFeature()) {
					// build the product feature validation map only once
					if (pfValidationMap == null) {
						pfValidationMap = ru.makeProductFeatureValidationMap(insts);
					}

					for (ReleaseUnit bomRU : ru.getProductFeatureBOM(pfValidationMap)) {
						addClosure(ruMap, bomRU, subtractions, exclusions);
					}
				} else {
					addClosure(ruMap, ru, subtractions, exclusions);
				}
			}
		}

		// Units already supplied by a required product feature are added to the subtractions, so
		// this feature does not bundle them a second time. The required feature is looked up by
		// the ID and version given in the property, and it must be installed.
		for (ComponentVersionInfo ci : dependentPFs) {
			ReleaseUnit ru = MachineQueries.getReleaseUnit(insts, ci.getComponentID(), ci.getVersion());
			if (ru == null) {
				throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_RU,
						new Object[] { ci.toString(), DEPENDENT_PFS_PROP });
			}

			// build the product feature validation map only once
			if (pfValidationMap == null) {
				pfValidationMap = ru.makeProductFeatureValidationMap(insts);
			}

			for (ReleaseUnit bomRU : ru.getProductFeatureBOM(pfValidationMap)) {
				addClosure(ruMap, bomRU, subtractions, exclusions);
			}
		}

		// Roots go straight into the result closure. A root that is also covered by the
		// subtractions is still expanded, but it and anything shared with the subtraction closure
		// are dropped below.
		for (String rootProp : rootProps) {
			for (String root : rootProp.split("\\s*,\\s*")) {
				ReleaseUnit ru = MachineQueries.getReleaseUnit(insts, new ComponentID(root), null);
				if (ru == null) {
					throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_RU,
							new Object[] { root, CLOSURE_ROOTS_PROP });
				} else {
					addClosure(ruMap, ru, closure, exclusions);
				}
			}
		}

		// Removal goes through the key-set iterator, which also removes the entry from the map.
		// Calling remove on the map inside this loop would throw ConcurrentModificationException.
		for (Iterator<ComponentID> i = closure.keySet().iterator(); i.hasNext();) {
			if (subtractions.containsKey(i.next())) {
				i.remove();
			}
		}

		return closure.values();
	}

	/**
	 * Groups every installed release unit by component ID across all installations. Each list then
	 * holds all the versions available for dependency matching.
	 */
	private Map<ComponentID, List<ReleaseUnit>> makeRUMap(List<TIBCOInstallation> insts) {
		Map<ComponentID, List<ReleaseUnit>> ruMap = new HashMap<ComponentID, List<ReleaseUnit>>();
		for (TIBCOInstallation inst : insts) {
			for (Object o : inst.getReleaseUnits()) {
				ReleaseUnit ru = (ReleaseUnit) o;
				List<ReleaseUnit> ruList = ruMap.get(ru.getComponentID());
				if (ruList == null) {
					ruList = new ArrayList<ReleaseUnit>();
					ruMap.put(ru.getComponentID(), ruList);
				}

				ruList.add(ru);
			}
		}

		return ruMap;
	}

	/**
	 * Adds ru and, recursively, the newest installed version that satisfies each of its dependency
	 * ranges. ru is put into the map before its dependencies are walked, so cyclic dependencies
	 * stop at units already present. Once a component ID is in the map, a later dependency on it
	 * is neither re-resolved nor checked against the version already held.
	 */
	private void addClosure(Map<ComponentID, List<ReleaseUnit>> ruMap, ReleaseUnit ru,
			Map<ComponentID, ReleaseUnit> closure, Set<ComponentID> exclusions) throws BaseException {
		closure.put(ru.getComponentID(), ru);
		for (Object o : ru.getDependencies()) {
			ReleaseUnitDependency dep = (ReleaseUnitDependency) o;

			// Excluded IDs are skipped before lookup, so they need not be installed at all.
			if (exclusions.contains(dep.getComponentID())) {
				continue;
			}
			VersionNumberRange depRange = new VersionNumberRange(dep.getRangeLow(), dep.isLowInclusive(),
					dep.getRangeHigh(), dep.isHighInclusive());
			List<ReleaseUnit> depRUs = ruMap.get(dep.getComponentID());
			if (depRUs == null) {
				throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MISSING_DEP,
						new Object[] { ru.getComponentID(), ru.getVersion(), dep.getComponentID() });
			} else {
				// Picks the highest version in range. Versions outside the range are collected
				// only to list them in the error. Example: range [1.0.0,2.0.0) over installed
				// 1.2.0, 1.5.0 and 2.1.0 picks 1.5.0, and 2.1.0 would be listed.
				ReleaseUnit foundMatch = null;
				boolean first = true;
				StringBuffer sb = new StringBuffer();
				for (ReleaseUnit depRU : depRUs) {
					if (depRange.includes(depRU.getVersion())) {
						if (foundMatch == null || foundMatch.getVersion().compareTo(depRU.getVersion()) < 0) {
							foundMatch = depRU;
						}
					} else {
						if (first) {
							first = false;
						} else {
							sb.append(", ");
						}
						sb.append(depRU.getVersion());
					}
				}
				// A match whose ID is already in the map is not walked again.
				if (foundMatch != null && !closure.containsKey(foundMatch.getComponentID())) {
					addClosure(ruMap, foundMatch, closure, exclusions);
				} else if (foundMatch == null) {
					// We could not find a suitable dependency. Finish off with
					// an error message.
					throw new BaseException(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_NO_DEP_IN_RANGE,
							new Object[] { ru.getComponentID(), ru.getVersion(), dep.getComponentID(),
									depRange.toString(), sb.toString() });
				}

			}
		}
	}

	/**
	 * Writes either a feature folder or a machine model fragment into outputFolder, and returns
	 * that folder or file.
	 */
	private File generatePFRU(File outputFolder, String outputFormat, String name, String desc, String type,
			ComponentID id, VersionNumber version, boolean pfRequireCodeSegregation, Properties customProps,
			Collection<ComponentVersionInfo> dependentPFs, Collection<ComponentVersionInfo> optionalDependentPFs,
			Collection<ReleaseUnit> bomMembers, String buildQualifier) throws IOException, BaseException {
		VersionNumber actualVersion;

		// The build qualifier is applied only when the configured version has no qualifier of its
		// own. A version that already carries a qualifier keeps it unchanged.
		if (this.buildQualifier == null)
			actualVersion = version;
		else if (version.getQualifier().length() == 0)
			actualVersion = new VersionNumber(version.getMajor(), version.getMinor(), version.getServicePack(),
					this.buildQualifier);
		else
			actualVersion = version;

		if (this.outputFormat.equalsIgnoreCase(OUTPUT_FORMAT_FEATURE)) {
			// The folder is named <id>_<version>, using the possibly qualified version.
			File featureFolder = new File(outputFolder, id.toString() + '_' + actualVersion);
			FileOutputStream fos = null;
			BufferedWriter bow = null;
			try {
				FileUtils.maybeCreateFolder(featureFolder);
				File addProps = new File(featureFolder, ADD_PROPS_FILE);
				fos = new FileOutputStream(addProps);
				// customProps is modified in place. The feature type and, when requested, the code
				// segregation flag are added before storing, so they overwrite any custom property
				// of the same name.
				customProps.setProperty("com.tibco.neo.machine.ProductFeatureType", type);
				if (pfRequireCodeSegregation) {
					customProps.setProperty(REQUIRE_CODE_SEGREGATION_CUSTOM_PROP, "true");
				}
				customProps.store(fos, CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_CUSTOM_PROPERTY_COMMENT
						.format(id));
				// Closed here so the properties file is complete before feature.xml is written.
				fos.close();
				File featureXML = new File(featureFolder, FEATURE_XML_FILE);
				FileWriter fow = new FileWriter(featureXML, StandardCharsets.UTF_8);
				bow = new BufferedWriter(fow);
				bow.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				bow.newLine();
				bow.write("<feature");
				bow.write(" id=\"");
				bow.write(id.toString());
				bow.write("\"");
				bow.write(" version=\"");
				bow.write(actualVersion.toString());
				bow.write("\"");
				// Only the name and the description are passed through escapeXML.
				if (name != null && name.length() > 0) {
					bow.write(" label=\"");
					bow.write(ProductFeatureUtils.escapeXML(name));
					bow.write("\"");
				}
				bow.write(">");
				bow.newLine();
				if (desc != null && desc.length() > 0) {
					bow.write("    <description>");
					bow.write(ProductFeatureUtils.escapeXML(desc));
					bow.write("</description>");
					bow.newLine();
				}

				// The requires element is written only when there is at least one import. Required
				// dependents use compatible matching, and optional ones also get optional="true".
				// BOM members must match their exact version.
				if ((bomMembers != null && bomMembers.size() > 0)
						|| (dependentPFs != null && dependentPFs.size() > 0)
						|| (optionalDependentPFs != null && optionalDependentPFs.size() > 0)) {
					bow.write("    <requires>");
					bow.newLine();
					if (dependentPFs != null) {
						for (ComponentVersionInfo dependentPF : dependentPFs) {
							bow.write("        <import feature=\"");
							bow.write(dependentPF.getComponentID().toString());
							bow.write("\"");
							bow.write(" version=\"");
							bow.write(dependentPF.getVersion().toString());
							bow.write("\"");
							bow.write(" match=\"compatible\"/>");
							bow.newLine();
						}
					}

					if (optionalDependentPFs != null) {
						for (ComponentVersionInfo optionalDependentPF : optionalDependentPFs) {
							bow.write("        <import feature=\"");
							bow.write(optionalDependentPF.getComponentID().toString());
							bow.write("\"");
							bow.write(" version=\"");
							bow.write(optionalDependentPF.getVersion().toString());
							bow.write("\"");
							bow.write(" optional=\"true\"");
							bow.write(" match=\"compatible\"/>");
							bow.newLine();
						}
					}

					if (bomMembers != null) {
						for (ReleaseUnit ru : bomMembers) {
							bow.write("        <import feature=\"");
							bow.write(ru.getComponentID().toString());
							bow.write("\"");
							bow.write(" version=\"");
							bow.write(ru.getVersion().toString());
							bow.write("\"");
							bow.write(" match=\"perfect\"/>");
							bow.newLine();
						}
					}
					bow.write("    </requires>");
					bow.newLine();
				}
				bow.write("</feature>");
				bow.newLine();
				bow.close();

				return featureFolder;
			} catch (BaseException e) {
				// Clean up any partially generated folder
				Util.close(fos);
				Util.close(bow);
				FileUtils.removeAll(featureFolder);
				throw e;
			} catch (IOException e) {
				// Clean up any partially generated folder
				Util.close(fos);
				Util.close(bow);
				FileUtils.removeAll(featureFolder);
				throw e;
			}
		} else {
			// Writes a single <id>-machine.xmi file describing a machine with one installation
			// rooted at outputFolder.
			File machineFragFileName = new File(outputFolder, id.toString() + MACHINE_XMI_SUFFIX);
			try {
				Machine machine = MachinemodelFactory.eINSTANCE.createMachine();
				machine.setName(getHostName());
				machine.setDescription(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_MACHINE_DESC.format(name));
				machine.setOsName(System.getProperty("os.name"));
				machine.setOsVersion(System.getProperty("os.version"));
				machine.setArch(System.getProperty("os.arch"));

				TIBCOInstallation inst = MachinemodelFactory.eINSTANCE.createTIBCOInstallation();
				URI installLocationURI = outputFolder.toURI();
				inst.setDescription(CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_INSTALL_DESC.format(name));
				inst.setInstallHome(installLocationURI);
				// File.toURI ends a directory URI with a slash, so resolve appends plugins/
				// instead of replacing the last path segment. verify has already required the
				// folder to exist.
				URI pluginsURI = installLocationURI.resolve(PLUGIN_URI_FOLDER);
				inst.setPluginsDirectory(pluginsURI);
				machine.getInstallations().add(inst);

				ReleaseUnit pfRU = MachinemodelFactory.eINSTANCE.createReleaseUnit();
				pfRU.setName(name);
				pfRU.setDescription(desc);
				pfRU.setVersion(actualVersion);
				pfRU.setComponentID(id);
				pfRU.setProductFeatureType(type);

				if (pfRequireCodeSegregation) {
					pfRU.getCustomProperties().put(REQUIRE_CODE_SEGREGATION_CUSTOM_PROP, "true");
				}

				for (ReleaseUnit bomMember : bomMembers) {
					pfRU.addProductFeatureBOMMember(bomMember);
				}

				for (ComponentVersionInfo dependentPF : dependentPFs) {
					// Each dependent accepts versions from its stated version up to, but
					// excluding, the next major version. For example, 2.3.1 gives [2.3.1, 3.0.0).
					// The last argument is true only for optional dependents.
					pfRU.addDependentProductFeature(dependentPF.getComponentID(), new VersionNumberRange(
							dependentPF.getVersion(), true, new VersionNumber(dependentPF.getVersion().getMajor() + 1,
									0, 0, null), false), false);
				}

				for (ComponentVersionInfo optionalDependentPF : optionalDependentPFs) {
					pfRU.addDependentProductFeature(optionalDependentPF.getComponentID(), new VersionNumberRange(
							optionalDependentPF.getVersion(), true, new VersionNumber(
									optionalDependentPF.getVersion().getMajor() + 1, 0, 0, null), false), true);
				}

				inst.getReleaseUnits().add(pfRU);
				// Any earlier fragment of the same name is deleted first. The result of delete is
				// not checked.
				machineFragFileName.delete();
				new MachineUtilities().createMachine(machineFragFileName.toURI(), machine);
				return machineFragFileName;
			} catch (BaseException e) {
				// Clean up any partially generated file
				FileUtils.removeAll(machineFragFileName);
				throw e;
			} catch (IOException e) {
				// Clean up any partially generated file
				FileUtils.removeAll(machineFragFileName);
				throw e;
			}
		}
	}

	/**
	 * Falls back to a fixed name when the local host cannot be resolved, so a lookup failure does
	 * not stop generation.
	 */
	private static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "unknown-host";
		}
	}

	/**
	 * The format of the output 'feature', 'machinemodel'.
	 */
	private String outputFormat = OUTPUT_FORMAT_FEATURE;

	/**
	 * Optional build qualifier to use for the feature version.
	 */
	private String buildQualifier;

	/**
	 * The build properties files.
	 */
	private List<File> provisioningPropertyFiles;

	/**
	 * The output folder in which to execute the command against.
	 */
	private File outputFolder;

	/**
	 * Additional properties file.
	 */
	private static final String ADD_PROPS_FILE = "additionalProps.txt";
	/**
	 * Closure exclusion property.
	 */
	private static final String CLOSURE_EXCLUSIONS_PROP = "rpf.closure.exclusions";
	/**
	 * Closure subtraction property.
	 */
	private static final String CLOSURE_SUBTRACTIONS_PROP = "rpf.closure.subtractions";
	/**
	 * Product feature custom property prefix.
	 */
	private static final String CUSTOM_PROP_PREFIX = "rpf.custom.property.";
	/**
	 * Dependent product features
	 */
	private static final String DEPENDENT_PFS_PROP = "rpf.dependent.rpfs";
	/**
	 * Root property.
	 */
	private static final String CLOSURE_ROOTS_PROP = "rpf.closure.roots";
	/**
	 * Feature XML file.
	 */
	private static final String FEATURE_XML_FILE = "feature.xml";
	/**
	 * Machine model file suffix.
	 */
	private static final String MACHINE_XMI_SUFFIX = "-machine.xmi";
	/**
	 * Optional Dependent product features
	 */
	private static final String OPTIONAL_DEPENDENT_PFS_PROP = "rpf.optional.dependent.rpfs";
	/**
	 * Output format for feature.
	 */
	private static final String OUTPUT_FORMAT_FEATURE = "feature";
	/**
	 * Output format for machine model.
	 */
	private static final String OUTPUT_FORMAT_MACH_MODEL = "machinemodel";
	/**
	 * Product feature name property.
	 */
	private static final String PF_NAME_PROP = "rpf.name";
	/**
	 * Product feature description property.
	 */
	private static final String PF_DESC_PROP = "rpf.description";
	/**
	 * Product feature ID property.
	 */
	private static final String PF_ID_PROP = "rpf.id";

	private static final String PF_REQUIRE_CODE_SEGREGATION_PROP = "rpf.requireCodeSegregation";
	/**
	 * Product feature type property.
	 */
	private static final String PF_TYPE_PROP = "rpf.type";

	/**
	 * Product feature version property.
	 */
	private static final String PF_VERSION_PROP = "rpf.version";

	/**
	 * URI Folder for plugins.
	 */
	private static final String PLUGIN_URI_FOLDER = "plugins/";

	private static final String REQUIRE_CODE_SEGREGATION_CUSTOM_PROP = "com.tibco.amx.rpf.RequireCodeSegregation";

}
