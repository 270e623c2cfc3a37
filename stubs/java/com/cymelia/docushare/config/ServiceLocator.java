// Stand-in for the document server's client API: RMI addresses on this machine.
package com.cymelia.docushare.config;

public class ServiceLocator
{
	private final String port;

	ServiceLocator(String port)
	{
		this.port = port;
	}

	public String getAddress(String name, int index)
	{
		return "//localhost:" + port + "/" + name + index;
	}
}
