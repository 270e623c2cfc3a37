// Stand-in for the document server's client API.
package com.cymelia.docushare.common;

public class ApplicationException extends Exception
{
	public ApplicationException(Throwable cause)
	{
		super(cause);
	}

	public ApplicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
