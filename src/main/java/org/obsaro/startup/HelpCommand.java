/*
 * Prints console help: the description and syntax of one command looked up by name in the server's
 * command map, or the syntax line of every command followed by general notes.
 */
package org.obsaro.startup;

import java.util.HashSet;
import java.util.Iterator;

class HelpCommand implements ObsaRo.Command
	{
	HelpCommand(ObsaRo server) {this.server = server;}
	public void run(String args[])
		{
		if (1 < args.length)
			{
			ObsaRo.Command c = (ObsaRo.Command)server.commands.get(args[1]);
			if (c == null)
				{
				server.out.println("unknown command '" + args[1] + "'");
				return;
				}
			server.out.println(c.description());
			server.out.println(c.help());
			return;
			}

		// Each command object is mapped under several aliases, so copying the values into a set
		// prints each command once; HashSet gives no fixed order.
		HashSet set = new HashSet(server.commands.values());
		Iterator i = set.iterator();
		while (i.hasNext())
			server.out.println(((ObsaRo.Command)i.next()).help());

		server.out.println();
		server.out.println("  <token>... is a comma separated list of <token>s");
		server.out.println("Type ? <command-name> for more about a command");
		server.out.println();
		return;
		}
	public String description() {return "Get help on a given command\n" +
		"If no command is specified the list a summary of all commands.";}
	public String help() {return "h[elp] [<command>]";}
	private final ObsaRo server;
	}
