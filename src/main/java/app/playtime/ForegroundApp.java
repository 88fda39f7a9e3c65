/*
 * Finds the app now in the foreground by replaying the past day's usage events in order. A
 * background event clears the current package only when it belongs to that package.
 */
package app.playtime;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.text.format.DateUtils;

public final class ForegroundApp {

    /**
     * The package last moved to the foreground in the past day and not since to the background,
     * or null
     */
    public static String current(Context context) {
        UsageStatsManager manager = context.getSystemService(UsageStatsManager.class);
        long now = System.currentTimeMillis();
        // Only the last 24 hours are read, so an app that came to the front earlier and stayed
        // there is not found.
        UsageEvents events = manager.queryEvents(now - DateUtils.DAY_IN_MILLIS, now);
        // One Event object is reused; getNextEvent overwrites it on each pass.
        UsageEvents.Event event = new UsageEvents.Event();
        String current = null;
        while (events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                current = event.getPackageName();
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND
                    && event.getPackageName().equals(current)) {
                current = null;
            }
        }
        return current;
    }
}
