package com.alrivo.achat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Redémarre le service de notif après redémarrage du téléphone
        SharedPreferences p = c.getSharedPreferences("push", Context.MODE_PRIVATE);
        // The polling loop stops itself when this token is empty, so the service is not started.
        if (p.getString("device_token", "").isEmpty()) return;
        // Si FCM a déjà répondu, on ne relance pas le service de secours
        if (p.getBoolean("fcm_ok", false)) return;
        Intent svc = new Intent(c, NotifService.class);
        try {
            // Start failures are ignored; API 26+ needs startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc); else c.startService(svc);
        } catch (Exception e) {}
    }
}
