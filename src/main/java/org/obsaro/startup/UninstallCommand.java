/*
 * Uninstalls each bundle given as an id or a location, printing a success line or the error and
 * stack trace per argument, so "un 3 5" handles both even if 3 fails.
 */
package org.obsaro.startup;

import org.obsaro.core.STBundle;

class UninstallCommand implements ObsaRo.Command
	{
	UninstallCommand(ObsaRo server) {this.server = server;}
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
				// Long.parseLong decides the lookup: "5" or "-1" go to getBundle(long), while any
				// non-numeric text goes to getBundle(String), whose null result is reported and
				// skipped.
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
				server.uninstallBundle(bundle.getBundleId());
				server.out.println("Bundle " + args[i] + " successfully uninstalled");
				}
			catch (Exception x)
				{
				server.out.println("Error unistalling bundle '" + args[i] + "'");
				x.printStackTrace(server.out);
				}
			}
		}
	public String description() {return "Uninstall a bundle given the bundle's original URL or the bundle's id.";}
	public String help() {return "un[install] <bundle-url|bundle-id>...";}
	private final ObsaRo server;
	}
