package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.JavaProcess;
import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.OSGiRuntime;
import com.tibco.corona.models.installation.machinemodel.OSProcess;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitDependency;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.util.BasicUtils;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.emf.common.util.EMap;

/**
 * This class implements a command to dump the machine model.
 *
 * The installations, runtimes and OS processes of the machine model are
 * written to the log, each sorted for consistent output.
 *
 * See parent class for details of command configuration.
 */
public class OutputMachineModelCommand extends InstallLocationCommand {

	/*
	 * Constructor as per parent - logs to supplied logger.
	 */
	public OutputMachineModelCommand(LogWrapper logger){
		super(logger);
	}

	/*
	 * Dumps information regarding Machine (from machine model as specified) to log.
	 *
	 * Returns true on success; failures are reported by throwing a BaseException.
	 */
	@Override
	public boolean execute() throws BaseException{
		// A true result from the parent ends the command here, before the machine model is read.
		if (super.execute()) return true;

		try {

			URI machineURI = getMachineModelLocation().toURI();

			getLogger().log(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_LISTING.format(machineURI));

			// The machine model is only read here, but it is still locked. The finally block
			// releases the lock even if output fails partway.
			LockMachineContext lockMachineContext = new MachineUtilities().lockMachine(machineURI);
			try {
				outputMachine(lockMachineContext.readMachine());
			} finally {
				lockMachineContext.destroy();
			}

			getLogger().log(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_LISTED.format());
		} catch (BaseException e) {
			// Only BaseExceptions are rewrapped. Runtime exceptions, such as a failed cast or a
			// null name used as a TreeMap key, pass through unwrapped.
			throw new BaseException(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_EXECUTION_ERROR, e);
		}

		return true;
	}


	@Override
	protected String getHelpText(){
		return CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_HELP.format();
	}

	/*
	 * Outputs information on specified Machine object.
	 *
	 * Makes use of additional outputXXX methods to print detailed information
	 * on installations, nodes, processes and release units.
	 */
	private void outputMachine(Machine machine){

		// Very very top level info.
		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_INST_HEADER.format(machine.getName(), machine.getDescription()));

		/*
		 * Loop over tibco installations ... sorted by install home.
		 */
		TreeMap<String, TIBCOInstallation> insts = new TreeMap<String, TIBCOInstallation>();
		for(Object obj : machine.getInstallations()){
			// Installations are keyed by install home, so two installations with the same home
			// collapse and only the last one put is printed.
			insts.put(((TIBCOInstallation)obj).getInstallHome().toString(), (TIBCOInstallation)obj);
		}
		for(TIBCOInstallation inst : insts.values()){
			outputInstallation(inst);
		}

		getLogger().add("");
		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RUNTIME_HEADER.format());

		//Run times ... sorted by runtime name.
		TreeMap<String, com.tibco.corona.models.installation.machinemodel.Runtime> runtimes = new TreeMap<String, com.tibco.corona.models.installation.machinemodel.Runtime>();
		for(Object obj : machine.getRuntimes()){
			// Runtimes are keyed by name alone, so two runtimes sharing a name but differing in
			// version print as one.
			runtimes.put(((com.tibco.corona.models.installation.machinemodel.Runtime)obj).getName(), (com.tibco.corona.models.installation.machinemodel.Runtime)obj);
		}

		// Output node information for each node in turn.
		for(com.tibco.corona.models.installation.machinemodel.Runtime runtime : runtimes.values()){
			outputRuntime(runtime);
		}

		getLogger().add("");
		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_HEADER.format());

		//OSProcesses ... sorted by name.
		TreeMap<String, OSProcess> osProcesses = new TreeMap<String, OSProcess>();
		for(Object obj : machine.getOsProcesses()){
			// OS processes sharing a name collapse to the last one put.
			osProcesses.put(((OSProcess)obj).getName(), (OSProcess)obj);
		}

		// Output details regarding each OS process.
		for(OSProcess osProcess : osProcesses.values()){
			outputProcess(osProcess);
		}

		getLogger().log();

	}

	/*
	 * Outputs information on nested TIBCO Installation object, and nested
	 * collection of release units.
	 */
	private void outputInstallation(TIBCOInstallation inst){
		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_INST_1.format(inst.getDescription(), inst.getInstallHome()));
		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_INST_2.format(inst.getPluginsDirectory()));
		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_INST_3.format(inst.getFeaturesDirectory()));
		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_INST_4.format(inst.getTemporaryDirectory()));
		if(inst.getReleaseUnits().size() > 0){
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_INST_5.format());
			TreeMap<String, ReleaseUnit> rus = new TreeMap<String, ReleaseUnit>();
			for(Object obj : inst.getReleaseUnits()){
				// The key is component ID, '_', version, compared as plain strings. For example,
				// "x_1.10.0" sorts before "x_1.9.0".
				rus.put(((ReleaseUnit)obj).getComponentID().toString() + '_' + ((ReleaseUnit)obj).getVersion(), (ReleaseUnit)obj);
			}
			for(ReleaseUnit ru : rus.values()){
				outputRU("    ", ru);
			}
		} else {
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_INST_6.format());
		}
	}

	/*
	 * Outputs information on nested Runtime object, and nested
	 * collection of release units (RU members).
	 */
	private void outputRuntime(com.tibco.corona.models.installation.machinemodel.Runtime runtime){

		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RUNTIME_1.format(runtime.getName(),runtime.getVersion()));

		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RUNTIME_2.format());
		// A TreeSet of URIs prints each install home once, in URI order, however many times it is
		// listed.
		TreeSet<URI> insts = new TreeSet<URI>();
		for(Object obj : runtime.getInstallations()){
			insts.add(((TIBCOInstallation)obj).getInstallHome());
		}
		for(URI inst : insts){
			getLogger().add("    " + inst);
		}
		// Further details are only output for OSGi runtimes.
		if(!(runtime instanceof OSGiRuntime)) return;

		OSGiRuntime osgiRuntime = (OSGiRuntime)runtime;

		// List the release unit members of this runtime ... sorted about for consistency.
		if(osgiRuntime.getReleaseUnitMembers().size() > 0){
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RUNTIME_3.format());
			TreeMap<String, ReleaseUnitMember> rums = new TreeMap<String, ReleaseUnitMember>();
			for(Object obj : osgiRuntime.getReleaseUnitMembers()){
				rums.put(((ReleaseUnitMember)obj).getComponentID().toString() + '_' + ((ReleaseUnitMember)obj).getVersion(), (ReleaseUnitMember)obj);
			}
			for(ReleaseUnitMember rum : rums.values()){
				outputRUMember("    ", rum);
			}
		} else {
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RUNTIME_4.format());
		}

		// List the OTHER release unit members constituting the OSGi framework ... sorted about for consistency.
		if(osgiRuntime.getFrameworkMembers().size() > 0){
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RUNTIME_5.format());
			TreeMap<String, ReleaseUnitMember> rums = new TreeMap<String, ReleaseUnitMember>();
			for(Object obj : osgiRuntime.getFrameworkMembers()){
				rums.put(((ReleaseUnitMember)obj).getComponentID().toString() + '_' + ((ReleaseUnitMember)obj).getVersion(), (ReleaseUnitMember)obj);
			}
			for(ReleaseUnitMember rum : rums.values()){
				outputRUMember("    ", rum);
			}
		} else {
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RUNTIME_6.format());
		}

		// Output all the framework properties for this runtime.
		if(osgiRuntime.getFrameworkProperties().size() > 0){
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RUNTIME_7.format());
			outputFrameworkPropList("    ", osgiRuntime.getFrameworkProperties());
		} else {
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RUNTIME_8.format());
		}
	}

	/*
	 * Outputs information on nested process object: its runtimes,
	 * environment properties, command line arguments and system properties.
	 */
	private void outputProcess(OSProcess process){
		getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_1.format(process.getName()));
		if(process.getRuntimes().size() > 0){
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_2.format());
			TreeSet<String> runtimes = new TreeSet<String>();
			for(Object obj : process.getRuntimes()){
				// Name and version are joined into one string, so identical name/version pairs
				// print once.
				runtimes.add(((com.tibco.corona.models.installation.machinemodel.Runtime)obj).getName() + ' ' + ((com.tibco.corona.models.installation.machinemodel.Runtime)obj).getVersion());
			}
			for(String runtime : runtimes){
				getLogger().add("    " + runtime + ':');
			}
		} else {
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_3.format());
		}

		if(process.getEnvironmentProperties().size() > 0){
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_4.format());
			outputPropList("    ", process.getEnvironmentProperties());
		} else {
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_5.format());
		}

		if(process.getCommandLineArgs().size() > 0){
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_6.format());
			StringBuffer sb = new StringBuffer();
			for(Object obj : process.getCommandLineArgs()){
				// Arguments are joined by single spaces with a trailing space and no quoting. An
				// argument that itself contains spaces cannot be told apart in the output.
				sb.append(obj.toString());
				sb.append(' ');
			}
			getLogger().add("    " + sb);
		} else {
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_7.format());
		}

		// System properties are only output for Java processes.
		if(!(process instanceof JavaProcess)) return;

		JavaProcess javaProcess = (JavaProcess)process;

		if(javaProcess.getSystemProperties().size() > 0){
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_8.format());
			outputPropList("    ", javaProcess.getSystemProperties());
		} else {
			getLogger().add(CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_PROCESS_9.format());
		}
	}

	/*
	 * Outputs information on nested release unit object, and nested
	 * collection of release units dependencies and RU members.
	 */
	private void outputRU(String indent, ReleaseUnit ru){
		getLogger().add(indent + CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RU_1.format(ru.getComponentID(), ru.getVersion(), ru.getLocation()));
		// Custom properties get a header only when present, while the dependency and member
		// headers below are always printed, even for empty lists.
		if(ru.getCustomProperties().size() > 0){
			getLogger().add(indent + CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RU_2.format());
			outputPropList(indent + "    ", ru.getCustomProperties());
		}
		getLogger().add(indent + CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RU_3.format());
		TreeMap<String, ReleaseUnitDependency> deps = new TreeMap<String, ReleaseUnitDependency>();
		for(Object obj : ru.getDependencies()){
			// Dependencies are keyed by component ID only, so two ranges on the same component
			// collapse to the last one put.
			deps.put(((ReleaseUnitDependency)obj).getComponentID().toString(), (ReleaseUnitDependency)obj);
		}
		for(ReleaseUnitDependency dep : deps.values()){
			outputRUDependency(indent + "    ", dep);
		}
		getLogger().add(indent + CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RU_4.format());
		TreeMap<String, ReleaseUnitMember> rums = new TreeMap<String, ReleaseUnitMember>();
		for(Object obj : ru.getMemberBundles()){
			rums.put(((ReleaseUnitMember)obj).getComponentID().toString() + '_' + ((ReleaseUnitMember)obj).getVersion(), (ReleaseUnitMember)obj);
		}
		for(ReleaseUnitMember rum : rums.values()){
			outputRUMember(indent + "    ", rum);
		}
	}

	/*
	 * Outputs information on nested release unit dependency object.
	 */
	private void outputRUDependency(String indent, ReleaseUnitDependency dep){
		StringBuffer result = new StringBuffer();
		// With no upper bound, only the low version is printed, and it must then be non-null.
		// Otherwise interval notation is used: low 1.0.0 inclusive and high 2.0.0 exclusive print
		// as "[1.0.0,2.0.0)".
		if(dep.getRangeHigh() == null){
			result.append(dep.getRangeLow().toString());
		} else {
			result.append(dep.isLowInclusive() ? '[' : '(');
			result.append(dep.getRangeLow());
			result.append(',');
			result.append(dep.getRangeHigh());
			result.append(dep.isHighInclusive() ? ']' : ')');
		}
		getLogger().add(indent + dep.getComponentID() + ' ' + result);
	}

	/*
	 * Outputs information on nested release unit member (bundle ... jar file) object.
	 */
	private void outputRUMember(String indent, ReleaseUnitMember mem){
		getLogger().add(indent + CommandsMessageBundle.OUTPUT_MACHINE_COMMAND_RU_MEM_1.format(mem.getComponentID(), mem.getVersion(), mem.getLocation()));
	}

	/*
	 * Outputs information on property list (name value pairs) object.
	 */
	private void outputFrameworkPropList(String indent, EMap<String, String> map){

		// Values are Object because each entry holds either the raw String or a TreeSet of split
		// values.
		TreeMap<String, Object> props = new TreeMap<String, Object>();
		for (Iterator<Map.Entry<String,String>> sourceIterator = map.entrySet().iterator(); sourceIterator.hasNext();){
			Map.Entry<String,String> entry = sourceIterator.next();
			// The key only has to contain one of these substrings. The value is split by
			// BasicUtils.stringToList into a sorted set, which also drops duplicate items.
			if (entry.getKey().contains("bundle.startLevel")
			    || entry.getKey().contains("ru.enabled")
			    || entry.getKey().contains("framework.bootdelegation")) {
				props.put(entry.getKey(), new TreeSet<String>(BasicUtils.stringToList(entry.getValue())));
			} else {
				props.put(entry.getKey(), entry.getValue());
			}
		}

		// If any of the properties have a set of values (a tree set) then print this one differently,
		// one value per line.
		for (Iterator<Map.Entry<String,Object>> propIterator = props.entrySet().iterator(); propIterator.hasNext();){
			Map.Entry<String,Object> entry = propIterator.next();
			if (entry.getValue() instanceof Set<?>){
				getLogger().add(indent + entry.getKey() + '=');
				// Only TreeSet<String> values are stored as sets above, so this unchecked cast
				// holds.
				for (String s : (Set<String>)entry.getValue()){
					getLogger().add(indent + "    " + s);
				}
			} else {
				getLogger().add(indent + entry.getKey() + '=' + entry.getValue());
			}
		}
	}

	/*
	 * Outputs information on property list (name value pairs) object.
	 */
	private void outputPropList(String indent, EMap<String, String> map){

		// Copying into a TreeMap prints properties sorted by name rather than in the map's own
		// order.
		TreeMap<String, String> props = new TreeMap<String, String>();
		for (Iterator<Map.Entry<String,String>> sourceIterator = map.entrySet().iterator(); sourceIterator.hasNext();){
			Map.Entry<String,String> entry = sourceIterator.next();
			props.put(entry.getKey(), entry.getValue());
		}

		for (Iterator<Map.Entry<String,String>> propIterator = props.entrySet().iterator(); propIterator.hasNext();){
			Map.Entry<String,String> entry = propIterator.next();
			getLogger().add(indent + entry.getKey() + '=' + entry.getValue());
		}
	}
}
