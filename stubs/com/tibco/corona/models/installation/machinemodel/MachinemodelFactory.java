/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import com.tibco.corona.models.installation.machinemodel.impl.MachinemodelFactoryImpl;

/**
 * Creates the model objects.
 */
public interface MachinemodelFactory {

	MachinemodelFactory eINSTANCE = new MachinemodelFactoryImpl();

	Machine createMachine();

	TIBCOInstallation createTIBCOInstallation();

	ReleaseUnit createReleaseUnit();

	ReleaseUnitMember createReleaseUnitMember();

	ReleaseUnitDependency createReleaseUnitDependency();

	Runtime createRuntime();

	OSGiRuntime createOSGiRuntime();

	OSProcess createOSProcess();

	JavaProcess createJavaProcess();

	Product5x createProduct5x();

	Feature5x createFeature5x();

	Component5x createComponent5x();
}
