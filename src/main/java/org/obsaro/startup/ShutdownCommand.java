/*
 * Shuts the server down; that call also sets the halt flag, so the console loop exits after this
 * command returns.
 */
package org.obsaro.startup;

class ShutdownCommand implements ObsaRo.Command
	{
	ShutdownCommand(ObsaRo server) {this.server = server;}
	public void run (String args[])
		{
		server.shutDown();
		}
	public String description() {return "Shutdown the gateway.";}
	public String help() {return "sh[utdown]";}
	private final ObsaRo server;
	}
