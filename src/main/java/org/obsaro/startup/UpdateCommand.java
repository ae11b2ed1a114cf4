/*
 * Updates each bundle given by id or location; it resolves every argument the same way as the
 * start, stop and uninstall commands, then calls the server's updateBundle with that bundle's id.
 */
package org.obsaro.startup;

import org.obsaro.core.STBundle;

class UpdateCommand implements ObsaRo.Command
	{
	UpdateCommand(ObsaRo server) {this.server = server;}
	public void run (String args[])
		{
		// Without at least one argument after the command word, only the syntax line is printed.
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
				// Each argument is resolved in turn, a number as a bundle id and anything else as a
				// location.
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

			// Errors from updateBundle are caught per argument and printed with their trace, so
			// the remaining arguments are still processed.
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
