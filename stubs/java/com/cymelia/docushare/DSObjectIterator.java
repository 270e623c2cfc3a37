// Stand-in for the document server's client API.
package com.cymelia.docushare;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import com.cymelia.docushare.monitor.DSService;
import com.cymelia.docushare.object.DSSubscription;

public class DSObjectIterator
{
	private final DSService service;
	private final Iterator<Map.Entry<String, Properties>> objects;

	DSObjectIterator(DSService service, Iterator<Map.Entry<String, Properties>> objects)
	{
		this.service = service;
		this.objects = objects;
	}

	public boolean hasNext()
	{
		return objects.hasNext();
	}

	public Object nextObject()
	{
		Map.Entry<String, Properties> object = objects.next();
		return new DSSubscription(service, object.getKey(), object.getValue());
	}
}
