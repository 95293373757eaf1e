/*
 * Tests push notifications and the notification permission. FcmService is built by Robolectric,
 * and its callbacks are invoked directly. The checks read the NotificationManager shadow, the
 * "push" preferences, the bridge of a running activity and that activity's WebView. A notification
 * tap is replayed through the activity controller's newIntent, so the activity that is already
 * running is the one that loads the link. Firebase is started by creating the manifest's content
 * providers by hand, and only then is the bridge asked for a token.
 */
package com.alrivo.achat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Notifications push FCM et permission des notifications. */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences push = app.getSharedPreferences("push", Context.MODE_PRIVATE);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The controller is kept rather than only the activity, because the tap test needs newIntent
     * on the running instance.
     */
    final ActivityController<MainActivity> activite = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity.Pont pont = NotifServiceTest.pont(activite.get());
    /**
     * create() runs the service's onCreate, so its callbacks can be invoked directly.
     */
    final FcmService fcm = Robolectric.buildService(FcmService.class).create().get();

    /**
     * Takes alternating keys and values: message("titre", "Promo", "texte", "-10 %") puts
     * titre=Promo and texte=-10 % in the bundle. An odd count makes cles[i + 1] read past the end
     * and throw.
     */
    static RemoteMessage message(String... cles) {
        Bundle b = new Bundle();
        for (int i = 0; i < cles.length; i += 2) b.putString(cles[i], cles[i + 1]);
        return new RemoteMessage(b);
    }

    @Test
    public void messageAfficheAvecSonLienEtJetonRendu() {
        fcm.onNewToken("t1");
        // The default of true proves that the service wrote false, marking the new token as not
        // yet sent.
        assertFalse(push.getBoolean("fcm_envoye", true));
        assertEquals("t1", pont.pushToken());

        // The gcm.n. keys carry the notification title and body; lien is a plain data key holding
        // the page fragment to open.
        fcm.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Commande prête",
            "gcm.n.body", "Retrait au magasin", "lien", "#commande/7"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification is posted on the "alertes" channel.
        assertEquals("alertes", n.getChannelId());
        assertEquals("Commande prête", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Retrait au magasin", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Le tap, démarré comme le système le ferait, arrive dans l'activité déjà lancée.
        activite.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("https://portail.example/#commande/7", shadowOf(activite.get().web).getLastLoadedUrl());
    }

    @Test
    public void messageDeDonneesSeulesEtMessageSansTitre() {
        // A message holding only a texte data key shows nothing.
        fcm.onMessageReceived(message("texte", "rien"));
        assertEquals(0, shadowOf(nm).size());
        // Without a notification part, the titre and texte data keys become the title and body.
        fcm.onMessageReceived(message("titre", "Promo", "texte", "-10 %"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Promo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("-10 %", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void arreterServiceMarqueFcmEtArreteLInterrogation() {
        pont.arreterService();
        // Stopping the polling service also records fcm_ok as true in the "push" preferences.
        assertTrue(push.getBoolean("fcm_ok", false));
        assertEquals(NotifService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void jetonFcmJointFirebaseDemarreParLeManifeste() throws Exception {
        // Part du système, que Robolectric ne fait pas : créer les fournisseurs du manifeste.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers)
            ((ContentProvider) Class.forName(info.name).getConstructor().newInstance()).attachInfo(app, info);
        // The provider loop must have started Firebase, otherwise FirebaseMessaging.getInstance
        // below cannot work.
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertNotNull(FirebaseMessaging.getInstance());
        // Only checks that the call completes without throwing; no result is asserted.
        pont.jetonFcm();
    }

    @Test
    public void permissionDesNotifications() {
        // Robolectric grants no runtime permission by default, so notifications start out as not
        // allowed.
        assertFalse(pont.notificationsAutorisees());
        pont.demanderNotifications();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest demande = shadowOf(activite.get()).getLastRequestedPermission();
        // The request uses this exact code and asks only for POST_NOTIFICATIONS.
        assertEquals(77, demande.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, demande.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(pont.notificationsAutorisees());
        pont.demanderNotifications();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once the permission is granted, asking again starts no new request, so the last request
        // is still the same object.
        assertSame(demande, shadowOf(activite.get()).getLastRequestedPermission());
    }
}
