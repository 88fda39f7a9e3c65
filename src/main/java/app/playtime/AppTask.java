/*
 * Base of the library's units of work. Each has a fixed short id, and run gets a non-null Context
 * and returns whatever the subclass chooses.
 */
package app.playtime;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A unit of work of the library, named by a short id
 */
public abstract class AppTask {

    public final String id;

    protected AppTask(String id) {
        this.id = id;
    }

    public abstract Object run(@NonNull Context context);
}
