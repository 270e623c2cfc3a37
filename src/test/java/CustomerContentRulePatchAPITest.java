import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the tool and the stand-in server as the README does, each in its own java process.
public class CustomerContentRulePatchAPITest
{
	private static final String CUSTOMER_SCRIPT = "// set the title\nvar title = \"http://host/a\";\n/* the subscription\n   goes on */\ndoc.setTitle(title);";
	/**
	 * CUSTOMER_SCRIPT with every line indented two spaces and a trailing newline added, so the
	 * stored copy differs from the jar copy only in whitespace.
	 */
	private static final String CUSTOMER_STORED = "  // set the title\n  var title = \"http://host/a\";\n  /* the subscription\n     goes on */\n  doc.setTitle(title);\n";
	private static final String MISC_SCRIPT = "var x = 1; // misc";
	/**
	 * MISC_SCRIPT with a leading newline and one more space before the comment.
	 */
	private static final String MISC_STORED = "\n  var x = 1;  // misc\n";
	private static final String OTHER_SCRIPT = "doc.setTitle(\"other\"); // other";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File home;
	private String port;

	@Before
	public void install() throws Exception
	{
		home = folder.getRoot();
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = String.valueOf(socket.getLocalPort());
		}
		new File(home, "config").mkdirs();
		// StandInServer reads its registry port from this file's RMIPortNumber element.
		Files.writeString(new File(home, "config/Monitor.xml").toPath(), "<Monitor><RMIPortNumber>" + port + "</RMIPortNumber></Monitor>");
		new File(home, "lib/applications").mkdirs();
		jar("custom_action.jar", "rules/Custom.xhtml", CUSTOMER_SCRIPT);
		jar("misc_action.jar", "rules/Misc.xhtml", MISC_SCRIPT);
		jar("other_action.jar", "rules/Custom.xhtml", OTHER_SCRIPT);
		new File(home, "data").mkdirs();
		// Only Subscription-1 is expected to change: a "Workflow" action with the stored customer
		// script. The other three cover a misc script, a non-workflow action and a form that is
		// not XML.
		subscription("Subscription-1", "Workflow", CUSTOMER_STORED, true);
		subscription("Subscription-2", "workflow", MISC_STORED, true);
		subscription("Subscription-3", "email", CUSTOMER_STORED, true);
		subscription("Subscription-4", "workflow", OTHER_SCRIPT, false);
	}

	@Test
	public void patchesCustomerScriptsOfWorkflowSubscriptions() throws Exception
	{
		Properties email = load("Subscription-3");
		// The server's stderr goes to the test output, while its stdout is read to wait for
		// readiness.
		Process server = java("StandInServer").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try
		{
			BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// Blocks until the server prints this line, which it does only after binding both RMI
			// names, so the tool cannot look them up too early.
			assertTrue(lines.readLine().startsWith("Stand-in server listening"));

			assertTrue(runTool().endsWith("Run CustomerContentRulePatchAPI Completed!"));
		}
		finally
		{
			// The server never exits on its own, so it must be killed.
			server.destroy();
		}
		String clean = " \nvar title = \"http://host/a\" ;\n \ndoc.setTitle(title);";
		Properties patched = load("Subscription-1");
		// The jar copies start with an XML declaration; the patched value must not.
		assertFalse(patched.getProperty("DSWorkflow_Transform_").startsWith("<?xml"));
		assertEquals(clean, script(patched.getProperty("DSWorkflow_Transform_")));
		assertEquals(clean, script(patched.getProperty("FormStateSaved")));
		Properties misc = load("Subscription-2");
		assertEquals(MISC_STORED, script(misc.getProperty("DSWorkflow_Transform_")));
		assertEquals(MISC_STORED, script(misc.getProperty("FormStateSaved")));
		assertEquals(email, load("Subscription-3"));
		Properties other = load("Subscription-4");
		// Subscription-4's transform is rewritten even though its form, "<form", is left as it
		// was.
		assertEquals("doc.setTitle(\"other\" );  ", script(other.getProperty("DSWorkflow_Transform_")));
		assertEquals("<form", other.getProperty("FormStateSaved"));
		String log = Files.readString(new File(home, "logs/CustomerContentRulePatchAPI.log").toPath());
		assertTrue(log.contains("Subscription-1 done."));
	}

	@Test
	public void stopsWhenNoServerRuns() throws Exception
	{
		Properties before = load("Subscription-1");
		// No server is running here, so the tool must stop without writing anything.
		assertTrue(runTool().endsWith("is not running .. tool stopping"));
		assertEquals(before, load("Subscription-1"));
	}

	private String runTool() throws Exception
	{
		// java.policy is resolved against the working directory. stderr is merged into stdout so
		// the returned text includes errors.
		Process tool = java("-Djava.security.policy=java.policy", "CustomerContentRulePatchAPI").redirectErrorStream(true).start();
		// Reads to end of stream before waitFor, so a full output pipe cannot block the child.
		String output = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Fails the test if the tool has not exited within 60 seconds.
		assertTrue(tool.waitFor(60, TimeUnit.SECONDS));
		return output.trim();
	}

	private ProcessBuilder java(String... args)
	{
		// Install path and port are passed as system properties; ConfigLocatorFactory falls back
		// to the port property when no other port is given. The classpath is relative to the
		// working directory.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.cymelia.docushare.install=" + home,
				"-Dcom.cymelia.docushare.rmi.port=" + port, "-cp", "target/classes" + File.pathSeparator + "target/lib/*");
		// Extra arguments follow the classpath: JVM options first, then the main class.
		builder.command().addAll(java.util.Arrays.asList(args));
		return builder;
	}

	private static String stylesheet(String script)
	{
		// The script is concatenated without escaping, so it must contain no '<' or '&'.
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template name=\"doit\"><task><internal-attributes>"
				+ "<attribute><name>PerformScript</name><type>java.lang.String</type><value>" + script + "</value></attribute>"
				+ "<attribute><name>title</name><type>java.lang.String</type><value>Review</value></attribute>"
				+ "</internal-attributes></task></xsl:template></xsl:stylesheet>";
	}

	private static String script(String stylesheet) throws Exception
	{
		Element root = new SAXBuilder().build(new StringReader(stylesheet)).getRootElement();
		// Returns the text of the first value element in document order, which is PerformScript's
		// value rather than title's "Review".
		return ((Element) root.getDescendants(new ElementFilter("value")).next()).getText();
	}

	private void jar(String name, String entry, String script) throws Exception
	{
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(home, "lib/applications/" + name))))
		{
			jar.putNextEntry(new ZipEntry(entry));
			// Only the jar entries get the XML declaration; stored subscriptions hold the bare
			// stylesheet.
			jar.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stylesheet(script)).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void subscription(String handle, String action, String script, boolean formIsXml) throws Exception
	{
		Properties properties = new Properties();
		properties.setProperty("title", handle);
		properties.setProperty("notification_action", action);
		properties.setProperty("DSWorkflow_Transform_", stylesheet(script));
		// "<form" gives a FormStateSaved value that does not parse as XML.
		properties.setProperty("FormStateSaved", formIsXml ? stylesheet(script) : "<form");
		// The file name is the handle plus ".xml"; StandInServer lists files whose names start
		// with the class name and "-".
		try (OutputStream out = new FileOutputStream(new File(home, "data/" + handle + ".xml")))
		{
			properties.storeToXML(out, null);
		}
	}

	private Properties load(String handle) throws Exception
	{
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "data/" + handle + ".xml")))
		{
			properties.loadFromXML(in);
		}
		return properties;
	}
}
