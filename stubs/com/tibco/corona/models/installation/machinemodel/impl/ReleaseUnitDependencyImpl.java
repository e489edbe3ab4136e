/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnitDependency;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

/**
 * A plain release unit dependency.
 */
public class ReleaseUnitDependencyImpl implements ReleaseUnitDependency {

	private ComponentID componentID;

	private VersionNumber rangeLow;

	private boolean lowInclusive;

	private VersionNumber rangeHigh;

	private boolean highInclusive;

	private boolean optional;

	private boolean releaseUnit;

	public ComponentID getComponentID() {
		return componentID;
	}

	public void setComponentID(ComponentID componentID) {
		this.componentID = componentID;
	}

	public VersionNumber getRangeLow() {
		return rangeLow;
	}

	public void setRangeLow(VersionNumber rangeLow) {
		this.rangeLow = rangeLow;
	}

	public boolean isLowInclusive() {
		return lowInclusive;
	}

	public void setLowInclusive(boolean lowInclusive) {
		this.lowInclusive = lowInclusive;
	}

	public VersionNumber getRangeHigh() {
		return rangeHigh;
	}

	public void setRangeHigh(VersionNumber rangeHigh) {
		this.rangeHigh = rangeHigh;
	}

	public boolean isHighInclusive() {
		return highInclusive;
	}

	public void setHighInclusive(boolean highInclusive) {
		this.highInclusive = highInclusive;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isReleaseUnit() {
		return releaseUnit;
	}

	public void setReleaseUnit(boolean releaseUnit) {
		this.releaseUnit = releaseUnit;
	}
}
