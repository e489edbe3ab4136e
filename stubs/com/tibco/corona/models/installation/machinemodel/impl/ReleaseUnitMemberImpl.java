/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;

/**
 * A plain release unit member.
 */
public class ReleaseUnitMemberImpl extends BasicComponentInfoImpl implements ReleaseUnitMember {

	private boolean unpack;

	public boolean isUnpack() {
		return unpack;
	}

	public void setUnpack(boolean unpack) {
		this.unpack = unpack;
	}
}
