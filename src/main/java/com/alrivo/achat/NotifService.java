/*
 * Foreground service that polls a server every 25 seconds for notifications tied to the device
 * token in the "push" preferences and shows each one as an alert. onStartCommand creates the
 * channels, enters the foreground with a persistent minimal-importance notification, then starts
 * one polling thread. onDestroy stops that thread through the volatile flag and an interrupt. The
 * thread rereads device_token and the dernier_id cursor on every cycle, so a token cleared
 * elsewhere stops the service on the next pass. After each successful fetch, the cursor advances
 * to the server's "max".
 */
package com.alrivo.achat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// Boucle d'interrogation légère : vérifie toutes les 25 s si des notifications
// ont été ajoutées pour cet appareil et les affiche. Tourne en service de premier
// plan (notification permanente basse priorité obligatoire sur Android récent).
public class NotifService extends Service {
    /**
     * The quiet channel used only by the permanent foreground notification.
     */
    static final String CANAL_SERVICE = "service";
    /**
     * Also used by FcmService, so alerts from both sources share one channel.
     */
    static final String CANAL_ALERTES = "alertes";

    /**
     * Written on the main thread in onDestroy and read by the polling thread, hence volatile.
     */
    volatile boolean actif;
    Thread fil;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        creerCanaux();
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
            ? new Notification.Builder(this, CANAL_SERVICE)
            : new Notification.Builder(this);
        b.setContentTitle("Super Acheteur")
         .setContentText("Notifications actives")
         .setSmallIcon(R.drawable.ic_notif)
         .setOngoing(true)
         .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
             PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // If entering the foreground fails, the service stops and returns START_NOT_STICKY so the
        // system does not restart it.
        try {
            // Android 14+ exige de typer le service de premier plan
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(1, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(1, b.build());
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }

        // onStartCommand can run many times; this guard keeps a single polling thread alive.
        if (fil == null || !fil.isAlive()) {
            actif = true;
            fil = new Thread(this::boucle);
            fil.start();
        }
        return START_STICKY; // Android le relance s'il est tué
    }

    /**
     * The interrupt wakes the thread from its 25 s sleep so the loop ends at once.
     */
    @Override public void onDestroy() { actif = false; if (fil != null) fil.interrupt(); super.onDestroy(); }

    void creerCanaux() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Minimal importance with no badge keeps the mandatory ongoing notification unobtrusive.
        NotificationChannel cs = new NotificationChannel(CANAL_SERVICE, "Service en arrière-plan",
            NotificationManager.IMPORTANCE_MIN);
        cs.setShowBadge(false);
        nm.createNotificationChannel(cs);
        nm.createNotificationChannel(new NotificationChannel(CANAL_ALERTES, "Notifications Your Achat",
            NotificationManager.IMPORTANCE_HIGH));
    }

    void boucle() {
        SharedPreferences p = getSharedPreferences("push", MODE_PRIVATE);
        while (actif) {
            try {
                String token = p.getString("device_token", "");
                // stopSelf is called from the worker thread, and the return ends that thread.
                if (token.isEmpty()) { stopSelf(); return; } // plus de token (déconnexion) -> arrêt
                // -1 means no cursor yet, sent as depuis=-1.
                long dernier = p.getLong("dernier_id", -1);
                HttpURLConnection cx = (HttpURLConnection) new URL(
                    "https://app.example/api/device/notifications?depuis=" + dernier).openConnection();
                cx.setRequestProperty("x-device-token", token);
                cx.setConnectTimeout(10000); cx.setReadTimeout(15000);
                int code = cx.getResponseCode();
                // Removing the token also keeps the boot receiver from restarting the service,
                // because it returns early on an empty token.
                if (code == 401) { // token révoqué serveur -> arrêt propre
                    p.edit().remove("device_token").apply(); cx.disconnect(); stopSelf(); return;
                }
                // Any status other than 200 or 401 leaves the cursor unchanged, and the same range
                // is asked for on the next cycle.
                if (code == 200) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(cx.getInputStream(), "UTF-8"))) {
                        String l; while ((l = r.readLine()) != null) sb.append(l);
                    }
                    JSONObject rep = new JSONObject(sb.toString());
                    JSONArray rows = rep.getJSONArray("rows");
                    for (int i = 0; i < rows.length(); i++) afficher(rows.getJSONObject(i));
                    // The cursor moves only after every row has been passed to afficher. If "max"
                    // is missing it keeps its previous value, and a parse error before this line
                    // leaves it untouched, so those rows are fetched again.
                    p.edit().putLong("dernier_id", rep.optLong("max", dernier)).apply();
                }
                cx.disconnect();
            } catch (Exception e) { /* réseau indisponible : on retentera au prochain cycle */ }
            // The sleep also follows failed cycles, so network errors are retried every 25 s.
            try { Thread.sleep(25000); } catch (InterruptedException e) { break; }
        }
    }

    void afficher(JSONObject n) {
        try {
            // A row without an integer id throws and is skipped silently.
            int id = n.getInt("id");
            String lien = n.optString("lien", "");
            // Only links starting with "#" are appended as a fragment, for example "#commande/12"
            // gives ACCUEIL + "#commande/12". Any other link opens ACCUEIL alone.
            Intent intent = new Intent(this, MainActivity.class)
                .setData(Uri.parse(MainActivity.ACCUEIL + (lien.startsWith("#") ? lien : "")));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the row id as request code gives each row its own PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, CANAL_ALERTES)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL);
            String texte = n.optString("texte", "");
            b.setContentTitle(n.optString("titre", "Super Acheteur"))
             .setContentText(texte)
             .setStyle(new Notification.BigTextStyle().bigText(texte))
             .setSmallIcon(R.drawable.ic_notif)
             .setAutoCancel(true)
             .setContentIntent(pi)
             .setColor(0xFF065F7A);
            NotificationManager nm = getSystemService(NotificationManager.class);
            // For non-negative ids the 1000 offset stays clear of id 1, which is used by the
            // foreground notification. The same id replaces an earlier alert for that row.
            nm.notify(1000 + id, b.build());
        } catch (Exception e) {}
    }
}
