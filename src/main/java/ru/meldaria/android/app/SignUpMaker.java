/*
 * Copies its sign-up fields into a new SignUpTask; UITaskFactory.setupMaker fills mobileAgentState
 * before make is called.
 */
package ru.meldaria.android.app;

import ru.meldaria.i.IMobileAgentState;

class SignUpMaker extends TaskMaker {
    String userName;
    String password;
    String mobileAgentName;
    public IMobileAgentState mobileAgentState;
    
    public UITask make() {
        SignUpTask result;
        
        result = new SignUpTask();
        result.context          = context;
        result.userName         = userName;
        // Raw password bytes in the default charset, unhashed here; a null password throws
        // NullPointerException.
        result.passwordHash     = password.getBytes();
        result.mobileAgentName  = mobileAgentName;
        result.mobileAgentState = mobileAgentState;
        return result;
    }
}
