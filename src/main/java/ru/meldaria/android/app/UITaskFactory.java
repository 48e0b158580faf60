/*
 * Builds and starts the application's background tasks for signing up, signing in and sending
 * events. Most event methods gather current location, cell and signal readings from the watchdog
 * service through setupMaker, which copies them into the maker and can pack a status attachment
 * before the maker creates the task. The track and sensor methods skip setupMaker and fill only
 * the time and content. Each task gets its callback through setAfter and starts right away, so its
 * result arrives later through the After callback rather than through a return value.
 */
package ru.meldaria.android.app;

import android.util.Log;

import java.util.Date;
import java.util.List;

import ru.meldaria.g.Locations;
import ru.meldaria.i.ICarLocation;
import ru.meldaria.i.support.AppStatesEnum;
import ru.meldaria.i.support.CarStatesEnum;
import ru.meldaria.i.support.EventClassesEnum;

/**
 * Factory of async UI tasks.
 * Each method sets up a task maker, makes the task, sets its after-callback
 * and starts it (by AsyncTask).
 */
public class UITaskFactory {
    private static final String TAG = UITaskFactory.class.getName();
    
    private UITaskFactory() {    
    }
    
    public static UITask signUp(MeldariaApplication context, 
            String userName, 
            String password,
            String mobileAgentName,
            After after) 
    {
        UITask task;
        SignUpMaker sum;
       
        sum                 = new SignUpMaker();
        sum.context         = context;
        sum.userName        = userName;
        sum.password        = password;
        sum.mobileAgentName = mobileAgentName;
        
        // Fixed app and car states are packed into the mobile agent state; the final flag has no
        // effect for a SignUpMaker.
        setupMaker(context, sum, AppStatesEnum.CASO, CarStatesEnum.U, true);
        task = sum.make();
        task.setAfter(after);
        // Started immediately; the task is returned so the caller can keep a handle on it.
        task.execute();     
        return task;
            
    }
    
    public static UITask signIn(MeldariaApplication context, After after) 
    {
        UITask task;
        SignInMaker sim;
        
        sim                 = new SignInMaker();
        sim.context         = context;
        // No setupMaker call: sign-in needs only the context, which the maker copies into the
        // task.
        task = sim.make();
        task.setAfter(after);
        task.execute();     
        return task;
        
    }
    
    public static void sendWatchOnEvent(MeldariaApplication context, After after) { 
        UITask task;
        SendEventMaker mtm;
        
        mtm = new SendEventMaker();
        mtm.context = context;
        mtm.eventClass = EventClassesEnum.UPSONBIAOMA;
        
        // Watch-on reports fixed states rather than the application's current ones.
        setupMaker(context, mtm, AppStatesEnum.CAC, CarStatesEnum.U, true);
        task = mtm.make();
        task.setAfter(after);
        task.execute();
    }

    public static void sendGpsEvent(MeldariaApplication context, After after) { 
        UITask task;
        SendEventMaker mtm;
       
        mtm = new SendEventMaker();
        // context is not set here; setupMaker assigns it before make runs.
        mtm.eventClass = EventClassesEnum.MASGPLE;
        
        // The current app and car states go into the status attachment built by setupMaker.
        final AppStatesEnum appState=context.getAppState();
        final CarStatesEnum carState=context.getCarState();
        setupMaker(context, mtm, appState, carState, true);
        task = mtm.make();
        task.setAfter(after);
        task.execute();                 
    }
    
    public static void sendGsmEvent(MeldariaApplication context, After after) { 
        UITask task;
        SendEventMaker mtm;
        
        mtm = new SendEventMaker();
        // Same flow as sendGpsEvent with a different event class; setupMaker copies cell ids and
        // location alike.
        mtm.eventClass = EventClassesEnum.MASGSLE;
        final AppStatesEnum appState=context.getAppState();
        final CarStatesEnum carState=context.getCarState();
        setupMaker(context, mtm, appState, carState, true);
        task = mtm.make();
        task.setAfter(after);
        task.execute();                 
    }

    
    public static void sendCorrectionLocationEvent(MeldariaApplication context, After after) { 
        UITask task;
        SendEventMaker mtm;
        
        mtm = new SendEventMaker();
        mtm.context    = context;
        mtm.eventClass = EventClassesEnum.MASCLE;
        final AppStatesEnum appState=context.getAppState();
        final CarStatesEnum carState=context.getCarState();
        // false leaves content unset, so this event carries location and cell fields without a
        // status attachment.
        setupMaker(context, mtm, appState, carState, false);
        task = mtm.make();
        task.setAfter(after);
        task.execute();                 
    }

    public static void sendWatchOffEvent(MeldariaApplication context, After after) { 
        UITask task;
        SendEventMaker mtm;
        
        mtm = new SendEventMaker();
        mtm.context = context;
        mtm.eventClass = EventClassesEnum.UPSOFBIAOMA;
        
        // Watch-off reports the same fixed states that sign-up uses.
        setupMaker(context, mtm, AppStatesEnum.CASO, CarStatesEnum.U, true);
        task = mtm.make();
        task.setAfter(after);
        task.execute();
    }    

    public static void sendAlertEvent(MeldariaApplication context, After after) { 
        UITask task;
        SendEventMaker mtm;
        
        mtm = new SendEventMaker();
        // As in sendGpsEvent, the context comes from setupMaker and the current states are
        // attached.
        mtm.eventClass = EventClassesEnum.SAE;
        final AppStatesEnum appState=context.getAppState();
        final CarStatesEnum carState=context.getCarState();
        setupMaker(context, mtm, appState, carState, true);
        task = mtm.make();
        task.setAfter(after);
        task.execute();                 
    }

    /**
     * Copies watchdog readings into the maker; without a watchdog service it uses defaults and
     * logs a warning. Only SendEventMaker and SignUpMaker get readings, and any other maker
     * receives just the context.
     */
    protected static void setupMaker(MeldariaApplication context, 
            TaskMaker maker, 
            AppStatesEnum appState, 
            CarStatesEnum carState,
            boolean withStateAsAtach) 
    {
        int            bitErrorRate;
        int            signalStrength;
        int            lat;
        int            lon;
        int            alt;
        int            acc;
        int            mcc;
        int            mnc;
        int            lac;
        int            cid;

        WatchdogService w;
        
        // Fallback values when there is no watchdog: -1 for the signal readings, lac and cid; 0
        // for lat, lon, accuracy, mcc and mnc; and Integer.MIN_VALUE for altitude.
        bitErrorRate   = -1;
        signalStrength = -1;
        lat            =  0;
        lon            =  0;
        alt            =  Integer.MIN_VALUE;
        acc            =  0;
        mcc            =  0;
        mnc            =  0;
        lac            = -1;
        cid            = -1;
         
        w=context.getWatchdogService();
        if(w != null) {
            bitErrorRate   = w.getGsmBitErrorRate();
            signalStrength = w.getGsmSignalStrength();
            lat            = w.getLat();
            lon            = w.getLon();
            alt            = w.getAlt();
            acc            = w.getAcc();
            mcc            = w.getMcc();
            mnc            = w.getMnc();
            lac            = w.getLac();
            cid            = w.getCid();
        } else {
            Log.w(TAG, "poor-mobile-agent-state");
        }
        
        // Set for every maker type, which is why some callers skip assigning context themselves.
        maker.context = context;
        if(maker instanceof SendEventMaker) {
            SendEventMaker mtm = (SendEventMaker)maker;
        
            // The timestamp is taken here, when the task is prepared, not when it later runs.
            mtm.time = new Date();
            mtm.lat  = lat;
            mtm.lon  = lon;
            mtm.alt  = alt;
            mtm.acc  = acc;
            mtm.mcc  = mcc;
            mtm.mnc  = mnc;
            mtm.lac  = lac;
            mtm.cid  = cid;
            // The status bytes reuse the same readings copied into the location and cell fields
            // above.
            if(withStateAsAtach) {
                mtm.content  = Hardwares.getStatus(context, 
                        appState, carState, 
                        bitErrorRate, 
                        signalStrength, 
                        lat, 
                        lon,
                        alt, 
                        acc, 
                        mcc, 
                        mnc, 
                        lac, 
                        cid);
            }
        } else if(maker instanceof SignUpMaker) {
            SignUpMaker sum = (SignUpMaker) maker; 
             // Sign-up gets a state object rather than packed bytes.
             sum.mobileAgentState = Hardwares.getState(context, 
                    appState, carState, 
                    bitErrorRate, 
                    signalStrength, 
                    lat, 
                    lon,
                    alt, 
                    acc, 
                    mcc, 
                    mnc, 
                    lac, 
                    cid);
        }
            
    }



    public static void sendAlertTrackEvent(MeldariaApplication context,
            List<? extends ICarLocation> track,
            After after) {
        // Skips setupMaker, so no location, cell fields or status are set; the attachment is the
        // track packed by Locations.makeTrack.
        SendEventMaker maker = new SendEventMaker();
        maker.context = context;
        maker.eventClass = EventClassesEnum.SATE;
        maker.time = new Date();
        maker.content = Locations.makeTrack(track);
        UITask task = maker.make();
        task.setAfter(after);
        task.execute();

    }

    public static void sendSensorTrackingEvent(MeldariaApplication context, String packLayout, byte[] packedData, After after) { 
        UITask task;
        SendEventMaker mtm;
        
        mtm = new SendEventMaker();
        mtm.context = context;
        mtm.eventClass = EventClassesEnum.STDE;
        mtm.time = new Date();
        // The layout string goes in the description slot and the packed bytes go in as content; no
        // setupMaker readings are added.
        mtm.description = packLayout;
        mtm.content = packedData;
        task = mtm.make();
        task.setAfter(after);
        task.execute();                 
    }
}
