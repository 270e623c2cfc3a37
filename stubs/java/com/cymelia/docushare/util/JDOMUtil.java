// Stand-in for the document server's client API: JDOM 1 parsing, XPath and output.
package com.cymelia.docushare.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class JDOMUtil
{
	public static Document jdomParse(InputStream in) throws JDOMException, IOException
	{
		return new SAXBuilder().build(in);
	}

	public static Document jdomParse(String xml) throws JDOMException, IOException
	{
		return new SAXBuilder().build(new StringReader(xml));
	}

	@SuppressWarnings("unchecked")
	public static List<Element> selectElements(Document doc, String xpath)
	{
		try
		{
			return XPath.selectNodes(doc, xpath);
		}
		catch (JDOMException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public static String jdomToString(Document doc, boolean pretty)
	{
		return new XMLOutputter(pretty ? Format.getPrettyFormat() : Format.getRawFormat()).outputString(doc);
	}
}
