// Stand-in for the document server's class loader of action jars.
package jp.co.fujixerox.docushare.amber;

import java.net.URL;
import java.net.URLClassLoader;

public class JarClassLoader extends URLClassLoader
{
	public JarClassLoader(URL[] urls, ClassLoader parent)
	{
		super(urls, parent);
	}
}
