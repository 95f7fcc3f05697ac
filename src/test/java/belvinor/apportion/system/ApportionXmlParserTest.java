/*
 * Tests that ApportionXmlParser turns a getResponse packet with CRLF line breaks into attribute
 * tables, and gives null tables for a getErrorResponse.
 */
package belvinor.apportion.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import belvinor.apportion.database.AttrTable;

/**
 * A getResponse from another controller, as XmlSender hands it over.
 */
public class ApportionXmlParserTest {

	/**
	 * The first %s is the command and the second is text put in before the end of DatabaseManager,
	 * such as an ERROR element.
	 */
	private static final String TABLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Packet>\r\n<Command>%s</Command>\r\n"
			+ "<DatabaseManager>\r\n<ControlGroup>\r\n<MnetGroupList>\r\n<MnetGroupRecord Group=\"1\" Model=\"IC\"/>\r\n"
			+ "<MnetGroupRecord Group=\"2\" Model=\"FU\"/>\r\n</MnetGroupList>\r\n</ControlGroup>\r\n%s</DatabaseManager>\r\n</Packet>";

	@Test
	public void tableReplyIsRead() {
		ApportionXmlParser p = new ApportionXmlParser();
		p.doParse(String.format(TABLE, "getResponse", ""));
		AttrTable t = p.getAttrTables()[0];
		assertEquals("MnetGroupList", t.tableName);
		assertEquals("MnetGroupRecord", t.recordName);
		assertEquals(2, t.getRecordCount());
		// Indexes are 0-based: record 1 is the second record and attribute 1 is Model, after
		// Group.
		assertEquals("FU", t.getAttrValue(1, 1));
	}

	@Test
	public void errorReplyGivesNull() {
		ApportionXmlParser p = new ApportionXmlParser();
		p.doParse(String.format(TABLE, "getErrorResponse", "<ERROR Point=\"ControlGroup\" Code=\"0001\" Message=\"\"/>"));
		// An error reply yields null instead of the tables it also contains.
		assertNull(p.getAttrTables());
	}
}
