/*
 * Sets one configuration property from a single argument of the form name=value.
 */
package org.obsaro.startup;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

class SetCommand implements ObsaRo.Command
	{
	SetCommand(ObsaRo server) {this.server = server;}
	public void run(String args[])
		{
		if (args.length < 2)
			{
			server.out.println(help());
			return;
			}

		// Splitting on "=" drops empty tokens and ignores any after the second: "port=80" sets
		// port to 80, "a=b=c" sets a to b, and "port=" yields one token and prints the help.
		StringTokenizer tokens = new StringTokenizer(args[1], "=");
			List l = new ArrayList();
		while (tokens.hasMoreTokens())
			l.add(tokens.nextToken());
		if (l.size() < 2)
			{
			server.out.println(help());
			return;
			}
		args = new String[l.size()];
		l.toArray(args);

		server.getConfiguration().setSTProperty(args[0], args[1]);
		}
	public String description() {return "Set a configuration property";}
	public String help() {return "s[et] <property-name>=<property-value>";}
	private final ObsaRo server;
	}
