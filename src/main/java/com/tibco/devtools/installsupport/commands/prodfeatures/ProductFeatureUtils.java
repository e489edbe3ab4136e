/*
 * Registers or unregisters product features in an installation, reading each input file as either
 * a config document rooted at TIBCO_INSTALLER_FEATURE_ELEMENT (handled by ConfigParser) or a
 * feature.xml (handled by FeatureParser). Both parsers build ReleaseUnit objects and resolve their
 * members against release units already in the installation through MachineQueries.
 * modifyProductFeatures runs the chosen parser on each file and replaces any release unit with the
 * same id and version. createProductFeatures and removeProductFeatures wrap that in updateMachine,
 * then flushMachine on success or abortMachine on failure. They also write or delete one feature
 * folder per feature under the installation's features directory.
 */
package com.tibco.devtools.installsupport.commands.prodfeatures;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.MachinemodelFactory;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitDependency;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.neo.component.GenericFeatureXMLParser;
import com.tibco.neo.component.GenericXMLParser;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineQueries;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.ComponentVersionInfo;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.model.types.VersionNumberRange;
import com.tibco.neo.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public class ProductFeatureUtils {

	/**
	 * Name of the descriptor file that addProductFeatureFile writes inside each per-feature
	 * folder.
	 */
	private static final String FEATURE_XML = "feature.xml"; //$NON-NLS-1$
	
	/**
	 * SAX handler driven by a stack of ParserState values: each handled start tag pushes one state
	 * and each end tag pops one, so the top of the stack always describes the innermost open
	 * element.
	 */
	private static class ConfigParser extends GenericXMLParser {

		/**
		 * Assembly uids must start with this prefix; the rest, with underscores turned into dots,
		 * becomes the component id, e.g. "assembly_tibco_com_example_core" gives
		 * "com.example.core".
		 */
		private static final String RU_ASSEMBLY_PREFIX = "assembly_tibco_"; //$NON-NLS-1$
		/**
		 * When productDefName starts with SILVER_STUDIO_HACK, a trailing RT_HACK is cut from an
		 * assembly uid before the prefix is removed.
		 */
		private static final String SILVER_STUDIO_HACK = "TIBCO Business Studio - Silver Edition"; //$NON-NLS-1$
		private static final String RT_HACK = "_RT"; //$NON-NLS-1$
		
		/**
		 * One state per recognised element context plus INITIAL and IN_IGNORED; IN_IGNORED
		 * swallows an unexpected element together with its whole subtree.
		 */
		private enum ParserState {
			INITIAL, 
			IN_TIBCO_INSTALLER_FEATURE, 
			IN_INSTALLER_FEATURE, 
			IN_ASSEMBLY_LIST,
			IN_ASSEMBLY, 
			IN_MACHINE_MODEL_STATE, 
			IN_MACHINE_MODEL_DEP_STATE, 
			IN_PROVISIONING_ROOT_STATE, 
			IN_PRODUCT_DEF, 
			IN_IGNORED;
		}
		
		private static final String ASSEMBLY_LIST_ELEMENT = "assemblyList"; //$NON-NLS-1$
		private static final String ASSEMBLY_ELEMENT = "assembly"; //$NON-NLS-1$
		private static final String INSTALLER_FEATURE_ELEMENT = "installerFeature"; //$NON-NLS-1$
		private static final String MACHINE_MODEL_ELEMENT = "machineModel"; //$NON-NLS-1$
		private static final String MACHINE_MODEL_DEPENDENCY_ELEMENT = "machineModelDependency"; //$NON-NLS-1$
		private static final String PRODUCT_DEF_ELEMENT = "productDef"; //$NON-NLS-1$
		private static final String PROVISIONING_ROOT_ELEMENT = "provisioningRoot"; //$NON-NLS-1$
		private static final String TIBCO_INSTALLER_FEATURE_ELEMENT = "TIBCOInstallerFeatures"; //$NON-NLS-1$
		
		private static final String ID_ATTR = "id"; //$NON-NLS-1$
		private static final String NAME_ATTR = "name"; //$NON-NLS-1$
		private static final String REQUIRES_ATTR = "requires"; //$NON-NLS-1$
		private static final String TYPE_ATTR = "type"; //$NON-NLS-1$
		private static final String UID_ATTR = "uid"; //$NON-NLS-1$
		private static final String VERSION_ATTR = "version"; //$NON-NLS-1$
		
		private Stack<ParserState> stateStack = new Stack<ParserState>();
		/**
		 * Release unit of the most recent machineModel; dependency and provisioningRoot children
		 * modify it, and the assemblies are attached to it when the enclosing installerFeature
		 * closes.
		 */
		private ReleaseUnit currentProductFeature;
		/**
		 * Assemblies collected from the current assemblyList; null outside an installerFeature
		 * that has one.
		 */
		private List<ComponentVersionInfo> currentBOM;
		private List<ReleaseUnit> productFeatureList = new ArrayList<ReleaseUnit>();
		private TIBCOInstallation inst;
		/**
		 * Set by productDef and never cleared, so it carries over to later installerFeatures and
		 * later parse calls on the same instance.
		 */
		private String productDefName;
		
		public ConfigParser(TIBCOInstallation inst) {
			this.inst = inst;
		}

		/**
		 * The same instance is reused for every file, so the feature list is replaced here to make
		 * getProductFeatures return only this file's features; INITIAL is pushed so the root
		 * element is dispatched by inInitialState.
		 */
		public void parse(String inputFilePath, FileInputStream inputStream) throws ContainingException {
			stateStack.push(ParserState.INITIAL);
			productFeatureList = new ArrayList<ReleaseUnit>();
			super.parse(inputStream, inputFilePath);
		}
		
		public List<ReleaseUnit> getProductFeatures() {
			return productFeatureList;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			// The top state belongs to the parent of the element being opened and selects which
			// child elements are recognised.
			ParserState state = stateStack.peek();
		
			if (state.equals(ParserState.INITIAL)) 
			{
				inInitialState(localName, attrs);
			} else if (state.equals(ParserState.IN_TIBCO_INSTALLER_FEATURE)) 
			{
				inTIBCOInstallerFeatureState(localName, attrs);				
			} else if (state.equals(ParserState.IN_PRODUCT_DEF)) 
			{
				inProductDefState(localName);
			} else if (state.equals(ParserState.IN_INSTALLER_FEATURE)) 
			{
				inInstallerFeatureState(localName, attrs);				
			} else if (state.equals(ParserState.IN_MACHINE_MODEL_STATE)) 
			{
				inMachineModelState(localName, attrs);				
			} else if (state.equals(ParserState.IN_MACHINE_MODEL_DEP_STATE)) 
			{
				inMachineModelDepState(localName);				
			} else if (state.equals(ParserState.IN_PROVISIONING_ROOT_STATE)) 
			{
				inProvisioningRootState(localName);				
			} else if (state.equals(ParserState.IN_ASSEMBLY_LIST)) 
			{
				inAssemblyListState(localName, attrs);				
			} else if (state.equals(ParserState.IN_ASSEMBLY)) 
			{
				inAssemblyState(localName);				
			} else if (state.equals(ParserState.IN_IGNORED))
			{
				inIgnoredElementState();
			} else
			{
				// Every ParserState value has a branch above, so this is reached only if a state
				// is added without one.
				throw new IllegalStateException();
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			ParserState state = stateStack.peek();
			
			// These states do no work on close; popping returns control to the parent's state.
			// INITIAL is not listed because balanced pushes never leave it on top when an element
			// closes.
			if (state.equals(ParserState.IN_IGNORED) || state.equals(ParserState.IN_TIBCO_INSTALLER_FEATURE) ||
					state.equals(ParserState.IN_ASSEMBLY_LIST) || state.equals(ParserState.IN_ASSEMBLY) ||
					state.equals(ParserState.IN_MACHINE_MODEL_STATE) || state.equals(ParserState.IN_MACHINE_MODEL_DEP_STATE) || state.equals(ParserState.IN_PRODUCT_DEF) ||
					state.equals(ParserState.IN_PROVISIONING_ROOT_STATE))
			{
				stateStack.pop();
			} else if (state.equals(ParserState.IN_INSTALLER_FEATURE)) 
			{
				// Assemblies are resolved only when the installerFeature closes, so assemblyList
				// may come before or after machineModel; if either is missing, nothing is
				// attached. Each assembly must match an existing release unit by id and version,
				// otherwise it is reported through error() and skipped.
				if (currentProductFeature != null && currentBOM != null) {
					for (ComponentVersionInfo info : currentBOM) {
						ReleaseUnit ru = MachineQueries.getReleaseUnit(inst, info.getComponentID(), info.getVersion());
						if (ru == null) {
							error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_RU_NOT_FOUND.format(info.getComponentID(), info.getVersion()), getDocumentLocator()));
						} else {
							try {
								currentProductFeature.addProductFeatureBOMMember(ru);
							} catch (BaseException e) {
								error(new SAXParseException(e.getMessage(), getDocumentLocator()));
							}
						}
					}
					// Cleared only in this branch, after the BOM has been attached.
					currentProductFeature = null;
				}
				// Dropped so the next installerFeature starts with no assemblies.
				currentBOM = null;
				stateStack.pop();
			}
			else
			{
				throw new IllegalStateException();
			}
		}
		
		private void inInitialState(String localName, Attributes attrs) 
		{
			// Only TIBCO_INSTALLER_FEATURE_ELEMENT is accepted as the root; any other root sends
			// the whole document to IN_IGNORED, and no features come out of it.
			if (localName.equals(TIBCO_INSTALLER_FEATURE_ELEMENT)) 
			{
				tibcoInstallerFeatureElement(attrs);
			} else {
				unknownElement(localName);
			}
		}

		private void inTIBCOInstallerFeatureState(String localName,
				Attributes attrs) {
			if (localName.equals(INSTALLER_FEATURE_ELEMENT)) 
			{
				// No attributes are read here; the feature's identity comes from its machineModel
				// child.
				stateStack.push(ParserState.IN_INSTALLER_FEATURE);
			} else if (localName.equals(PRODUCT_DEF_ELEMENT))
			{
				productDefElement(attrs);
			} else {
				unknownElement(localName);
			}
		}
		
		private void inInstallerFeatureState(String localName, Attributes attrs) 
		{
			if (localName.equals(ASSEMBLY_LIST_ELEMENT)) 
			{
				assemblyListElement();
			} else if (localName.equals(MACHINE_MODEL_ELEMENT)) 
			{
				machineModelElement(attrs);
			} else {
				unknownElement(localName);
			}
		}

		private void inMachineModelState(String localName, Attributes attrs)
		{
			if (localName.equals(MACHINE_MODEL_DEPENDENCY_ELEMENT)) 
			{
				machineModelDependencyElement(attrs);
			} else if (localName.equals(PROVISIONING_ROOT_ELEMENT))
			{
				provisioningRootElement(attrs);
			} else {
				unknownElement(localName);
			}
		}
		
		/**
		 * productDef, machineModelDependency, provisioningRoot and assembly are leaves here: any
		 * child they have is ignored.
		 */
		private void inProductDefState(String localName)
		{
			unknownElement(localName);
		}
		
		private void inMachineModelDepState(String localName) 
		{
			unknownElement(localName);
		}
		
		private void inProvisioningRootState(String localName)
		{
			unknownElement(localName);
		}
		
		private void inAssemblyListState(String localName, Attributes attrs) 
		{
			if (localName.equals(ASSEMBLY_ELEMENT)) 
			{
				assemblyElement(attrs);
			} else
			{
				unknownElement(localName);
			}
		}
		
		private void inAssemblyState(String localName) 
		{
			unknownElement(localName);
		}
		
		/**
		 * Each nested start inside an ignored element pushes another IN_IGNORED, so the matching
		 * end tags pop back to the right depth.
		 */
		private void inIgnoredElementState()
		{
			stateStack.push(ParserState.IN_IGNORED);
		}		
		
		/**
		 * Unknown elements are skipped silently with their subtree; localName is not reported.
		 */
		private void unknownElement(String localName) 
		{
			stateStack.push(ParserState.IN_IGNORED);
		}

		private void tibcoInstallerFeatureElement(Attributes attrs) {
			stateStack.push(ParserState.IN_TIBCO_INSTALLER_FEATURE);
		}

		private void productDefElement(Attributes attrs)
		{
			stateStack.push(ParserState.IN_PRODUCT_DEF);
			// Attribute values are trimmed; when the attributes are null, the loop does not run
			// and the name check decides.
			int len = (attrs != null) ? attrs.getLength() : 0;
			for (int i = 0; i < len; i++) {
				String attrName = attrs.getLocalName(i);
				String attrValue = attrs.getValue(i).trim();
				if (attrName.equals(NAME_ATTR)) {
					productDefName = attrValue;
				}
			}
			// The check reads the field, so a name kept from an earlier productDef satisfies it.
			if (productDefName == null) {
				missingAttrError(NAME_ATTR);
			}
		}
		
		/**
		 * Creates the feature's release unit from the id, version, name and type attributes. An
		 * unparsable id or version is reported and replaced by "fake.component.id" or 1.0.0, so
		 * parsing goes on and the feature is still added.
		 */
		private void machineModelElement(Attributes attrs) {
			currentProductFeature = MachinemodelFactory.eINSTANCE.createReleaseUnit();
			int len = (attrs != null) ? attrs.getLength() : 0;
			for (int i = 0; i < len; i++) {
				String attrName = attrs.getLocalName(i);
				String attrValue = attrs.getValue(i).trim();
				if (attrName.equals(ID_ATTR)) {
					try {
						currentProductFeature.setComponentID(new ComponentID(attrValue));
					} catch (Exception e) {
						error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_INVALID_VALUE.format(attrName, attrValue), getDocumentLocator()));
						currentProductFeature.setComponentID(new ComponentID("fake.component.id")); //$NON-NLS-1$
					}
				} else if (attrName.equals(VERSION_ATTR)) {
					try {
						currentProductFeature.setVersion(new VersionNumber(attrValue));
					} catch (Exception e) {
						error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_INVALID_VALUE.format(attrName, attrValue), getDocumentLocator()));
						currentProductFeature.setVersion(new VersionNumber(1, 0, 0, null));
					}
				}
				else if (attrName.equals(NAME_ATTR)) {
					currentProductFeature.setName(attrValue);
				} else if (attrName.equals(TYPE_ATTR)) {
					currentProductFeature.setProductFeatureType(attrValue);
				}
			}
			if (currentProductFeature.getComponentID() == null) {
				missingAttrError(ID_ATTR);
			}
			if (currentProductFeature.getVersion() == null) {
				missingAttrError(VERSION_ATTR);
			}
			if (currentProductFeature.getProductFeatureType() == null) {
				missingAttrError(TYPE_ATTR);
			}
			if (currentProductFeature.getName() == null) {
				// With no name attribute, the name defaults to the component id's string form, or
				// stays null when the id is missing too.
				currentProductFeature.setName(currentProductFeature.getComponentID() == null ? null : currentProductFeature.getComponentID().toString());
			}
			// Added before its children are parsed; later children change this same object through
			// currentProductFeature.
			productFeatureList.add(currentProductFeature);
			stateStack.push(ParserState.IN_MACHINE_MODEL_STATE);
		}	

		/**
		 * Turns requires and version into a dependency on another feature whose range runs from
		 * the version up to, but not including, the next major version.
		 */
		private void machineModelDependencyElement(Attributes attrs) 
		{
			int len = (attrs != null) ? attrs.getLength() : 0;
			ComponentID id = null;
			VersionNumber version = null;
			for (int i = 0; i < len; i++) {
				String attrName = attrs.getLocalName(i);
				String attrValue = attrs.getValue(i).trim();
				if (attrName.equals(REQUIRES_ATTR)) {
					try {
						id = new ComponentID(attrValue);
					} catch (Exception e) {
						error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_INVALID_VALUE.format(attrName, attrValue), getDocumentLocator()));
						id = new ComponentID("fake.component.id"); //$NON-NLS-1$
					}
				} else if (attrName.equals(VERSION_ATTR)) {
					try {
						version = new VersionNumber(attrValue);
					} catch (Exception e) {
						error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_INVALID_VALUE.format(attrName, attrValue), getDocumentLocator()));
						version = new VersionNumber(1, 0, 0, null);
					}
				}
			}
			if (id == null) {
				missingAttrError(REQUIRES_ATTR);
			}
			if (version == null) {
				missingAttrError(VERSION_ATTR);
				// A missing version is reported, then treated as 1.0.0, which gives the range
				// [1.0.0, 2.0.0).
				version = new VersionNumber(1, 0, 0, null);
			}
			try {
				// Example: version 2.3.1 gives low 2.3.1 inclusive and high 3.0.0 exclusive.
				currentProductFeature.addDependentProductFeature(id, new VersionNumberRange(version, true, new VersionNumber(version.getMajor()+1, 0, 0, null), false), false);
			} catch (BaseException e) {
				error(new SAXParseException(e.getMessage(), getDocumentLocator()));
			}
			
			stateStack.push(ParserState.IN_MACHINE_MODEL_DEP_STATE);
		}
		

		/**
		 * Adds the id attribute as a provisioning root of the current feature; a bad id is
		 * reported and replaced by the placeholder id.
		 */
		private void provisioningRootElement(Attributes attrs) 
		{
			int len = (attrs != null) ? attrs.getLength() : 0;
			ComponentID id = null;
			for (int i = 0; i < len; i++) {
				String attrName = attrs.getLocalName(i);
				String attrValue = attrs.getValue(i).trim();
				if (attrName.equals(ID_ATTR)) {
					try {
						id = new ComponentID(attrValue);
					} catch (Exception e) {
						error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_INVALID_VALUE.format(attrName, attrValue), getDocumentLocator()));
						id = new ComponentID("fake.component.id"); //$NON-NLS-1$
					}
				} 
			}
			if (id == null) {
				missingAttrError(ID_ATTR);
			}
			try {
				currentProductFeature.addProvisioningRoot(id);
			} catch (BaseException e) {
				error(new SAXParseException(e.getMessage(), getDocumentLocator()));
			}
			
			stateStack.push(ParserState.IN_PROVISIONING_ROOT_STATE);
		}
		
		/**
		 * A fresh list each time, so a second assemblyList in the same installerFeature replaces
		 * the first list's entries.
		 */
		private void assemblyListElement() 
		{
			stateStack.push(ParserState.IN_ASSEMBLY_LIST);
			currentBOM = new ArrayList<ComponentVersionInfo>();
		}	
		
		/**
		 * Builds one BOM entry from the uid and version attributes. Any parse or missing-attribute
		 * error leaves the entry out, and the IN_ASSEMBLY push at the end keeps the stack balanced
		 * in every path.
		 */
		private void assemblyElement(Attributes attrs) 
		{
			int len = (attrs != null) ? attrs.getLength() : 0;
			ComponentID id = null;
			VersionNumber version = null;
			boolean hasError = false;
			for (int i = 0; i < len; i++) {
				String attrName = attrs.getLocalName(i);
				String attrValue = attrs.getValue(i).trim();
				if (attrName.equals(UID_ATTR)) {
					// A uid without the prefix skips the element silently, with no error even if
					// other attributes are missing.
					if (!attrValue.startsWith(RU_ASSEMBLY_PREFIX)) {
						stateStack.push(ParserState.IN_ASSEMBLY);
						return;
					}
					// Hack for Silver Edition playing games with uids
					if (productDefName != null && productDefName.startsWith(SILVER_STUDIO_HACK) && attrValue.endsWith(RT_HACK)) {
						// Example: "assembly_tibco_x_y_RT" becomes "assembly_tibco_x_y", which the
						// next step turns into "x.y".
						attrValue = attrValue.substring(0, attrValue.length() - RT_HACK.length());
					}
					try {
						id = new ComponentID(attrValue.substring(RU_ASSEMBLY_PREFIX.length()).replace('_', '.'));
					} catch (Exception e) {
						error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_INVALID_VALUE.format(attrName, attrValue), getDocumentLocator()));
						id = new ComponentID("fake.component.id"); //$NON-NLS-1$
						hasError = true;
					}
				} else if (attrName.equals(VERSION_ATTR)) {
					try {
						version = new VersionNumber(attrValue);
					} catch (Exception e) {
						error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_INVALID_VALUE.format(attrName, attrValue), getDocumentLocator()));
						version = new VersionNumber(1, 0, 0, null);
						hasError = true;
					}
				}
			}
			if (id == null) {
				missingAttrError(UID_ATTR);
				hasError = true;
			}
			if (version == null) {
				missingAttrError(VERSION_ATTR);
				hasError = true;
			}
			if (!hasError) {
				// currentBOM is non-null here because assembly is only reached from
				// IN_ASSEMBLY_LIST, which assemblyListElement entered after creating the list.
				currentBOM.add(new ComponentVersionInfo(id, version));
			}
			stateStack.push(ParserState.IN_ASSEMBLY);
		}
	}

	
	/**
	 * Loads the machine for update, finds the installation by URI, parses and adds the features,
	 * writes a feature folder for each one, then flushes. A BaseException, IOException or
	 * RuntimeException aborts the update before being rethrown.
	 */
	public static void createProductFeatures(LockMachineContext lockMachineContext, URI installURI, List<File> pfFileList) throws BaseException, IOException {

		Machine machine = lockMachineContext.updateMachine();
		try {
			TIBCOInstallation inst = MachineQueries.getInstallationFromURI(machine, installURI);
			// Thrown inside the try so the catch below still aborts the machine update.
			if ( inst == null ) {
				throw new BaseException( ProdfeaturesMessageBundle.PROD_FEATURE_NO_SUCH_INSTALLATION, new Object[] { installURI } );
			}
	
			List<ReleaseUnit> pfList = modifyProductFeatures(inst, machine, pfFileList, true);
			for (ReleaseUnit pf : pfList) {
				// addProductFeatureFile also sets each feature's location, so this happens before
				// flushMachine.
				addProductFeatureFile(new File(inst.getFeaturesDirectory()), pf);
			}

			lockMachineContext.flushMachine();
		} catch (BaseException e) {
			lockMachineContext.abortMachine();
			throw e;
		} catch (IOException e) {
			lockMachineContext.abortMachine();
			throw e;
		} catch (RuntimeException e) {
			lockMachineContext.abortMachine();
			throw e;
		}

	}

	/**
	 * Same flow as createProductFeatures with addFeatures false: matching release units are taken
	 * out of the installation, the parsed ones are not added back, and their feature folders are
	 * deleted.
	 */
	public static void removeProductFeatures(LockMachineContext lockMachineContext, URI installURI, List<File> pfFileList) throws BaseException, IOException {

		Machine machine = lockMachineContext.updateMachine();
		try {
			TIBCOInstallation inst = MachineQueries.getInstallationFromURI(machine, installURI);
			if ( inst == null ) {
				throw new BaseException( ProdfeaturesMessageBundle.PROD_FEATURE_NO_SUCH_INSTALLATION, new Object[] { installURI } );
			}
	
			List<ReleaseUnit> pfList = modifyProductFeatures(inst, machine, pfFileList, false);
			for (ReleaseUnit pf : pfList) {
				removeProductFeatureFile(new File(inst.getFeaturesDirectory()), pf);
			}

			lockMachineContext.flushMachine();
		} catch (BaseException e) {
			lockMachineContext.abortMachine();
			throw e;
		} catch (IOException e) {
			lockMachineContext.abortMachine();
			throw e;
		} catch (RuntimeException e) {
			lockMachineContext.abortMachine();
			throw e;
		}

	}

	/**
	 * Creates the folder features/<id>_<version>, records its URI as the feature's location, and
	 * writes a feature.xml in UTF-8 describing the id, version, label, description and required
	 * imports.
	 */
	private static void addProductFeatureFile(File featuresFolder, ReleaseUnit pf) throws IOException, BaseException {
		File featureFile = makeFeatureFile(featuresFolder, pf);
		FileUtils.maybeCreateFolder(featureFile);
		pf.setLocation(featureFile.toURI());
		File featureXMLFile = new File(featureFile, FEATURE_XML);
		FileWriter writer = new FileWriter(featureXMLFile, StandardCharsets.UTF_8);
		BufferedWriter w = new BufferedWriter(writer);
		try {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			w.newLine();
			w.write("<feature");
			w.write(" id=\"");
			// Id and version are written unescaped; only the name and description go through
			// escapeXML.
			w.write(pf.getComponentID().toString());
			w.write("\"");
			w.write(" version=\"");
			w.write(pf.getVersion().toString());
			w.write("\"");
			if (pf.getName() != null) {
				w.write(" label=\"");
				w.write(escapeXML(pf.getName()));
				w.write("\"");
			}
			w.write(">");
			w.newLine();
			if (pf.getDescription() != null && pf.getDescription().length() > 0) {
				w.write("    <description>");
				w.write(escapeXML(pf.getDescription()));
				w.write("</description>");
				w.newLine();
			}
			List<ReleaseUnitDependency> dependencies = pf.getDependencies();
			if (dependencies != null && dependencies.size() > 0) {
				w.write("    <requires>");
				w.newLine();
				for (ReleaseUnitDependency d : dependencies) {
					w.write("        <import ");
					// A dependency on a release unit is written as a feature import, and any other
					// dependency as a plugin import.
					w.write(d.isReleaseUnit() ? "feature" : "plugin");
					w.write("=\"");
					w.write(d.getComponentID().toString());
					w.write("\"");
					w.write(" version=\"");
					w.write(d.getRangeLow().toString());
					w.write("\"");
					if (d.isOptional()) {
						w.write(" optional=\"true\"");
					}
					// Match is derived from the range: no high bound gives greaterOrEqual; high
					// equal to low gives perfect; same major with low below high gives equivalent,
					// e.g. [1.2.0, 1.3.0); high major one above gives compatible, e.g. [2.3.1,
					// 3.0.0); anything else gives greaterOrEqual. This reverses the ranges
					// FeatureParser.foundDependency builds.
					w.write(" match=\"");
					if (d.getRangeHigh() == null) {
						w.write("greaterOrEqual");
					} else if (d.getRangeHigh().equals(d.getRangeLow())) {
						w.write("perfect");
					} else if (d.getRangeLow().getMajor() == d.getRangeHigh().getMajor() && d.getRangeLow().compareTo(d.getRangeHigh()) < 0) {
						w.write("equivalent");
					} else if (d.getRangeLow().getMajor() + 1 == d.getRangeHigh().getMajor() && d.getRangeLow().compareTo(d.getRangeHigh()) < 0) {
						w.write("compatible");
					} else {
						w.write("greaterOrEqual");
					}
					w.write("\"/>");
					w.newLine();
				}
				w.write("    </requires>");
				w.newLine();
			}
			w.write("</feature>");
			w.newLine();
		} finally {
			try {
				// An exception from close is ignored, so an exception thrown while writing
				// propagates unchanged.
				w.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	/**
	 * @return the text with the characters that XML reserves in attribute values and text written as references
	 */
	public static String escapeXML(String text) {
		// "&" is replaced first so the ampersands added by the later replacements are not escaped
		// again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". Single quotes stay as they are, since
		// the attributes written here use double quotes.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	private static void removeProductFeatureFile(File featuresFolder, ReleaseUnit pf) throws IOException, BaseException {
		// Uses the same naming as addProductFeatureFile; a missing folder is left alone.
		File featureFile = makeFeatureFile(featuresFolder, pf);
		if (featureFile.exists()) {
			FileUtils.removeAll(featureFile);
		}
	}

	/**
	 * Parses each file with one reused parser of the matching kind. Each parsed feature replaces
	 * any release unit with the same id and version, and is added to the installation only when
	 * addFeatures is true. A ContainingException is rewrapped with a message naming the file,
	 * keeping its child errors.
	 */
	private static List<ReleaseUnit> modifyProductFeatures(TIBCOInstallation inst, Machine machine, List<File> pfFileList, boolean addFeatures) throws BaseException, IOException{
		List<ReleaseUnit> allPFList = new ArrayList<ReleaseUnit>();
		FeatureParser featureParser = new FeatureParser(inst);
		ConfigParser configParser = new ConfigParser(inst);
		for (File pfFile : pfFileList) {
			try {
				if (isFeatureConfigXML(pfFile)) {
					configParser.parse(pfFile.getAbsolutePath(), new FileInputStream(pfFile));
					List<ReleaseUnit> pfList = configParser.getProductFeatures();
					for (ReleaseUnit pf : pfList) {
						ReleaseUnit existingRU = MachineQueries.getReleaseUnit(inst, pf.getComponentID(), pf.getVersion());
						if (existingRU != null) {
							// Removal happens in both modes, so adding a feature that is already
							// registered replaces it instead of duplicating it.
							inst.getReleaseUnits().remove(existingRU);
						}
						if (addFeatures) inst.getReleaseUnits().add(pf);
						allPFList.add(pf);
					}
				} else {
					// FeatureParser yields at most one feature per file, taken from the field that
					// foundFeatureInfo sets.
					featureParser.parse(new FileInputStream(pfFile), null);
					ReleaseUnit pf = featureParser.getProductFeature();
					if (pf != null) {
						ReleaseUnit existingRU = MachineQueries.getReleaseUnit(inst, pf.getComponentID(), pf.getVersion());
						if (existingRU != null) {
							inst.getReleaseUnits().remove(existingRU);
						}
						if (addFeatures) inst.getReleaseUnits().add(pf);
						allPFList.add(pf);
					}
				}
			} catch (ContainingException e) {
				ContainingException e2 = new ContainingException(ProdfeaturesMessageBundle.PROD_FEATURE_FEATURE_XML_ERROR, new Object[] { pfFile } );
				e2.addChildren(e.getChildren());
				throw e2;
			}
		}
		return allPFList;
	}
	
	/**
	 * Sniffs the format from a single read of up to 1024 characters. An empty file (read returns
	 * -1) or one shorter than 80 characters counts as a feature.xml; otherwise the root tag must
	 * appear exactly as written, with no attributes, in that read.
	 */
	private static boolean isFeatureConfigXML(File pfFile) throws IOException {
		FileReader reader = null;
		try {
			reader = new FileReader(pfFile);
			char[] buf = new char[1024];
			int n = reader.read(buf, 0, buf.length);
			if (n < 80) {
				return false;
			} 
			return new String(buf).contains("<TIBCOInstallerFeatures>"); //$NON-NLS-1$
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Folder name is the id and version in their string forms joined by an underscore, e.g.
	 * "com.example.pf_1.0.0".
	 */
	static File makeFeatureFile(File featuresFolder, ReleaseUnit pf) {
		StringBuilder sb = new StringBuilder();
		sb.append(pf.getComponentID());
		sb.append('_');
		sb.append(pf.getVersion());
		return new File(featuresFolder, sb.toString());
	}

	/**
	 * Builds one release unit from feature.xml callbacks. Included features become provisioning
	 * roots and BOM members; perfect-match imports become BOM members; other feature imports
	 * become version-range dependencies; plugin imports and member plugins are reported as errors.
	 */
	private static class FeatureParser extends GenericFeatureXMLParser {

		private ReleaseUnit productFeature;
		private TIBCOInstallation inst;

		public FeatureParser(TIBCOInstallation inst) {
			this.inst = inst;
		}

		public ReleaseUnit getProductFeature() {
			return productFeature;
		}

		@Override
		protected void foundFeatureInfo(String id, String version, String name, String providerName, String brandingPlugin, String image, String ws, String os, String nl, String arch,
				String colocationAffinity, boolean primary, String application, boolean exclusive) {
			// An empty or absent arch gives the product feature type "runtime".
			if (arch == null || arch.length() == 0) {
				arch = "runtime";
			}
			productFeature = MachinemodelFactory.eINSTANCE.createReleaseUnit();
			productFeature.setProductFeatureType(arch);
			productFeature.setName(name);
			// Unlike the other callbacks, a bad id or version here is not caught, so the exception
			// leaves the callback.
			productFeature.setComponentID(new ComponentID(id));
			productFeature.setVersion(new VersionNumber(version));
		}

		@Override
		protected void foundDescriptionText(String descriptionText) {
			// Relies on foundFeatureInfo having set productFeature first.
			productFeature.setDescription(descriptionText);
		}

		@Override
		protected void foundIncludesMember(String id, String versionStr, String name, String searchLocationType, boolean optional, String ws, String os, String nl, String arch) {
			ComponentID componentID;
			VersionNumber version;
			boolean foundError = false;
			// Both values are parsed before bailing out, so a bad id and a bad version are each
			// reported.
			try {
				componentID = new ComponentID(id);
			} catch (IllegalArgumentException e) {
				error(new SAXParseException(e.getMessage(), getDocumentLocator()));
				componentID = null;
				foundError = true;
			}
			try {
				version = new VersionNumber(versionStr);
			} catch ( IllegalArgumentException e ) {
				error(new SAXParseException(e.getMessage(), getDocumentLocator()));
				version = null;
				foundError = true;
			}
			if ( foundError ) {
				return;
			}
			
			ReleaseUnit ru = MachineQueries.getReleaseUnit( inst, componentID, version );
			if ( ru == null ) {
				error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_RU_NOT_FOUND.format(id, versionStr), getDocumentLocator()));
			} else {
				try {
					// Each resolved include becomes a provisioning root and a BOM member, each
					// tried separately so a failure in one does not skip the other.
					productFeature.addProvisioningRoot(ru.getComponentID());
				} catch (BaseException e) {
					error(new SAXParseException(e.getMessage(), getDocumentLocator()));
				}
				try {
					productFeature.addProductFeatureBOMMember(ru);
				} catch (BaseException e) {
					error(new SAXParseException(e.getMessage(), getDocumentLocator()));
				}
			}
		}

		@Override
		protected void foundDependency(String id, boolean isFeature, String versionStr, String match, boolean patch) {
			ComponentID componentID;
			VersionNumber version;
			boolean foundError = false;
			// A perfect match pins one exact version, so it is resolved to an installed release
			// unit and added to the BOM instead of becoming a dependency.
			if (match.equals("perfect")) {
				try {
					componentID = new ComponentID(id);
				} catch (IllegalArgumentException e) {
					error(new SAXParseException(e.getMessage(), getDocumentLocator()));
					componentID = null;
					foundError = true;
				}
				try {
					version = new VersionNumber(versionStr);
				} catch ( IllegalArgumentException e ) {
					error(new SAXParseException(e.getMessage(), getDocumentLocator()));
					version = null;
					foundError = true;
				}
				if ( foundError ) {
					return;
				}
				ReleaseUnit ru = MachineQueries.getReleaseUnit(inst, componentID, version);
				if ( ru == null ) {
					error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_RU_NOT_FOUND.format(id, versionStr), getDocumentLocator()));
				} else {
					try {
						productFeature.addProductFeatureBOMMember(ru);
					} catch (BaseException e) {
						error(new SAXParseException(e.getMessage(), getDocumentLocator()));
					}
				}
			} else {
				// Imports that are not perfect matches must name features; plugin imports are
				// rejected.
				if (!isFeature) {
					error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_PLUGIN_DEP_NOT_ALLOWED.format(), getDocumentLocator()));
				} else {
					try {
						componentID = new ComponentID(id);
					} catch (IllegalArgumentException e) {
						error(new SAXParseException(e.getMessage(), getDocumentLocator()));
						componentID = null;
						foundError = true;
					}
					VersionNumber low;
					VersionNumber high;
					// Range from match: for 2.3.1, compatible or a null match gives [2.3.1,
					// 3.0.0), equivalent gives [2.3.1, 2.4.0), and any other match leaves the top
					// open. With no version the range is [0.0.0, unbounded).
					if ( versionStr != null ) {
						try {
							low = new VersionNumber(versionStr);
							if ( match == null || match.equals("compatible") ) {
								high = new VersionNumber(low.getMajor()+1, 0, 0, null);
							} else if ( match.equals("equivalent")) {
								high = new VersionNumber(low.getMajor(), low.getMinor()+1, 0, null);
							} else {
								high = null;
							}
						} catch ( IllegalArgumentException e ) {
							error(new SAXParseException(e.getMessage(), getDocumentLocator()));
							low = null;
							high = null;
							foundError = true;
						}
					} else {
						low = new VersionNumber(0, 0, 0, null);
						high = null;
					}
					// Checked after version parsing, so a bad id and a bad version are both
					// reported before returning.
					if ( foundError ) {
						return;
					}
					try {
						productFeature.addDependentProductFeature(componentID, new VersionNumberRange(low, true, high, false), false);
					} catch (BaseException e) {
						error(new SAXParseException(e.getMessage(), getDocumentLocator()));
					}
				}
			}
		}

		@Override
		protected void foundMemberPlugin(String id, String version, long downloadSize, long installSize, String ws, String os, String nl, String arch, boolean unpack, boolean fragment) {
			// Member plugins are rejected; product features here may only contain features.
			error(new SAXParseException(ProdfeaturesMessageBundle.PROD_FEATURE_MEMBER_PLUGIN_NOT_ALLOWED.format(), getDocumentLocator()));			
		}
	}

}
