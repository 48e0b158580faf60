/*
 * Builds a send-event task whose kind depends on which location fields were filled in. It makes a
 * GPS task when latitude and longitude are both non-zero, else a GSM task when area code and cell
 * id both differ from -1, else a plain attachment task. The shared event fields are then copied
 * onto whichever task was built.
 */
package ru.meldaria.android.app;

import java.util.Date;

import ru.meldaria.i.support.EventClassesEnum;

/**
 * Makes the task sending an event with its position when one is known, else with its cell when
 * one is known, else with the attachment alone.
 */
class SendEventMaker extends TaskMaker {
    EventClassesEnum eventClass;
    Date             time;
    int              lat;
    int              lon;
    int              alt = Integer.MIN_VALUE;
    int              acc;
    int              mcc;
    int              mnc;
    /**
     * Minus one marks an unknown cell, so leaving lac or cid unset skips the GSM branch.
     */
    int              lac = -1;
    int              cid = -1;
    byte[]           content;
    String           description;

    public UITask make() {
        SendEventWithAtachTask result;

        // A zero coordinate, on the equator or the prime meridian, counts as no position here.
        if (lat != 0 && lon != 0) {
            SendGpsEventTask gps = new SendGpsEventTask();
            gps.lat = lat;
            gps.lon = lon;
            gps.alt = alt;
            gps.acc = acc;
            result = gps;
        } else if (lac != -1 && cid != -1) {
            SendGsmEventTask gsm = new SendGsmEventTask();
            gsm.mcc = mcc;
            gsm.mnc = mnc;
            gsm.lac = lac;
            gsm.cid = cid;
            result = gsm;
        } else {
            result = new SendEventWithAtachTask();
        }
        result.context     = context;
        result.eventClass  = eventClass;
        result.time        = time;
        result.content     = content;
        result.description = description;
        return result;
    }
}
