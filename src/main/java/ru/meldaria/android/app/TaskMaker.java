/*
 * Base for makers that build a UITask bound to an application context.
 */
package ru.meldaria.android.app;

abstract class TaskMaker {
    protected MeldariaApplication context;
    
    public abstract UITask make();
}
