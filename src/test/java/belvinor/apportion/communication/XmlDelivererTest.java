/*
 * Posts getRequest packets through TestProgram.post and checks the answers. A well-formed request
 * gets getResponse. A malformed one gets getErrorResponse with code 0999 in a well-formed reply,
 * after which the program still serves a valid request.
 */
package belvinor.apportion.communication;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import belvinor.apportion.TestProgram;

/**
 * Requests parsed through com.microstar.xml by XmlManager, as the servlet posts them.
 */
public class XmlDelivererTest {

	@Test
	public void getIsAnsweredWithValues() {
		String r = TestProgram.post("getRequest", "<Apportion MeterConnection=\"*\"/>");
		assertTrue(r, r.contains("<Command>getResponse</Command>"));
		// MeterConnection may be USE or NOT_USE, depending on settings made earlier in the run.
		assertTrue(r, r.matches("(?s).*<Apportion MeterConnection=\"(NOT_)?USE\".*"));
	}

	@Test
	public void malformedIsAnsweredWithSyntaxErrorAndServingGoesOn() {
		String r = TestProgram.post("getRequest", "<Apportion MeterConnection=\"*\">");
		assertTrue(r, r.contains("<Command>getErrorResponse</Command>"));
		assertTrue(r, r.contains("Code=\"0999\""));
		TestProgram.wellFormed(r);
		r = TestProgram.post("getRequest", "<EneBlock><EneBlockList><EneBlockRecord EneBlock=\"*\"></EneBlock>");
		assertTrue(r, r.contains("Code=\"0999\""));
		TestProgram.wellFormed(r);
		assertTrue(TestProgram.post("getRequest", "<Apportion MeterConnection=\"*\"/>").contains("getResponse"));
	}
}
