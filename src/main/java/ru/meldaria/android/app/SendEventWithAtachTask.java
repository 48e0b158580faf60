/*
 * Sends the inherited event class and time, plus a description and byte attachment, through a
 * fresh ServicesConnector.
 */
package ru.meldaria.android.app;

class SendEventWithAtachTask extends SendEventTask {
    byte[]       content;
    String       description;
    
    protected void exec() throws Throwable {
 
        ServicesConnector sc;
        sc = new ServicesConnector(context);
        sc.sendMessageA(eventClass, description, content, time);
    }

}
