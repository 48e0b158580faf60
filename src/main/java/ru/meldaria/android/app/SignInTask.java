/*
 * Signs in through ServicesConnector and stores its return code; when a context reports no
 * network, it records a failure reason instead.
 */
package ru.meldaria.android.app;

class SignInTask extends UITask {

    protected void exec() throws Throwable
    {
        ServicesConnector sc;
        
        if(context != null && !Hardwares.isOnline(context)) {
            failureReason = "Нет Internet соединения";
        } else {
            sc = new ServicesConnector(context);
            returnCode    = sc.signIn();
            
        }
        
    }

}
