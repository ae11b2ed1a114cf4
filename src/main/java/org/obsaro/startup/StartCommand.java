/*
 * Starts each bundle named on the line, by numeric id or by installation location, reporting
 * success or the error for each one and going on to the next.
 */
package org.obsaro.startup;

import org.obsaro.core.STBundle;

class StartCommand implements ObsaRo.Command
	{
	StartCommand(ObsaRo server) {this.server = server;}
	public void run (String args[])
		{
		if (args.length < 2)
			{
			server.out.println(help());
			return;
			}

		for (int i = 1; i < args.length; i++)
			{
			STBundle bundle;
			try
				{
				// An argument that parses as a long is treated as an id, such as "12"; otherwise
				// the NumberFormatException sends it to the location lookup, such as
				// "file:/x.jar".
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
				server.startBundle(bundle.getBundleId());
				server.out.println("Bundle " + args[i] + " successfully started");
				}
			catch (Exception x)
				{
				server.out.println("Error starting bundle '" + args[i] + "'");
				x.printStackTrace(server.out);
				}
			}
		}
	public String description() {return "Start a bundle given the bundle's original URL or the bundle's id.";}
	public String help() {return "sta[rt] <bundle-url|bundle-id>...";}
	private final ObsaRo server;
	}
