/*
 * Holds one reward level of one package: the seconds it takes, the value it pays and the currency.
 * Equality and the hash use only level and package, so two rows that differ only in seconds, value
 * or currency count as equal. A hash set therefore keeps just the first of them.
 */
package app.playtime;

import android.os.Bundle;

import java.util.Objects;

/**
 * A row of the RewardLevel table: playing a level's seconds, after the levels below it, pays its value
 */
public final class RewardLevelEntry {

    private int level;
    private String packageName;
    private long seconds;
    private long value;
    private String currency;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("level", level);
        bundle.putString("package_name", packageName);
        bundle.putLong("seconds", seconds);
        bundle.putLong("value", value);
        bundle.putString("currency", currency);
        return bundle;
    }

    /**
     * The same level of the same package
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RewardLevelEntry)) {
            return false;
        }
        RewardLevelEntry entry = (RewardLevelEntry) other;
        // seconds, value and currency are left out, so a changed level compares equal to the old
        // one.
        return level == entry.level && Objects.equals(packageName, entry.packageName);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries always hash alike.
        return Objects.hash(packageName, level);
    }
}
