/*
 * Adds the cell identifiers mcc, mnc, lac and cid to the attachment event and sends them with the
 * description and content in one sendGsmMessageA call.
 */
package ru.meldaria.android.app;

class SendGsmEventTask extends SendEventWithAtachTask {
    int          mcc;
    int          mnc;
    int          lac;
    int          cid;
    
    
    protected void exec() throws Throwable {
 
        ServicesConnector sc;
        sc = new ServicesConnector(context);
        sc.sendGsmMessageA(eventClass, description, content, 
                mcc, mnc, lac,cid, time);
    }
    
  
    
}
