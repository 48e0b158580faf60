/*
 * Builds a SignInTask that carries only the maker's application context.
 */
package ru.meldaria.android.app;

class SignInMaker extends TaskMaker {

    public UITask make() {
        SignInTask result;
        
        result = new SignInTask();
        result.context = context;
        return result;
    }
    
    
}
