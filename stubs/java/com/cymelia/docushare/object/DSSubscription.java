// Stand-in for the document server's client API: a subscription, saved through the server.
package com.cymelia.docushare.object;

import java.io.IOException;
import java.util.Properties;

import com.cymelia.docushare.DSException;
import com.cymelia.docushare.monitor.DSService;

public class DSSubscription
{
	private final DSService service;
	private final String handle;
	private final Properties properties;

	public DSSubscription(DSService service, String handle, Properties properties)
	{
		this.service = service;
		this.handle = handle;
		this.properties = properties;
	}

	public Object get(String name)
	{
		return properties.getProperty(name);
	}

	public void set(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void save() throws DSException
	{
		try
		{
			service.save(handle, properties);
		}
		catch (IOException e)
		{
			throw new DSException(e);
		}
	}

	public Object getHandle()
	{
		return handle;
	}
}
