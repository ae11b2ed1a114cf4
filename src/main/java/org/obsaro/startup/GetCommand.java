/*
 * Prints configuration properties: every key with its value when no name is given, otherwise each
 * named property, or a notice that it is unknown.
 */
package org.obsaro.startup;

import org.obsaro.core.STConfiguration;

class GetCommand implements ObsaRo.Command
	{
	GetCommand(ObsaRo server) {this.server = server;}
	public void run(String args[])
		{
		//
		// Print out configuration options specified on command line...
		//
		STConfiguration config = server.getConfiguration();
		// args[0] is the command word itself, so fewer than two elements means no property names
		// were typed; a null value below counts as an unknown key.
		if (args.length < 2)
			{
			String keys[] = config.getSTPropertyKeys();
			for (int i = 0; i < keys.length; i++)
				{
				Object value = config.getSTProperty(keys[i]);
				server.out.println(keys[i] + "=" + value);
				}
			}
		else
			for (int i = 1; i < args.length; i++)
				{
				String key = args[i];
				String value = config.getSTProperty(key);
				if (value == null)
					server.out.println("'" + key + "' is not recognised");
				else
					server.out.println(key + "=" + value);
				}
		}
	public String description() {return "Get a configuration property";}
	public String help() {return "g[et] [<property name>]";}
	private final ObsaRo server;
	}
