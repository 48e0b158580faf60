package ru.meldaria.android.app;

import java.util.Date;

import ru.meldaria.i.support.EventClassesEnum;

/**
 * Task sending one event of a class, stamped with a time.
 */
abstract class SendEventTask extends UITask {
    /**
     * SendEventMaker.make copies these from its own fields.
     */
    EventClassesEnum eventClass;
    Date             time;
}
