/*
 * Task that calls InstalledAppsHandler.handle with the given context; any exception from it is
 * logged and swallowed, and run always returns null.
 */
package app.playtime;

import android.content.Context;

import androidx.annotation.NonNull;

import io.adjoe.sdk.internal.InstalledAppsHandler;

public final class InstalledAppsTask extends AppTask {
    public InstalledAppsTask() {
        super("cnia");
    }

    @Override
    public final Object run(@NonNull Context context) {

        try {
            InstalledAppsHandler.handle(context);
        } catch (Exception e) {
            Logger.error("Playtime", "Exception while handling installed apps from Intent Receiver", e);
        }

        return null;
    }

}
