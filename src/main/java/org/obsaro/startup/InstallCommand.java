/*
 * Installs the bundle at the location given as the first argument and reports success; a
 * BundleException from the server goes up to the console loop, which prints it as an internal
 * error.
 */
package org.obsaro.startup;

import org.osgi.framework.BundleException;

class InstallCommand implements ObsaRo.Command
	{
	InstallCommand(ObsaRo server) {this.server = server;}
	public void run (String args[]) throws BundleException
		{
		if (args.length < 2)
			{
			server.out.println(help());
			return;
			}
		server.installBundle(args[1]);
		server.out.println("'" + args[1] + "' successfully installed");
		}
	public String description() {return "Install a bundle.";}
	public String help() {return "i[nstall] <bundle-url>..." +
		"\n   example: install file:///c:/jes-2_0-ea1/bundles/log.jar";}
	private final ObsaRo server;
	}
