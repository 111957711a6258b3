/*
 * Schedules and cancels AlarmManager alarms through one interface, choosing the strongest
 * scheduling call the running Android version offers. newInstance picks Marshmallow, Lollipop,
 * KitKat or base behaviour by SDK level. The three-argument set forwards to the four-argument one
 * with a null info intent, so each subclass overrides only the four-argument form. aAccurate
 * matters only on Lollipop and later, where it switches to setAlarmClock with the info intent as
 * the clock's show intent. If the system service is not an AlarmManager, every call does nothing.
 */
package de.evlator.bahn_base.app;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Wrapper for API compatible access to the {@link AlarmManager}
 */

public class AlarmManagerCompat
{
    private AlarmManagerCompat()
    {
        // STATIC METHOD CLASS
    }

    /**
     * Create a new compatible "impl" for the AlarmManager
     * @param aContext The application context
     * @return a {@link AlarmManagerCompat.IAlarmManagerCompat} instance
     */
    public static IAlarmManagerCompat newInstance(Context aContext)
    {
        // Passes aAccurate as false, so alarms are never scheduled as alarm clocks through this
        // overload.
        return newInstance(aContext, false);
    }

    /**
     * Create a new compatible "impl" for the AlarmManager
     * @param aContext The application context
     * @param aAccurate whether an alarm clock should be used where the platform supports it
     * @return a {@link AlarmManagerCompat.IAlarmManagerCompat} instance
     */
    @NonNull
    public static IAlarmManagerCompat newInstance(Context aContext, boolean aAccurate)
    {
        // For example, SDK 23 and above gets the Marshmallow class, 21 to 22 Lollipop, 19 to 20
        // KitKat, and anything lower the base class. The KitKat and base classes take no aAccurate
        // flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new AlarmManagerCompatMarshmallow(aContext, aAccurate) :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlarmManagerCompatLollipop(aContext, aAccurate) :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new AlarmManagerCompatKitKat(aContext) :
                    new AlarmManagerCompatBase(aContext);
    }

    public interface IAlarmManagerCompat
    {
        void set(int aType, long aTriggerAtMillis, PendingIntent aOperation);
        void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aInfo);
        void cancel(PendingIntent aOperation);
    }

    private static class AlarmManagerCompatBase implements IAlarmManagerCompat
    {
        /**
         * Package-private so the subclasses can reach it; it stays null when the service lookup
         * does not return an AlarmManager, and every method then returns without acting.
         */
        AlarmManager alarmManager;

        private AlarmManagerCompatBase(Context aContext)
        {
            Object am = aContext.getSystemService(Context.ALARM_SERVICE);
            if (am instanceof AlarmManager)
                alarmManager = (AlarmManager) am;
        }

        /**
         * The call to the four-argument overload is dispatched to the subclass override, so each
         * version's choice of scheduling call covers both overloads.
         */
        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation)
        {
            set(aType, aTriggerAtMillis, aOperation, null);
        }

        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aInfo) {
            // The base level schedules with plain set, and aInfo is not passed on.
            if (alarmManager != null)
                alarmManager.set(aType, aTriggerAtMillis, aOperation);
        }

        @Override
        public void cancel(PendingIntent aOperation)
        {
            if (alarmManager != null)
                alarmManager.cancel(aOperation);
        }
    }

    private static class AlarmManagerCompatKitKat extends AlarmManagerCompatBase
    {

        private AlarmManagerCompatKitKat(Context aContext)
        {
            super(aContext);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aInfo) {
            // setExact is used from KitKat on to ask for delivery at the given time.
            if (alarmManager != null)
                alarmManager.setExact(aType, aTriggerAtMillis, aOperation);
        }

    }

    private static class AlarmManagerCompatLollipop extends AlarmManagerCompatBase
    {
        private final boolean aUseAlarmClockIfPossible;

        private AlarmManagerCompatLollipop(Context aContext, boolean aAccurate)
        {
            super(aContext);
            aUseAlarmClockIfPossible = aAccurate;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aInfo) {
            if (alarmManager != null) {
                if (aUseAlarmClockIfPossible) {
                    // setAlarmClock takes aTriggerAtMillis as wall-clock time and aInfo as the
                    // show intent; aType is not passed on this path.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(aTriggerAtMillis, aInfo), aOperation);
                } else {
                    alarmManager.setExact(aType, aTriggerAtMillis, aOperation);
                }
            }
        }
    }

    private static class AlarmManagerCompatMarshmallow extends AlarmManagerCompatBase
    {
        private final boolean aUseAlarmClockIfPossible;

        private AlarmManagerCompatMarshmallow(Context aContext, boolean aAccurate)
        {
            super(aContext);
            aUseAlarmClockIfPossible = aAccurate;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aInfo) {
            if (alarmManager != null)
            {
                // Without aAccurate, setExactAndAllowWhileIdle lets the alarm fire even while the
                // device is in idle (Doze) mode.
                if (aUseAlarmClockIfPossible)
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(aTriggerAtMillis, aInfo), aOperation);
                else
                    alarmManager.setExactAndAllowWhileIdle(aType, aTriggerAtMillis, aOperation);
            }
        }
    }
}
