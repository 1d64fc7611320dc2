package com.solderel.nddaily.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host setting for the tests: Android's default SAX parser reports local names (its reader
 * processes namespaces unless told otherwise), the JDK's doesn't. The app's handlers read local
 * names, so under Robolectric the JDK factory is made namespace-aware, as on a device.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {
	/**
	 * newDefaultInstance() returns the JDK's built-in factory without a service lookup, so naming
	 * this class as the SAXParserFactory cannot lead back into it.
	 */
	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		// Set once here, so every parser newSAXParser() returns reports local names.
		jdk.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jdk.newSAXParser();
	}

	/**
	 * Features are forwarded, so a caller's settings reach the parsers it gets.
	 */
	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
