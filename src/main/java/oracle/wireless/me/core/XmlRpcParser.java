package oracle.wireless.me.core;

import java.io.IOException;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import oracle.wireless.me.util.XmlCompressor;

//=============================================================================
// File: XmlRpcParser.java
//-----------------------------------------------------------------------------
// Description
    // Special-purpose DOMesque parser for XML-RPC
//-----------------------------------------------------------------------------
final class XmlRpcParser
{
    //=========================================================================
    // Constructors
    //=========================================================================

    /**
     * Constructor used by the static params parser.
     */
    private XmlRpcParser() {}

    /**
     * Constructor for parsing a compressed payload.
     */
    XmlRpcParser(
        String payload) throws IOException {
        this.compPayload = payload;
    }

    /**
     * Constructor for parsing from a response.
     */
    XmlRpcParser(
        Reader  reader,
        long    length) throws IOException
    {
       // The length must fit in an int. Reads go on until it is filled or the reader ends, since a
       // read may give fewer chars, and a length in bytes counts more than the chars it holds.
       char[] chars = new char[((int)length)];
       int count = 0, read;
       while (count < chars.length && (read = reader.read(chars, count, chars.length - count)) != -1)
           count += read;

       compPayload = new String(chars, 0, count);
    }

    /**
     * Get the compressed payload.
     */
    String getCompPayload() {
        return compPayload;
    }

    /**
     * Makes an XML start tag string.
     */
    static String makeSTag(
        String tag)
    {
        return "<"+tag+">";
    }

    /**
     * Makes an XML end tag string.
     */
    static String makeETag(
        String tag)
    {
        return "</"+tag+">";
    }

    //=========================================================================
    // Parsing methods
    //=========================================================================

    /**
     * Parses an XML_RPC response and returns the result.
     * @exception XmlRpcException Returns this exception if remote procedure
     * returns an error.
     */
    Object
    parseResponse()
        throws Exception
    {
        Object         result = null;
        XmlCompressor  c      = XmlCompressor.getInstance();

        c.decodeXml(compPayload);

        // Read till <methodResponse> tag
        String fragment = getFragment(compPayload,0,
                makeSTag(c.getTagCode("methodResponse")),makeETag(c.getTagCode("methodResponse")));

        // verify what we got is a methodResponse
        if (fragment == null)
        {
            throw(new IOException("Missing methodResponse"));
        }
        else
        {
            // Check if it is a fault return
            String  faultPayload = getFragment(fragment,0,
                makeSTag(c.getTagCode("fault")),makeETag(c.getTagCode("fault")));

            // A fault is returned as the result, not thrown, so callers must test the returned
            // object's type.
            if (faultPayload != null)
            {
                // If there is a fault, then the returned data should be correct.
                // We could throw an IOException here, but, might as well return a
                // XmlRpcException to the caller.

                Hashtable faultData = (Hashtable) parseValue(faultPayload);
                // A faultCode that is not an int or a faultString that is not a string causes a
                // ClassCastException here.
                result              = new XmlRpcException(
                                        ((Integer) faultData.get("faultCode")),
                                        ((String)  faultData.get("faultString")));
            }
            else
            {
                // regular params parsing
                fragment = getFragment(fragment,0,makeSTag(c.getTagCode("param")),
                                       makeETag(c.getTagCode("param")));

                // verify what we got is actually a param
                if (fragment == null)
                    throw(new IOException("<fault> or <params> expected. "));
                else
                    result = parseValue(fragment); // parse data
            }
        }
        return result;
    }


    /**
     * static method for parse params xml string
     * @param cPayload compressed xml payload
     * @return Vector containing all parameters
     * @exception java.io.IOException
     */
     static Vector parseParamsXml(String cPayload)
        throws IOException
     {
         // call the instance-based version
         XmlRpcParser  parser = new XmlRpcParser();

         XmlCompressor  c  = XmlCompressor.getInstance();
         String         sp = parser.getFragment(cPayload,0,
                                                makeSTag(c.getTagCode("params")),
                                                makeETag(c.getTagCode("params")));
         // Null, not an empty Vector, when there is no params element.
         if (sp == null)
             return null;

         Vector  data = new Vector();

         int     s    = sp.indexOf(makeSTag(c.getTagCode("param")));

         // One character shorter than the start tag. Resuming at s+step lands on the current tag's
         // closing ">", so that tag is not found again. Example: a 5-character code gives a
         // 7-character tag and a step of 6.
         int step = c.getTagCode("param").length() + 1;

         while (s != -1)
         {
             data.addElement(parser.parseValue(parser.getFragment(
                 sp,s,makeSTag(c.getTagCode("param")),
                 makeETag(c.getTagCode("param")))));

             s = sp.indexOf(makeSTag(c.getTagCode("param")),s+step);
         }

         return data;
     }

    /**
     * Parses <value>... into a java Object.
     */
    private Object parseValue(String payload)
        throws IOException
    {
        Object         value = null;
        XmlCompressor  c     = XmlCompressor.getInstance();

        int start = payload.indexOf(makeSTag(c.getTagCode("value")));
        if (start == -1)
            throw(new IOException("Missing value tag"));

        // now we look at the 1st char of the tag
        int     typeStart  = payload.indexOf("<",start+
                                            (c.getTagCode("value")).length()+2);
        int     typeEnd    = payload.indexOf(">",typeStart);
        String  type       = payload.substring(typeStart+1,typeEnd);

        String  stag       = makeSTag(c.getTagCode(type));
        String  etag       = makeETag(c.getTagCode(type));

        // One type of optimization would be to have this list in order
        if (type.equals(c.getTagCode("string")))
            value = handleEscape(getFragment(payload,typeStart,stag,etag));
        else if (type.equals("/"+c.getTagCode("value")))
            value = handleEscape(getFragment(payload,start,
                    makeSTag(c.getTagCode("value")),makeETag(c.getTagCode("value"))));
        else if (type.equals(c.getTagCode("i4")) || type.equals(c.getTagCode("int")))
            value = new Integer(
                Integer.parseInt(getFragment(payload,typeStart,stag,etag).trim()));
        else if (type.equals(c.getTagCode("boolean")))
            value = new Boolean(getFragment(payload,typeStart,stag,etag).trim().equals("1"));
        else if (type.equals(c.getTagCode("dateTime.iso8601")))
            value = stringToDate(getFragment(payload,typeStart,stag,etag));
        else if (type.equals(c.getTagCode("struct")))
            value = parseStruct(getFragment(payload,typeStart,stag,etag));
        else if (type.equals(c.getTagCode("array")))
            value = parseArray(getFragment(payload,typeStart,stag,etag));

        // Null when the type tag matches none of the branches.
        return value;
    }

    /**
     * Parses a xmlrpc <struct> into a Hashtable.
     */
    private Hashtable parseStruct(String cPayload)
        throws IOException
    {
        Hashtable       nvp     = new Hashtable();
        int             s       = 0;
        XmlCompressor   c       = XmlCompressor.getInstance();

        String          member  = getFragment(cPayload,s,
                                              makeSTag(c.getTagCode("member")),
                                              makeETag(c.getTagCode("member")));
        // Copied at once because parseValue below can recurse into parseStruct or parseArray on
        // this same instance and overwrite lastIndex.
        s = this.lastIndex;

        // Read till the end of all members
        while (member != null)
        {
            // The first value element in the member is used. A repeated name replaces the earlier
            // entry.
            nvp.put(handleEscape(getFragment(member,0,makeSTag(c.getTagCode("name")),
                                makeETag(c.getTagCode("name")))),
                    parseValue(member));

            member  = getFragment(cPayload,s,makeSTag(c.getTagCode("member")),
                                  makeETag(c.getTagCode("member")));
            s = this.lastIndex;
        }

        return(nvp);
    }

    /**
     * Parses xmlrpc <array> into a Vector.
     */
    private Vector parseArray(String cPayload)
        throws IOException
    {
        Vector values = new Vector();

        XmlCompressor   c  = XmlCompressor.getInstance();
        // Only the content of the data element is scanned for values.
        cPayload = getFragment(cPayload,0,makeSTag(c.getTagCode("data")),
                               makeETag(c.getTagCode("data")),false);

        // This step is inefficient since we copy around String objects
        // needlessly.  It would be nice if there was a more efficient
        // method of traversing and parsing the document.
        String member = getFragment(cPayload,0,makeSTag(c.getTagCode("value")),
                                    makeETag(c.getTagCode("value")), true);

        int s = this.lastIndex;
        while (member != null)
        {
            values.addElement(parseValue(member));
            member          = getFragment(cPayload,s,makeSTag(c.getTagCode("value")),
                                          makeETag(c.getTagCode("value")),true);
            s = this.lastIndex;
        }

        return(values);
    }

    //=========================================================================
    // Utility methods
    //=========================================================================

    /**
     * Returns the string that was enclosed by the stag and etag passed in.
     */
    private String getFragment(
        String  fragment,  //the fragment string (the whole string to parse)
        int     s,         //the index to start from
        String  stag,      //the starting tag
        String  etag)      //the end tag
    {
        return getFragment(fragment, s, stag, etag, false);
    }

  private String getFragment(
        String  fragment,  //the fragment string (the whole string to parse)
        int     s,         //the index to start from
        String  stag,      //the starting tag
        String  etag,      //the end tag
        boolean includeTags) //include the tags in the string
        {
        // Tags are matched by plain text search. Each further start tag found before the current
        // end tag moves the match to the next end tag, so same-named nested elements stay inside
        // the fragment. Example: for "<a><a>x</a></a>" from 0, the first end tag at 7 is skipped
        // for the one at 11, giving "<a>x</a>".
        int end = fragment.indexOf(etag,s);
        int a   = fragment.indexOf(stag,s);

        // for each nested start tag before the current end tag,
        // move on to the next end tag so the matching one is found
        int i = fragment.indexOf(stag,a+stag.length());
        while ((i != -1) && (i < end))
        {
            end = fragment.indexOf(etag,end+etag.length());
            i   = fragment.indexOf(stag,i+stag.length());
        }

        // Set before the null check, so it always reflects the latest call. parseStruct and
        // parseArray read it to resume searching just after the matched end tag.
        lastIndex = end+etag.length();

        //if either the beginning or end, indicate -1, then there is a problem.
        if ((a == -1) || (end == -1)) {
            return null;
        }

        if(!includeTags)
            return fragment.substring(a + stag.length(), end);
        else
            return fragment.substring(a, end+etag.length());
    }

    private static Hashtable escape = new Hashtable();

    static
    {
        // Entity references and their replacement characters
        escape.put("&lt;","<");
        escape.put("&gt;",">");
        escape.put("&apos;","'");
        escape.put("&quot;","\"");
        escape.put("&amp;","&");
    }

    private String handleEscape(String value)
    {
        String result = value;

        if (value == null)
            return value;

        // Entities are replaced one table entry at a time, in Hashtable enumeration order, which
        // is not the order they were put. "&amp;" goes last, so the "&" it gives starts no other
        // entity: "&amp;lt;" becomes "&lt;".
        for (Enumeration e = escape.keys(); e.hasMoreElements();)
        {
            String  key          = (String)e.nextElement();
            String  replacement  = (String)escape.get(key);
            if (!key.equals("&amp;"))
                result           = handleEscape(result,key,replacement);
        }

        return handleEscape(result,"&amp;","&");
    }

    /**
     * Handles escaped characters.
     */
    private String handleEscape(
        String  source,
        String  pattern,
        String  replace)
    {
        if (source == null) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        int i, e = 0;
        int len  = pattern.length();

        for (i=0;;)
        {
            // Replacement is literal and left to right; replaced text is not searched again.
            // Example: "a&lt;b" with "&lt;" becomes "a<b".
            e = source.indexOf(pattern,i);
            if (e != -1)
            {
                result.append(source.substring(i,e));
                result.append(replace);
                i = e+len;
            }
            else
                break;
        }
        result.append(source.substring(i));

        return result.toString();
    }

    //=========================================================================
    // Converts xmlrpc timeDate string to java Date
    //=========================================================================
    private Date stringToDate(
        String timeDate)
    {
        // Without a zone suffix the fields are taken in the default time zone.
        Calendar cal  = Calendar.getInstance();

        // Expects 8 date digits, a separator, then "HH:mm:ss". substring(9) skips the date and the
        // separator.
        cal.set(cal.YEAR,Integer.parseInt(timeDate.substring(0,4)));
        // Calendar months start at 0, so "01" maps to JANUARY.
        cal.set(cal.MONTH, Integer.parseInt(timeDate.substring(4,6)) - 1 +
                cal.JANUARY);
        cal.set(cal.DATE,Integer.parseInt(timeDate.substring(6,8)));

        String time = timeDate.substring(9);
        cal.set(cal.HOUR_OF_DAY,Integer.parseInt(time.substring(0,2)));
        cal.set(cal.MINUTE,Integer.parseInt(time.substring(3,5)));
        cal.set(cal.SECOND,Integer.parseInt(time.substring(6,8)) );

        int i = 8;
        if (i < time.length() && time.charAt(i) == '.')
        {
            int    millis = 0;
            int    e      = 100;
            char   c;

            // Each digit's weight falls by ten, so ".5" gives 500 and ".123" gives 123. Digits
            // after the third add nothing because the weight reaches 0.
            while ((++i < time.length()) && ((c = time.charAt(i)) >= '0') && (c <= '9'))
            {
                millis += (c - '0')*e;
                e      /= 10;
            }

            cal.set(cal.MILLISECOND,millis);
        }
        else
            cal.set(cal.MILLISECOND,0);

        if (i >= time.length())
            return cal.getTime();

        // The fields are read as GMT and the signed offset is taken away afterwards. "+02:00"
        // takes away 7,200,000 ms.
        if (time.charAt(i) == '+' || time.charAt(i) == '-')
        {
            // need to handle time zones, for now assume GMT
            // for the data type and add/subtract offset
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date    date = cal.getTime();

            long    ms   = date.getTime();

            // Expects the form "+HH:MM" immediately after the time.
            int   hr = Integer.parseInt(time.substring(i+1,i+3)); //hours offset
            int   mn = Integer.parseInt(time.substring(i+4,i+6)); //minutes

            int offset = ((time.charAt(i) == '-') ? -1:1)*(hr*60 + mn)*60*1000;

            return new Date(ms-offset);
        }
        // support for 'Z' at the end of utc dates
        else if (time.charAt(i) == 'Z'){
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            return cal.getTime();
        }
        else
            throw new RuntimeException("illegal time format!");
    }

    private String  compPayload;    // Holds the compressed result payload
    /**
     * Shared by every getFragment call on this instance, so callers must read it immediately after
     * the call that set it.
     */
    private int     lastIndex;      // used by the getFragment method
}
