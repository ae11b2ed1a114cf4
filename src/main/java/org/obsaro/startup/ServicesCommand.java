/*
 * Prints details of registered services, all of them or those matching an LDAP filter: for each it
 * shows its class names, the bundle that registered it, the bundles with a non-zero use count, and
 * its properties.
 */
package org.obsaro.startup;

import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.obsaro.core.STServiceReference;

class ServicesCommand implements ObsaRo.Command
	{
	ServicesCommand(ObsaRo server) {this.server = server;}
	public void run (String args[])
		{
		ServiceReference serviceRefs[];
		// Only args[1] is used as the filter, with a null class name, and the console splits input
		// on spaces and tabs, so a filter must be a single token such as "(objectClass=*)".
		if (args.length < 2)
			serviceRefs = server.getRegisteredServices();
		else
			try
				{serviceRefs = server.getServiceReferences(null, args[1]);}
			catch (InvalidSyntaxException x)
				{
				server.out.println("Not a valid filter");
				return;
				}

		for (int i = 0; i < serviceRefs.length; i++)
			{
			if (i > 0)
				server.out.println("---------------------------");
			// The cast gives access to getUseCount by bundle id, which the standard
			// ServiceReference does not offer.
			STServiceReference ref = (STServiceReference)serviceRefs[i];

			String classes[] = ref.getClasses();
			if (classes.length == 1)
				server.out.println("Service Class:" + classes[0]);
			else
				{
				server.out.println("Service Classes:");
				for (int j = 0; j < classes.length; j++)
				server.out.println("  " + classes[j]);
				}
			Bundle registeredBy = ref.getBundle();
			server.out.println("Registered By Bundle " + registeredBy.getBundleId() +
				"|" + registeredBy.getLocation());

			Bundle[] bundles = server.getBundles();
			// The flag makes the table header print only before the first bundle with a positive
			// count and selects the fallback message when none has one.
			boolean usesOtherBundles = false;
			for (int j = 0; j < bundles.length; j++)
				{
				Bundle b = bundles[j];
				long useCount = ref.getUseCount(b.getBundleId());
				if (0 < useCount)
					{
					if (!usesOtherBundles)
						{
						server.out.println();
						server.out.println("Use Count | Bundle Id | Bundle Location");
						}
					usesOtherBundles = true;
					// Both columns are right-aligned to nine characters by padding and cutting, so
					// a count of 2 prints as eight spaces then 2.
					String id = "         " + b.getBundleId();
					id = id.substring(id.length() - 9);
					String sUseCount = "         " + useCount;
					sUseCount = sUseCount.substring(sUseCount.length() - 9);
					server.out.println(sUseCount + " | " + id + " | " + b.getLocation());
					}
				}
			if (!usesOtherBundles)
				server.out.println("This service is not using any other bundles.");

			String properties[] = ref.getPropertyKeys();
			server.out.println("Properties:");
			for (int j = 0; j < properties.length; j++)
				{
				String key = properties[j];
				Object value = ref.getProperty(key);
				// Array values, such as an objectClass list, print comma-joined, so {"a","b"}
				// shows as a,b; anything else uses toString.
				if (value instanceof Object[])
					{
					Object o[] = (Object[])value;
					server.out.print("  " + key + "=");
					for (int k = 0; k < o.length; k++)
						{
						if (k > 0)
							server.out.print(",");
						server.out.print(o[k]);
						}
					server.out.println();
					}
				else
					server.out.println("  " + key + "=" + value.toString());
				}
			}
		}
	public String description() {return "List all available services that match a given LDAP search filter.\n" +
		"If no filter is specified then all available services are listed.";}
	public String help() {return "ser[vices] [<filter>]";}
	private final ObsaRo server;
	}
