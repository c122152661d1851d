/*
 * Builds an XML-RPC methodCall document in which every tag name is replaced by the code
 * XmlCompressor gives for it, and writes the whole document to the held Writer in one write.
 * writeCall with a Vector turns the parameters into a params element through getParamsXml, whose
 * writeValue recurses through vectors, object arrays and hashtables. Dates and text are encoded in
 * the forms XmlRpcParser reads back: stringToDate reads the digits at fixed positions, and
 * handleEscape undoes escapeText. The start and end tag text comes from XmlRpcParser's helpers, so
 * both sides build tags the same way.
 */
package oracle.wireless.me.core;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import oracle.wireless.me.util.XmlCompressor;

//=============================================================================
// File: XmlRpcWriter.java
//-----------------------------------------------------------------------------
// Description
//      Writes XML-RPC method call elements
//-----------------------------------------------------------------------------
final class XmlRpcWriter
{
    //=========================================================================
    // Constructors
    //=========================================================================
    XmlRpcWriter(
        Writer  writer)
    {
        this.writer = writer;
    }

    /**
     * Writes an XML-RPC method call.
     */
    void writeCall(
        String  methodName,
        Vector  params)
        throws IOException
    {
        String  paramsXml = null;

        // A null or empty vector leaves paramsXml null, so the call is written with no params
        // element at all.
        if (params != null && params.size() > 0)
        {
            paramsXml = getParamsXml(params);
        }

        writeCall(methodName,paramsXml);
    }

    /**
     * Writes an XML-RPC method call.
     */
    void writeCall(
        String  methodName,
        String  params) throws IOException
    {
        // The full document is built in memory first and then handed to the writer in a single
        // write; nothing here flushes or closes the writer.
        writer.write(makeCallXml(methodName, params));
    }

    /**
     * Creates the final XML to send to the server
     */
    private String  makeCallXml(
        String  methodName,
        String  params)
    {
        StringBuffer    xml = new StringBuffer();
        XmlCompressor   c   = XmlCompressor.getInstance();

        // The XML declaration is plain text; only the element names after it go through the tag
        // codes.
        xml.append("<?xml version=\"1.0\"?>")  // always the same when sending
            .append(XmlRpcParser.makeSTag(c.getTagCode("methodCall")))
            .append(XmlRpcParser.makeSTag(c.getTagCode("methodName")))
            .append(methodName)
            .append(XmlRpcParser.makeETag(c.getTagCode("methodName")));

        // params must already be a complete params element, such as getParamsXml returns; it is
        // appended as is.
        if (params != null)
            xml.append(params);

        xml.append(XmlRpcParser.makeETag(c.getTagCode("methodCall")));

        return xml.toString();
    }

    //=========================================================================
    // static method for making paramsXml
    //=========================================================================
    static String  getParamsXml(
        Vector  params) throws IOException
    {
        XmlCompressor   c = XmlCompressor.getInstance();
        StringBuffer    xml = new StringBuffer(XmlRpcParser.makeSTag(c.getTagCode("params")));

        // Each element becomes one param in vector order, and parseParamsXml reads them back in
        // the same order.
        for (int i=0;i<params.size();i++)
        {
                // Do the following to keep param order
            xml.append(XmlRpcParser.makeSTag(c.getTagCode("param")));
            writeValue(xml,params.elementAt(i));
            xml.append(XmlRpcParser.makeETag(c.getTagCode("param")));
        }

        xml.append(XmlRpcParser.makeETag(c.getTagCode("params")));
        return xml.toString();
    }

    /**
     * Writes a java object that represents an XML-RPC field.
     */
    private static void writeValue(
        StringBuffer    buff,
        Object          value)
        throws IOException
    {
            XmlCompressor c = XmlCompressor.getInstance();

        // Every value, nested ones included, sits in its own value element, which parseValue looks
        // for before it reads the type tag.
        buff.append(XmlRpcParser.makeSTag(c.getTagCode("value")));

                // Null first
            if (value == null)
            {
                    // Null is sent as the string text "__null__", so the receiver sees a string,
                    // not a missing value.
                    buff.append(XmlRpcParser.makeSTag(c.getTagCode("string")))
                        .append("__null__")
                        .append(XmlRpcParser.makeETag(c.getTagCode("string")));
            }
              // String second
            else if (value instanceof String)
            {
                buff.append(XmlRpcParser.makeSTag(c.getTagCode("string")))
                    .append(escapeText((String)value))
                    .append(XmlRpcParser.makeETag(c.getTagCode("string")));
            }
            else if (value instanceof Integer)
            {
                // Integers always use the i4 tag; the parser accepts either i4 or int.
                buff.append(XmlRpcParser.makeSTag(c.getTagCode("i4")))
                    .append(((Integer)value).intValue())
                    .append(XmlRpcParser.makeETag(c.getTagCode("i4")));
            }
            else if (value instanceof Boolean)
            {
                // Booleans become "1" or "0"; the parser takes only "1" as true.
                buff.append(XmlRpcParser.makeSTag(c.getTagCode("boolean")))
                    .append((((Boolean)value).booleanValue()
                             ?"1":"0"))
                    .append(XmlRpcParser.makeETag(c.getTagCode("boolean")));
            }
            else if (value instanceof Date)
            {
                buff.append(XmlRpcParser.makeSTag(c.getTagCode("dateTime.iso8601")))
                    .append(dateToString((Date)value))
                    .append(XmlRpcParser.makeETag(c.getTagCode("dateTime.iso8601")));
            }
            else if (value instanceof Vector)
            {
                // Array is special
                buff.append(XmlRpcParser.makeSTag(c.getTagCode("array")))
                    .append(XmlRpcParser.makeSTag(c.getTagCode("data")));

                Vector  v = (Vector)value;

                // Elements are written recursively inside the data element, so a vector may hold
                // any type this method accepts, including nested vectors.
                for (int counter=0;counter < v.size();counter++)
                    writeValue(buff,v.elementAt(counter));

                buff.append(XmlRpcParser.makeETag(c.getTagCode("data")))
                    .append(XmlRpcParser.makeETag(c.getTagCode("array")));
            }
            else if (value instanceof Hashtable)
            {
                buff.append(XmlRpcParser.makeSTag(c.getTagCode("struct")));

                Hashtable   h = (Hashtable)value;

                // Members follow Hashtable enumeration order, not insertion order. Keys are
                // written by toString and escaped, so a key that is not a String comes back from
                // the parser as a String.
                for(Enumeration e = h.keys(); e.hasMoreElements();)
                {
                    Object key = e.nextElement();
                    buff.append(XmlRpcParser.makeSTag(c.getTagCode("member")))
                        .append(XmlRpcParser.makeSTag(c.getTagCode("name")))
                        .append(escapeText(key.toString()))
                        .append(XmlRpcParser.makeETag(c.getTagCode("name")));

                    writeValue(buff,h.get(key));

                    // Builds the same text as makeETag would for the member code.
                    buff.append("</").append(c.getTagCode("member")).append(">");
                }

                buff.append(XmlRpcParser.makeETag(c.getTagCode("struct")));

            } else if (value.getClass().getName().startsWith("[L")) { //then it's an array
                // Reached for arrays of object references, whose class names begin with "[L". A
                // primitive array such as int[] has a name like "[I" and falls through to the
                // exception. Like a Vector, the array is sent as an XML-RPC array and comes back
                // from the parser as a Vector.
                buff.append(XmlRpcParser.makeSTag(c.getTagCode("array")))
                    .append(XmlRpcParser.makeSTag(c.getTagCode("data")));

                Object[] os = (Object[]) value;
                for(int i = 0; i < os.length; i++) {
                    writeValue(buff, os[i]);
                }
                buff.append(XmlRpcParser.makeETag(c.getTagCode("data")))
                    .append(XmlRpcParser.makeETag(c.getTagCode("array")));
            }else
                throw(new IOException("Unknown data type: "+value));

        buff.append(XmlRpcParser.makeETag(c.getTagCode("value")));
    }

    //=========================================================================
    // Converts java Date value to string for xmlrpc transmission
    //=========================================================================
    private static String dateToString(
        Date    date)
    {
        // always written in GMT with a 'Z' suffix
        Calendar    cal = Calendar.getInstance();
        // Setting GMT before setTime makes the fields read below come out in GMT, so the 'Z'
        // suffix appended at the end matches them.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);

        StringBuffer    timeDate = new StringBuffer();
        int             year     = cal.get(cal.YEAR);

        // The year is split into two two-digit groups: a year of 1999 gives "19" then "99". A year
        // outside 0 to 9999 does not fit these four digits.
        encode(timeDate,year/100);
        encode(timeDate,year % 100);
        // MONTH counts from zero, so subtracting JANUARY and adding one gives 1 to 12: March gives
        // "03".
        encode(timeDate,cal.get(cal.MONTH) -
               cal.JANUARY + 1);
        encode(timeDate,cal.get(cal.DATE));

        timeDate.append("T");
        encode(timeDate,cal.get(cal.HOUR_OF_DAY));
        timeDate.append(':');
        encode(timeDate,cal.get(cal.MINUTE));
        timeDate.append(':');
        encode(timeDate,cal.get(cal.SECOND));

            timeDate.append('.');
        int    millis = cal.get(cal.MILLISECOND);

        // Millis run from 0 to 999. The hundreds digit is written alone and the rest as two
        // digits, so 457 gives ".457" and 5 gives ".005".
        timeDate.append((char)('0' + millis / 100));
        encode(timeDate,millis % 100);

        timeDate.append('Z');

        return timeDate.toString();
    }

    /**
     * Encodes the XML markup characters of a text value as entity references.
     */
    private static String escapeText(
        String  text)
    {
        // Only &, < and > are encoded: "a<b&c" becomes "a&lt;b&amp;c", which handleEscape on the
        // parser side turns back.
        StringBuffer    buf = new StringBuffer(text.length());

        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch == '&')
                buf.append("&amp;");
            else if (ch == '<')
                buf.append("&lt;");
            else if (ch == '>')
                buf.append("&gt;");
            else
                buf.append(ch);
        }

        return buf.toString();
    }

    /**
     * Writes i as exactly two digits, so i must be 0 to 99: 7 gives "07". A larger value yields a
     * first char past '9'.
     */
    private static void encode(
        StringBuffer    buf,
        int             i)
    {
        buf.append(((char)('0' + i/10))).append(((char)('0' + i%10)));
    }


    //=========================================================================
    // Fields
    //=========================================================================
    Writer  writer;
}
