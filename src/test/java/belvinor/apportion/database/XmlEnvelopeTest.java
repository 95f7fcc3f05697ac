/*
 * Checks the packet envelope through raw sendXML calls and TestProgram.post. Delivery attributes
 * come back with source and destination swapped, and unknown objects answer code 0001 with their
 * name as Point. A missing Command answers 0303, and text that is not XML answers 0301 and 0999.
 */
package belvinor.apportion.database;

import static belvinor.apportion.database.setting.SettingsJobsTest.has;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import belvinor.apportion.TestProgram;

/**
 * The envelope every XML job rests on: Delivery, unknown objects, missing Command, text that is no XML
 * (a malformed packet: XmlDelivererTest).
 */
public class XmlEnvelopeTest {

	private static String raw(String xml) {
		// Sends the bytes exactly as given, with null for the first two arguments, so a packet can
		// lack Delivery or Command.
		return TestProgram.get().sendXML(null, null, xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void deliveryIsEchoedWithSourceAndDestinationSwapped() {
		has(raw("<Packet><Delivery SourceDomain=\"SD\" SourceCategory=\"SC\" SourceManager=\"SM\" DestinationDomain=\"DD\""
				+ " DestinationCategory=\"DC\" DestinationManager=\"DatabaseManager\"/><Command>getRequest</Command>"
				+ "<DatabaseManager><Apportion OcMode=\"\"/></DatabaseManager></Packet>"),
				"SourceDomain=\"DD\"", "SourceCategory=\"DC\"", "SourceManager=\"DatabaseManager\"", "DestinationDomain=\"SD\"",
				"DestinationCategory=\"SC\"", "DestinationManager=\"SM\"", "<Command>getResponse<", "<Apportion OcMode=\"");
	}

	@Test
	public void unknownObjectAnswers0001() {
		// Unknown at the top level, as a list inside a known object, and beside known attributes;
		// the last answer must still be well-formed XML.
		has(TestProgram.post("getRequest", "<Nothing A=\"1\"/>"), "<Command>getErrorResponse<", "Point=\"Nothing\" Code=\"0001\"");
		has(TestProgram.post("getRequest", "<Apportion><NoSuchList/></Apportion>"), "<Command>getErrorResponse<",
				"Point=\"NoSuchList\" Code=\"0001\"");
		String a = TestProgram.post("getRequest", "<Apportion OcMode=\"\"><Nothing/></Apportion>");
		has(a, "<Command>getErrorResponse<", "Point=\"Nothing\" Code=\"0001\"");
		TestProgram.wellFormed(a);
	}

	@Test
	public void missingCommandAnswers0303() {
		has(raw("<Packet><DatabaseManager><Apportion OcMode=\"\"/></DatabaseManager></Packet>"), "Code=\"0303\"", "</Packet>");
	}

	@Test
	public void notXmlAnswers0301And0999() {
		has(raw("garbage"), "Code=\"0301\"", "Code=\"0999\"");
	}
}
