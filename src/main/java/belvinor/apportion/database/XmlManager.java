/*
 * Builds a response packet while a request packet is parsed. doParse hands the bytes to the
 * XmlParser with this object as handler, and the callbacks startDocument, attribute, startElement,
 * charData, endElement, endDocument and error append to returnXml as events arrive. Header
 * elements Packet, Delivery and Command are echoed with source and destination swapped. Body
 * elements are looked up through the deliverer's ListInstanceList and handed to the found object's
 * setRequest, getRequest or setError. The callbacks share the tag and endTag stacks, xmlLevel and
 * statusFlag, which must stay in step; each doParse resets them, so one instance serves one parse
 * at a time.
 */
package belvinor.apportion.database;

import com.microstar.xml.XmlHandler;
import com.microstar.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

import belvinor.apportion.communication.XmlDeliverer;

/**
 * Parses a request XML packet and builds the matching response XML.
 */
public class XmlManager implements XmlHandler {

    // Parse status bits
    private static final int FLG_PACKET_START    = 0x0001;            //"<Packet>" found
    private static final int FLG_PACKET_END      = 0x0100;            //"</Packet>" found
    private static final int FLG_DELIVERY_START  = 0x0002;            //"<Delivery>" found
    private static final int FLG_DELIVERY_END    = 0x0200;            //"</Delivery>" found
    private static final int FLG_COMMAND_START   = 0x0004;            //"<Command>" found
    private static final int FLG_COMMAND_END     = 0x0400;            //"</Command>" found
    /**
     * 0x0607 is every start and end bit except FLG_PACKET_END
     * (0x0001|0x0002|0x0004|0x0200|0x0400). Callbacks test it as a mask, so body mode begins once
     * Packet, Command and the Command end are seen; the Delivery bits are already set by init.
     */
    private static final int FLG_NORMAL_ANLZ     = 0x0607;            //header parsed, body is being read
    private static final int FLG_ENDDOC          = 0x8000;            //document finished
    /**
     * FLG_NORMAL_ANLZ plus FLG_PACKET_END; error() returns at once when all of these bits are set.
     */
    private static final int FLG_NORMAL_END      = 0x0707;            //packet finished normally
    private static final int FLG_ERROR           = 0x4000;            //XML syntax error found

    /**
     * Results of chkDelivCommand: whether a found object gets setRequest (1) or getRequest (-1),
     * or 0 when the command is not recognised.
     */
    private static final int DELIV_SET           = 1;
    private static final int DELIV_GET           = -1;
    private static final int DELIV_ERR           = 0;

    /**
     * Values kept on the endTag stack, one per open element, telling endElement and error() how
     * that element's start tag was written.
     */
    private static final int ETAG_FULL           = 1;                 //element closed with a full end tag
    private static final int ETAG_SHORT          = -1;
    private static final int ETAG_NONE           = 0;                 //start tag not closed yet

    private static final String JISAGE           = "  ";              //indent

    /**
     * Holds FLG_ bits. init starts it at 0x0202 (both Delivery bits), so a packet without a
     * Delivery element still reaches body mode and keeps the default addresses from init.
     */
    private int statusFlag                       = 0;

    /**
     * Depth of open elements, raised and lowered together with pushes and pops on tag and endTag.
     */
    private int xmlLevel                         = 0;
    /**
     * Names of the open elements, outermost at index 0; getHierarchy reads it by index.
     */
    private Stack tag                            = null;
    private Stack endTag                         = null;
    /**
     * Set when a request could not be handled; syntaxError is set when the XML could not be read.
     * Either one makes insertReturnCommand add "Error" to the response name.
     */
    private boolean errorOccur                   = false;
    private boolean syntaxError                  = false;

    /**
     * Supplies ListInstanceList for body lookups; it stays null with the no-argument constructor,
     * and the lookups dereference it.
     */
    private XmlDeliverer Manager                 = null;

    private StringBuffer orgXml                  = null;
    private String command                       = "";

    private String delivSrcDomain                = "";
    private String delivSrcCategory              = "";
    private String delivSrcManager               = "";

    private String delivDstDomain                = "";
    private String delivDstCategory              = "";
    private String delivDstManager               = "";

    private StringBuffer returnXml               = null;
    /**
     * Written as an InstanceID attribute when non-empty and cleared after each body element.
     */
    private String InstanceID                    = "";
    /**
     * Name of the open *List element; while non-empty, child elements go into attrTable instead of
     * straight into returnXml.
     */
    private String listName                      = "";

    private String charData                      = "";

    /**
     * attrTable gathers a list's own attributes and its records. attrRecord gathers attributes
     * reported before the next start tag and is replaced after each end tag.
     */
    private AttrTable attrTable                  = null;
    private AttrRecord attrRecord                = null;
    /**
     * Last non-ERROR start tag in the body; endElement compares against it to spot a leaf element.
     */
    private String prevStartTag                  = "";
    /**
     * Object that handled the latest body element; a following ERROR element is forwarded to it.
     */
    private OpenDuet prevObj                     = null;

    /**
     * Parallel stacks: a queued message and the tag it belongs to. endElement writes them once
     * that tag closes.
     */
    private Stack errorStack                     = null;
    private Stack errorTagStack                  = null;

    private XmlParser parser                     = null;

    /**
     * A body element whose name and ancestor path both occur in this string is echoed as a plain
     * container, without any lookup.
     */
    public String XmlPath                        = "";

    /**
     * 100 spaces; append(tabChar, 0, n) writes an indent of n spaces, so n must not exceed 100.
     */
    private char tabChar[]                       ;

    private boolean basicFlag                    = false;
    private String[] basicModel                  = null;

    public XmlManager() {
        init();
    }

    /**
     * access must not be null, since toString is called on it.
     */
    public XmlManager(XmlDeliverer Deliverer, String access) {
        init();
        Manager = Deliverer;
        XmlPath = access.toString();
    }

    /**
     * The array is stored by reference, not copied, so later changes to it change the lookups.
     */
    public void setBasicModel(boolean flag, String[] array){
        basicFlag = flag;
        basicModel = array;
    }

    /**
     * Returns basicFlag if the name is a registered basic model, otherwise its negation.
     */
    private boolean isBasicModel(String condition){
        // With basicFlag true and basicModel {"A"}, "A" gives true and any other name false. With
        // basicFlag false the list excludes names instead, and a null list gives !basicFlag for
        // every name.
        boolean status = basicFlag;

        if( basicModel != null ){
            for( int i = 0; i < basicModel.length; i++ ){
                if( condition.equals(basicModel[i]) ){
                    return status;
                }
            }
        }

        return !status;
    }

    /**
     * Encodes a value for use inside a double-quoted XML attribute.
     */
    public static String escapeAttr(String value) {
        if( value == null ) {
            return null;
        }
        // Replaces the five characters that XML treats as special, e.g. a<"b" becomes
        // a&lt;&quot;b&quot;; null is returned unchanged.
        StringBuffer sb = new StringBuffer(value.length());
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt(i);
            switch( c ) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(c);        break;
            }
        }
        return sb.toString();
    }

    public void doParse(byte[] xml) {
        // Resets all state first. orgXml gets the bytes decoded as UTF-8 while the parser reads
        // the raw bytes, and startDocument keeps orgXml when it runs init again.
        init();
        parser = new XmlParser();
        parser.setHandler(this);

        try {
            // "UTF8" is a Java charset alias; if it is unavailable, the platform default charset
            // decodes the copy.
            orgXml = new StringBuffer( new String( xml, "UTF8" ) );
        }catch( UnsupportedEncodingException e ) {
            orgXml = new StringBuffer( new String( xml ) );
        }

        ByteArrayInputStream buffer = new ByteArrayInputStream(xml, 0, xml.length);

        try {
            // The callbacks below fill returnXml during this call; when it returns, normally or
            // not, the response is complete.
            parser.parse(null, null, buffer, null);

        }catch( Exception e ) {
            // Close the packet when the parser stopped at the top level
            if( xmlLevel == 1 ) {
                endTag.pop();
                String setEName = (String)tag.pop();
                xmlLevel--;

                if( setEName.equals("Packet") ){
                    returnXml.append("\r\n</Packet>");
                    statusFlag |= FLG_ENDDOC;

                    insertReturnCommand();
                }
            }else if( xmlLevel > 1 ) {
                // Deeper levels are closed the same way as a syntax error.
                try {
                    // A null message skips the multi-byte test in error(), so the unwinding always
                    // proceeds unless the packet has already ended.
                    error( null, null, 0, 0 );
                }catch( Exception ee ) {
                }
            }
        }
    }

    /**
     * orgXml keeps the string as given, while the parser gets its UTF-8 bytes; the rest matches
     * the byte[] version.
     */
    public void doParse(String xml) {

        init();
        parser = new XmlParser();
        parser.setHandler(this);

        orgXml = new StringBuffer( xml );

        byte[] byteBL = null;

        try {
            byteBL = xml.getBytes( "UTF8" );
        }catch( UnsupportedEncodingException e ) {
            byteBL = xml.getBytes();
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream( byteBL , 0, byteBL.length );

        try {
            parser.parse(null, null, buffer, null);

        }catch( Exception e ) {
            // Close the packet when the parser stopped at the top level
            if( xmlLevel == 1 ) {
                endTag.pop();
                String setEName = (String)tag.pop();
                xmlLevel--;

                if( setEName.equals("Packet") ){
                    returnXml.append("\r\n</Packet>");
                    statusFlag |= FLG_ENDDOC;

                    insertReturnCommand();
                }
            }else if( xmlLevel > 1 ) {
                // Deeper levels are closed the same way as a syntax error.
                try {
                    error( null, null, 0, 0 );
                }catch( Exception ee ) {
                }
            }
        }
    }

    public String getReturnXML() {
        // Empty until a parse has appended to it; init replaces it on every doParse.
        return returnXml.toString();
    }

    public String getOrgXML() {
        return orgXml.toString();
    }

    public String getSourceDomain() {
        // After a parse, these getters return the request's own Delivery values (or init's
        // defaults), not the swapped values written into returnXml.
        return delivSrcDomain.toString();
    }

    public String getSourceCategory() {
        return delivSrcCategory.toString();
    }

        public String getSourceManager() {
        return delivSrcManager.toString();
    }

    public String getDestinationDomain() {
        return delivDstDomain.toString();
    }

    public String getDestinationCategory() {
        return delivDstCategory.toString();
    }

        public String getDestinationManager() {
        return delivDstManager.toString();
    }

    public String getCommand() {
        return command.toString();
    }

     public void setSourceDomain(String sdomain) {
        // The setters need non-null arguments, and the next doParse overwrites them through init.
        delivSrcDomain = sdomain.toString();
    }

    public void setSourceCategory(String scategory) {
        delivSrcCategory = scategory.toString();
    }

        public void setSourceManager(String smanager) {
        delivSrcManager = smanager.toString();
    }

    public void setDestinationDomain(String ddomain) {
        delivDstDomain = ddomain.toString();
    }

    public void setDestinationCategory(String dcategory) {
        delivDstCategory = dcategory.toString();
    }

        public void setDestinationManager(String dmanager) {
        delivDstManager = dmanager.toString();
    }

    public void setCommand(String newCommand) {
        command = newCommand.toString();
    }    


    /**
     * Writes the response command (e.g. "setResponse", "getErrorResponse") into the empty Command element.
     */
    private void insertReturnCommand() {

        int i = 0;

        // An empty command leaves the Command element empty.
        if( command.length() > 0 ) {
            try {
                // Example: command "getRequest" with no error gives "get" + "Response", inserted
                // at i + 9, just after the nine characters of "<Command>". The result is
                // "<Command>getResponse</Command>", or "getErrorResponse" after an error. Once
                // filled, the empty pattern no longer matches, so repeated calls add nothing.
                i = returnXml.toString().indexOf( "<Command></Command>" );

                if( i >= 0 ) {
                    // A command without "Request" makes indexOf return -1; substring then throws,
                    // and the catch leaves the element empty.
                    String ReturnCmd = command.substring(0, command.indexOf("Request"));
                    if( ( errorOccur == true )|| ( syntaxError == true ) ){
                        ReturnCmd += "Error";
                    }

                    ReturnCmd += "Response";

                    returnXml.insert( i + 9, ReturnCmd);
                }

            }catch( Exception e ) {
                return;

            }
        }

    }

    /** 
     * Joins the open tags from start up to (size - completeDepth), each followed by "$".
     */
    private String getHierarchy( int start, int completeDepth ) {
        // Example: with tag stack [Packet, DatabaseManager, LonDevice, InstanceList],
        // getHierarchy(1, 1) returns "DatabaseManager$LonDevice$". Starting at 1 drops Packet, and
        // completeDepth drops that many innermost entries.
        String str = "";

        for( int i = start, ilen = tag.size() - completeDepth; i < ilen; ++i ) {
            str = str + ( (String)tag.elementAt(i) ).toString() + "$";
        }

        return str;
    }

    /**
     * Depth 0 is the innermost open element and depth 1 its parent; a depth beyond the stack gives
     * "".
     */
    private String getHierarchy( int depth ) {
        String str = "";

        int i = tag.size() - depth - 1;

        if( i >= 0 ) {
            str = ( (String)tag.elementAt(i) ).toString();
        }

        return str;
    }

    private int chkDelivCommand(){
        // Exact, case-sensitive match: getRequest gives DELIV_GET; setRequest, notifyRequest,
        // setResponse and getResponse give DELIV_SET; anything else, including an empty command,
        // gives DELIV_ERR.
        if( command.equals("getRequest") ){
            return DELIV_GET;
        }
        else if( command.equals("setRequest") ){
            return DELIV_SET;
        }
        else if( command.equals("notifyRequest") ){
            return DELIV_SET;
        }
        else if( command.equals("setResponse") ){
            return DELIV_SET;
        }
        else if( command.equals("getResponse") ){
            return DELIV_SET;
        }
        else {
            return DELIV_ERR;
        }
    }

    /**
     * Writes the record as an open start tag and queues its messages on the error stack.
     */
    private void appendRecXML( int xl, String tag, AttrRecord obj ) {

        int n = 0,
        i = 0,
        j = 0,
        indnt = 0;

        if( tag == null ) {
            return;
        }
        if( obj == null ) {
            return;
        }

        // Two spaces per level, and only for levels 1..31, so at most 62 of tabChar's 100 spaces
        // are used; e.g. xl 3 gives 6 spaces.
        if( ( xl > 0 )&& ( xl < 32 ) ) {
            indnt = xl << 1;
        }else {
            indnt = 0;
        }

        if( obj.availableFlag == true ) {

            // The start tag is left without '>', and its endTag entry stays ETAG_NONE. A later
            // child start adds '>', or endElement adds "/>".
            returnXml.append(tabChar, 0, indnt);

            returnXml.append("<");
            returnXml.append(tag);

            i = obj.size();

            // Each attribute is followed by a space, so the open tag ends with a space before '>'
            // or "/>" is added.
            if( InstanceID.length() > 0 ) {
                returnXml.append(" InstanceID=\"");
                returnXml.append(escapeAttr(InstanceID));
                returnXml.append("\" ");
            } else if( i > 0 ) {
                returnXml.append(" ");
            }

            for( n = 0; n < i; n++ ) {
                returnXml.append(obj.getAttrName(n));
                returnXml.append("=\"");
                returnXml.append(escapeAttr(obj.getAttrValue(n)));
                returnXml.append("\" ");
            }

        }else {
            // No start tag was written, so endElement writes no end tag for it.
            endTag.setElementAt( new Integer( ETAG_SHORT ),  endTag.size()-1 );
        }

        // Example with indnt 4 and msgStr "a\nb\n": i drops to 3, and the loop adds "    a\n" with
        // j moving to 2. The next newline is at 3, which is not below i, so the loop ends, and "
        // b" is appended after it.
        if( obj.msgStr.length() > 0 ) {
            j = 0;
            n = 0;
            i = obj.msgStr.length();

            // Skip trailing line breaks
            for(; ( obj.msgStr.charAt( i - 1 ) == '\n' ) || ( obj.msgStr.charAt( i - 1 ) == '\r' );i-- );

            if( i > 0 ) {
                // Indent every line of the message
                StringBuffer sb = new StringBuffer();

                // Each pass copies one line including its newline, prefixed with the indent; the
                // last line, which has no newline before i, is added after the loop.
                for( n = obj.msgStr.indexOf("\n", j); n < i; n = obj.msgStr.indexOf("\n", j) ) {
                    if( n < 0 ) {
                        break;
                    }

                    sb.append(tabChar, 0, indnt);

                    n++;
                    sb.append(obj.msgStr.substring(j, n));
                    j = n;
                }

                sb.append(tabChar, 0, indnt);
                sb.append(obj.msgStr.substring(j, i));

                // The message is queued, not written, so it appears after this element's end tag
                // when endElement drains the stacks.
                errorStack.push( sb.toString() );
                errorTagStack.push( tag.toString() );
                sb = null;
            }
        }
    }

    public void startDocument() throws Exception {
        // init() runs again here and clears every per-packet field except orgXml before output
        // begins.
        StringBuffer org = orgXml;
        init();
        orgXml = org;
        // The XML declaration is the first text of every response.
        returnXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    public void endDocument() throws Exception {
        String endtag = "";
        String setEName = "";
        int XL = 0;

        // The closing work runs only when statusFlag equals body mode exactly, with no Packet-end,
        // error or end-of-document bit. A packet closed by endElement or error() goes straight to
        // the command insertion.
        if( statusFlag == FLG_NORMAL_ANLZ ) {
            if( xmlLevel == 1 ) {
                // At any other depth endtag stays "", so the else branch closes everything.
                endtag = (String)tag.peek();
            }

            if ( endtag.equals("Packet") ){

                returnXml.append("\r\n</Packet>");
                statusFlag = FLG_NORMAL_END;

                setEName = (String)tag.pop();
                endTag.pop();
                xmlLevel--;

            } else {

                // Close every element still open
                while ( xmlLevel > 0 ) {

                    setEName = (String)tag.pop();
                    endTag.pop();
                    XL = xmlLevel -1;
                    returnXml.append("\r\n");
                    returnXml.append(tabChar, 0, XL << 1);
                    returnXml.append("</");
                    returnXml.append(setEName);
                    returnXml.append(">");

                    if( xmlLevel == 2 ){
                        returnXml.append("\r\n");
                        returnXml.append(JISAGE);
                        returnXml.append( OpenDuetError.getErrXmlMsg("","0999") );
                    }

                    xmlLevel--;
                }

                // Marks the response name as an error one.
                syntaxError = true;

            }
        }

        // For a packet closed normally by endElement, this is where the response command gets
        // filled in.
        insertReturnCommand();
        statusFlag |= FLG_ENDDOC;
    }

    public Object resolveEntity( String publicId, String systemId ) throws Exception {
        // External entities are not loaded
        if( systemId != null ) {
            return new StringReader( "" );
        }
        return null;
    }

    public void startExternalEntity( String name ) throws Exception {
    }

    public void endExternalEntity( String name ) throws Exception {
    }

    public void doctypeDecl( String name, String publicId, String systemId ) throws Exception {
    }

    public void attribute( String aname, String value, boolean isSpecified ) throws Exception {

        // The parser reports each attribute before the startElement of its element, so attributes
        // gather here and startElement reads them. A null name or value is dropped.
        if( ( aname == null )||( value == null ) ) {
            return;
        }

        Attr attr = new Attr();

        attr.set( aname, value );
        attrRecord.addElement( attr );
        
        return;
    }

    public void startElement( String tag ) throws Exception {

        int indnt = 0;
        int LSearchStat = 0;

        OpenDuet obj = null;

        // After a syntax error or once the packet has ended, elements are ignored without being
        // pushed.
        if( ( statusFlag & FLG_ERROR ) == FLG_ERROR ) {
            return;
        }
        if( ( statusFlag & FLG_ENDDOC ) == FLG_ENDDOC ) {
            return;
        }

        // The push happens before the hierarchy lookups below, so the new tag is on top of the
        // stack when they run.
        this.tag.push( tag.toString() );
        endTag.push( new Integer( ETAG_NONE ) );

        xmlLevel++;

        // Example: level 3 gives 4 spaces, and levels 1 and above 32 give none.
        if(( xmlLevel > 1 )&&( xmlLevel <= 32 )) indnt = ( xmlLevel - 1 ) << 1;

        if( ( statusFlag & FLG_NORMAL_ANLZ ) != FLG_NORMAL_ANLZ ) {
            // Packet header
            if( tag.equals("Packet") ) {
                statusFlag |= FLG_PACKET_START;

                returnXml.append("\r\n<Packet>");
            }else if( tag.equals("Delivery") ) {
                statusFlag |= FLG_DELIVERY_START;

                // Only the six known attributes are read; a missing one keeps its previous value,
                // which after init is the default address.
                int len = attrRecord.size();

                for( int i = 0; i < len; i++ ) {
                    String atn = attrRecord.getAttrName( i );
                    if( atn.equals("SourceDomain") ) {
                        delivSrcDomain = attrRecord.getAttrValue( i );
                    }else if( atn.equals("SourceCategory") ) {
                        delivSrcCategory = attrRecord.getAttrValue( i );
                    }else if( atn.equals("SourceManager") ) {
                        delivSrcManager = attrRecord.getAttrValue( i );
                    }else if( atn.equals("DestinationDomain") ) {
                        delivDstDomain = attrRecord.getAttrValue( i );
                    }else if( atn.equals("DestinationCategory") ) {
                        delivDstCategory = attrRecord.getAttrValue( i );
                    }else if( atn.equals("DestinationManager") ) {
                        delivDstManager = attrRecord.getAttrValue( i );
                    }
                }

                returnXml.append("\r\n");
                returnXml.append(tabChar, 0, indnt);
                returnXml.append("<Delivery\r\n");

                // The response swaps source and destination
                indnt += 2;
                returnXml.append(tabChar, 0, indnt);
                returnXml.append("SourceDomain=\"");
                returnXml.append(escapeAttr(delivDstDomain));
                returnXml.append("\"\r\n");
                returnXml.append(tabChar, 0, indnt);
                returnXml.append("SourceCategory=\"");
                returnXml.append(escapeAttr(delivDstCategory));
                returnXml.append("\"\r\n");
                returnXml.append(tabChar, 0, indnt);
                returnXml.append("SourceManager=\"");
                returnXml.append(escapeAttr(delivDstManager));
                returnXml.append("\"\r\n");
                returnXml.append(tabChar, 0, indnt);
                returnXml.append("DestinationDomain=\"");
                returnXml.append(escapeAttr(delivSrcDomain));
                returnXml.append("\"\r\n");
                returnXml.append(tabChar, 0, indnt);
                returnXml.append("DestinationCategory=\"");
                returnXml.append(escapeAttr(delivSrcCategory));
                returnXml.append("\"\r\n");
                returnXml.append(tabChar, 0, indnt);
                returnXml.append("DestinationManager=\"");
                returnXml.append(escapeAttr(delivSrcManager));
                returnXml.append("\"");

                indnt -= 2;
            }else if( tag.equals("Command") ) {
                // Written with no text; charData stores the command, and insertReturnCommand later
                // puts the response name between the tags.
                statusFlag |= FLG_COMMAND_START;

                returnXml.append("\r\n");
                returnXml.append(tabChar, 0, indnt);
                returnXml.append("<Command>");
            }
        }else {
            // Packet body
            if( listName.length() > 0 ) {

                // attrRecord now holds this record's attributes, since they were reported before
                // this call.
                if( tag.endsWith("Record") == true ) {
                    attrTable.addRecord( attrRecord );
                    attrTable.setRecordName( tag );
                } else {
                    // Only records are allowed inside a list
                    attrTable.msgStr += ( OpenDuetError.getErrXmlMsg( tag,"0001") ) + "\r\n";
                }
            } else if( tag.endsWith("List") ) {

                // The list takes its own attributes from attrRecord and switches on list mode;
                // attrRecord is then replaced so each record's attributes start fresh.
                attrTable = new AttrTable( tag );
                attrTable.setListAttr( attrRecord );
                listName = tag.toString();

                // Index size()-2 is the parent, because the list is already pushed. An open parent
                // start tag is closed with '>' and marked ETAG_FULL.
                if( ((Integer)endTag.elementAt( endTag.size() - 2 )).intValue() == ETAG_NONE ) {
                    returnXml.append(">");
                    endTag.setElementAt( new Integer( ETAG_FULL ),  endTag.size()-2 );
                }

                attrRecord = new AttrRecord();

            }else {
                // Element that is not a List, Record or ERROR

                boolean fall = true;

                // A still-open parent start tag is closed before a child is written.
                if( ( xmlLevel > 2 )&&( !(tag.equals("ERROR")) )&&( !(getHierarchy(1).equals("ERROR")) )
                    &&( ((Integer)endTag.elementAt( endTag.size() - 2 )).intValue() == ETAG_NONE ) ) {
                    returnXml.append(">");
                    endTag.setElementAt( new Integer( ETAG_FULL ),  endTag.size()-2 );
                }

                if( !(tag.equals("ERROR")) ) {
                    prevStartTag = tag.toString();
                }

                // The ancestors without Packet and without this tag; e.g. stack [Packet,
                // DatabaseManager, LonDevice] gives "DatabaseManager$" for LonDevice.
                String hr = getHierarchy(1,1);

                // These are plain substring checks: the name and the joined ancestor path need
                // only occur somewhere in XmlPath, and XmlPath must be longer than that path.
                if( ( XmlPath.indexOf(tag) >= 0)&&( XmlPath.indexOf(hr) >= 0 )&&( XmlPath.length() > hr.length()) ) {
                    LSearchStat = 1;
                }else if( isBasicModel(tag) == true ){
                    // The dynamic search comes first, then the static one; at the end of a list,
                    // endElement searches in the reverse order.
                    obj = Manager.ListInstanceList.searchInstance( delivDstManager, hr, tag, InstanceID );
                    if( obj == null ){
                        obj = Manager.ListInstanceList.searchStaticInstance( delivDstManager, hr, tag, InstanceID );
                    }
                }

                if( obj != null ){
                    prevObj = obj;

                    int cmddiv = chkDelivCommand();

                    returnXml.append("\r\n");

                    switch( cmddiv ) {
                        case DELIV_SET:
                            // The handler runs only when the element has attributes. An exception
                            // from it is swallowed and leaves fall true, so it does not mark an
                            // error.
                            if( attrRecord.size() > 0 ) {
                                try {
                                    fall = obj.setRequest( this, attrRecord );
                                }catch( Exception e ) {
                                }
                            }
                            // The record is echoed after the handler call, so any change the
                            // handler made to attrRecord shows in the response.
                            appendRecXML( xmlLevel-1, tag, attrRecord );
                            break;

                        case DELIV_GET:
                            if( attrRecord.size() > 0 ) {
                                try {
                                    fall = obj.getRequest( this, attrRecord );
                                }catch( Exception e ) {
                                }
                            }
                            appendRecXML( xmlLevel-1, tag, attrRecord );
                            break;
                        default:
                            // An unknown command still echoes the element, then queues a 0102
                            // message naming the command and marks the error.
                            fall = false;

                            appendRecXML( xmlLevel-1, tag, attrRecord );

                            StringBuffer sb = new StringBuffer();

                            sb.append(tabChar, 0, indnt);
                            sb.append( OpenDuetError.getErrXmlMsg( command, "0102" ) );

                            errorStack.push( sb.toString() );
                            errorTagStack.push( tag.toString() );

                            sb = null;
                            break;
                    }
                }else if( LSearchStat == 1 ) {
                    returnXml.append("\r\n");
                    returnXml.append(tabChar, 0, indnt);
                    returnXml.append("<");
                    returnXml.append(tag);

                    if( InstanceID.length() > 0 ) {
                        returnXml.append(" InstanceID=\"");
                        returnXml.append(escapeAttr(InstanceID));
                        returnXml.append("\" ");

                    }

                    returnXml.append(">");

                    // With ETAG_FULL set, endElement closes this container with a full "</tag>".
                    endTag.setElementAt( new Integer(ETAG_FULL ),  endTag.size()-1 );

                } else if( tag.equals("ERROR") ) {

                    // Pass the error to the previous object
                    if( prevObj != null ) {
                        try {
                            prevObj.setError( this, attrRecord );
                        }catch( Exception e ) {
                        }
                    }

                }else {
                    // Unknown element

                    fall = false;
                    // prevObj is cleared so that a following ERROR element is not forwarded to an
                    // earlier object.
                    prevObj = null;

                    returnXml.append("\r\n");
                    appendRecXML( xmlLevel-1, tag, attrRecord );

                    StringBuffer sb = new StringBuffer();

                    sb.append(tabChar, 0, indnt);
                    sb.append( OpenDuetError.getErrXmlMsg( tag, "0001" ) );

                    errorStack.push( sb.toString() );
                    errorTagStack.push( tag.toString() );

                    sb = null;

                }

                // The instance identifier applies to one element only.
                InstanceID = "";

                if( fall == false ) {
                    errorOccur = true;
                }
            }
        }
    }

    public void endElement( String tag ) throws Exception {

        int indt = 0;
        String hr1 = "";
        String hr2 = "";
        boolean fall = true;
        OpenDuet obj = null;

        // After an error or the end of the packet, only the stacks are popped, keeping the depth
        // in step with the parser.
        if( ( ( statusFlag & FLG_ERROR ) == FLG_ERROR ) || ( ( statusFlag & FLG_ENDDOC ) == FLG_ENDDOC ) ) {
            if( xmlLevel >= 1 ) {
                this.tag.pop();
                endTag.pop();
                xmlLevel--;
            }
            return;
        }

        if( xmlLevel > 1 && xmlLevel <= 32 ) {
            indt = ( xmlLevel - 1 ) << 1;
        }

        if( ( statusFlag & FLG_NORMAL_ANLZ ) != FLG_NORMAL_ANLZ ) {
            // Packet header
            if( tag.equals( "Packet" ) ) {
                // Reached when the body never began. Each Delivery or Command start/end pair not
                // both seen adds its message before </Packet> and sets errorOccur.
                if( ( statusFlag & (FLG_DELIVERY_START|FLG_DELIVERY_END) ) != (FLG_DELIVERY_START|FLG_DELIVERY_END) ){
                    returnXml.append("\r\n");
                    returnXml.append(tabChar, 0, indt);
                    returnXml.append( OpenDuetError.getErrXmlMsg( "", "0302" ) );
                    errorOccur = true;
                }

                if( ( statusFlag & (FLG_COMMAND_START|FLG_COMMAND_END) ) != (FLG_COMMAND_START|FLG_COMMAND_END) ){
                    returnXml.append("\r\n");
                    returnXml.append(tabChar, 0, indt);
                    returnXml.append( OpenDuetError.getErrXmlMsg( "", "0303" ) );
                    errorOccur = true;
                }

                returnXml.append("\r\n</Packet>");

                statusFlag |= FLG_PACKET_END;
                statusFlag |= FLG_ENDDOC;

            }else if( tag.equals( "Delivery" ) ) {
                returnXml.append("\r\n");
                returnXml.append(tabChar, 0, indt);
                // Finishes the Delivery start tag from startElement as an empty element on its own
                // line.
                returnXml.append("/>");

                statusFlag |= FLG_DELIVERY_END;

            }else if( tag.equals( "Command" ) ) {
                // Written straight after "<Command>", leaving "<Command></Command>", the pattern
                // insertReturnCommand searches for.
                returnXml.append("</Command>");

                statusFlag |= FLG_COMMAND_END;
            }
        }else {
            // Packet body
            if( tag.equals(listName) ){
                // End of a list

                if( tag.equals("InstanceList") ){
                    // InstanceList goes to ListInstanceList itself only for destination
                    // DatabaseManager with ancestors exactly Packet, DatabaseManager, LonDevice.
                    if( delivDstManager.equals("DatabaseManager") ){

                        hr1 = getHierarchy(1,1);
                        if( hr1.equals("DatabaseManager$LonDevice$") ){

                            prevObj = Manager.ListInstanceList;

                            int cmddiv = chkDelivCommand();

                            returnXml.append("\r\n");

                            switch( cmddiv ) {
                                case DELIV_SET:

                                    try {
                                        fall = Manager.ListInstanceList.setRequest( this, attrTable );
                                    }catch( Exception e ) {
                                    }

                                    // constructXML renders the list with its records at the indent
                                    // for level xmlLevel-1.
                                    returnXml.append( attrTable.constructXML( xmlLevel-1, tag ) );
                                    break;

                                case DELIV_GET:
                                    try {
                                        fall = Manager.ListInstanceList.getRequest( this, attrTable );
                                    }catch( Exception e ) {
                                    }

                                    returnXml.append( attrTable.constructXML( xmlLevel-1, tag ) );
                                    break;

                                default:
                                    fall = false;

                                    returnXml.append( attrTable.constructXML( xmlLevel-1, tag ) );
                                        returnXml.append("\r\n");
                                    returnXml.append(tabChar, 0, indt);
                                    returnXml.append( OpenDuetError.getErrXmlMsg( command,"0102" ) );
                                    break;
                            }

                        }else {
                            fall = false;
                            prevObj = null;

                            returnXml.append("\r\n");
                            returnXml.append( attrTable.constructXML( xmlLevel-1, tag ) );
                            returnXml.append("\r\n");
                            returnXml.append(tabChar, 0, indt);

                            // The 0001 message names the list's parent element.
                            hr1 = getHierarchy(1);

                            returnXml.append( OpenDuetError.getErrXmlMsg( hr1,"0001" ) );
                        }

                    }else {
                        fall = false;
                        prevObj = null;

                        returnXml.append("\r\n");
                        returnXml.append( attrTable.constructXML( xmlLevel-1, tag ) );
                        returnXml.append("\r\n");
                        returnXml.append(tabChar, 0, indt);

                        hr1 = getHierarchy(1);
                        returnXml.append( OpenDuetError.getErrXmlMsg( hr1,"0001" ) );
                    }

                    if( fall == false ) {
                        errorOccur = true;
                    }

                }else {
                    // For stack [Packet, A, B, XList], hr1 is "A$" and hr2 is "B", so the lookup
                    // targets the list's parent, with its own ancestors as the path.
                    hr1 = getHierarchy(1,2);
                    hr2 = getHierarchy(1);

                    if( isBasicModel(hr2) == true ){
                        obj = Manager.ListInstanceList.searchStaticInstance( delivDstManager, hr1, hr2, InstanceID );
                        if( obj == null ){
                            obj = Manager.ListInstanceList.searchInstance( delivDstManager, hr1, hr2, InstanceID );
                        }
                    }

                    if( obj != null ){
                        prevObj = obj;

                        int cmddiv = chkDelivCommand();

                        returnXml.append("\r\n");

                        switch( cmddiv ) {
                            case DELIV_SET:

                                try {
                                    fall = obj.setRequest( this, attrTable );
                                }catch( Exception e ) {
                                }

                                returnXml.append( attrTable.constructXML( xmlLevel-1, tag ) );
                                break;

                            case DELIV_GET:
                                try {
                                    fall = obj.getRequest( this, attrTable );
                                }catch( Exception e ) {
                                }

                                returnXml.append( attrTable.constructXML( xmlLevel-1, tag ) );
                                break;

                            default:
                                fall = false;

                                returnXml.append( attrTable.constructXML( xmlLevel-1, tag ) );
                                returnXml.append("\r\n");
                                returnXml.append(tabChar, 0, indt);
                                returnXml.append( OpenDuetError.getErrXmlMsg( command, "0102" ) );
                                break;
                        }
                    }else {
                        // When no object is found, the list is echoed and marked as an error
                        // without a message.
                        fall = false;
                        prevObj = null;

                        returnXml.append("\r\n");
                        returnXml.append( attrTable.constructXML( xmlLevel-1, tag ) );
                    }

                    if( fall == false ) {
                        errorOccur = true;
                    }
                }

                // Ends list mode; elements inside a list reach neither branch above or below, and
                // are only popped.
                listName = "";
                InstanceID = "";

            }else if( listName.length() <= 0 ){

                if( tag.equals( "Packet" ) ) {
                    if( ( statusFlag & (FLG_DELIVERY_START|FLG_DELIVERY_END) ) != (FLG_DELIVERY_START|FLG_DELIVERY_END) ){
                        returnXml.append("\r\n");
                        returnXml.append(tabChar, 0, indt);
                        returnXml.append( OpenDuetError.getErrXmlMsg( "", "0302" ) );
                        errorOccur = true;
                    }

                    if( ( statusFlag & (FLG_COMMAND_START|FLG_COMMAND_END) ) != (FLG_COMMAND_START|FLG_COMMAND_END) ){
                        returnXml.append("\r\n");
                        returnXml.append(tabChar, 0, indt);
                        returnXml.append( OpenDuetError.getErrXmlMsg( "", "0303" ) );
                        errorOccur = true;
                    }

                    returnXml.append("\r\n</Packet>");

                    statusFlag |= FLG_PACKET_END;
                    statusFlag |= FLG_ENDDOC; 

                }else {
                    // A match with the last start tag means no child element started since. An
                    // open start tag gets "/>", a completed one a full end tag, and an ETAG_SHORT
                    // one nothing.
                    if( tag.equals(prevStartTag) ) {

                        if( ((Integer)endTag.peek()).intValue() == ETAG_FULL ) {
                            returnXml.append("\r\n");
                            returnXml.append(tabChar, 0, indt);
                            returnXml.append("</");
                            returnXml.append(tag);
                            returnXml.append(">");
                        }else if( ((Integer)endTag.peek()).intValue() == ETAG_NONE ) {
                            returnXml.append("/>");
                        }

                    }else if( !(tag.equals("ERROR"))&&( ((Integer)endTag.peek()).intValue() != ETAG_SHORT ) ) {
                            returnXml.append("\r\n");
                            returnXml.append(tabChar, 0, indt);
                            returnXml.append("</");
                            returnXml.append(tag);
                            returnXml.append(">");
                    }

                    // Write the queued messages belonging to this element
                    if( !(errorTagStack.empty()) ) {
                        // Pops messages while the top one belongs to this tag, stopping at the
                        // first other tag. Each appears on its own line after the end tag, latest
                        // queued first.
                        do {
                            if( tag.equals( (String)errorTagStack.peek() ) ) {
                                String stmp = (String)errorStack.pop();

                                returnXml.append("\r\n");
                                returnXml.append(stmp);

                                stmp = (String)errorTagStack.pop();

                            }else {
                                break;
                            }
                        } while( !(errorTagStack.empty()) );
                    }
                }

                InstanceID = "";

            }
        }

        // Replaced after every end tag, so the next element's attributes start empty, also inside
        // lists.
        attrRecord = new AttrRecord();

        if( xmlLevel >= 1 ) {
            this.tag.pop();
            endTag.pop();
            xmlLevel--;
        }

        return;
    }

    public void charData( char[] ch, int start, int length ) throws Exception {

        // Surrounding whitespace is trimmed, and blank chunks are ignored.
        charData = new String( ch, start, length ).trim();

        boolean startcd = false;
        if(charData.length()>0){
            startcd=true;
        }

        if( ( startcd == true )&&( tag.empty() == false ) ) {
            // Only text whose innermost element is Command, while Command has started but not
            // ended, is kept. Each non-blank chunk replaces the one before.
            if( ( statusFlag & (FLG_COMMAND_START|FLG_COMMAND_END) ) == FLG_COMMAND_START ) {

                if( ( (String)tag.peek() ).equals("Command") ) {
                    command = charData.toString();
                }
            }
        }

    }

    public void ignorableWhitespace( char[] ch, int start, int length ) throws Exception {
    }

    public void processingInstruction( String target, String data ) throws Exception {
    }

    public void error( String message, String systemId,int line, int column ) throws Exception {
        String stag = "";

        int j =0;

        try {
            if( message != null ){
                // Messages containing "multi-byte sequence" are ignored and leave the parse state
                // unchanged.
                if( message.indexOf("multi-byte sequence") >=0 ){
                    return;
                }
            }
        } catch( Exception e ) {}

        // Only the first error counts, and none is handled once the packet has ended.
        if( ( statusFlag & FLG_NORMAL_END ) == FLG_NORMAL_END ) {
            return;
        }

        if( ( statusFlag & FLG_ERROR ) == FLG_ERROR ) {
            return;
        }

        if( ( statusFlag & FLG_ENDDOC ) == FLG_ENDDOC ) {
            return;
        }

        // With no element open, all four messages are written and no end tags.
        if( xmlLevel <= 0 ) {

            returnXml.append("\r\n");
            returnXml.append( OpenDuetError.getErrXmlMsg("","0301") );
            returnXml.append("\r\n");
            returnXml.append( OpenDuetError.getErrXmlMsg("","0302") );
            returnXml.append("\r\n");
            returnXml.append( OpenDuetError.getErrXmlMsg("","0303") );
            returnXml.append("\r\n");
            returnXml.append( OpenDuetError.getErrXmlMsg("","0999") );
            returnXml.append("\r\n");

            syntaxError = true;

        } else {

            // Body mode: unwinds the open elements down to Packet.
            if( ( statusFlag & FLG_NORMAL_ANLZ ) == FLG_NORMAL_ANLZ ) {
                // Error in the packet body: close the open elements up to Packet

                if( xmlLevel > 0 ) {
                    stag = (String)tag.peek();
                }

                while( xmlLevel > 0 ) {

                    int etag = ((Integer)endTag.pop()).intValue();
                    stag = (String)tag.pop();

                    // Records are not echoed on their own; the pending list is written when it is
                    // reached.
                    if( listName.length() > 0 ) {
                        if( stag.equals(listName) ) {
                            returnXml.append("\r\n");
                            returnXml.append( attrTable.constructXML( xmlLevel-1, stag ) );
                            listName = "";
                        }
                        xmlLevel--;
                        continue;
                    }

                    if( stag.equals("Packet") ) {
                        returnXml.append("\r\n");
                        returnXml.append(JISAGE);
                        returnXml.append( OpenDuetError.getErrXmlMsg( "","0999" ) );
                    }

                    // ETAG_FULL entries and Packet get a full end tag, open ETAG_NONE tags get
                    // "/>", and ETAG_SHORT entries get nothing.
                    if( ( etag == ETAG_FULL )||( stag.equals("Packet") ) ) {
                        returnXml.append("\r\n");
                        returnXml.append(tabChar, 0, ( ( xmlLevel - 1 ) << 1 ) );
                        returnXml.append("</");
                        returnXml.append( stag );
                        returnXml.append(">");
                    }else if( ( etag == ETAG_NONE )&&( !(stag.equals("ERROR")) ) ) {
                        returnXml.append("/>");
                    }

                    if( stag.equals("Packet") ) {
                        xmlLevel = 0;
                        break;
                    }

                    xmlLevel--;
                }

            }else {
                // Error in the packet header
                do {
                    
                    if( xmlLevel > 0 ){
                        endTag.pop();
                        stag = (String)tag.pop();
                    }

                    j=0;

                    if( ( stag.equals("Packet") )||( xmlLevel <= 0 ) ) {
                        if( ( statusFlag & (FLG_DELIVERY_START|FLG_DELIVERY_END) ) != (FLG_DELIVERY_START|FLG_DELIVERY_END) ){
                            returnXml.append("\r\n");
                            returnXml.append(JISAGE);
                            returnXml.append( OpenDuetError.getErrXmlMsg( "","0302" ) );
                            errorOccur = true;
                        }

                        if( ( statusFlag & (FLG_COMMAND_START|FLG_COMMAND_END) ) != (FLG_COMMAND_START|FLG_COMMAND_END) ){
                            returnXml.append("\r\n");
                            returnXml.append(JISAGE);
                            returnXml.append( OpenDuetError.getErrXmlMsg( "","0303" ) );
                            errorOccur = true;
                        }

                        returnXml.append("\r\n");
                        returnXml.append(JISAGE);
                        returnXml.append( OpenDuetError.getErrXmlMsg( "","0999" ) );

                        if( xmlLevel <= 0 ) {
                            xmlLevel = 1;
                        }
                    }

                    if( stag.equals("Packet") ) {
                        xmlLevel = 1;
                    }else if( stag.equals("Delivery") ) {
                        j = 0;
                    }else if( stag.equals("Command") ) {
                        j = 0;
                    }else {
                        returnXml.append("\r\n");
                        returnXml.append(tabChar, 0, ( ( xmlLevel - 1 ) << 1 ) );
                        returnXml.append( OpenDuetError.getErrXmlMsg( stag,"0001" ) );
                        j = 1;
                    }

                    if( j == 0 ) {
                        returnXml.append("\r\n");
                        returnXml.append(tabChar, 0, ( ( xmlLevel - 1 ) << 1 ) );
                        returnXml.append("</");
                        returnXml.append( stag );
                        returnXml.append(">");
                    }

                    xmlLevel--;

                    if( xmlLevel <= 0 ) {

                        break;

                    }
                } while( xmlLevel > 0 );
            }
        }

        // Marks the parse as finished with an error, so every later callback returns early, and
        // fills in the "ErrorResponse" command name.
        statusFlag |= FLG_ERROR | FLG_ENDDOC;
        syntaxError = true;

        insertReturnCommand();

        return;
    }

    private void init() {

        // 0x0202 sets both Delivery bits, so body mode needs only Packet and Command.
        statusFlag = 0x0202;
        xmlLevel = 0;

        tag = new Stack();
        endTag = new Stack();

        errorOccur = false;
        syntaxError = false;

        orgXml = new StringBuffer();
           command = "";

        // Default addresses, kept when the request has no Delivery element or leaves attributes
        // out.
        delivSrcDomain = "Display";
        delivSrcCategory = "Client";
        delivSrcManager = "ViewManager";
        delivDstDomain = "Database";
        delivDstCategory = "Server";
        delivDstManager = "DatabaseManager";

        returnXml = new StringBuffer();
        InstanceID = "";
        listName = "";
        charData = "";

        attrTable = new AttrTable();
        attrRecord = new AttrRecord();
        prevStartTag = "";

        errorStack = new Stack();
        errorTagStack = new Stack();

        prevObj = null;

        parser = null;

        // 100 spaces, enough for the 62-space maximum indent at level 32.
        tabChar = new char[100];
        for( int i = 0 ; i < 100 ; i++ ){
            tabChar[i] = ' ';
        }
    }
}
