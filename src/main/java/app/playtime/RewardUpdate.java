/*
 * Holds one reward's app name, amount and currency. The amount is a String and is used exactly as
 * given in notification text and in stored JSON.
 */
package app.playtime;

/**
 * One reward to tell the user of
 */
public final class RewardUpdate {

    private String appName;
    private String amount;
    private String currency;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
