// Stand-in for the document server: answers the monitor ping and the server's service over RMI on
// localhost, keeping each object as <install>/data/<handle>.xml in Properties XML form. It runs
// until it is stopped.
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import com.cymelia.docushare.DSCredential;
import com.cymelia.docushare.config.ConfigLocatorFactory;
import com.cymelia.docushare.config.ServiceLocator;
import com.cymelia.docushare.monitor.DSService;
import com.cymelia.docushare.monitor.MonitorServiceControl;
import com.cymelia.docushare.monitor.impl.MonitorConfig;

public class StandInServer implements MonitorServiceControl, DSService
{
	// Held here so the exported object stays reachable while the server runs.
	private static StandInServer server;
	private final File dataDir;

	private StandInServer(File dataDir)
	{
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws Exception
	{
		String home = System.getProperty("com.cymelia.docushare.install");
		String port = MonitorConfig.getConfig(home + File.separator + "config" + File.separator + "Monitor.xml").getRMIPortNumber();
		System.setProperty("java.rmi.server.hostname", "localhost");
		LocateRegistry.createRegistry(Integer.parseInt(port));

		server = new StandInServer(new File(home, "data"));
		Remote stub = UnicastRemoteObject.exportObject(server, 0);
		Properties props = new Properties();
		props.setProperty(ConfigLocatorFactory.RMI_PORT, port);
		ServiceLocator locator = ConfigLocatorFactory.createServiceLocator(props);
		Naming.rebind(locator.getAddress("monitor", 0), stub);
		Naming.rebind(locator.getAddress("DSServer", 1), stub);
		System.out.println("Stand-in server listening on port " + port);
	}

	public void pingMonitor(String key)
	{
	}

	public DSCredential getCredential(String key)
	{
		return new DSCredential();
	}

	public synchronized Map<String, Properties> instances(String className, Set<String> propertyNames) throws IOException
	{
		Map<String, Properties> objects = new TreeMap<String, Properties>();
		for (File file : dataDir.listFiles((dir, name) -> name.startsWith(className + "-") && name.endsWith(".xml")))
		{
			String handle = file.getName().substring(0, file.getName().length() - ".xml".length());
			Properties properties = load(handle);
			properties.keySet().retainAll(propertyNames);
			objects.put(handle, properties);
		}
		return objects;
	}

	public synchronized void save(String handle, Properties properties) throws IOException
	{
		Properties stored = load(handle);
		stored.putAll(properties);
		try (OutputStream out = new FileOutputStream(new File(dataDir, handle + ".xml")))
		{
			stored.storeToXML(out, null);
		}
	}

	private Properties load(String handle) throws IOException
	{
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(dataDir, handle + ".xml")))
		{
			properties.loadFromXML(in);
		}
		return properties;
	}
}
