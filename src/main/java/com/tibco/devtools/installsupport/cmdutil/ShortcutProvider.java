package com.tibco.devtools.installsupport.cmdutil;

import java.util.Map;

/**
 * Interface definition for command shortcuts.
 */

public interface ShortcutProvider {
	/**
	 * Keys are shortcut names; values are command class names whose simple name ends in "Command",
	 * and they resolve in the provider's own package.
	 */
	Map<String, String> getShortcuts();
}
