/*
 * Stops each bundle named on the line, looked up by id when the argument is a number and by
 * location otherwise; one bundle's failure is printed with its trace and does not stop the rest.
 */
package org.obsaro.startup;

import org.obsaro.core.STBundle;

class StopCommand implements ObsaRo.Command
	{
	StopCommand(ObsaRo server) {this.server = server;}
	public void run (String args[])
		{
		if (args.length < 2)
			{
			server.out.println(help());
			return;
			}

		// For "stop 4 file:/a.jar" the loop stops bundle 4, then resolves the location string,
		// skipping it with a message if no bundle has that location.
		for (int i = 1; i < args.length; i++)
			{
			STBundle bundle;
			try
				{
				long bundleId = Long.parseLong(args[i]);
				bundle = server.getBundle(bundleId);
				}
			catch (NumberFormatException x)
				{
				bundle = server.getBundle(args[i]);
				if (bundle == null)
					{
					server.out.println("Unrecognized bundle location '" + args[i] + "'");
					continue;
					}
				}

			try
				{
				server.stopBundle(bundle.getBundleId());
				server.out.println("Bundle " + args[i] + " successfully stopped");
				}
			catch (Exception x)
				{
				server.out.println("Error stopping bundle '" + args[i] + "'");
				x.printStackTrace(server.out);
				}
			}
		}
	public String description() {return "Stop a bundle given the bundle's original URL or the bundle's id.";}
	public String help() {return "sto[p] <bundle-url|bundle-id>...";}
	private final ObsaRo server;
	}
