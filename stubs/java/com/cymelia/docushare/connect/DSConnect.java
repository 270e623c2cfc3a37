// Stand-in for the document server's client API: looks a service up in the RMI registry.
package com.cymelia.docushare.connect;

import java.rmi.Naming;
import java.rmi.Remote;
import java.util.Properties;

import com.cymelia.docushare.config.ConfigLocatorFactory;

public class DSConnect
{
	public static Remote connect(String name, int index) throws Exception
	{
		return Naming.lookup(ConfigLocatorFactory.createServiceLocator(new Properties()).getAddress(name, index));
	}
}
