/*
 * Stand-in for com.microstar.xml.XmlParser of the Ælfred 1.x XML parser, which no registry serves.
 * Hands the parsing on to the JDK's SAX parser and calls the XmlHandler in Ælfred's order:
 * startDocument; per element its attribute() calls, then startElement; charData; endElement; endDocument.
 * A malformed document reaches error() and parse then throws. An entity the handler resolves
 * to a Reader is read from it. Doctype and external-entity callbacks are not made.
 */
package com.microstar.xml;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {
	private XmlHandler handler;

	private interface Call {
		void run() throws Exception;
	}

	public void setHandler(XmlHandler handler) {
		this.handler = handler;
	}

	/** Runs one callback; a checked exception crosses the SAX parser wrapped, and parse unwraps it. */
	private static void call(Call c) throws SAXException {
		try {
			c.run();
		} catch (SAXException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	public void parse(String systemId, String publicId, InputStream stream, String encoding) throws Exception {
		InputSource in = new InputSource(stream);
		in.setSystemId(systemId);
		in.setPublicId(publicId);
		in.setEncoding(encoding);
		final XmlHandler h = handler;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
				public InputSource resolveEntity(String p, String s) throws SAXException {
					Object[] o = new Object[1];
					call(() -> o[0] = h.resolveEntity(p, s));
					return (o[0] instanceof Reader) ? new InputSource((Reader)o[0]) : null;
				}
				public void startDocument() throws SAXException {
					call(h::startDocument);
				}
				public void endDocument() throws SAXException {
					call(h::endDocument);
				}
				public void startElement(String uri, String local, String name, Attributes a) throws SAXException {
					call(() -> {
						for (int i = 0; i < a.getLength(); i++)
							h.attribute(a.getQName(i), a.getValue(i), true);
						h.startElement(name);
					});
				}
				public void endElement(String uri, String local, String name) throws SAXException {
					call(() -> h.endElement(name));
				}
				public void characters(char[] ch, int start, int length) throws SAXException {
					call(() -> h.charData(ch, start, length));
				}
				public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
					call(() -> h.ignorableWhitespace(ch, start, length));
				}
				public void processingInstruction(String target, String data) throws SAXException {
					call(() -> h.processingInstruction(target, data));
				}
				public void fatalError(SAXParseException e) throws SAXException {
					call(() -> h.error(e.getMessage(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber()));
					throw e;
				}
			});
		} catch (SAXException e) {
			throw (e.getException() != null) ? e.getException() : e;
		}
	}
}
