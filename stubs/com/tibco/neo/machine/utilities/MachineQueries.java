/* Stand-in for the TIBCO library com.tibco.neo.machine.utilities (not served by any registry): written from its callers in this project. */
package com.tibco.neo.machine.utilities;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.OSGiRuntime;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.Runtime;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lookups in a machine model. A null version means the newest; otherwise the
 * first match in model order is returned.
 */
public class MachineQueries {

	public static ReleaseUnit getReleaseUnit(TIBCOInstallation inst, ComponentID id, VersionNumber version) {
		return getReleaseUnit(Collections.singletonList(inst), id, version);
	}

	public static ReleaseUnit getReleaseUnit(List<TIBCOInstallation> insts, ComponentID id, VersionNumber version) {
		ReleaseUnit result = null;
		for (TIBCOInstallation inst : insts) {
			for (ReleaseUnit ru : inst.getReleaseUnits()) {
				if (matches(ru.getComponentID(), ru.getVersion(), id, version, result == null ? null : result.getVersion())) {
					result = ru;
				}
			}
		}
		return result;
	}

	public static ReleaseUnitMember getReleaseUnitMember(TIBCOInstallation inst, ComponentID id, VersionNumber version) {
		return getReleaseUnitMember(Collections.singletonList(inst), id, version);
	}

	public static ReleaseUnitMember getReleaseUnitMember(List<TIBCOInstallation> insts, ComponentID id, VersionNumber version) {
		ReleaseUnitMember result = null;
		for (TIBCOInstallation inst : insts) {
			for (ReleaseUnit ru : inst.getReleaseUnits()) {
				for (Object o : ru.getMemberBundles()) {
					ReleaseUnitMember rum = (ReleaseUnitMember) o;
					if (matches(rum.getComponentID(), rum.getVersion(), id, version, result == null ? null : result.getVersion())) {
						result = rum;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the installation whose install home equals the URI, both
	 *         normalised and without a trailing slash; or null.
	 */
	public static TIBCOInstallation getInstallationFromURI(Machine machine, URI installURI) {
		String wanted = normalise(installURI);
		for (TIBCOInstallation inst : machine.getInstallations()) {
			if (wanted.equals(normalise(inst.getInstallHome()))) {
				return inst;
			}
		}
		return null;
	}

	/** @return the first OSGi runtime with that name, or null. */
	public static OSGiRuntime getOSGiRuntime(Machine machine, String name) {
		for (Runtime runtime : machine.getRuntimes()) {
			if (runtime instanceof OSGiRuntime && name.equals(runtime.getName())) {
				return (OSGiRuntime) runtime;
			}
		}
		return null;
	}

	/**
	 * @return every release unit of the product feature's BOM, recursively
	 *         through the BOMs of child product features, each once, without
	 *         the product feature itself.
	 */
	public static List<ReleaseUnit> getAllProductFeatureRUs(List<TIBCOInstallation> insts, ReleaseUnit pf) throws BaseException {
		Set<ReleaseUnit> result = new LinkedHashSet<ReleaseUnit>();
		addBOM(pf.makeProductFeatureValidationMap(insts), pf, pf, result);
		return new ArrayList<ReleaseUnit>(result);
	}

	private static void addBOM(Map<String, ReleaseUnit> map, ReleaseUnit root, ReleaseUnit pf, Set<ReleaseUnit> result) throws BaseException {
		for (ReleaseUnit ru : pf.getProductFeatureBOM(map)) {
			if (ru != root && result.add(ru) && ru.isProductFeature()) {
				addBOM(map, root, ru, result);
			}
		}
	}

	private static boolean matches(ComponentID cid, VersionNumber cversion, ComponentID id, VersionNumber version, VersionNumber best) {
		if (!id.equals(cid)) {
			return false;
		}
		if (version != null) {
			return best == null && version.equals(cversion);
		}
		return best == null || cversion.compareTo(best) > 0;
	}

	static String normalise(URI uri) {
		String s = uri == null ? "" : uri.normalize().toString(); //$NON-NLS-1$
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s; //$NON-NLS-1$
	}
}
