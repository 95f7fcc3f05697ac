package firmware;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the controller firmware's own XML service, POST /servlet/MIMEReceiveServlet: the
 * controller's database that this program asks through XmlSender type 0 (SystemData, FunctionControl,
 * ControlGroup, Measure, MeasureSelf) and sets (Account, ElectricEnergy).<br>
 * The request packet comes back as the answer, as XmlManager answers: the command turned into
 * getResponse/setResponse, a get's "*" values filled in and its lists filled with their records, from the
 * data file firmware.xml of its folder (read again at each request). Sets are kept in firmware-set.xml
 * beside it, so that one can read what arrived. An unknown element is answered with an ERROR element and
 * an ErrorResponse command.<br>
 * FunctionControl answers every function's licence as DISABLE: a licence server's stand-in never grants one.
 */
public class MIMEReceiveServlet extends HttpServlet {

	private final File Data;
	private final File Sets;

	public MIMEReceiveServlet(File dir) {
		Data = new File(dir, "firmware.xml");
		Sets = new File(dir, "firmware-set.xml");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		byte[] xml;
		try {
			xml = answer(req.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
			return;
		}
		res.setContentType("text/xml");
		res.setContentLength(xml.length);
		res.getOutputStream().write(xml);
	}

	/**
	 * The answer packet to a request packet.
	 */
	public synchronized byte[] answer(InputStream in) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document packet = builder.parse(in);
		Element data = builder.parse(Data).getDocumentElement();
		Node command = packet.getElementsByTagName("Command").item(0);
		String kind = command.getTextContent().replace("Request", "");
		if (!kind.equals("get") && !kind.equals("set")) {
			throw new IllegalArgumentException("command " + command.getTextContent());
		}
		Document sets = kind.equals("set") ? (Sets.exists() ? builder.parse(Sets) : builder.newDocument()) : null;
		if (sets != null && sets.getDocumentElement() == null) {
			sets.appendChild(sets.createElement("DatabaseManager"));
		}
		boolean error = false;
		for (Element e : elements(packet.getElementsByTagName("DatabaseManager").item(0))) {
			String name = e.getTagName();
			if (sets != null) {
				if (!name.equals("Account") && !name.equals("ElectricEnergy")) {
					error |= error(e, "0003", "Setting object is impossible");
					continue;
				}
				Element kept = child(sets.getDocumentElement(), name, true);
				NamedNodeMap attrs = e.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					kept.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
				}
				for (Element list : elements(e)) {
					store(kept, list);
				}
			} else if (name.equals("FunctionControl")) {
				// the licence is refused (neither ENABLE nor TRIAL)
				e.setAttribute("Status", "DISABLE");
			} else if (child(data, name, false) == null) {
				error |= error(e, "0001", "Unknown Object");
			} else if (elements(e).isEmpty()) {
				// a record: the first data element of its name with the values it gives fills its "*"s
				// ("" when none has them: no such unit)
				Element found = null;
				for (Element d : elements(data)) {
					if (found == null && d.getTagName().equals(name) && matches(e, d)) {
						found = d;
					}
				}
				NamedNodeMap attrs = e.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					if (attrs.item(i).getNodeValue().equals("*")) {
						attrs.item(i).setNodeValue(found == null ? "" : found.getAttribute(attrs.item(i).getNodeName()));
					}
				}
			} else {
				// tables: each asked list with its records
				for (Element list : elements(e)) {
					Element d = child(child(data, name, false), list.getTagName(), false);
					if (d == null) {
						error |= error(e, "0001", "Unknown Object");
					} else {
						e.replaceChild(packet.importNode(d, true), list);
					}
				}
			}
		}
		command.setTextContent(kind + (error ? "Error" : "") + "Response");
		if (sets != null) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(sets), new StreamResult(Sets));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(packet), new StreamResult(out));
		return out.toByteArray();
	}

	/**
	 * Keeps a set list in place of the kept one of its name (a core-time list: of its name and index).
	 */
	private static void store(Element parent, Element e) {
		Node copy = parent.getOwnerDocument().importNode(e, true);
		String key = e.getTagName() + e.getAttribute("WIndex") + e.getAttribute("YIndex");
		for (Element kept : elements(parent)) {
			if (key.equals(kept.getTagName() + kept.getAttribute("WIndex") + kept.getAttribute("YIndex"))) {
				parent.replaceChild(copy, kept);
				return;
			}
		}
		parent.appendChild(parent.getOwnerDocument().createTextNode("\n"));
		parent.appendChild(copy);
	}

	/**
	 * Puts an ERROR element after the element, as OpenDuetError writes it; true.
	 */
	private static boolean error(Element e, String code, String message) {
		Element error = e.getOwnerDocument().createElement("ERROR");
		error.setAttribute("Point", e.getTagName());
		error.setAttribute("Code", code);
		error.setAttribute("Message", message);
		e.getParentNode().insertBefore(error, e.getNextSibling());
		return true;
	}

	/**
	 * Whether every value the request gives (not "*") is the data element's.
	 */
	private static boolean matches(Element request, Element d) {
		NamedNodeMap attrs = request.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String value = attrs.item(i).getNodeValue();
			if (!value.equals("*") && !value.equals(d.getAttribute(attrs.item(i).getNodeName()))) {
				return false;
			}
		}
		return true;
	}

	private static Element child(Element parent, String name, boolean create) {
		if (parent == null) {
			return null;
		}
		for (Element e : elements(parent)) {
			if (e.getTagName().equals(name)) {
				return e;
			}
		}
		if (!create) {
			return null;
		}
		parent.appendChild(parent.getOwnerDocument().createTextNode("\n"));
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	private static List<Element> elements(Node parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
