/*
 * Stand-in for the TIBCO library class com.tibco.neo.component.GenericXMLParser,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.component;

import com.tibco.neo.exception.ContainingException;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A namespace aware SAX handler that collects the parse errors and throws
 * them together at the end of {@link #parse(InputStream, String)}.
 */
public abstract class GenericXMLParser extends DefaultHandler {

	private Locator locator;
	private ContainingException errors;

	/**
	 * Parses the document with this handler and closes the stream.
	 * 
	 * @param in the document
	 * @param path the document's path, for the error message (may be null)
	 * @throws ContainingException holding every error found
	 */
	public void parse(InputStream in, String path) throws ContainingException {
		errors = new ContainingException("Errors in the XML document " + path); //$NON-NLS-1$
		try (in) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, this);
		} catch (Exception e) {
			errors.addChild(e);
		}
		if (errors.getChildCount() > 0) {
			throw errors;
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/**
	 * @return the locator of the document being parsed
	 */
	protected Locator getDocumentLocator() {
		return locator;
	}

	/**
	 * Records a parse error; parsing goes on.
	 */
	@Override
	public void error(SAXParseException e) {
		errors.addChild(e);
	}

	/**
	 * Records that a required attribute is missing.
	 */
	protected void missingAttrError(String attrName) {
		error(new SAXParseException("Missing attribute: " + attrName, locator)); //$NON-NLS-1$
	}
}
