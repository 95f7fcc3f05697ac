/*
 * Answers a get request that reports the connection IP for a server number. getRequest scans the
 * record once: it keeps the AeSubNo text, remembers the position of ConnectionIP, and appends a
 * 0101 message for any other name without stopping. A missing AeSubNo adds a 0102 message and an
 * unparsable one adds 0201; either ends the request with false. Otherwise the ConnectionIP value,
 * if asked for, is overwritten with the IP the shared manager holds for that number.
 */
package belvinor.apportion.database.setting;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;

public class AE50SystemData extends OpenDuet{
    //-----------------------------------------------------------------------
    //  Constant declaration
    //-----------------------------------------------------------------------
    private static final String TAG_NAME = "AE50SystemData";

    private static final String AE_SUB_NO = "AeSubNo";
    private static final String CONNECTION_IP = "ConnectionIP";


    private AE50SystemData(){
        super();
        TagName = TAG_NAME;
    }

    public AE50SystemData(XmlDeliverer deliverer){
        this();
        Manager = deliverer;
    }

    /**
     * Get data operation
     * @param manager Manager object
     * @param AR AttrRecord object
     * @return Process result
     */
    public boolean getRequest(XmlManager manager, AttrRecord AR){
        // Read data
        String AeSubNoStr = null;
        // -1 means ConnectionIP was not requested; the stored index lets its value be replaced in
        // place later.
        int IPPos = -1;
        for(int i = 0; i < AR.size(); i++){
            String name = AR.getAttrName(i);
            String value = AR.getAttrValue(i);
            if(AE_SUB_NO.equals(name)){
                AeSubNoStr = value;
            }else if(CONNECTION_IP.equals(name)){
                IPPos = i;
            }else{
                // Unknown attribute error
                AR.msgStr += OpenDuetError.getErrXmlMsg(name, "0101") + "\r\n";
            }
        }

        // Existence
        if(AeSubNoStr == null){
            // Add an error message
            AR.msgStr += OpenDuetError.getErrXmlMsg(AE_SUB_NO, "0102") + "\r\n";
            // Returning here leaves any ConnectionIP value exactly as the client sent it.
            return false;
        }

        // Check the value
        Integer AeSubNo = ApportionUtil.parseAeSubNo(AeSubNoStr, false);
        if(AeSubNo == null){
            AR.msgStr += OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + AeSubNoStr + "]", "0201") + "\r\n";
            return false;
        }
        int serverNo = AeSubNo.intValue();


        // Return the values to the original client
        // Connection destination IP
        if(IPPos != -1){
            String IP = Manager.InsApportionManager.getIP(serverNo);
            // A null IP is written as an empty string, so a requested ConnectionIP always gets an
            // answer.
            if(IP == null){
                AR.setAttrValue(IPPos, "");
            }else{
                AR.setAttrValue(IPPos, IP);
            }
        }

        // Unknown-attribute messages from the loop still make this false even after the IP is
        // filled in.
        return AR.msgStr.equals("");
    }
}
