/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.Component5x;
import com.tibco.corona.models.installation.machinemodel.Feature5x;
import com.tibco.corona.models.installation.machinemodel.JavaProcess;
import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.MachinemodelFactory;
import com.tibco.corona.models.installation.machinemodel.OSGiRuntime;
import com.tibco.corona.models.installation.machinemodel.OSProcess;
import com.tibco.corona.models.installation.machinemodel.Product5x;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitDependency;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.Runtime;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;

/**
 * Creates the plain implementations.
 */
public class MachinemodelFactoryImpl implements MachinemodelFactory {

	public Machine createMachine() {
		return new MachineImpl();
	}

	public TIBCOInstallation createTIBCOInstallation() {
		return new TIBCOInstallationImpl();
	}

	public ReleaseUnit createReleaseUnit() {
		return new ReleaseUnitImpl();
	}

	public ReleaseUnitMember createReleaseUnitMember() {
		return new ReleaseUnitMemberImpl();
	}

	public ReleaseUnitDependency createReleaseUnitDependency() {
		return new ReleaseUnitDependencyImpl();
	}

	public Runtime createRuntime() {
		return new RuntimeImpl();
	}

	public OSGiRuntime createOSGiRuntime() {
		return new OSGiRuntimeImpl();
	}

	public OSProcess createOSProcess() {
		return new OSProcessImpl();
	}

	public JavaProcess createJavaProcess() {
		return new JavaProcessImpl();
	}

	public Product5x createProduct5x() {
		return new Product5xImpl();
	}

	public Feature5x createFeature5x() {
		return new Feature5xImpl();
	}

	public Component5x createComponent5x() {
		return new Component5xImpl();
	}
}
