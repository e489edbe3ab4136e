/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

/**
 * A dependency of a release unit on a feature (releaseUnit true) or a plugin
 * in a version range; a null high end is unbounded.
 */
public interface ReleaseUnitDependency {

	ComponentID getComponentID();

	void setComponentID(ComponentID componentID);

	VersionNumber getRangeLow();

	void setRangeLow(VersionNumber rangeLow);

	boolean isLowInclusive();

	void setLowInclusive(boolean lowInclusive);

	VersionNumber getRangeHigh();

	void setRangeHigh(VersionNumber rangeHigh);

	boolean isHighInclusive();

	void setHighInclusive(boolean highInclusive);

	boolean isOptional();

	void setOptional(boolean optional);

	boolean isReleaseUnit();

	void setReleaseUnit(boolean releaseUnit);
}
