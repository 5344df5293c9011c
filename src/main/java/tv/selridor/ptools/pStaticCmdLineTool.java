package tv.selridor.ptools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.selridor.ptools.runtime.pAbstractUsageArg;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Parses a program's command line against the options registered in its usage args, and prints
 * the usage text.
 * <p>
 * Options start with '-'. A switch is given as -name, -name:on or -name:off; any other option
 * takes the next token as its value, whatever it starts with, and a list option may be repeated.
 * -help or -? prints the usage and ends the program. A wrong option or value prints the usage and
 * the error to System.err, and parseArgs throws, so the program does not go on.
 */
public class pStaticCmdLineTool
{
	public static final String TRACE_PREFIX = "CmdLineTool";
	
	private final pUsageArgs m_data_usage_args = new pUsageArgs();
	
	private volatile String m_data_script_path;
	
	
public pStaticCmdLineTool()
{
	super();
}

/**
 * Works out how the program was started, for the usage banner: "java -jar file.jar" or
 * "java main.class.Name", from the command the launcher reports. Calling it again gives the same
 * result.
 */
public void setAutoScriptPath()
{
	String i_command = System.getProperty("sun.java.command");
	String i_path = "java";
	
	if (i_command != null && !i_command.trim().isEmpty()) {
		// The first word is the main class or the jar; the program's arguments follow it.
		String i_main = i_command.trim().split("\\s+")[0];
		
		i_path = i_main.endsWith(".jar") ? "java -jar " + i_main : "java " + i_main;
	}
	
	m_data_script_path = i_path;
}

public pUsageArgs getUsageArgs()
{
	return m_data_usage_args;
}

/**
 * Parses the arguments into the registered options.
 *
 * @param p_ignore_unknown when true, unknown options and arguments that are not options are
 * skipped with a warning; when false they are errors.
 * @throws IllegalArgumentException after printing the usage, on an unknown option, a missing value
 * or an invalid value.
 */
public void parseArgs(String[] p_args, boolean p_ignore_unknown) throws Exception
{
	if (p_args == null) {
		return;
	}
	
	for (int i = 0; i < p_args.length; i++) {
		String i_token = p_args[i];
		
		if (i_token == null || i_token.length() < 2 || i_token.charAt(0) != '-') {
			if (p_ignore_unknown) {
				warnIgnored(i_token);
				continue;
			}
			
			throw fail("Unexpected argument: " + i_token);
		}
		
		if (i_token.equals("-help") || i_token.equals("-?")) {
			printUsage(System.out);
			System.exit(0);
		}
		
		String i_name = i_token.substring(1);
		String i_suffix = null;
		pAbstractUsageArg i_arg = m_data_usage_args.get(i_name);
		
		// Only a switch may carry its value after a colon, as in -ssl:off.
		int i_colon = i_name.indexOf(':');
		
		if (i_arg == null && i_colon > 0) {
			i_arg = m_data_usage_args.get(i_name.substring(0, i_colon));
			
			if (i_arg != null && i_arg.takesValue()) {
				i_arg = null;
			}
			
			else {
				i_suffix = i_name.substring(i_colon + 1);
			}
		}
		
		if (i_arg == null) {
			if (p_ignore_unknown) {
				warnIgnored(i_token);
				continue;
			}
			
			throw fail("Unknown option: " + i_token);
		}
		
		String i_value = i_suffix;
		
		if (i_arg.takesValue()) {
			if (i + 1 >= p_args.length) {
				throw fail("Missing value for option " + i_arg);
			}
			
			i_value = p_args[++i];
		}
		
		try {
			i_arg.parse(i_value);
		} catch (IllegalArgumentException ex) {
			throw fail("Invalid value for option " + i_arg + ": " + ex.getMessage());
		}
	}
}

/**
 * Prints the usage and the error to System.err, and returns the exception to throw.
 */
private IllegalArgumentException fail(String p_message)
{
	printUsage(System.err);
	
	System.err.println();
	System.err.println("Error: " + p_message);
	System.err.flush();
	
	return new IllegalArgumentException(p_message);
}

private static void warnIgnored(String p_token)
{
	if (pStaticTraceImpl.isWarningEnabled()) {
		pStaticTraceImpl.warn(TRACE_PREFIX, "Ignoring argument: ", p_token);
	}
}

/**
 * Prints the banner, then each group title and its options in the order they were registered,
 * each option as its synopsis followed by its description.
 */
private void printUsage(PrintStream p_out)
{
	String i_path = m_data_script_path;
	StringBuilder i_text = new StringBuilder();
	
	i_text.append("Usage: ").append(i_path != null ? i_path : "java").append(" [options]\n\n");
	i_text.append("\t[-help|-?]\n\t\tPrints this help.\n");
	
	for (Map.Entry<String, ArrayList<pAbstractUsageArg>> i_group : m_data_usage_args.getGroups().entrySet()) {
		i_text.append('\n').append(i_group.getKey()).append(":\n");
		
		for (pAbstractUsageArg i_arg : i_group.getValue()) {
			i_text.append('\t').append(i_arg.getUsage()).append('\n');
			
			if (i_arg.getDescription() != null) {
				i_text.append("\t\t").append(i_arg.getDescription()).append('\n');
			}
		}
	}
	
	p_out.print(i_text);
	p_out.flush();
}


/**
 * The registered options, by group title. Groups and the options within them keep the order in
 * which they were added.
 */
public static final class pUsageArgs
{
	private final LinkedHashMap<String, ArrayList<pAbstractUsageArg>> m_data_groups = new LinkedHashMap<String, ArrayList<pAbstractUsageArg>>();
	
	private final HashMap<String, pAbstractUsageArg> m_data_args = new HashMap<String, pAbstractUsageArg>();
	
	
private pUsageArgs()
{
	super();
}

/**
 * Registers an option under a group title. An option name is registered once: adding the same
 * option again does nothing, and another option with a name already in use is ignored with a
 * warning.
 */
public synchronized void add(String p_group, pAbstractUsageArg p_arg)
{
	pAbstractUsageArg i_known = m_data_args.get(p_arg.getName());
	
	if (i_known != null) {
		if (i_known != p_arg && pStaticTraceImpl.isWarningEnabled()) {
			pStaticTraceImpl.warn(TRACE_PREFIX, "Option already registered, ignoring the new one: ", p_arg);
		}
		
		return;
	}
	
	m_data_args.put(p_arg.getName(), p_arg);
	m_data_groups.computeIfAbsent(p_group, k -> new ArrayList<pAbstractUsageArg>()).add(p_arg);
}

private synchronized pAbstractUsageArg get(String p_name)
{
	return m_data_args.get(p_name);
}

/**
 * Returns a copy, so the caller can iterate while options are added.
 */
private synchronized LinkedHashMap<String, ArrayList<pAbstractUsageArg>> getGroups()
{
	LinkedHashMap<String, ArrayList<pAbstractUsageArg>> i_groups = new LinkedHashMap<String, ArrayList<pAbstractUsageArg>>();
	
	for (Map.Entry<String, ArrayList<pAbstractUsageArg>> i_group : m_data_groups.entrySet()) {
		i_groups.put(i_group.getKey(), new ArrayList<pAbstractUsageArg>(i_group.getValue()));
	}
	
	return i_groups;
}

}

}
