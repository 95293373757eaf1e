package com.alrivo.achat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Les tâches de la WebView, lancées comme l'application les lance. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Lance MainActivity par l'intent du lanceur (complété par {@code extra}). */
    MainActivity lancer(Intent extra) {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null) i.fillIn(extra, Intent.FILL_IN_DATA);
        if (extra != null && extra.getExtras() != null) i.putExtras(extra);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /** Réseau actif validé, ou non. */
    void reseau(boolean valide) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        if (valide) {
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    static void attendre(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    // Tâche 1
    @Test
    public void ouvrePortailSousLaPageDeDemarrage() {
        MainActivity a = lancer(null);
        ShadowWebView w = shadowOf(a.web);
        assertEquals("https://portail.example/", w.getLastLoadedUrl());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" YourAchatApp/2.0"));
        assertTrue(w.getJavascriptInterface("AppAndroid") instanceof MainActivity.Pont);
        WebView accueil = a.ecranAccueil;
        assertEquals("file:///android_asset/splash/index.html", shadowOf(accueil).getLastLoadedUrl());

        reseau(true);
        w.getWebViewClient().onPageFinished(a.web, MainActivity.ACCUEIL);
        attendre(500);
        assertNull(a.ecranAccueil);
        assertNull(accueil.getParent());
        assertFalse(a.horsLigne);
    }

    @Test
    public void pageDeDemarrageRetireeParPretOuApres25s() {
        MainActivity a = lancer(null);
        ((MainActivity.Pont) shadowOf(a.web).getJavascriptInterface("AppAndroid")).pret();
        attendre(0);
        assertNull(a.ecranAccueil);

        MainActivity b = lancer(null);
        attendre(24000);
        assertNotNull(b.ecranAccueil);
        attendre(1000);
        assertNull(b.ecranAccueil);
    }
}
