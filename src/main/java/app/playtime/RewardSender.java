/*
 * Builds the reward notification's text and posts it on the "playtime_rewards" channel. The
 * channel is created before each post. The notification id comes from the package name, so each
 * package has at most one reward notification showing.
 */
package app.playtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.text.format.DateUtils;

/**
 * Tells the user of a reward with a notification
 */
public final class RewardSender {

    private static final String CHANNEL_ID = "playtime_rewards";

    /**
     * @param duration The play time in seconds that earned the reward; left out when 0
     */
    public static void send(Context context, PartnerApp partnerApp, RewardUpdate rewardUpdate, long duration,
                            PlaytimeNotification playtimeNotification) {
        String text;
        // The backend's own text replaces the built text entirely, and duration is then not used.
        if (playtimeNotification != null) {
            text = playtimeNotification.text;
        } else {
            text = "You earned " + rewardUpdate.getAmount() + " " + rewardUpdate.getCurrency()
                    + " for playing " + rewardUpdate.getAppName();
            if (duration > 0) {
                // formatElapsedTime takes seconds: 75 gives "01:15" and 3725 gives "1:02:05".
                text += " for " + DateUtils.formatElapsedTime(duration);
            }
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Called on every send so the channel exists before notify. Creating a channel whose id
        // already exists does not make a second one.
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Playtime rewards", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(rewardUpdate.getAppName())
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        // The same package gives the same id, so a newer reward replaces the earlier notification
        // for that package.
        manager.notify(partnerApp.getPackageName().hashCode(), notification);
        Logger.info("Playtime", "Reward notification: " + text);
    }
}
