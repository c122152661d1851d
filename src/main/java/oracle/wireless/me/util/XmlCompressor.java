package oracle.wireless.me.util;

import java.util.Hashtable;

/**
 * This class compresses xml by replacing known tags with their
 * indices in a small lookup table.
 */
public class XmlCompressor
{
    private static final Object xmlLock = new Object();
    
    private static volatile XmlCompressor instance = null;

   /** Populate this array with the tags that will be coded.
   * The codes are array indices, so both sides must use the same array.
   */
    private String[] tagArray =
    {
        "methodCall",
        "methodName",
        "params",
        "param",
        "value",
        "i4",
        "int",
        "boolean",
        "string",
        "double",
        "dateTime.iso8601",
        "base64",
        "struct",
        "member",
        "name",
        "array",
        "data",
        "methodResponse",
        "fault",
        "faultCode",
        "faultString"
    };
    
    /**
     * Codes are positions in tagArray, so a new tag must go at the end. Inserting or reordering
     * shifts every later code and breaks decoding of text encoded with the old order.
     */
    private Hashtable tagLookup;

    private XmlCompressor()
    {
        tagLookup = new Hashtable();
        for (int i=0; i < tagArray.length; i++)
            tagLookup.put(tagArray[i],new Integer(i));
    }

    /**
     * This method will replace the xml tags with indices into
     * the array
     */
    public String encodeXml(String xml)
    {
        // For example, "<value><int>5</int></value>" becomes "<4><6>5</6></4>". Only tag names are
        // swapped, while brackets, slashes and the text between tags are copied.
        StringBuffer buf = new StringBuffer();

        int last = 0;
        int[] curTag = nextTag(xml,last);
        while (curTag[0] != -1)
        {
            // This copies up to and including the '<', or the '/' of a closing tag, so only the
            // name is replaced.
            buf.append(xml.substring(last,curTag[0]+1));
            buf.append(getTagCode(xml.substring(curTag[0]+1,curTag[1])));
            // Resuming at the '>', or at the '/' of "/>", copies the closing bracket as plain text
            // on the next step.
            last = curTag[1];
            curTag = nextTag(xml,last);
        }

        buf.append(xml.substring(last));

        return buf.toString();
    }

    /**
     * This method will do the opposite of the encodeXml method,
     * thereby reverting our xml back to it's correct form.  If
     * no tag is found, we return the tag and maintain the original.
     */
    public String decodeXml(String xml)
    {
        StringBuffer buf = new StringBuffer();

        int last = 0;
        int[] curTag = nextTag(xml,last);
        while (curTag[0] != -1)
        {
            buf.append(xml.substring(last,curTag[0]+1));
            buf.append(getTagFromCode(xml.substring(curTag[0]+1,curTag[1])));
            last = curTag[1];
            curTag = nextTag(xml,last);
        }

        buf.append(xml.substring(last));

        return buf.toString();
    }

    /**
     * Get the code for the tag and return a string of it.
     * If there is no code, just return the tag.
     */
    public String getTagCode(String tag)
    {
        // The whole text between the brackets is the key, so a tag with attributes, such as "value
        // id='1'", is left unchanged just like an unknown tag.
        Integer key = (Integer)tagLookup.get(tag);
        if (key == null)
            return tag;
        else
            return key.toString();
    }

    /**
     * If this tag is in our array, return the correct tag, else return
     * the code.
     */
    public String getTagFromCode(String code)
    {
        int pos = -1;

        try
        {
            // Non-numeric or out-of-range codes fall back to the text itself, so tags that were
            // never encoded survive decoding.
            pos = Integer.parseInt(code);
            if (pos < 0 || pos >= tagArray.length)
                return code;
            else
                return tagArray[pos];
        }
        catch (Exception e)
        {
            return code;
        }
    }

    /**
     * Get the next xml tag resting within <></>
     */
    private int[] nextTag(String xml, int offset)
    {
        int[] retPos = new int[2];
        retPos[0] = -1;
        retPos[1] = -1;

        int tmpPos = xml.indexOf('<',offset);
        //We need to check if this is a closing tag
        if (tmpPos != -1 && tmpPos + 1 < xml.length() && xml.charAt(tmpPos+1) == '/')
            tmpPos++;

        if (tmpPos != -1)
        {
            int endPos = xml.indexOf('>',tmpPos);
            if (endPos != -1)
            {
                retPos[0] = tmpPos;
                //We need to check if this is an aggregate type
                if (xml.charAt(endPos - 1) == '/')
                    endPos--;

                // Make sure we don't have nothing between < and >
                if (endPos > tmpPos + 1)
                    retPos[1] = endPos;
                else
                    retPos[0] = -1;
            }
        }

        return retPos;
    }

    public static XmlCompressor getInstance()
    {
        if (XmlCompressor.instance == null)
        {
            synchronized(XmlCompressor.xmlLock)
            {
                // This is checked again inside the lock so that two threads which both saw null
                // create only one instance.
                if (XmlCompressor.instance == null)
                {
                   XmlCompressor.instance = new XmlCompressor();
                }
            }
        }
        
        return XmlCompressor.instance;
    }
}
