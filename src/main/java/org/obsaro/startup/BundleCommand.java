/*
 * Prints the installed bundles as a table of id, state name and location, using the server's
 * statusText map to turn each numeric state into a word; with no bundles it prints a hint instead.
 */
package org.obsaro.startup;

import org.obsaro.core.STBundle;

class BundleCommand implements ObsaRo.Command
	{
	BundleCommand(ObsaRo server) {this.server = server;}
	public void run (String args[])
		{
		STBundle bundles[] = server.getBundles();
		if (bundles.length <= 0)
			{
			server.out.println("No bundles are installed");
			server.out.println("Type ? for a list of available commands");
			return;
			}
		server.out.println("  Id |      Status | Location");
		for (int i = 0; i < bundles.length; i++)
			{
			STBundle bundle = bundles[i];
			// Pads by prefixing spaces and keeping the last four characters, so id 7 becomes "
			// 7" and an id longer than four digits keeps only its last four.
			String id = "    " + bundle.getBundleId();
			id = id.substring(id.length() - 4);
			String status = "           " +
				server.statusText.get(new Integer(bundle.getState()));
			status = status.substring(status.length() - 11);
			server.out.println(id + " | " + status + " | " + bundle.getLocation());
			}
		}
	public String description() {return "List all installed bundles";}
	public String help() {return "b[undles]";}
	private final ObsaRo server;
	}
