/*
 * Rewrites the workflow script text stored on the content server's subscriptions so that it
 * matches comment-free copies of the same scripts shipped in customer action jars. main first
 * pings the monitor, then loadCustomerContentRules scans lib/applications and, through readXHTML
 * and loadXHTMLScriptMap, fills _xhtmlInJar. updateScriptDataForDB then walks every subscription
 * and passes two stylesheet properties of each workflow subscription through updateScript, which
 * swaps in the jar copy when the whitespace-stripped texts are equal. The map must be filled
 * before any subscription is processed, or nothing matches. dsHome and _xhtmlInJar are the state
 * shared across these steps.
 */
import com.cymelia.docushare.DSAdminSession;
import com.cymelia.docushare.DSCredential;
import com.cymelia.docushare.DSException;
import com.cymelia.docushare.DSObjectIterator;
import com.cymelia.docushare.DSSelectSet;
import com.cymelia.docushare.DSServer;
import com.cymelia.docushare.DSSession;
import com.cymelia.docushare.common.ApplicationException;
import com.cymelia.docushare.config.ConfigLocatorFactory;
import com.cymelia.docushare.config.ServiceLocator;
import com.cymelia.docushare.connect.DSConnect;
import com.cymelia.docushare.impl.DSFactorySpiImpl;
import com.cymelia.docushare.impl.util.DSLogger;
import com.cymelia.docushare.monitor.DSService;
import com.cymelia.docushare.monitor.MonitorServiceControl;
import com.cymelia.docushare.monitor.impl.MonitorConfig;
import com.cymelia.docushare.object.DSSubscription;
import com.cymelia.docushare.util.JDOMUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.rmi.RMISecurityManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jp.co.fujixerox.docushare.amber.JarClassLoader;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class CustomerContentRulePatchAPI
{
	/**
	 * Starts as "." but the constructor replaces it with the install property, so once main has
	 * built the instance every later path is built from that value.
	 */
	public static String dsHome = ".";
	public static DSLogger _dscLog = (DSLogger) DSLogger.getInstance(CustomerContentRulePatchAPI.class);

	public static final String logFileName = "CustomerContentRulePatchAPI.log";
	/**
	 * Keys are jar scripts with all whitespace removed and values are the same scripts with
	 * comments removed; when two jars hold scripts differing only in whitespace, the one read last
	 * wins.
	 */
	HashMap<String, String> _xhtmlInJar = new HashMap<String, String>();

	public CustomerContentRulePatchAPI()
	{
		try
		{
			dsHome = System.getProperty("com.cymelia.docushare.install");
			// If the appender cannot be created, the error is logged and the run continues with
			// whatever appenders the logger already has.
			FileAppender fileappender = new FileAppender(new PatternLayout("%d{dd MMM yyyy HH:mm:ss} %-5p [%t]: %m%n"),
					dsHome + File.separator + "logs" + File.separator + logFileName);
			_dscLog.addAppender(fileappender);
		}
		catch (Exception e)
		{
			_dscLog.error("Failed to append log4j file");
		}
	}

	public static void log(String msg)
	{
		_dscLog.info(msg);
	}

	public static void main(String[] args)
	{
		// Built before the log path is printed because the constructor is what sets dsHome.
		CustomerContentRulePatchAPI crpatch = new CustomerContentRulePatchAPI();
		System.out.println("\nUsage: CustomerContentRulePatchAPI \n\n");
		System.out.println("Log file can be found at " + dsHome + File.separator + "logs" + File.separator
				+ logFileName + "\n");

		// When the monitor cannot be reached the process exits with status 0 before any session or
		// file work.
		if (!docushareRunning())
		{
			System.out.println("\n\n    Docushare is not running .. tool stopping\n\n");
			System.exit(0);
		}

		try
		{
			log("Start Run 'CustomerContentRulePatchAPI'");
			// The returned session is not kept; the call sets the RMI port property from
			// Monitor.xml and connects before any jar or subscription work.
			getAdminSession();

			// step 1. read customer jars from lib/applications directory
			crpatch.loadCustomerContentRules();

			// step 2. loop through workflow subscriptions and update scripts
			boolean result = crpatch.updateScriptDataForDB();

			// False when any subscription threw while being processed or when the subscription
			// query itself failed.
			if (result)
			{
				System.out.println("\nRun CustomerContentRulePatchAPI Completed!");
			}
			else
			{
				System.out.println("\nRun CustomerContentRulePatchAPI Failed. For more information, please check log file.");
			}

		}
		catch (ApplicationException e)
		{
			log("CustomerContentRulePatchAPI Met ApplicationException: ");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			log("CustomerContentRulePatchAPI Met exception: ");
			e.printStackTrace();
		}
		log("End Run CustomerContentRulePatchAPI");
		// Exits with status 0 whatever the outcome; success or failure shows only on the console
		// and in the log.
		System.exit(0);
	}

	/**
	 * Reads the RMI port from Monitor.xml, looks up the DSServer address, takes a credential from
	 * the DSServer service and opens a session with it; any exception is logged and null is
	 * returned.
	 */
	private static DSAdminSession getAdminSession()
	{
		DSSession adminSession = null;
		try
		{
			// set RMI port property from Monitor.xml before connecting to DSServer
			String dsHome = System.getProperty("com.cymelia.docushare.install");
			final MonitorConfig mc = MonitorConfig.getConfig(dsHome + File.separator + "config" + File.separator + "Monitor.xml");
			String sRMIPort = mc.getRMIPortNumber();

			// Set before the service locator and connect calls so they use the configured port.
			System.setProperty("com.cymelia.docushare.rmi.port", sRMIPort);

			ServiceLocator serviceLocator = ConfigLocatorFactory.createServiceLocator(new Properties());
			final String rmiName = serviceLocator.getAddress("DSServer", 1);
			DSServer dsserver = new DSFactorySpiImpl().createServer(rmiName);
			DSService dssvc = (DSService) DSConnect.connect("DSServer", 1);
			DSCredential cred = dssvc.getCredential("123");
			adminSession = dsserver.createSession(cred);
		}
		catch (Exception e)
		{
			log("Exception in getAdminSession: Caught Exception: Failed to createSession via IConfigurable/ServiceLocator. try DSFactorySpi instead" + e.getMessage());
		}

		if (adminSession == null)
		{
			log("getAdminSession(): Failed to createSession via IConfigurable/ServiceLocator and DSFactorySpi.");
		}

		return (DSAdminSession) adminSession;
	}

	/**
	 * Processes subscriptions one at a time; an exception on one is logged and marks the run
	 * failed, but the loop continues. With three workflow subscriptions where the second throws,
	 * the first and third are saved and false is returned.
	 */
	private boolean updateScriptDataForDB()
	{
		boolean status = false;

		try
		{
			DSSelectSet subProperties = new DSSelectSet();

			subProperties.add("title");
			subProperties.add("notification_action");
			subProperties.add("DSWorkflow_Transform_");
			subProperties.add("FormStateSaved");

			DSObjectIterator subIter = getAdminSession().instances("Subscription", subProperties);
			boolean failed = false;
			while (subIter.hasNext())
			{
				DSSubscription nextSub = (DSSubscription) subIter.nextObject();
				try
				{
					// Non-workflow subscriptions are left untouched; a missing notification_action
					// makes toString throw, which is counted as a failure for that subscription.
					if (!nextSub.get("notification_action").toString().equalsIgnoreCase("workflow"))
					{
						continue;
					}

					log("updateScriptDataForDB is going to process " + nextSub.getHandle());

					String existingValue_Transform = nextSub.get("DSWorkflow_Transform_").toString();
					String existingValue_FormStateSaved = nextSub.get("FormStateSaved").toString();
					String correctedValue_Transform = updateScript(existingValue_Transform);
					String correctedValue_FormStateSaved = updateScript(existingValue_FormStateSaved);
					// Serializing the parsed document can add an XML declaration; it is stripped
					// when the stored value had none, so a value starting "<xsl:stylesheet" still
					// starts that way. The non-greedy pattern removes only up to the first "?>".
					// FormStateSaved gets no such treatment.
					if (correctedValue_Transform.startsWith("<?xml version") && !existingValue_Transform.startsWith("<?xml version"))
					{
						correctedValue_Transform = correctedValue_Transform.replaceFirst("\\<\\?xml(.+?)\\?\\>", "").trim();
					}
					nextSub.set("DSWorkflow_Transform_", correctedValue_Transform);
					nextSub.set("FormStateSaved", correctedValue_FormStateSaved);
					// Both properties are saved even when no script matched, because updateScript
					// returns either the re-serialized or the original text.
					nextSub.save();

					log(nextSub.getHandle().toString() + " done.");
				}
				catch (Exception e)
				{
					log("Caught this Exception: while processing " + nextSub.getHandle().toString() + " with this message: " + e.getMessage());
					e.printStackTrace();
					failed = true;
				}
			}
			status = !failed;
		}
		catch (DSException e)
		{
			log("Caught this DSException: " + e.getClass().getName() + " with this message: " + e.getMessage());
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Any exception while connecting to or pinging the monitor is treated as not running.
	 */
	private static boolean docushareRunning()
	{
		// Try pingMonitor to see if Docushare is up and running
		boolean bResult = false;

		// Install an RMISecurityManager if no security manager is set
		if (System.getSecurityManager() == null)
		{
			// The security manager applies to the whole process, so it also governs the later
			// connections made in getAdminSession.
			System.setSecurityManager(new RMISecurityManager());
		}

		try
		{
			MonitorServiceControl mscMonitor = (MonitorServiceControl) DSConnect.connect("monitor", 0);
			mscMonitor.pingMonitor("123");
			bResult = true;
		}
		catch (Exception e)
		{
			// monitor not reachable: report not running
		}

		return bResult;

	}

	private void loadCustomerContentRules() throws ApplicationException

	{
		try
		{
			// Collect customer action jars, skipping the standard ones
			String actionJarPath = dsHome + File.separator + "lib" + File.separator + "applications";
			File actionJarDir = new File(actionJarPath);
			class FindActionJars implements FilenameFilter
			{
				@Override
				public boolean accept(File dir, String name)
				{
					// Names are compared ignoring case; a listed standard jar is rejected, and any
					// other name must end in "action.jar", so "MyRule_Action.JAR" is accepted.
					if (name.equalsIgnoreCase("ACLGrpAdd_action.jar") || name.equalsIgnoreCase("ACLGrpAdd7_action.jar") || name.equalsIgnoreCase("RemoveACLGroup_action.jar") || name.equalsIgnoreCase("RemoveACLGroup7_action.jar") || name.equalsIgnoreCase("autofile_action.jar") || name.equalsIgnoreCase("convert_msg_action.jar") || name.equalsIgnoreCase("DBUpdate_action.jar") || name.equalsIgnoreCase("misc_action.jar") || name.equalsIgnoreCase("uploadToSP_action.jar") || name.equalsIgnoreCase("WFAutoRoutingSlip_action.jar"))
					{
						return false;
					}

					return name.toLowerCase().endsWith("action.jar");
				}
			}

			File[] actionJarFiles = actionJarDir.listFiles(new FindActionJars());

			log("customer content rule count = " + actionJarFiles.length);

			for (int i = 0; i < actionJarFiles.length; i++)
			{
				// readXHTML uses neither the attribute text, this set nor the flag, so only the
				// file argument affects what is loaded.
				Set form = new HashSet();
				this.readXHTML(actionJarFiles[i], "com-xerox-docushare-contentrules-config", form, false);
			}
		}
		catch (IOException ioe)
		{
			throw new ApplicationException(ioe);
		}
	}

	/**
	 * Every .xhtml entry is parsed and its scripts added to _xhtmlInJar. A parse failure stops the
	 * remaining entries of this jar and propagates as ApplicationException, which
	 * loadCustomerContentRules does not catch, so main skips the subscription update. The loader
	 * and jar are closed in both cases.
	 */
	private synchronized void readXHTML(File file, String attribute, Set classes, boolean makeEntryChanges) throws FileNotFoundException, IOException, ApplicationException
	{
		JarFile jarFile = new JarFile(file);
		// The entry is looked up by name through a loader over this jar alone, so a path that
		// another jar also holds is read from this one.
		JarClassLoader fileLoader = new JarClassLoader(new URL[] { file.toURL() }, null);
		// Entries are listed from the JarFile but their content is read through the loader.
		Enumeration entriesEnum = jarFile.entries();

		try
		{
			while (entriesEnum.hasMoreElements())
			{
				JarEntry jarEntry = (JarEntry) entriesEnum.nextElement();
				String fileName = jarEntry.getName();
				if (fileName.toLowerCase().endsWith(".xhtml"))
				{
					log("filename = " + fileName);
					Document org_xhtml_doc = getXHTMLDomfromActionJar(fileName, fileLoader);
					loadXHTMLScriptMap(org_xhtml_doc);
				}

			}
		}
		finally
		{
			fileLoader.close();
			jarFile.close();
		}

	}

	/**
	 * Any exception while looking up or parsing the resource is wrapped in ApplicationException;
	 * the stream is closed on every path, and a failure to close is only printed.
	 */
	public Document getXHTMLDomfromActionJar(String filename, ClassLoader classLoader) throws ApplicationException
	{
		InputStream inputStream = null;
		Document docInstance = null;
		try
		{
			inputStream = classLoader.getResourceAsStream(filename);
			docInstance = JDOMUtil.jdomParse(inputStream);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ApplicationException("CreateActionScripts Error: " + e.getMessage(), e);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return docInstance;
	}

	private void loadXHTMLScriptMap(Document xhtml_doc)
	{
		// Selects String-typed internal attributes of tasks under the stylesheet template named
		// doit; local-name() matches elements whatever their namespace prefix.
		String xPathStringAttri = "//*[local-name() = 'stylesheet']/" + "*[local-name() = 'template'][@name='doit']/"
				+ "*[local-name() = 'task']/" + "*[local-name() = 'internal-attributes']/"
				+ "*[local-name() = 'attribute'][*[local-name() = 'type']='java.lang.String']";

		List<Element> stringAttributeElements = JDOMUtil.selectElements(xhtml_doc, xPathStringAttri);
		for (Element stringAttributeElement : stringAttributeElements)
		{
			String attributeName = stringAttributeElement.getChild("name").getText();
			// Only attributes whose name contains "script" in any case are kept, the same rule
			// updateScript applies.
			if (attributeName.toLowerCase().contains("script"))
			{
				Element attributeValue = stringAttributeElement.getChild("value");

				String org_PerformScript = attributeValue.getText();

				String trimScriptValue = removeSpaceAndBreak(org_PerformScript);
				// The value is built from the original text, so its line breaks and indentation
				// survive and only comments are removed.
				String cleanScriptValue = removeComments(org_PerformScript);
				_xhtmlInJar.put(trimScriptValue, cleanScriptValue);
			}
		}

	}

	private static String removeSpaceAndBreak(String performScriptValue)
	{
		// For example "a = 1;\n b" becomes "a=1;b"; whitespace inside string literals is removed
		// too.
		return performScriptValue.replaceAll("\\s+", "");
	}

	private static String removeComments(String performScriptValue)
	{
		// removes all C/C++ comment types, single or multiple lines, but retains Strings that might look like comments
		String cleanScriptValue = performScriptValue.replaceAll("//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/", "$1 ");

		log("cleanScriptValue=" + cleanScriptValue);
		return cleanScriptValue;
	}

	/**
	 * If the stored text does not parse, it is returned unchanged; otherwise each selected script
	 * value whose whitespace-stripped form is a map key is replaced and the whole document is
	 * serialized again.
	 */
	private String updateScript(String strStylesheetFromDB)
	{
		String xPathStringAttri = "//*[local-name() = 'stylesheet']/" + "*[local-name() = 'template'][@name='doit']/"
				+ "*[local-name() = 'task']/" + "*[local-name() = 'internal-attributes']/"
				+ "*[local-name() = 'attribute'][*[local-name() = 'type']='java.lang.String']";

		Document stylesheetDom = null;
		try
		{
			stylesheetDom = JDOMUtil.jdomParse(strStylesheetFromDB);
		}
		catch (JDOMException e)
		{
			log("updateScript met JDOMException:");
			e.printStackTrace();
			return strStylesheetFromDB;
		}
		catch (IOException e)
		{
			log("updateScript met IOException:");
			e.printStackTrace();
			return strStylesheetFromDB;
		}

		List<Element> stringAttributeElements = JDOMUtil.selectElements(stylesheetDom, xPathStringAttri);

		// A list copy of the keys; contains gives the same answer as containsKey on the map.
		List<String> trimScriptList = new ArrayList<String>(_xhtmlInJar.keySet());

		for (Element stringAttributeElement : stringAttributeElements)
		{
			String attributeName = stringAttributeElement.getChild("name").getText();
			if (attributeName.toLowerCase().contains("script"))
			{
				Element attributeValue = stringAttributeElement.getChild("value");

				String db_org_script = attributeValue.getText();
				String db_trim_script = removeSpaceAndBreak(db_org_script);

				if (trimScriptList.contains(db_trim_script))
				{
					log("[updateScript] updating script");
					// Matching compares whitespace-stripped forms, but the stored text becomes the
					// jar's own formatting with comments removed.
					attributeValue.setText(_xhtmlInJar.get(db_trim_script));
				}

			}
		}
		return JDOMUtil.jdomToString(stylesheetDom, false);

	}

}
