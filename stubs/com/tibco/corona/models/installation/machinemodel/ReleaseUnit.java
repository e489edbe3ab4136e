/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import com.tibco.neo.exception.BaseException;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumberRange;
import com.tibco.neo.model.types.VersionNumber;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;

/**
 * A release unit (a feature). A product feature is one with the custom
 * property {@link #PRODUCT_FEATURE_TYPE}; its BOM members are feature
 * dependencies on one exact version, its dependent product features feature
 * dependencies with a wider range.
 */
@SuppressWarnings("rawtypes")
public interface ReleaseUnit extends BasicComponentInfo {

	/** The custom property holding the product feature type. */
	String PRODUCT_FEATURE_TYPE = "com.tibco.neo.machine.ProductFeatureType"; //$NON-NLS-1$

	/** The custom property holding the provisioning roots (a comma list). */
	String PROVISIONING_ROOTS = "com.tibco.neo.machine.ProvisioningRoots"; //$NON-NLS-1$

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	/** @return the custom properties, String to String. */
	EMap getCustomProperties();

	EList<ReleaseUnitDependency> getDependencies();

	/** @return the members, of type {@link ReleaseUnitMember}. */
	EList getMemberBundles();

	String getProductFeatureType();

	/** Sets the product feature type. */
	void setProductFeatureType(String type);

	boolean isProductFeature();

	/** @return every release unit of the installations by its "id:version". */
	Map<String, ReleaseUnit> makeProductFeatureValidationMap(List<TIBCOInstallation> installations);

	/** @return the BOM members, resolved through the map; a missing one is a BaseException. */
	List<ReleaseUnit> getProductFeatureBOM(Map<String, ReleaseUnit> validationMap) throws BaseException;

	void addProductFeatureBOMMember(ReleaseUnit member) throws BaseException;

	/** @return the removed BOM dependency, or null. */
	ReleaseUnitDependency removeProductFeatureBOMMember(ComponentID id, VersionNumber version);

	/** @return the dependencies on other product features. */
	List<ReleaseUnitDependency> getDependentProductFeatures(Map<String, ReleaseUnit> validationMap);

	void addDependentProductFeature(ComponentID id, VersionNumberRange range, boolean optional) throws BaseException;

	/** @return the removed dependency, or null. */
	ReleaseUnitDependency removeDependentProductFeature(ComponentID id, VersionNumberRange range);

	void addProvisioningRoot(ComponentID id) throws BaseException;
}
