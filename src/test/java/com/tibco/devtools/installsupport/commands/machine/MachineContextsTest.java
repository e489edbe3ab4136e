/*
 * Exercises the machine-model contexts directly rather than through commands.
 * InstallComponentsContextImpl moves features and plugins from a sandbox into an installation and
 * records release units shaped by a template. RemoveComponentsContextImpl drops release units and
 * bundles whose files are gone. Both run under a LockMachineContext on the installation's machine
 * model and are destroyed before that lock. Results are read back with outputMachineModel.
 */
package com.tibco.devtools.installsupport.commands.machine;

import static com.tibco.devtools.installsupport.TestSupport.featureXml;
import static com.tibco.devtools.installsupport.TestSupport.features;
import static com.tibco.devtools.installsupport.TestSupport.jar;
import static com.tibco.devtools.installsupport.TestSupport.machineModel;
import static com.tibco.devtools.installsupport.TestSupport.newInstall;
import static com.tibco.devtools.installsupport.TestSupport.ok;
import static com.tibco.devtools.installsupport.TestSupport.plugins;
import static com.tibco.devtools.installsupport.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tibco.corona.models.installation.machinemodel.MachinemodelFactory;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.ComponentID;

/**
 * The install and remove contexts change the locked machine model.
 */
public class MachineContextsTest {

	@TempDir
	File tmp;

	@Test
	public void installsSandboxComponentsWithTemplates() throws Exception {
		File install = newInstall(tmp);
		MachineUtilities mu = new MachineUtilities();
		// The sandbox folder is created under sandboxes; features and plugins are written into its
		// location before the install.
		SandboxContextImpl sandbox = new SandboxContextImpl(mu, new File(tmp, "sandboxes").toURI());
		File sandboxDir = new File(sandbox.getLocation());
		write(new File(sandboxDir, "features/app_1.0.0/feature.xml"), featureXml("app", "1.0.0", "app.a", "1.0.0", "false"));
		jar(new File(sandboxDir, "plugins/app.a_1.0.0.jar"), "a.txt", "a");
		// a sandbox for another installation is left alone
		SandboxContextImpl other = new SandboxContextImpl(mu, new File(tmp, "other").toURI(), false);
		File otherFeature = write(new File(new File(other.getLocation()), "features/x_1.0.0/feature.xml"), featureXml("x", "1.0.0"));
		// The template's component id app matches the sandbox feature, so its custom property
		// origin=sandbox carries into the installed release unit.
		ReleaseUnit template = MachinemodelFactory.eINSTANCE.createReleaseUnit();
		template.setComponentID(new ComponentID("app"));
		template.getCustomProperties().put("origin", "sandbox");

		LockMachineContext lock = mu.lockMachine(machineModel(install).toURI());
		InstallComponentsContextImpl context = new InstallComponentsContextImpl(mu, lock);
		context.addReleaseUnitTemplate(template);
		// Each sandbox is tied to a target location, and only the one tied to this installation's
		// URI is installed.
		context.addSandbox(sandbox, install.toURI());
		context.addSandbox(other, new File(tmp, "elsewhere").toURI());
		context.installComponents();
		// Destroy order: the context first, then the lock, then the sandbox.
		context.destroy();
		lock.destroy();
		sandbox.destroy();

		File plugin = new File(plugins(install), "app.a_1.0.0.jar");
		assertTrue(plugin.isFile() && new File(features(install), "app_1.0.0/feature.xml").isFile());
		// Once installed and destroyed, the sandbox folder is gone, while the other sandbox's
		// feature file remains.
		assertFalse(sandboxDir.exists());
		assertTrue(otherFeature.isFile());
		String out = ok("outputMachineModel", "-installLocation", install.getPath());
		// The model must record the plugin at its installed URI.
		assertTrue(out.contains("Release unit app 1.0.0") && out.contains("origin=sandbox") && out.contains(plugin.toURI().toString()), out);
		assertFalse(out.contains("Release unit x"), out);
	}

	@Test
	public void removesDeletedComponents() throws Exception {
		File install = newInstall(tmp);
		write(new File(features(install), "a_1.0.0/feature.xml"), featureXml("a", "1.0.0", "a.p", "1.0.0", "false", "a.q", "1.0.0", "false"));
		write(new File(features(install), "b_1.0.0/feature.xml"), featureXml("b", "1.0.0", "b.p", "1.0.0", "false"));
		for (String p : new String[] { "a.p", "a.q", "b.p" }) {
			jar(new File(plugins(install), p + "_1.0.0.jar"), "x.txt", "x");
		}
		// All three bundles and both features are synced first; then a.p's jar and b's feature
		// folder are deleted behind the model's back.
		ok("syncMachineAdd", "-installLocation", install.getPath());
		new File(plugins(install), "a.p_1.0.0.jar").delete();
		new File(features(install), "b_1.0.0/feature.xml").delete();
		// feature.xml is removed first because File.delete only removes an empty folder.
		new File(features(install), "b_1.0.0").delete();

		MachineUtilities mu = new MachineUtilities();
		LockMachineContext lock = mu.lockMachine(machineModel(install).toURI());
		RemoveComponentsContextImpl context = new RemoveComponentsContextImpl(mu, lock);
		// removeComponents checks the model against the files: b goes along with its bundle b.p,
		// while a stays but loses a.p.
		context.removeComponents();
		context.destroy();
		lock.destroy();
		// After destroy, the context refuses further use with IllegalStateException.
		assertThrows(IllegalStateException.class, context::removeComponents);

		String out = ok("outputMachineModel", "-installLocation", install.getPath());
		assertTrue(out.contains("Release unit a 1.0.0") && out.contains("a.q 1.0.0"), out);
		assertFalse(out.contains("a.p 1.0.0") || out.contains("Release unit b") || out.contains("b.p"), out);
	}
}
