// Stand-in for the document server's client API: reads <install>/config/Monitor.xml.
package com.cymelia.docushare.monitor.impl;

import java.io.FileInputStream;
import java.io.InputStream;

import org.jdom.Document;

import com.cymelia.docushare.util.JDOMUtil;

public class MonitorConfig
{
	private final Document config;

	private MonitorConfig(Document config)
	{
		this.config = config;
	}

	public static MonitorConfig getConfig(String path) throws Exception
	{
		try (InputStream in = new FileInputStream(path))
		{
			return new MonitorConfig(JDOMUtil.jdomParse(in));
		}
	}

	public String getRMIPortNumber()
	{
		return JDOMUtil.selectElements(config, "//RMIPortNumber").get(0).getTextTrim();
	}
}
