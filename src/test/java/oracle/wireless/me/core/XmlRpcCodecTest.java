/*
 * Round-trips values through XmlRpcWriter and XmlRpcParser with no server. It covers params XML
 * with markup characters, a whole methodCall, a response read from UTF-8 bytes, and dateTime
 * values with zone suffixes.
 */
package oracle.wireless.me.core;

import static oracle.wireless.me.core.Phone.vector;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** What XmlRpcWriter writes, XmlRpcParser reads back. */
public class XmlRpcCodecTest {

	@Test
	public void arraysAndStructsWithMarkupComeBackFromParamsXml() throws Exception {
		Hashtable struct = new Hashtable();
		struct.put("list & more", vector("1 > 0", "<tag>"));
		Vector params = vector(vector("a & b", "<c>"), new String[] {"x", "y"}, struct);

		Vector back = XmlRpcParser.parseParamsXml(XmlRpcWriter.getParamsXml(params));

		// The String array comes back as a Vector, and markup in strings and struct keys is
		// restored.
		assertEquals(vector(vector("a & b", "<c>"), vector("x", "y"), struct), back);

		StringWriter call = new StringWriter();
		new XmlRpcWriter(call).writeCall("ns.svc.op", vector("one", "two", "three"));
		// parseParamsXml also takes a full methodCall and returns only its parameters.
		assertEquals(vector("one", "two", "three"), XmlRpcParser.parseParamsXml(call.toString()));
	}

	@Test
	public void aResponseIsReadWholeWhenItsLengthCountsBytes() throws Exception {
		// Each accented letter takes two UTF-8 bytes, so the length passed is two more than the
		// character count. The parser must still read the whole response.
		byte[] utf8 = "<17><2><3><4><8>caf\u00e9 cr\u00e8me</8></4></3></2></17>".getBytes("UTF-8");
		Reader reader = new InputStreamReader(new ByteArrayInputStream(utf8), "UTF-8");

		assertEquals("caf\u00e9 cr\u00e8me", new XmlRpcParser(reader, utf8.length).parseResponse());
	}

	@Test
	public void dateTimesWithZoneSuffixesParseToTheirInstants() throws Exception {
		String dates = "<4><10>20261217T12:00:00Z</10></4><4><10>20261217T12:00:00+02:00</10></4>"
				+ "<4><10>20261217T12:00:00.250-05:30</10></4>";
		Object answer = new XmlRpcParser("<17><2><3><4><15><16>" + dates + "</16></15></4></3></2></17>")
				.parseResponse();

		long noon = 1797508800000L; // 2026-12-17T12:00:00Z
		// A +02:00 suffix is two hours before the same clock time in UTC, and -05:30 is five and a
		// half hours after. The .250 fraction adds 250 ms.
		assertEquals(vector(new Date(noon), new Date(noon - 2 * 3600000L), new Date(noon + 5 * 3600000L + 1800000L + 250)),
				answer);
	}
}
