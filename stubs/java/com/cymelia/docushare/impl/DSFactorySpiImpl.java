// Stand-in for the document server's client API: connects to the server at an RMI address.
package com.cymelia.docushare.impl;

import java.rmi.Naming;

import com.cymelia.docushare.DSServer;
import com.cymelia.docushare.monitor.DSService;

public class DSFactorySpiImpl
{
	public DSServer createServer(String rmiName) throws Exception
	{
		return new DSServer((DSService) Naming.lookup(rmiName));
	}
}
