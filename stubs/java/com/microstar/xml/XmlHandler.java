/*
 * Stand-in for com.microstar.xml.XmlHandler of the Ælfred 1.x XML parser, which no registry serves.
 * Written from its one implementer, belvinor.apportion.database.XmlManager: the callbacks XmlParser makes.
 */
package com.microstar.xml;

public interface XmlHandler {
	public void startDocument() throws Exception;

	public void endDocument() throws Exception;

	public Object resolveEntity(String publicId, String systemId) throws Exception;

	public void startExternalEntity(String systemId) throws Exception;

	public void endExternalEntity(String systemId) throws Exception;

	public void doctypeDecl(String name, String publicId, String systemId) throws Exception;

	public void attribute(String aname, String value, boolean isSpecified) throws Exception;

	public void startElement(String elname) throws Exception;

	public void endElement(String elname) throws Exception;

	public void charData(char[] ch, int start, int length) throws Exception;

	public void ignorableWhitespace(char[] ch, int start, int length) throws Exception;

	public void processingInstruction(String target, String data) throws Exception;

	public void error(String message, String systemId, int line, int column) throws Exception;
}
