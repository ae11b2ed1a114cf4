package org.obsaro.startup;

import org.obsaro.core.STBundle;

class UpdateCommand implements ObsaRo.Command
	{
	UpdateCommand(ObsaRo server) {this.server = server;}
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
				// The bundle is always resolved from args[1], even though messages use args[i], so
				// every iteration acts on the same bundle.
				long bundleId = Long.parseLong(args[1]);
				bundle = server.getBundle(bundleId);
				}
			catch (NumberFormatException x)
				{
				bundle = server.getBundle(args[1]);
				if (bundle == null)
					{
					server.out.println("Unrecognized bundle location '" + args[i] + "'");
					continue;
					}
				}

			// An error updating one bundle is printed, and later iterations still run.
			try
				{
				server.updateBundle(bundle.getBundleId());
				server.out.println("Bundle " + args[i] + " successfully updated");
				}
			catch (Exception x)
				{
				server.out.println("Error updating bundle '" + args[i] + "'");
				x.printStackTrace(server.out);
				}
			}
		}
	public String description() {return "Update a bundle given the bundle's original URL or the bundle's id.";}
	public String help() {return "up[date] <bundle-id> [<bundle-url]";}
	private final ObsaRo server;
	}
