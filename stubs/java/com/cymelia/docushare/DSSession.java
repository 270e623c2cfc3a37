// Stand-in for the document server's client API.
package com.cymelia.docushare;

import java.io.IOException;

import com.cymelia.docushare.monitor.DSService;

public class DSSession
{
	private final DSService service;

	DSSession(DSService service)
	{
		this.service = service;
	}

	public DSObjectIterator instances(String className, DSSelectSet properties) throws DSException
	{
		try
		{
			return new DSObjectIterator(service, service.instances(className, properties).entrySet().iterator());
		}
		catch (IOException e)
		{
			throw new DSException(e);
		}
	}
}
