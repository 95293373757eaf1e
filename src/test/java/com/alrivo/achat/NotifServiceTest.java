/*
 * Exercises the notification path under Robolectric: the page's JavaScript bridge stores a device
 * token and starts NotifService, whose background thread polls a local HTTP server, posts one
 * notification per returned row and saves the highest id as dernier_id in the "push" preferences.
 * A later start resumes polling from that saved id. Other tests cover the service stopping itself
 * when the token is missing or refused, the bridge clearing token, cursor and fcm_ok, and the boot
 * broadcast restarting the service only when a token is stored and fcm_ok is not true.
 */
package com.alrivo.achat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Notifications par interrogation et relance au démarrage du téléphone. */
@RunWith(RobolectricTestRunner.class)
public class NotifServiceTest {
    /**
     * One server for the whole class, so depuisDemandes keeps growing across tests and assertions
     * read it relative to its current size or last entry.
     */
    static ServeurNotifs serveur;
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences push = app.getSharedPreferences("push", Context.MODE_PRIVATE);

    @BeforeClass public static void demarrerServeur() throws Exception {
        serveur = new ServeurNotifs();
        ServeurNotifs.pointerAppExample(serveur.port());
    }
    @AfterClass public static void arreterServeur() { serveur.close(); }

    /**
     * Returns the object the activity registered on its WebView as "AppAndroid", so tests call
     * exactly what page scripts would.
     */
    static MainActivity.Pont pont(MainActivity a) {
        return (MainActivity.Pont) shadowOf(a.web).getJavascriptInterface("AppAndroid");
    }

    /** Attente bornée (10 s) du fil d'interrogation. */
    static void attendre(BooleanSupplier fait) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s; the final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 200 && !fait.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(fait.getAsBoolean());
    }

    ServiceController<NotifService> service(Intent i) {
        // Runs onCreate and onStartCommand with flags 0 and startId 1 on the test thread, while
        // the polling itself happens on the service's fil thread.
        return Robolectric.buildService(NotifService.class, i).create().startCommand(0, 1);
    }

    @Test
    public void interrogeLeServeurEtAfficheChaqueNotification() throws Exception {
        // The server returns rows with id above depuis in id order, so both rows come back and max
        // is 1002.
        serveur.ajouter("jeton", 1001, "Commande prête", "Retrait au magasin", "#commande/7");
        serveur.ajouter("jeton", 1002, "Livraison", "En route", "#livraison/3");
        MainActivity.Pont p = pont(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertFalse(p.notifsActives());
        p.demarrerNotifs("jeton");
        assertTrue(p.notifsActives());
        assertEquals("jeton", p.jetonNotifs());
        // demarrerNotifs only queued a start; the test takes that intent from the shadow and
        // drives the service itself.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(NotifService.class.getName(), svc.getComponent().getClassName());

        ServiceController<NotifService> sc = service(svc);
        NotifService s = sc.get();
        // The service moved to the foreground under notification id 1.
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        attendre(() -> push.contains("dernier_id"));
        assertEquals(1002, push.getLong("dernier_id", 0));
        // No cursor was saved yet, so the server recorded -1 for the first poll.
        assertEquals(-1L, (long) serveur.depuisDemandes.get(serveur.depuisDemandes.size() - 1));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Row 1001 is shown under notification id 2001, and row 1002 under 2002.
        Notification n = shadowOf(nm).getNotification(2001);
        assertEquals("alertes", n.getChannelId());
        assertEquals("Commande prête", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Retrait au magasin", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Livraison", shadowOf(nm).getNotification(2002).extras.getString(Notification.EXTRA_TITLE));
        // Le tap ouvre le lien dans le portail.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity ouverte = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://portail.example/#commande/7", shadowOf(ouverte.web).getLastLoadedUrl());
        // Destroying the service must end the polling thread; the join waits at most 5 s.
        sc.destroy();
        s.fil.join(5000);
        assertFalse(s.fil.isAlive());

        // Un nouveau départ reprend après le dernier id.
        int avant = serveur.depuisDemandes.size();
        ServiceController<NotifService> sc2 = service(new Intent(app, NotifService.class));
        attendre(() -> serveur.depuisDemandes.size() > avant);
        // The new service read the saved cursor, so its first request asked for rows after 1002.
        assertEquals(1002L, (long) serveur.depuisDemandes.get(avant));
        sc2.destroy();
    }

    @Test
    public void sansJetonOuJetonRevoqueLeServiceSArrete() throws Exception {
        // With no device_token stored, the service stops itself and its thread ends.
        NotifService s = service(new Intent(app, NotifService.class)).get();
        s.fil.join(5000);
        assertTrue(shadowOf(s).isStoppedBySelf());

        serveur.ajouter("ancien", 1, "t", "x", "");
        // The server now answers 401 for "ancien".
        serveur.revoquer("ancien");
        push.edit().putString("device_token", "ancien").apply();
        s = service(new Intent(app, NotifService.class)).get();
        s.fil.join(5000);
        assertFalse(s.fil.isAlive());
        // A 401 answer makes the service remove the stored token before stopping.
        assertFalse(push.contains("device_token"));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void arreterNotifsEffaceJetonCurseurEtFcm() {
        MainActivity.Pont p = pont(Robolectric.buildActivity(MainActivity.class).setup().get());
        p.demarrerNotifs("jeton");
        // Seeds a cursor and fcm_ok so the test can check that arreterNotifs removes both.
        push.edit().putLong("dernier_id", 5).putBoolean("fcm_ok", true).apply();
        p.arreterNotifs();
        assertFalse(p.notifsActives());
        assertEquals("", p.jetonNotifs());
        assertFalse(push.contains("dernier_id") || push.contains("fcm_ok"));
        assertEquals(NotifService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bootRelanceLeServiceSeulementAvecJetonEtSansFcm() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        // The broadcast reaches the receiver only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        push.edit().putString("device_token", "jeton").putBoolean("fcm_ok", true).apply();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // A stored token with fcm_ok true still starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        // Setting fcm_ok to false while keeping the token is the only case that starts the
        // service.
        push.edit().putBoolean("fcm_ok", false).apply();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotifService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
