// Stand-in for the document server's client API: carries a remote failure.
package com.cymelia.docushare;

public class DSException extends Exception
{
	public DSException(Throwable cause)
	{
		super(cause);
	}
}
