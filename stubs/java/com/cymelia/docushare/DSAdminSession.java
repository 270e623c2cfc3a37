// Stand-in for the document server's client API.
package com.cymelia.docushare;

import com.cymelia.docushare.monitor.DSService;

public class DSAdminSession extends DSSession
{
	DSAdminSession(DSService service)
	{
		super(service);
	}
}
