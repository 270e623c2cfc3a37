// Stand-in for the document server's client API: the server's remote service, answered by
// StandInServer. Objects travel as their properties, keyed by handle.
package com.cymelia.docushare.monitor;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.cymelia.docushare.DSCredential;

public interface DSService extends Remote
{
	DSCredential getCredential(String key) throws RemoteException;

	// The selected properties of each object of the class, by handle.
	Map<String, Properties> instances(String className, Set<String> propertyNames) throws IOException;

	// Merges the given properties into the stored object.
	void save(String handle, Properties properties) throws IOException;
}
