/*
 * Compares campaign type strings, such as the "offerwall" that PartnerApp writes, without regard
 * to case.
 */
package app.playtime;

public final class CampaignTypes {

    /**
     * Compares two campaign types ignoring case; two nulls are equal
     */
    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }
}
