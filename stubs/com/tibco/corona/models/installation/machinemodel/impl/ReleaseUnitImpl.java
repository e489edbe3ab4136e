/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitDependency;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.commands.CommandsMessageBundle;
import com.tibco.devtools.installsupport.commands.prodfeatures.ProdfeaturesMessageBundle;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.ComponentVersionInfo;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.model.types.VersionNumberRange;
import com.tibco.neo.util.BasicUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;

/**
 * A plain release unit with the product feature rules.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ReleaseUnitImpl extends BasicComponentInfoImpl implements ReleaseUnit {

	private String name;

	private String description;

	private final EMap customProperties = new BasicEMap<String, String>();

	private final EList<ReleaseUnitDependency> dependencies = new BasicEList<ReleaseUnitDependency>();

	private final EList memberBundles = new BasicEList<Object>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public EMap getCustomProperties() {
		return customProperties;
	}

	public EList<ReleaseUnitDependency> getDependencies() {
		return dependencies;
	}

	public EList getMemberBundles() {
		return memberBundles;
	}

	public String getProductFeatureType() {
		return (String) customProperties.get(PRODUCT_FEATURE_TYPE);
	}

	public void setProductFeatureType(String type) {
		customProperties.put(PRODUCT_FEATURE_TYPE, type);
	}

	public boolean isProductFeature() {
		return getProductFeatureType() != null;
	}

	public Map<String, ReleaseUnit> makeProductFeatureValidationMap(List<TIBCOInstallation> installations) {
		Map<String, ReleaseUnit> map = new HashMap<String, ReleaseUnit>();
		for (TIBCOInstallation inst : installations) {
			for (ReleaseUnit ru : inst.getReleaseUnits()) {
				map.putIfAbsent(ComponentVersionInfo.toString(ru.getComponentID(), ru.getVersion()), ru);
			}
		}
		return map;
	}

	public List<ReleaseUnit> getProductFeatureBOM(Map<String, ReleaseUnit> validationMap) throws BaseException {
		List<ReleaseUnit> bom = new ArrayList<ReleaseUnit>();
		for (ReleaseUnitDependency dep : dependencies) {
			if (isBOMMember(dep)) {
				ReleaseUnit ru = validationMap.get(ComponentVersionInfo.toString(dep.getComponentID(), dep.getRangeLow()));
				if (ru == null) {
					throw new BaseException(ProdfeaturesMessageBundle.PROD_FEATURE_RU_NOT_FOUND,
							new Object[] { dep.getComponentID(), dep.getRangeLow() });
				}
				bom.add(ru);
			}
		}
		return bom;
	}

	public void addProductFeatureBOMMember(ReleaseUnit member) throws BaseException {
		checkProductFeature();
		if (findBOMMember(member.getComponentID(), member.getVersion()) == null) {
			addDependency(member.getComponentID(), member.getVersion(), true, member.getVersion(), true, false);
		}
	}

	public ReleaseUnitDependency removeProductFeatureBOMMember(ComponentID id, VersionNumber version) {
		ReleaseUnitDependency dep = findBOMMember(id, version);
		dependencies.remove(dep);
		return dep;
	}

	public List<ReleaseUnitDependency> getDependentProductFeatures(Map<String, ReleaseUnit> validationMap) {
		List<ReleaseUnitDependency> result = new ArrayList<ReleaseUnitDependency>();
		for (ReleaseUnitDependency dep : dependencies) {
			if (dep.isReleaseUnit() && !isBOMMember(dep)) {
				result.add(dep);
			}
		}
		return result;
	}

	public void addDependentProductFeature(ComponentID id, VersionNumberRange range, boolean optional) throws BaseException {
		checkProductFeature();
		addDependency(id, range.getLowVersion(), range.isLowInclusive(), range.getHighVersion(), range.isHighInclusive(), optional);
	}

	public ReleaseUnitDependency removeDependentProductFeature(ComponentID id, VersionNumberRange range) {
		for (ReleaseUnitDependency dep : getDependentProductFeatures(null)) {
			if (id.equals(dep.getComponentID()) && Objects.equals(dep.getRangeLow(), range.getLowVersion())
					&& dep.isLowInclusive() == range.isLowInclusive() && Objects.equals(dep.getRangeHigh(), range.getHighVersion())
					&& dep.isHighInclusive() == range.isHighInclusive()) {
				dependencies.remove(dep);
				return dep;
			}
		}
		return null;
	}

	public void addProvisioningRoot(ComponentID id) throws BaseException {
		checkProductFeature();
		String roots = (String) customProperties.get(PROVISIONING_ROOTS);
		if (roots == null) {
			customProperties.put(PROVISIONING_ROOTS, id.toString());
		} else if (!BasicUtils.stringToList(roots).contains(id.toString())) {
			customProperties.put(PROVISIONING_ROOTS, roots + ',' + id);
		}
	}

	private void checkProductFeature() throws BaseException {
		if (!isProductFeature()) {
			throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_NOT_RPF,
					new Object[] { ComponentVersionInfo.toString(getComponentID(), getVersion()) });
		}
	}

	private static boolean isBOMMember(ReleaseUnitDependency dep) {
		return dep.isReleaseUnit() && dep.getRangeLow() != null && dep.getRangeLow().equals(dep.getRangeHigh());
	}

	private ReleaseUnitDependency findBOMMember(ComponentID id, VersionNumber version) {
		for (ReleaseUnitDependency dep : dependencies) {
			if (isBOMMember(dep) && id.equals(dep.getComponentID()) && version.equals(dep.getRangeLow())) {
				return dep;
			}
		}
		return null;
	}

	private void addDependency(ComponentID id, VersionNumber low, boolean lowInclusive, VersionNumber high, boolean highInclusive,
			boolean optional) {
		ReleaseUnitDependency dep = new ReleaseUnitDependencyImpl();
		dep.setComponentID(id);
		dep.setRangeLow(low);
		dep.setLowInclusive(lowInclusive);
		dep.setRangeHigh(high);
		dep.setHighInclusive(highInclusive);
		dep.setOptional(optional);
		dep.setReleaseUnit(true);
		dependencies.add(dep);
	}
}
