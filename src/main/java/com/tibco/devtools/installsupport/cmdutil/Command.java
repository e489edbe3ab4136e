package com.tibco.devtools.installsupport.cmdutil;

import com.tibco.devtools.installsupport.corecmd.HelpCommand;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.PropertyConfigurator;

/**
 * Top-level command class for generic command processing. Being an abstract class
 * it cannot be instantiated, but this provides much of the handling for processing
 * commands.
 */

public abstract class Command {
	/**
	 * Class names are the capitalized command name plus this suffix, e.g. "list" maps to
	 * ListCommand.
	 */
	private static final String COMMAND_SUFFIX = "Command";
	private static final String HELP_COMMAND = "help";
		
	/**
	 * Post exception to logger
	 * 
	 * @param e exception to be posted
	 */
	public static void handleException(BaseException e) {
		// If there's a chained exception in the base exception, then use that
		// when displaying the message to present a more complete picture
		Throwable c = e.getCause();
		// A cause that is the exception itself is skipped so the same message is not printed
		// twice.
		if ((c != null) && (c != e)) {
			if (c instanceof ContainingException) {
				System.out.println(e.getMessage() + ": " + ((ContainingException) c).getMessage(true, true));
			} else if (c instanceof BaseException) {
				System.out.println(e.getMessage() + ": " + ((BaseException) c).getMessage(true));
			} else {
				System.out.println(e.getMessage() + ": " + c.getMessage());
			}
		} else {
			System.out.println(e.getMessage());
		}
		
		/* Dump exception by default */
		System.err.println();
		System.err.println("-----------------------");
		e.printStackTrace();
		System.err.println("-----------------------");
	}
	 
	/*
	 * Initialize Log4J if not already performed
	 */

	public static void initLog4J() {
		String log4jConfig = System.getProperty("log4j.configuration");
		// The console defaults apply only when no log4j.configuration system property is set; they
		// log at ERROR level and above.
		if (log4jConfig == null || log4jConfig.length() == 0) {
			Properties logProps = new Properties();
			logProps.setProperty("log4j.rootLogger", "ERROR,A1");
			logProps.setProperty("log4j.appender.A1", "org.apache.log4j.ConsoleAppender");
			logProps.setProperty("log4j.appender.A1.layout", "org.apache.log4j.PatternLayout");
			logProps.setProperty("log4j.appender.A1.layout.ConversionPattern", "%-4r [%t] %-5p %c %x - %m%n");
			PropertyConfigurator.configure(logProps);
		}
	}
	
	/**
	 * Create command object for a single command name looked up in the given package.
	 * 
	 * @param packageName command package
	 * @param commandName name of the command
	 * @param logger logging object for the command
	 * @return command object
	 * @throws BaseException object creation failed
	 */
	public static Command createCommand(String packageName, String commandName, LogWrapper logger) throws BaseException {
		// The name becomes a one-element argument list; a null name therefore turns into "help"
		// through the Arguments constructor.
		return createCommand(new String[] { packageName }, new Arguments(new String[] { commandName }), logger);
	}
	
	/**
	 * Create command object from the arguments passed. If the argument "help" is passed
	 * after the command name, the help command is created for that command instead.
	 * 
	 * @param packageNames list of command packages
	 * @param args argument list from command line, including command
	 * @param logger logging object for the command
	 * @return command object
	 * @throws BaseException object creation failed
	 */
	public static Command createCommand(String packageNames[], Arguments args, LogWrapper logger) throws BaseException {
		Class<?> commandClass = null;
		String commandName;
		
		// Exactly "foo help" becomes the help command with args ["foo"]. Otherwise the first
		// argument is popped as the command name and the rest are left for configure.
		if (args.size() == 2 && args.get(1).equals(HELP_COMMAND)) {
			String helpForCommand = args.get(0);
			
			commandName = HELP_COMMAND;
			args.clear();
			args.add(helpForCommand);
		} else {
			commandName = args.pop();
		}
		
		String canonical = null;
		
		/* Try first in case builtin command name was used */
		try {
			// The builtin package is tried first, so a builtin shadows a same-named command in
			// packageNames. Any Throwable counts as "not found", including the index error from an
			// empty name.
			commandClass = Class.forName(HelpCommand.class.getPackage().getName() + "." + 
					Character.toUpperCase(commandName.charAt(0)) + commandName.substring(1) + 
					COMMAND_SUFFIX, 
					true, Thread.currentThread().getContextClassLoader());
		} catch (Throwable e) {
			/* Check for a shortcut */
			if ((canonical = canonicalizeShortcuts(HelpCommand.class.getPackage().getName(), commandName)) != null) {
				try {
					commandClass = Class.forName(HelpCommand.class.getPackage().getName() + "." + 
							Character.toUpperCase(canonical.charAt(0)) + canonical.substring(1) + 
							COMMAND_SUFFIX, 
							true, Thread.currentThread().getContextClassLoader());
				} catch (Throwable e1) {}
			}
		}
		
		/* If not found in help package, check other packages */
		if (commandClass == null) {
			// Packages are searched in order; the first one that yields a class wins.
			for (String packageName : packageNames) {
				try {
					commandClass = Class.forName(packageName + "." + 
							Character.toUpperCase(commandName.charAt(0)) + commandName.substring(1) + 
							COMMAND_SUFFIX, 
							true, Thread.currentThread().getContextClassLoader());
					
					break;
				} catch (Throwable e) {
					/* Check for a shortcut */
					if ((canonical = canonicalizeShortcuts(packageName, commandName)) != null) {
						try {
							commandClass = Class.forName(packageName + "." + 
									Character.toUpperCase(canonical.charAt(0)) + canonical.substring(1) + 
									COMMAND_SUFFIX, 
									true, Thread.currentThread().getContextClassLoader());
							break;
						} catch (Throwable e1) {}
					}
				}
			}
		}
		
		/* No matching command found, throw exception */
		if (commandClass == null) {
			throw new BaseException(CmdutilMessageBundle.COMMAND_NO_SUCH_COMMAND, new Object[] { commandName });				
		}
		
		/* Make sure the command is valid */
		if (!Command.class.isAssignableFrom(commandClass)) {
			throw new BaseException(CmdutilMessageBundle.COMMAND_INVALID_COMMAND, new Object[] { commandName });
		}

		/* Create the command object */
		try {
			// Commands need a public constructor taking exactly one LogWrapper. Any reflection
			// failure, including one thrown by that constructor, is reported as
			// COMMAND_INVOKE_ERROR without its cause.
			Command c = (Command) commandClass.getConstructor(new Class[] { LogWrapper.class }).newInstance(new Object[] { logger });
			// Assigned after construction, so getPackageNames() returns null inside a subclass
			// constructor.
			c.packageNames = packageNames;
			return c;
		} catch (Exception e) {
			throw new BaseException(CmdutilMessageBundle.COMMAND_INVOKE_ERROR, new Object[] { commandName });
		}
	}
	
	/**
	 * Create a base generic command object.
	 * 
	 * @param logger logging object for the command
	 */
	public Command(LogWrapper logger) {
		if (logger == null) {
			throw new NullPointerException(CmdutilMessageBundle.COMMAND_NULL_LOGGER.format());
		}
		
		this.logger = logger;
	}
	
	/**
	 * @return list of command packages.
	 */
	public String [] getPackageNames() {
		return packageNames;
	}
	
	/**
	 * Parse the argument list to configure the object for execution.
	 * 
	 * <p>
	 * The parsing is performed as follows:
	 * <ol>
	 * <li>If the argument starts with a hyphen (-), the first character after this hyphen is converted to uppercase and appended
	 * to the literal "set", so -x is associated with setX().
	 * <li>If the argument does not start with a hyphen (-), it is used as-is as the name of the method to invoke.
	 * <li>For hyphen arguments, all subsequent non-hyphen arguments are collected and passed as parameters to the
	 * method.
	 * <li>If no matching method is located, the argument and the collected values are passed to
	 * handleUnknownArgument(), which may be overridden to handle it.
	 * </ol>
	 * Thus, to add support for option -x , you can do this in two ways:
	 * <ol>
	 * <li>Write "public void setX() { ... }"
	 * <li>Override "handleUnknownArgument(String arg, String[] methodArgs)" and check whether arg is "x"
	 * </ol>
	 * However, method setX() will get called while configuring, before the command is executed, so make sure
	 * you don't use this convention for methods that do things other than modify the state of your objects. The method
	 * setX() could also be for an option, e.g. -interleave.
	 * 
	 * @param args object arguments from the command line
	 */
	public void configure(Arguments args) throws BaseException {
		configure(args, true);
	}
	
	/**
	 * Parse the argument list to configure the object for execution. A <code>verbose</code> flag may
	 * be specified, indicating whether write an option configuration line to the logger.
	 * 
	 * @param args object arguments from the command line
	 * @param verbose true for verbose configuration logging to stdout
	 */
	public void configure(Arguments args, boolean verbose) throws BaseException {
		String commandName = getCommandName();
		
		if (verbose) {
			logger.add("Invoking " + commandName);
			logger.pushIndent();
		}
		
		/* Loop through all arguments */
		while (args.more() == true) {
			String arg = args.pop();
			// A lone "-" is not an option; it is looked up as a method named "-".
			boolean optionArg = arg.length() >= 2 && arg.charAt(0) == '-';
			String methodName;
			
			/* Locate the method which should handle the given argument */
			if (optionArg) {
				// "-x" maps to "setX" and "-interleave" maps to "setInterleave".
				methodName = "set" + Character.toUpperCase(arg.charAt(1)) + ((arg.length() > 2) ? arg.substring(2) : "");
			} else {
				// A plain argument names any public void method, including inherited ones such as
				// help(), and is invoked with no arguments.
				methodName = arg;
			}
			
			Method method = null;
			Object [] methodArgs = null;
			String [] stringMethodArgs = null;
			
			// This takes the first public void method with the name, whatever its parameter count;
			// getMethods() order is unspecified.
			for (Method m : getClass().getMethods()) {
				if (m.getName().equals(methodName) && m.getReturnType() == void.class) {
					method = m;
					break;
				}
			}
			
			/* Collect followups */
			StringBuilder sb = new StringBuilder();
			
			sb.append(arg);
			
			if (optionArg) {
				List<String> argList = new ArrayList<String>();
				
				// Option values run until the next argument that starts with "-". A leading
				// backslash is stripped, so "\-5" passes the value "-5".
				while (args.size() > 0 && !args.peek().startsWith("-")) {
					String s = args.pop();
					
					if (s.startsWith("\\")) {
						s = s.substring(1);
					}
					
					sb.append(' ');
					sb.append(s);
					argList.add(s);
				}
				
				// If no overload has as many parameters as there are values, the first match is
				// kept, and convertArgs then checks the count.
				if (method != null) {
					// Of overloaded setters, take the one that has as many parameters as there are values
					for (Method m : getClass().getMethods()) {
						if (m.getName().equals(methodName) && m.getReturnType() == void.class && m.getParameterTypes().length == argList.size()) {
							method = m;
							break;
						}
					}
					methodArgs = convertArgs(method.getGenericParameterTypes(), argList, commandName, arg);
				} else {
					// Without a setter, the raw strings go to handleUnknownArgument.
					stringMethodArgs = argList.toArray(new String[argList.size()]);
				}
			} else {
				// Plain arguments never take values; the arguments that follow are handled as
				// separate method names.
				methodArgs = null;
			}
			
			/* Invoke this method */
			if (method != null) {
				if (verbose) {
					// Logs the option with its values, e.g. "-x a b".
					getLogger().add(sb);
				}
				
				try {
					method.invoke(this, methodArgs);
				} catch (Exception e) {
					// Any failure, including an exception thrown by the setter itself, is reported
					// as COMMAND_ARG_CONFIG_ERROR without the cause.
					throw new BaseException(CmdutilMessageBundle.COMMAND_ARG_CONFIG_ERROR, new Object [] { arg, commandName });
				}
			} else {
				// The leading hyphen is stripped ("-x" becomes "x"); for plain arguments the value
				// array is null.
				handleUnknownArgument(arg.startsWith("-") ? arg.substring(1) : arg, stringMethodArgs);
			}
		}
		
		if (verbose) {
			// Flushes the "Invoking" line and every option line in one entry, followed by a blank
			// indented line; pushIndent above and popIndent here stay paired.
			logger.log("");
			logger.popIndent();
			logger.log();
		}
	}
	
	/**
	 * Executes the command. By default, this only verifies the configuration.
	 *
	 * @return true to return from the main method without any further processing
	 * @throws BaseException processing failed
	 */
	public boolean execute() throws BaseException {
        // The default execute only runs verify(); subclasses that override it must call verify
        // themselves if they want the check.
        try {
             verify();
        } catch (BaseException e) {
                // Re-thrown with the verify message and the command name, but without the original
                // cause.
                throw new BaseException(CmdutilMessageBundle.COMMAND_VERIFY_ERROR, new Object[] { e.getMessage(), getCommandName() });
         }
         
         return false;
	}
	
	/**
	 * @return exit code to set
	 */
	public int getExitCode() {
		return exitCode;
	}
	
	/**
	 * Returns the help text to be used when displaying this command's help. By default,
	 * this returns the class-specific help as defined in getHelpText.
	 * 
	 * @return command help text
	 */
    public String getCommandHelpText() {
    	return getHelpText();
    }
  
    /**
     * This method will be invoked in the event an argument could not be mapped to a matching method.
     * 
     * @param arg argument that could not be handled
     * @param methodArgs arguments that are required to be passed to handler
     * @throws BaseException method could not handle argument
     */
    protected void handleUnknownArgument(String arg, String [] methodArgs) throws BaseException {
    	// The default rejects every argument that has no matching method.
    	throw new BaseException(CmdutilMessageBundle.COMMAND_UNKNOWN_ARG, new Object [] { arg, getCommandName() });
    }

	/**
	 * Sets the exit code for this command.
	 * 
	 * @param exitCode exit code
	 */
	protected void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * @return configuration logging object for the command
	 */
	protected LogWrapper getLogger() {
		return logger;
	}

	/**
	 * Returns the name to use for this command, based on the class name.
	 * 
	 * @return command name
	 */
	
	protected String getCommandName() {
		// For example, "pkg.DeployCommand" gives "deploy"; a class whose name does not end in
		// "Command" gives null.
		return getCommandName(getClass().getName());
	}

	/**
	 * Returns the help text to be used when generating help for this command.
	 * 
	 * @return command help text
	 */
	
    protected abstract String getHelpText();
    
	/**
	 * Called only from execute(); the default accepts any configuration.
	 */
	protected void verify() throws BaseException {}
	
    /**
     * Returns map of shortcuts for this package. If the given package does not support
     * shortcuts, then this returns null.
     * 
     * @param packageName package name
     * @return package shortcuts; or null if shortcuts not supported
     */
    protected static Map<String, String> getShortcutMapFor(String packageName) {
    	try {
    		// The provider must be <package>.CommandShortcutProvider with a public no-argument
    		// constructor. Any failure, including a missing class, means the package has no
    		// shortcuts.
    		Class<?> shortcutProviderClass = Class.forName(packageName + "." + SHORTCUT_PROVIDER_CLASS_NAME, 
    				true, Thread.currentThread().getContextClassLoader());
			
    		ShortcutProvider shortcutProvider = (ShortcutProvider )shortcutProviderClass.getConstructor().newInstance();
    				
    		return shortcutProvider.getShortcuts();
		} catch (Exception e) {
			return null;
		}
    }

    /**
     * Because this is public and void, a plain "help" argument invokes it during configure.
     */
    public void help() {}

    /*
     * Private methods
     */

    private static String canonicalizeShortcuts(String packageName, String commandName) {
    	try {
    		Map<String, String> shortcutMap = getShortcutMapFor(packageName);
    		
    		if (shortcutMap == null) {
    			return null;
    		}
    		
    		/* If shortcut not found, return */
    		String canonical = getCommandName(shortcutMap.get(commandName));
    		
    		if (canonical == null) {
    			return null;
    		}
    		
    		return canonical;
		} catch (Exception e) {
			return null;
		}
    }
    
    private Object [] convertArgs(Type[] argTypes, List<String> argList, String commandName, String optionName) throws BaseException {
    	// A single List, Set or Map parameter takes all of the option's values. These checks run
    	// before the plain count match.
    	if (isListArg(argTypes)) {
    		List<Object> l = new ArrayList<Object>();
    		
    		for (int i = 0; i < argList.size(); i++) {
    			l.add(convertArg((Class<?> )((ParameterizedType )argTypes[0]).getActualTypeArguments()[0],
    					argList.get(i), 
    					i,
    					commandName, 
    					optionName));
    		}
    		
    		return new Object[] { l };
    	} else if (isSetArg(argTypes)) {
    		Set<Object> set = new HashSet<Object>();
    		
    		for (int i = 0; i < argList.size(); i++) {
    			set.add(convertArg((Class<?> )((ParameterizedType )argTypes[0]).getActualTypeArguments()[0],
    					argList.get(i), 
    					i,
    					commandName, 
    					optionName));
    		}
    		
    		return new Object[] { set };
    	} else if (isMapArg(argTypes)) {
    		Map<Object, Object> map = new HashMap<Object, Object>();
    		
    		for (int i = 0; i < argList.size(); i++) {
    			String s = argList.get(i);
    			// The split is at the first '=', so "a=b=c" gives key "a" and value "b=c"; with no
    			// '=' the value is "".
    			int idx = s.indexOf('=');
    			String key;
    			String value;
    			
    			if (idx == -1) {
    				key = s;
    				value = "";
    			} else {
        			key = s.substring(0, idx);
        			value = s.substring(idx + 1);
    			}
    			
    			// On duplicate keys the later value wins. Duplicate values in the Set branch
    			// collapse in the same way.
    			map.put(
    					convertArg((Class<?> )((ParameterizedType )argTypes[0]).getActualTypeArguments()[0],
								key,
								i,
								commandName, 
								optionName),
						convertArg((Class<?> )((ParameterizedType )argTypes[0]).getActualTypeArguments()[1],
								value,
								i,
								commandName, 
								optionName));
    		}
    		
    		return new Object[] { map };
    	} else if (argTypes.length == argList.size()) {
    		Object [] args = new Object[argList.size()];
    		
    		for (int i = 0; i < argList.size(); i++) {
    			// Generic parameters are supported only through the single List, Set or Map form.
    			if (! (argTypes[i] instanceof Class)) {
    				throw new BaseException(CmdutilMessageBundle.COMMAND_INVALID_OPTION_ARG_SPEC, 
    						new Object [] { optionName, i + 1, argTypes[i] });
    			}
    			
    			args[i] = convertArg((Class<?> )argTypes[i], argList.get(i), i, commandName, optionName);
    		}
    		
    		return args;    		
    	}
    	
    	throw new BaseException(CmdutilMessageBundle.COMMAND_ARG_COUNT_MISMATCH, 
    			new Object [] { optionName, argTypes.length, argList.size(), commandName });
    }

    private boolean isListArg(Type[] argTypes) {
    	if (argTypes.length == 1 && argTypes[0] instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType )argTypes[0];
			
			if (pt.getRawType() instanceof Class) {
				if (List.class.isAssignableFrom((Class<?> )pt.getRawType()) && 
						pt.getActualTypeArguments()[0] instanceof Class) {
					return true;
				}
			}
		}
		
		return false;
	}
    
    private boolean isMapArg(Type[] argTypes) {
    	if (argTypes.length == 1 && argTypes[0] instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType )argTypes[0];
			
			if (pt.getRawType() instanceof Class) {
				if (Map.class.isAssignableFrom((Class<?> )pt.getRawType()) && 
						pt.getActualTypeArguments()[0] instanceof Class) {
					return true;
				}
			}
		}
		
		return false;
    }
    
    private boolean isSetArg(Type[] argTypes) {
    	if (argTypes.length == 1 && argTypes[0] instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType )argTypes[0];
			
			if (pt.getRawType() instanceof Class) {
				if (Set.class.isAssignableFrom((Class<?> )pt.getRawType()) && 
						pt.getActualTypeArguments()[0] instanceof Class) {
					return true;
				}
			}
		}
		
		return false;
    }
    
    private Object convertArg(Class<?> argType, String arg, int argIndex, String commandName, String optionName) throws BaseException {
		try {
			/* Check for builtins */
			if (argType.equals(byte.class) || argType.equals(Byte.class)) {
				// Byte.decode also accepts "0x1F" and "017"; the other integer types parse decimal
				// only.
				return Byte.decode(arg);
			} else if (argType.equals(short.class) || argType.equals(Short.class)) {
				return Short.parseShort(arg);
			} else if (argType.equals(int.class) || argType.equals(Integer.class)) {
				return Integer.parseInt(arg);
			} else if (argType.equals(long.class) || argType.equals(Long.class)) {
				return Long.parseLong(arg);
			} else if (argType.equals(float.class) || argType.equals(Float.class)) {
				return Float.parseFloat(arg);
			} else if (argType.equals(double.class) || argType.equals(Double.class)) {
				return Double.parseDouble(arg);
			} else if (argType.equals(char.class) || argType.equals(Character.class)) {
				// A character parameter needs exactly one character; anything else is reported as
				// COMMAND_INVALID_OPTION_ARG.
				if (arg.length() != 1) {
					throw new Exception();
				}
				
				return arg.charAt(0);
			} else if (argType.equals(boolean.class) || argType.equals(Boolean.class)) {
				// Only "true" in any case gives true; every other string gives false, never an
				// error.
				return Boolean.valueOf(arg);
			} else if (argType.equals(File.class)) {
				return new File(arg);
			} else if (Enum.class.isAssignableFrom(argType)) {
				// The value must match the enum constant name exactly, including case.
				return Enum.valueOf((Class<? extends Enum> )argType, arg);
			}
			
			/* Look for String-based constructor */
			Constructor<?> ctor;
			try {
				// Any other type needs a public constructor taking a single String.
				ctor = argType.getConstructor(new Class [] { String.class });
			} catch (Exception e) {
				throw new BaseException(CmdutilMessageBundle.COMMAND_INVALID_OPTION_ARG_SPEC, 
						new Object [] { optionName, argIndex + 1, argType.getName(), commandName });
			}
			
			return ctor.newInstance(new Object [] { arg });
		} catch (BaseException e) {
			// Re-thrown as is, so the spec error is not re-wrapped as COMMAND_INVALID_OPTION_ARG.
			throw e;
		} catch (Exception e) {
			throw new BaseException(CmdutilMessageBundle.COMMAND_INVALID_OPTION_ARG, 
					new Object [] { arg, optionName, commandName });
		}
	}
    
	/**
	 * Inverse of the class naming rule: "a.b.FooCommand" gives "foo", and null input gives null.
	 */
	protected static String getCommandName(String className) {
		if (className == null) {
			return null;
		}
		
		int idx = className.lastIndexOf('.');
		
		if (idx != -1) {
			className = className.substring(idx + 1);
		}
		
		if (! className.endsWith(COMMAND_SUFFIX)) {
			return null;
		}
	
		return Character.toLowerCase(className.charAt(0)) + 
			className.substring(1, className.length() - COMMAND_SUFFIX.length());
	}

    private LogWrapper logger = null;
    private int exitCode = 0;
    private String [] packageNames;
	private static final String SHORTCUT_PROVIDER_CLASS_NAME = "CommandShortcutProvider";
}
