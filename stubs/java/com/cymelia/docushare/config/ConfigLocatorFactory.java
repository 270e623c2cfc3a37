// Stand-in for the document server's client API.
package com.cymelia.docushare.config;

import java.util.Properties;

public class ConfigLocatorFactory
{
	public static final String RMI_PORT = "com.cymelia.docushare.rmi.port";

	// The port is taken from the given properties, else from the system property, else 1099.
	public static ServiceLocator createServiceLocator(Properties props)
	{
		return new ServiceLocator(props.getProperty(RMI_PORT, System.getProperty(RMI_PORT, "1099")));
	}
}
