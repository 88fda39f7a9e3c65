/*
 * Holds one stretch of foreground time for one package, with start and stop in ms, plus the fields
 * it is stored and sent with. Entries sort by start time and then by package. That order is the
 * order BackendClient sends them in when it is given a SortedSet. mergeWith joins an entry into
 * the one before it, and isValid rejects entries without a package or with no positive length.
 */
package app.playtime;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Comparator;

/**
 * A row of the AppActivityLog table: one app in front from start to stop (ms)
 */
public final class AppActivityLogEntry implements Comparable<AppActivityLogEntry> {

    /**
     * Sorts by start, then by package, with null packages first. Two entries with the same start
     * and package compare as 0, so a SortedSet keeps only one of them even when their stops
     * differ.
     */
    private static final Comparator<AppActivityLogEntry> ORDER = Comparator
            .comparingLong(AppActivityLogEntry::getStartTime)
            .thenComparing(AppActivityLogEntry::getPackageName, Comparator.nullsFirst(Comparator.naturalOrder()));

    private String packageName;
    private long start;
    private long stop;
    private boolean partnerApp;
    private boolean sending;
    private String transactionId;
    private long updatedAt;
    private String batchId;
    private long creationTime;

    public AppActivityLogEntry() {
    }

    public AppActivityLogEntry(String packageName, long start, long stop) {
        this.packageName = packageName;
        this.start = start;
        this.stop = stop;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getStartTime() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStopTime() {
        return stop;
    }

    public void setStopTime(long stop) {
        this.stop = stop;
    }

    public boolean isPartnerApp() {
        return partnerApp;
    }

    public void setPartnerApp(boolean partnerApp) {
        this.partnerApp = partnerApp;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * A zero-length entry is invalid: start 100 and stop 100 gives false.
     */
    public boolean isValid() {
        return packageName != null && stop > start;
    }

    /**
     * Folds this entry into the previous one of the same package when it touches or overlaps it
     *
     * @return true if previous now covers this entry
     */
    public boolean mergeWith(AppActivityLogEntry previous) {
        // Checks only that this entry starts no later than previous stops, so previous is expected
        // to start no later than this one (as in ORDER). previous 0–100 with this 100–150 touches,
        // since 100 > 100 is false, and previous becomes 0–150. A contained entry 20–80 leaves
        // previous at 0–100.
        if (previous == null || !packageName.equals(previous.packageName) || start > previous.stop) {
            return false;
        }
        // previous is changed in place; this entry is left as it was, and the caller drops it when
        // true is returned.
        previous.stop = Math.max(previous.stop, stop);
        return true;
    }

    /**
     * The booleans are written as 1 or 0. batchId and creationTime are not put in the bundle.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("package_name", packageName);
        bundle.putLong("start", start);
        bundle.putLong("stop", stop);
        bundle.putInt("is_partner_app", partnerApp ? 1 : 0);
        bundle.putInt("is_sending", sending ? 1 : 0);
        bundle.putString("transaction_id", transactionId);
        bundle.putLong("updated_at", updatedAt);
        return bundle;
    }

    @Override
    public int compareTo(@NonNull AppActivityLogEntry other) {
        return ORDER.compare(this, other);
    }

    @NonNull
    @Override
    public String toString() {
        return "AppActivityLogEntry{" + packageName + ", " + start + " - " + stop + ", partnerApp=" + partnerApp + "}";
    }
}
