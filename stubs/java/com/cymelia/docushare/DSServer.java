// Stand-in for the document server's client API.
package com.cymelia.docushare;

import com.cymelia.docushare.monitor.DSService;

public class DSServer
{
	private final DSService service;

	public DSServer(DSService service)
	{
		this.service = service;
	}

	public DSSession createSession(DSCredential credential)
	{
		return new DSAdminSession(service);
	}
}
