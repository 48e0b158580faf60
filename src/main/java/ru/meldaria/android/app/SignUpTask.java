/*
 * Registers the user and device through ServicesConnector.signUp and posts debug status messages
 * before and after the background call.
 */
package ru.meldaria.android.app;

import ru.meldaria.i.IMobileAgentState;

class SignUpTask extends UITask {
    String userName;
    byte[] passwordHash; 
    String mobileAgentName;
    public IMobileAgentState mobileAgentState;
 
    @Override
    protected void onPreExecute() {
        debugStatus("Ожидаю соединения");
    }

    protected void exec() throws Throwable
    {
        ServicesConnector sc;
        long imei=0;
        
        // A null context skips the online check, so the request is attempted without it.
        if(context != null && !Hardwares.isOnline(context)) {
            failureReason = "Нет Internet соединения";
        } else {
            sc = new ServicesConnector(context);
            if(context != null) {
                imei = Hardwares.getImei(context);
            }
            // Without a supplied name, the device is named from its IMEI, for example imei:0 when
            // no context was available.
            if(mobileAgentName == null) {
                mobileAgentName = "imei:"+imei;
            }
            returnCode = sc.signUp(userName, 
                    passwordHash, 
                    mobileAgentName, 
                    imei,
                    mobileAgentState);
            
        }
        
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Success means no failure reason and return code 0, the same test the base class uses.
        if(this.failureReason == null && this.returnCode == 0) {
            debugStatus("Ответ получен");
        }
    }
}
