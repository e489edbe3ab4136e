/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

/**
 * A bundle that belongs to a release unit.
 */
public interface ReleaseUnitMember extends BasicComponentInfo {

	boolean isUnpack();

	void setUnpack(boolean unpack);
}
