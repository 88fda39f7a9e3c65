/*
 * Holds one partner app row, with the offer's click, view, creative and campaign ids and URLs,
 * install state, accumulated usage and reward bookkeeping. toBundle writes the row under
 * snake_case keys, with booleans as 1 or 0. installClicked is the click time in ms, and 0 means
 * not clicked; setClicked keeps that rule and setInstallClicked writes the value directly.
 * offerwall is never read back and only decides whether toBundle writes a campaign_type.
 */
package app.playtime;

import android.os.Bundle;

/**
 * A row of the PartnerApp table: an app the user is paid to play
 */
public final class PartnerApp {

    private String packageName;
    /**
     * The time of the install click in ms, or 0 when there has been no click.
     */
    private long installClicked;
    private boolean installed;
    private String clickUuid;
    private String viewUuid;
    private String creativeSetUuid;
    private String targetingGroupUuid;
    private String clickUrl;
    private String viewUrl;
    private String campaignUuid;
    /**
     * Accumulated usage; the example prints it as ms.
     */
    private long usage;
    private long lastRewardTime;
    private String appName;
    private long installedAt;
    private int postInstallRewardCoins;
    private boolean hideEngagementNotif;
    /**
     * Read only by toBundle.
     */
    private boolean offerwall;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setInstallClicked(long installClicked) {
        this.installClicked = installClicked;
    }

    /**
     * A click keeps the time of an earlier one; 0 stands for not clicked
     */
    public void setClicked(boolean clicked) {
        // Example: setClicked(true) at t=5000 and again at t=9000 keeps 5000. setClicked(false)
        // then setClicked(true) at t=12000 stores 12000.
        if (!clicked) {
            installClicked = 0;
        } else if (installClicked == 0) {
            installClicked = System.currentTimeMillis();
        }
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public String getClickUuid() {
        return clickUuid;
    }

    public void setClickUuid(String clickUuid) {
        this.clickUuid = clickUuid;
    }

    public void setViewUuid(String viewUuid) {
        this.viewUuid = viewUuid;
    }

    public void setCreativeSetUuid(String creativeSetUuid) {
        this.creativeSetUuid = creativeSetUuid;
    }

    public void setTargetingGroupUuid(String targetingGroupUuid) {
        this.targetingGroupUuid = targetingGroupUuid;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public void setCampaignUuid(String campaignUuid) {
        this.campaignUuid = campaignUuid;
    }

    public long getUsage() {
        return usage;
    }

    public void setUsage(long usage) {
        this.usage = usage;
    }

    public long getLastRewardTime() {
        return lastRewardTime;
    }

    public void setLastRewardTime(long lastRewardTime) {
        this.lastRewardTime = lastRewardTime;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setInstalledAt(long installedAt) {
        this.installedAt = installedAt;
    }

    public void setPostInstallRewardCoins(int postInstallRewardCoins) {
        this.postInstallRewardCoins = postInstallRewardCoins;
    }

    public boolean isHideEngagementNotif() {
        return hideEngagementNotif;
    }

    public void setHideEngagementNotif(boolean hideEngagementNotif) {
        this.hideEngagementNotif = hideEngagementNotif;
    }

    public void setOfferwall(boolean offerwall) {
        this.offerwall = offerwall;
    }

    /**
     * campaign_type is written only for an offerwall app, so a stored type such as 'advance'
     * stays when the app is written again
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("package_name", packageName);
        bundle.putLong("install_clicked", installClicked);
        bundle.putInt("installed", installed ? 1 : 0);
        bundle.putString("click_uuid", clickUuid);
        bundle.putString("view_uuid", viewUuid);
        bundle.putString("creative_set_uuid", creativeSetUuid);
        bundle.putString("targeting_group_uuid", targetingGroupUuid);
        bundle.putString("click_url", clickUrl);
        bundle.putString("view_url", viewUrl);
        bundle.putString("campaign_uuid", campaignUuid);
        bundle.putLong("usage", usage);
        bundle.putLong("last_reward_time", lastRewardTime);
        bundle.putString("app_name", appName);
        bundle.putLong("installed_at", installedAt);
        bundle.putInt("post_install_reward_coins", postInstallRewardCoins);
        bundle.putInt("hide_engagement_notif", hideEngagementNotif ? 1 : 0);
        // With offerwall false, the bundle has no campaign_type key at all, not a null value.
        if (offerwall) {
            bundle.putString("campaign_type", "offerwall");
        }
        return bundle;
    }

    @Override
    public String toString() {
        // Shows only the package, install state, click id, usage and last reward time.
        return "PartnerApp{" + packageName + ", installed=" + installed + ", clickUuid=" + clickUuid
                + ", usage=" + usage + ", lastRewardTime=" + lastRewardTime + "}";
    }
}
