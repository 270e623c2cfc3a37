// Stand-in for the document server's client API: the monitor service, answered by StandInServer.
package com.cymelia.docushare.monitor;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MonitorServiceControl extends Remote
{
	void pingMonitor(String key) throws RemoteException;
}
