/*
 * Prints help for the command-line tool. Given an argument, it builds the named command through
 * createCommand and logs that command's help text. The first line of that text is extended with
 * any shortcut names that map to the command's class. If building the command fails, it logs a
 * no-help message instead. With no argument, or when the argument names a HelpCommand, it logs the
 * general help banner. It then walks each package from getPackageNames, running that package's
 * CommandHelpLister, or else logging the help text of that package's HelpCommand. configure must
 * run before execute.
 */
package com.tibco.devtools.installsupport.corecmd;

import com.tibco.devtools.installsupport.cmdutil.Arguments;
import com.tibco.devtools.installsupport.cmdutil.Command;
import com.tibco.devtools.installsupport.cmdutil.HelpLister;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Implementation for the 'Help' command.
 */
public class HelpCommand extends Command {

	/**
	 * Set only by configure; execute reads it without a null check.
	 */
	private Arguments args;

	public HelpCommand(LogWrapper logger) {
		super(logger);
	}

	@Override
	public void configure(Arguments args, boolean verbose)
			throws BaseException {
		this.args = args;
	}

	@Override
	public boolean execute() throws BaseException {
		if (args.size() > 0) {
			String commandToHelp = args.get(0);

			try {
				// The whole argument list is passed, with the name to look up at index 0. Any
				// exception from here down to the log call ends in the no-help message.
				Command c = createCommand(getPackageNames(), args, getLogger());
				// Help on help is not printed here; it falls through to the general listing below.
				if (!(c instanceof HelpCommand)) {
					String helpText = c.getCommandHelpText();

					// add any shortcut for this command before the first '\n'
					// if there is a first '\n'
					int idx = helpText.indexOf('\n');
					if (idx != -1) {
						String firstLine = helpText.substring(0, idx).trim();
						// Shortcuts are added only when the first line equals the command's name,
						// ignoring case.
						if (firstLine.equalsIgnoreCase(getCommandName(c
								.getClass().getName()))) {
							Map<String, String> shortcutMap = getShortcutMapFor(c
									.getClass().getPackage().getName());
							if (shortcutMap != null) {
								StringBuilder sb = new StringBuilder();
								String className = c.getClass().getName();
								boolean foundShortcut = false;

								sb.append(firstLine);
								// Collects every map key whose value is this class's name. For
								// example, a first line "foo" with entries f->class and fo->class
								// logs "foo, f, fo", in map iteration order.
								for (Map.Entry<String, String> ent : shortcutMap
										.entrySet()) {
									if (ent.getValue().equals(className)) {
										sb.append(", "); //$NON-NLS-1$
										sb.append(ent.getKey());
										foundShortcut = true;
									}
								}

								if (foundShortcut) {
									// The rebuilt first line replaces the original, so it is cut
									// from the text. When no shortcut matched, the text is logged
									// unchanged.
									helpText = helpText.substring(idx + 1);
									getLogger().log(sb.toString());
								}
							}
						}
					}

					getLogger().log(helpText);
					return true;
				}
			} catch (Exception ex) {
				getLogger().log(
						CorecmdMessageBundle.HELP_COMMAND_NO_HELP.format(commandToHelp));
				return true;
			}
		}

		getLogger().log(CorecmdMessageBundle.HELP_COMMAND_HELP.format());
		getLogger().log();

		// Load the help class.
		for (String packageName : getPackageNames()) {
			try {
				Class<?> helpListerClass = Class.forName(packageName + '.'
						+ "CommandHelpLister", true, Thread.currentThread() //$NON-NLS-1$
						.getContextClassLoader());

				Class<?>[] params = {};
				Constructor<?> ctor = helpListerClass.getConstructor(params);
				HelpLister helpLister = (HelpLister) ctor
						.newInstance(new Object[] {});

				helpLister.listCommands(getLogger());
			} catch (Exception ex) {
				// Fallback for a package with no usable CommandHelpLister: instantiate its
				// HelpCommand with the logger and log its help text.
				try {
					Class<?> helpHelp = Class
							.forName(packageName + '.' + "HelpCommand", true, Thread //$NON-NLS-1$
									.currentThread().getContextClassLoader());

					Class<?>[] params = { LogWrapper.class };
					Constructor<?> ctor = helpHelp.getConstructor(params);
					Command helpHelpCommand = (Command) ctor
							.newInstance(new Object[] { getLogger() });

					getLogger().log(helpHelpCommand.getCommandHelpText());
					getLogger().log();

				} catch (Exception e) {
					// do nothing
				}
			}
		}

		return true;
	}

	@Override
	protected String getHelpText() {
		// Gives no help text of its own.
		return "";
	}
}
