/*
 * Adds integer latitude, longitude, altitude and accuracy to the attachment event and sends them
 * all in one sendGpsMessageA call.
 */
package ru.meldaria.android.app;

class SendGpsEventTask extends SendEventWithAtachTask {
    int          lat;
    int          lon;
    int          alt;
    int          acc;
    
    
    protected void exec() throws Throwable {
 
        ServicesConnector sc;
        sc = new ServicesConnector(context);
        sc.sendGpsMessageA(eventClass, description, content, 
                lat, lon, alt, acc, time);
    }
    
  
    
}
