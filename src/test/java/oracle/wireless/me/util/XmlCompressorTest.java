/*
 * Checks that XmlCompressor replaces each tag name in its table with its number and leaves the XML
 * declaration, text and entities as they are. Decoding must restore the input exactly, and names
 * or codes outside the table must pass through unchanged.
 */
package oracle.wireless.me.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlCompressorTest {

	private final XmlCompressor compressor = XmlCompressor.getInstance();

	@Test
	public void encodeNumbersKnownTagsAndDecodeGivesTheCallBack() {
		String xml = "<?xml version=\"1.0\"?><methodCall><methodName>ns.svc.op</methodName><params>"
				+ "<param><value><struct><member><name>a</name><value><array><data><value><i4>5</i4></value>"
				+ "</data></array></value></member></struct></value></param>"
				+ "<param><value><dateTime.iso8601>20261217T12:00:00Z</dateTime.iso8601></value></param>"
				+ "<param><value><string>x &amp; y</string></value></param></params></methodCall>";
		// methodName, for example, becomes 1 and struct becomes 12, following the tag table.
		String encoded = compressor.encodeXml(xml);

		assertEquals("<?xml version=\"1.0\"?><0><1>ns.svc.op</1><2>"
				+ "<3><4><12><13><14>a</14><4><15><16><4><5>5</5></4></16></15></4></13></12></4></3>"
				+ "<3><4><10>20261217T12:00:00Z</10></4></3>"
				+ "<3><4><8>x &amp; y</8></4></3></2></0>", encoded);
		assertEquals(xml, compressor.decodeXml(encoded));
	}

	@Test
	public void unknownTagsAndCodesAnswerTheirInput() {
		// A tag with attributes does not match its bare name.
		assertEquals("unknown", compressor.getTagCode("unknown"));
		assertEquals("value id='1'", compressor.getTagCode("value id='1'"));
		assertEquals("abc", compressor.getTagFromCode("abc"));
		// faultString is the last code at 20, so 21, like -1, is outside the table and comes back
		// as given.
		assertEquals("21", compressor.getTagFromCode("21"));
		assertEquals("-1", compressor.getTagFromCode("-1"));
		assertEquals("faultString", compressor.getTagFromCode("20"));
		assertEquals("", compressor.decodeXml(""));
		// An unclosed "<" and a stray "/4>" are not treated as tags.
		assertEquals("a<", compressor.encodeXml("a<"));
		assertEquals("/4>", compressor.decodeXml("/4>"));
	}
}
