// Stand-in for the document server's client API: the names of the properties to read.
package com.cymelia.docushare;

import java.util.HashSet;

public class DSSelectSet extends HashSet<String>
{
}
