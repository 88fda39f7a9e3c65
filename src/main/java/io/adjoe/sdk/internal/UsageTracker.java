/*
 * Declares the single collect step of a usage tracker, given a Context.
 */
package io.adjoe.sdk.internal;

import android.content.Context;

public interface UsageTracker {

    void collect(Context context);
}
