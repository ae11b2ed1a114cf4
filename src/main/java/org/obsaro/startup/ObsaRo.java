/*
 * Runs an interactive text console over the BundleManager: main reads the options, loads an XML
 * configuration into an STConfiguration, builds the server and enters run. run reads lines from
 * standard input, splits them on spaces and tabs and dispatches them through the commands map to
 * Command objects. Each command holds a reference back to this server and uses its shared out
 * stream, statusText map and commands map. The loop ends on end of input, on a read error, or once
 * halt has set m_halted, and then shuts the manager down.
 */
package org.obsaro.startup;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.service.log.LogService;
import org.obsaro.core.BundleManager;
import org.obsaro.core.STConfiguration;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

//
// Interactive console of service tango commands
//
public class ObsaRo extends BundleManager implements Runnable
{
	public final static String SERVER_NAME = "ObsaRo";
	public final static String SERVER_VERSION = "v1.0";
	public final static String SERVER_URL = "http://www.project.example";
	public final static String SERVER_INFO =
		SERVER_NAME + " " + SERVER_VERSION + ", " + SERVER_URL;
	public final static String COPYRIGHT =
		SERVER_NAME + " " + SERVER_VERSION + "\n" +
		"Copyright (C) 2000 by jane roe\n" +
		"All Rights Reserved\n";

	public final static String OPTION_PROPERTIES = "-config";
	public final static String OPTION_HELP = "-?";
	public final static String DEFAULT_PROPERTIES_FILE = "obsaro.xml";

	protected STConfiguration m_properties;

	/**
	**	Starts the ObsaRo server.
	*/
	public static void main(String args[]) throws Exception
		{
		try
			{
			//
			// Process command line options...
			//
			String propertiesFile = DEFAULT_PROPERTIES_FILE;
			// Option names match ignoring case; "-config" consumes the next argument as the file
			// path, so "-config my.xml" loads my.xml instead of obsaro.xml.
			for (int i = 0; i < args.length; i++)
				{
				if (args[i].equalsIgnoreCase(OPTION_PROPERTIES))
					{
					if (i + 1 >= args.length)
						throw new Exception("Missing value for " +
							OPTION_PROPERTIES + " option");
					propertiesFile = args[++i];
					}

				if (args[i].equalsIgnoreCase(OPTION_HELP))
					{
					usage(System.out);
					System.exit(0);
					}
				}

			//
			// Launch the Server!
			//
			try
				{
				// The catch order matters: FileNotFoundException is a subclass of IOException and
				// must come first to get its own message; a SAXParseException is rethrown as an
				// IOException naming the file.
				m_instance = new ObsaRo(new File(propertiesFile));
				}
			catch (FileNotFoundException x)
				{
				throw new FileNotFoundException(
					"Could not find the server's configuration file '" +
					propertiesFile + "'.");
				}
			catch (IOException x)
				{
				throw new IOException(
					"Error reading the server's configuration file '" +
					propertiesFile + "';\n" + x);
				}
			catch (SAXParseException x)
				{
				throw new IOException(
					"The configuration file '" +
					propertiesFile + "' is not a valid XML file;\n" + x);
				}
			m_instance.run();
			}
		catch (Exception x)
			{
			// Any failure, including a BundleException or another SAXException from construction,
			// prints its trace, then the usage to standard error, and exits with status 1.
			x.printStackTrace();
			usage();
			System.exit(1);
			}
		}

	private static void usage()
		{
		usage(System.err);
		}

	// 	Prints out the usage for this class
	// 	@param out PrintStream	Where to send the usage to.
	private static void usage(PrintStream out)
		{
		out.println(SERVER_NAME);
		out.println("USAGE:");
		out.println("java com.obsaro.startup.ObsaRo [options]");
		out.println("where [options] may include the following:");
		out.println("-?  Prints this usage message.");
		out.println("-properties <properties>  The URL of a file that contains servlet properties.");
		out.println("If not specified then \"" + DEFAULT_PROPERTIES_FILE +
			"\" is used");
		out.flush();
		}

	File m_propertiesFile = null;
	long m_propertiesLastModified = 0;
	boolean m_halted = false;										// loop stopper

	/**
	**	@param properties STConfiguration		A set of properties used to configure the framework
	*/
	private ObsaRo(STConfiguration properties) throws BundleException
		{
		// Field initializers such as getCommand, setCommand, statusText, in and out run right
		// after this super call and before the body, so they are already set when used below.
		super(properties);
		statusText.put(new Integer(Bundle.ACTIVE), "ACTIVE");
		statusText.put(new Integer(Bundle.INSTALLED), "INSTALLED");
		statusText.put(new Integer(Bundle.RESOLVED), "RESOLVED");
		statusText.put(new Integer(Bundle.STARTING), "STARTING");
		statusText.put(new Integer(Bundle.STOPPING), "STOPPING");
		statusText.put(new Integer(Bundle.UNINSTALLED), "UNINSTALLED");
		bundleCommand = new BundleCommand(this);
		servicesCommand = new ServicesCommand(this);
		installCommand = new InstallCommand(this);
		startCommand = new StartCommand(this);
		stopCommand = new StopCommand(this);
		uninstallCommand = new UninstallCommand(this);
		updateCommand = new UpdateCommand(this);
		shutdownCommand = new ShutdownCommand(this);
		helpCommand = new HelpCommand(this);
		// Full names and short aliases share one instance per command; lookups are exact and
		// case-sensitive, so "B" does not find the bundle command.
		commands = new HashMap();
		commands.put("get", getCommand);
		commands.put("g", getCommand);
		commands.put("set", setCommand);
		commands.put("s", setCommand);
		commands.put("bundle", bundleCommand);
		commands.put("b", bundleCommand);
		commands.put("services", servicesCommand);
		commands.put("ser", servicesCommand);
		commands.put("install", installCommand);
		commands.put("i", installCommand);
		commands.put("start", startCommand);
		commands.put("sta", startCommand);
		commands.put("stop", stopCommand);
		commands.put("sto", stopCommand);
		commands.put("uninstall", uninstallCommand);
		commands.put("un", uninstallCommand);
		commands.put("update", updateCommand);
		commands.put("up", updateCommand);
		commands.put("shutdown", shutdownCommand);
		commands.put("sh", shutdownCommand);
		commands.put("help", helpCommand);
		commands.put("h", helpCommand);
		commands.put("?", helpCommand);
		m_properties = properties;
		// m_propertiesFile is still null here, because the File constructor sets it only after
		// this constructor returns, so init(false) just starts the manager.
		init(false);
		}

	public ObsaRo(File propertiesFile) throws
		SAXException, BundleException, IOException,
		FileNotFoundException
		{
		this(loadPropertiesFile(propertiesFile));
		m_propertiesFile = propertiesFile;
		}

	public synchronized void startUp() throws BundleException
		{
		// Because force is true, init starts the manager again and reloads the configuration from
		// m_propertiesFile when one is set, before the console loop begins.
		init(true);
		run();
		}

	public synchronized void shutDown()
		{
		super.shutDown();
		// Setting m_halted ends the console loop once the current command returns, which is how
		// the shutdown command stops run.
		halt();
		}

	synchronized void halt()
		{
		m_halted = true;
		}

	/**
		Starts the BundleManager and, when a properties file is known,
		records its last modified time and loads the configuration
		from it if needed.
		@param force Whether to reload the properties file even if a
			configuration is already present.
	*/
	private synchronized void init(boolean force)
		throws BundleException
		{
		super.startUp();

		if (m_propertiesFile == null)
			return;

		// The modification time is recorded whenever a file is known, even when no reload follows.
		m_propertiesLastModified = m_propertiesFile.lastModified();
		if (!force && m_properties != null)
			return;

		// A reload failure is logged, not thrown: if loading fails m_properties keeps its old
		// value, but if the inherited init fails the new value is already stored.
		try
			{
			m_properties = loadPropertiesFile(m_propertiesFile);
			init(m_properties);
			}
		catch (Throwable t)
			{
			getLogService().log(LogService.LOG_ERROR,
				"Could not reload properties file " + m_propertiesFile, t);
			}
		}

	protected static STConfiguration loadPropertiesFile(File propertiesFile)
		throws SAXException, IOException,
		FileNotFoundException
		{
		InputStream propertiesInput = new FileInputStream(propertiesFile);
		try
			{
			// Closing the buffered wrapper in finally also closes the file stream, whether parsing
			// succeeds or throws; if the file cannot be opened the constructor above throws before
			// the try.
			propertiesInput = new BufferedInputStream(propertiesInput);
			return new STConfiguration(propertiesInput);
			}
		finally
			{
			try {propertiesInput.close();} catch (IOException x) {}
			}
		}

	//----------------------------------------------------------------------------
	Command getCommand = new GetCommand(this);
	Command setCommand = new SetCommand(this);
	Map statusText = new HashMap();
	Command bundleCommand;
	Command servicesCommand;
	Command installCommand;
	Command startCommand;
	Command stopCommand;
	Command uninstallCommand;
	Command updateCommand;
	Command shutdownCommand;
	Command helpCommand;
	Map commands;

	//
	// Main loop
	//
	public void run()
		{
		out.println(COPYRIGHT);
		try
			{
			// Lists the bundles once at startup by calling the bundle command directly with a
			// one-element argument array.
			bundleCommand.run(new String[]{"b"});
			out.println();
			while (!m_halted)
				{
				out.print(SERVER_NAME + "> ");
				String input = in.readLine();
				// The end of the input ends the session like the shutdown command.
				if (input == null)
					break;
				// Tokens are split on spaces and tabs with args[0] as the command word, so "start
				// 3 4" gives {"start","3","4"}; a blank line gives no tokens and is skipped.
				StringTokenizer it = new StringTokenizer(input, " \t");
				List l = new ArrayList();
				while (it.hasMoreTokens())
					l.add(it.nextToken());
				if (l.size() <= 0)
					continue;
				String args[] = new String[l.size()];
				l.toArray(args);
				Command c = (Command)commands.get(args[0]);
				if (c == null)
					{
					out.println("Invalid command:" + args[0]);
					continue;
					}
				// A failing command prints its trace and the loop goes on; only errors outside a
				// command, such as a failed read, end the loop.
				try
					{
					c.run(args);
					}
				catch (Exception x)
					{
					out.print("Internal Error: ");
					x.printStackTrace(out);
					}
				}
			}
		catch (Exception x)
			{
			x.printStackTrace(out);
			}
		// Reached on halt, end of input or a loop error alike, so the manager is shut down on
		// every way out of the loop.
		shutDown();
		}

	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	PrintStream out = System.out;

	/**
	 * Each console command implements this: run gets the whole token array with the command word
	 * at index 0, help gives the syntax line and description the longer text.
	 */
	interface Command
		{
		String help();
		String description();
		void run(String args[]) throws Exception;
		}

	private static ObsaRo m_instance;
	}
