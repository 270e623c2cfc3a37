// Stand-in for the document server's client API: a log4j 1.2 logger.
package com.cymelia.docushare.impl.util;

import org.apache.log4j.Logger;

public class DSLogger extends Logger
{
	protected DSLogger(String name)
	{
		super(name);
	}

	public static Logger getInstance(Class clazz)
	{
		return Logger.getLogger(clazz.getName(), DSLogger::new);
	}
}
