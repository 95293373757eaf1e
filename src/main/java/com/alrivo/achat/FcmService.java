/*
 * Receives Firebase Cloud Messaging callbacks: each new token is saved in the "push" preferences,
 * and each incoming message becomes a high-priority notification that opens MainActivity. The
 * title and text come from the notification payload first, then from the data keys "titre" and
 * "texte", while "lien" from the data travels as an intent extra. The alert channel id is shared
 * with NotifService through CANAL_ALERTES.
 */
package com.alrivo.achat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/* Réception FCM : token + notifications. */
public class FcmService extends FirebaseMessagingService {

    @Override public void onNewToken(String token) {
        // Writes to the same "push" preferences file that NotifService and the boot receiver read,
        // and clears the fcm_envoye flag in the same edit.
        getSharedPreferences("push", MODE_PRIVATE).edit()
            .putString("fcm_token", token).putBoolean("fcm_envoye", false).apply();
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        try {
            String titre = null, texte = null;
            RemoteMessage.Notification n = msg.getNotification();
            if (n != null) { titre = n.getTitle(); texte = n.getBody(); }
            java.util.Map<String,String> d = msg.getData();
            if (titre == null) titre = d.get("titre");
            if (texte == null) texte = d.get("texte");
            String page = d.get("lien");
            // A message with no title from either source shows nothing.
            if (titre == null) return;

            NotificationManager nm = getSystemService(NotificationManager.class);
            // Creating a channel that already exists is allowed, so the alert channel exists here
            // even if NotifService never ran.
            if (Build.VERSION.SDK_INT >= 26)
                nm.createNotificationChannel(new NotificationChannel(
                    NotifService.CANAL_ALERTES, "Notifications Your Achat",
                    NotificationManager.IMPORTANCE_HIGH));

            Intent intent = new Intent(this, MainActivity.class);
            // An empty string replaces null, so the extra is always present.
            intent.putExtra("lien", page == null ? "" : page);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The clock value modulo 100,000,000 fits in an int, for example 1700000123456 gives
            // 123456. It serves as both request code and notification id, so each message gets its
            // own notification and PendingIntent. Two messages in the same millisecond would share
            // one.
            int id = (int) (System.currentTimeMillis() % 100000000L);
            PendingIntent pi = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Below API 26 there are no channels, so priority and sound/vibration defaults are set
            // on the builder instead.
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, NotifService.CANAL_ALERTES)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
            b.setContentTitle(titre).setContentText(texte)
             .setStyle(new Notification.BigTextStyle().bigText(texte == null ? "" : texte))
             .setSmallIcon(R.drawable.ic_notif).setAutoCancel(true).setContentIntent(pi)
             .setColor(0xFF065F7A);
            // Any exception in the body drops the message with no notification.
            nm.notify(id, b.build());
        } catch (Exception e) {}
    }
}
