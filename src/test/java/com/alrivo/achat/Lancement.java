package com.alrivo.achat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Démarrage de l'application sous Robolectric (l'hôte) : fait la part du lanceur et rien de plus,
 * puis dit ce que l'application a fait. Hors des tests ordinaires (son nom ne finit pas par Test).
 * mvn -q test -Dtest=Lancement [-Durl=https://portail.example/commandes]
 */
@RunWith(RobolectricTestRunner.class)
public class Lancement {
    @Test
    public void lancer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent lanceur = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) lanceur.setData(Uri.parse(url));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, lanceur).setup().get();

        System.out.println("Adresse chargée : " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("User agent : " + a.web.getSettings().getUserAgentString());
        System.out.println("Pont JavaScript AppAndroid : "
            + (shadowOf(a.web).getJavascriptInterface("AppAndroid") != null ? "enregistré" : "absent"));
        System.out.println("Page de démarrage : " + (a.ecranAccueil == null ? "masquée"
            : "affichée (" + shadowOf(a.ecranAccueil).getLastLoadedUrl() + ")"));
        try (InputStream in = a.getAssets().open("splash/index.html")) {
            System.out.println("Asset splash/index.html : " + in.readAllBytes().length + " octets");
        }
    }
}
