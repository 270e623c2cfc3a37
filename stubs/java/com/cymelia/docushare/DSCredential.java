// Stand-in for the document server's client API: a plain credential, no sign-in is checked.
package com.cymelia.docushare;

import java.io.Serializable;

public class DSCredential implements Serializable
{
}
