package com.zoho.instrument;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.ErrorHandler;

/**
 * The DTDs the agent's XML files name are read from the classpath root; a file that breaks its
 * DTD fails to load.
 */
class ClasspathDTDResolver implements EntityResolver, ErrorHandler {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		String name = systemId.substring(systemId.lastIndexOf('/') + 1);
		InputStream in = ClasspathDTDResolver.class.getResourceAsStream("/" + name);
		return in == null ? null : new InputSource(in);
	}

	@Override
	public void warning(SAXParseException e) {
	}

	@Override
	public void error(SAXParseException e) throws SAXParseException {
		throw e;
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXParseException {
		throw e;
	}
}
