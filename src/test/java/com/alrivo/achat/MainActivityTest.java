/*
 * Tests MainActivity's WebView features by launching it through the launcher intent. The tests
 * then drive the WebViewClient, WebChromeClient, download listener and JavaScript bridge directly,
 * and read the effects from Robolectric shadows. Helpers at the top build what the system would
 * pass in: network capabilities, web resource requests, file chooser parameters, page permission
 * requests and permission results. The results are delivered through
 * Activity.dispatchActivityResult. Timed behaviour, such as splash removal, reload after
 * reconnecting and the back-press window, is advanced with attendre, which moves the main looper's
 * clock. Some tests replace system services on the activity's base context, or swap the WebView
 * shadow for one that finishes page loads.
 */
package com.alrivo.achat;

import static com.alrivo.achat.MainActivity.ACCUEIL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Les fonctions de la WebView, lancées comme l'application les lance. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Lance MainActivity par l'intent du lanceur, avec les données et extras de {@code venu}. */
    ActivityController<MainActivity> lancer(Intent venu) {
        // Starting from the launcher intent keeps the launcher's action and category; only the
        // data and extras of venu are copied, so its action is ignored.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null venu means a plain launch with no link.
        if (venu != null) i.setData(venu.getData()).putExtras(venu);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    MainActivity lancer() { return lancer(null).get(); }

    /**
     * Reads the last URL passed to loadUrl on the main WebView.
     */
    static String adresse(MainActivity a) { return shadowOf(a.web).getLastLoadedUrl(); }

    /** Réseau actif validé, ou non. */
    void reseau(boolean valide) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Sets the capabilities of the current active network, so checks made afterwards see
        // either a validated connection or an empty one.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capacites(valide));
    }

    static NetworkCapabilities capacites(boolean valide) {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        // A validated network carries both INTERNET and VALIDATED; with valide false the
        // capabilities stay empty.
        if (valide) {
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return nc;
    }

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due: attendre(24000) and
     * then attendre(1000) cross the 25 s mark.
     */
    static void attendre(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Only the URL and the main-frame flag vary; every request is otherwise a user-initiated GET
     * with no redirect and no headers.
     */
    static WebResourceRequest requete(String url, boolean principale) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principale; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * createIntent returns null, so any chooser intent checked later comes from the mode, accept
     * types and capture flag alone.
     */
    static WebChromeClient.FileChooserParams choix(int mode, boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** Demande de la page ; {@code reponse} reçoit les ressources accordées, ou null si refusée. */
    static PermissionRequest demande(List<String[]> reponse, String... ressources) {
        // The origin is always ACCUEIL, so every request seems to come from the portal home page.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(ACCUEIL); }
            public String[] getResources() { return ressources; }
            // Each answer appends exactly one entry, in order: the granted array, or null for a
            // denial. Tests can therefore index answers by position.
            public void grant(String[] r) { reponse.add(r); }
            public void deny() { reponse.add(null); }
        };
    }

    /** Réponse du système à une demande de permissions, par le chemin qu'il prend. */
    static void permissions(Activity a, int code, String[] noms, int... resultats) {
        // The result intent carries the permission names and results in the extras the platform
        // uses for requestPermissions results.
        Intent r = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, noms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultats);
        // Sends the result through Activity.dispatchActivityResult with the request-permissions
        // who-string, the route a real permission dialog takes back to onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchActivityResult",
            ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, code),
            ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, r),
            ClassParameter.from(String.class, "permissions"));
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void ouvrePortailSousLaPageDeDemarrage() {
        MainActivity a = lancer();
        ShadowWebView w = shadowOf(a.web);
        assertEquals(ACCUEIL, w.getLastLoadedUrl());
        // The default user agent gets " YourAchatApp/2.0" appended to its end.
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" YourAchatApp/2.0"));
        assertTrue(w.getJavascriptInterface("AppAndroid") instanceof MainActivity.Pont);
        WebView accueil = a.ecranAccueil;
        // The splash is a second WebView loading the bundled splash asset above the portal.
        assertEquals("file:///android_asset/splash/index.html", shadowOf(accueil).getLastLoadedUrl());

        reseau(true);
        // A finished portal load on a validated network removes the splash after a delay, detaches
        // its view and leaves the activity online.
        w.getWebViewClient().onPageFinished(a.web, ACCUEIL);
        attendre(500);
        assertNull(a.ecranAccueil);
        assertNull(accueil.getParent());
        assertFalse(a.horsLigne);
    }

    @Test
    public void pageDeDemarrageRetireeParPretOuApres25s() {
        MainActivity a = lancer();
        // The page's pret call removes the splash at once, with no delay.
        NotifServiceTest.pont(a).pret();
        assertNull(a.ecranAccueil);

        MainActivity b = lancer();
        // Without pret, the splash is still there at 24 s and gone by 25 s.
        attendre(24000);
        assertNotNull(b.ecranAccueil);
        attendre(1000);
        assertNull(b.ecranAccueil);
    }

    @Test
    public void ouvreLeLienVenuDuDehors() {
        // A lien extra is a fragment appended to ACCUEIL: "#x" loads ACCUEIL + "#x".
        assertEquals(ACCUEIL + "#x", adresse(lancer(new Intent().putExtra("lien", "#x")).get()));
        String commandes = "https://portail.example/commandes";
        assertEquals(commandes, adresse(lancer(new Intent().setData(Uri.parse(commandes))).get()));
        // Links are kept only for https on the portal host; another host, or plain http on the
        // portal host, falls back to ACCUEIL.
        assertEquals(ACCUEIL, adresse(lancer(new Intent().setData(Uri.parse("https://ailleurs.example/x"))).get()));
        assertEquals(ACCUEIL, adresse(lancer(new Intent().setData(Uri.parse("http://portail.example/x"))).get()));

        ActivityController<MainActivity> c = lancer(new Intent().setData(Uri.parse(commandes)));
        // A new intent with a lien on the running activity replaces the page it had opened from
        // its data link.
        c.newIntent(new Intent().putExtra("lien", "#y"));
        assertEquals(ACCUEIL + "#y", adresse(c.get()));
    }

    @Test
    public void liensDuPortailRestentLesAutresVontAUneApplication() {
        MainActivity a = lancer();
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // Portal URLs and blob URLs of the portal stay in the WebView, so false is returned.
        assertFalse(c.shouldOverrideUrlLoading(a.web, requete("https://portail.example/x", true)));
        assertFalse(c.shouldOverrideUrlLoading(a.web, requete("blob:https://portail.example/1", true)));
        // Other schemes return true and are handed to another app with ACTION_VIEW, keeping the
        // original URL.
        assertTrue(c.shouldOverrideUrlLoading(a.web, requete("mailto:achat@portail.example", true)));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("mailto:achat@portail.example", i.getDataString());
        assertTrue(c.shouldOverrideUrlLoading(a.web,
            requete("intent://scan/#Intent;scheme=zxing;package=com.exemple.scan;end", true)));
        assertEquals("com.exemple.scan", shadowOf(a).getNextStartedActivity().getPackage());
        assertTrue(c.shouldOverrideUrlLoading(a.web,
            requete("intent://scan/#Intent;scheme=zxing;component=com.exemple.scan/.Scan;end", true)));
        i = shadowOf(a).getNextStartedActivity();
        assertNull(i.getComponent());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));

        // checkActivities(true) makes startActivity fail when nothing resolves the intent; that
        // failure is what produces the toast.
        shadowOf(app).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(a.web, requete("tel:+33102030405", true)));
        assertEquals("Aucune application pour ouvrir ce lien", toast());
    }

    @Test
    public void fenetreBlankOuverteDansLaMemeVue() {
        MainActivity a = lancer();
        WebView.WebViewTransport t = a.web.new WebViewTransport();
        Message m = Message.obtain(new Handler(Looper.getMainLooper()), 0, t);
        // Returning true with a transport gives the page a buffer WebView that only intercepts the
        // first navigation.
        assertTrue(shadowOf(a.web).getWebChromeClient().onCreateWindow(a.web, false, true, m));
        WebView tampon = t.getWebView();
        WebViewClient c = shadowOf(tampon).getWebViewClient();
        // A portal URL opened in the buffer loads in the main view instead.
        assertTrue(c.shouldOverrideUrlLoading(tampon, requete("https://portail.example/fiche/3", true)));
        assertEquals("https://portail.example/fiche/3", adresse(a));
        // An off-portal URL opened in the buffer goes to another app, as it would from the main
        // view.
        c.shouldOverrideUrlLoading(tampon, requete("https://ailleurs.example/", true));
        assertEquals("https://ailleurs.example/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageHorsLigneEtRechargementAuRetourDuReseau() {
        MainActivity a = lancer(new Intent().setData(Uri.parse("https://portail.example/commandes"))).get();
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // Errors on subresources, such as an image, do not switch to offline mode.
        c.onReceivedError(a.web, requete("https://portail.example/logo.png", false), null);
        assertFalse(a.horsLigne);
        // A main-frame error switches to offline mode and loads a fallback page containing a retry
        // button.
        c.onReceivedError(a.web, requete(ACCUEIL, true), null);
        assertTrue(a.horsLigne);
        assertTrue(shadowOf(a.web).getLastLoadDataWithBaseURL().data.contains("Pas de connexion"));
        assertTrue(shadowOf(a.web).getLastLoadDataWithBaseURL().data.contains("Réessayer"));
        c.onPageFinished(a.web, ACCUEIL); // la page de secours est affichée
        assertTrue(a.horsLigne);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Takes the first registered network callback, the one the activity uses to watch
        // connectivity.
        ConnectivityManager.NetworkCallback rappel = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // When validated capabilities come back, the activity goes online and reloads ACCUEIL once
        // the delay has passed.
        rappel.onCapabilitiesChanged(cm.getActiveNetwork(), capacites(true));
        attendre(800);
        assertFalse(a.horsLigne);
        assertEquals(ACCUEIL, adresse(a));

        reseau(false);
        // A finished load while the network is not validated switches back to offline mode.
        c.onPageFinished(a.web, ACCUEIL);
        assertTrue(a.horsLigne);
    }

    @Test
    public void retourPageHistoriquePuisDoubleAppui() {
        MainActivity a = lancer();
        ShadowWebView w = shadowOf(a.web);
        w.pushEntryToHistory(ACCUEIL);
        w.pushEntryToHistory(ACCUEIL + "fiche/3");
        a.onBackPressed();
        // Back is first offered to the page through __yaRetour; a reply of "1" means the page
        // handled it, so there is no goBack.
        assertEquals("(window.__yaRetour&&window.__yaRetour())?1:0", w.getLastEvaluatedJavascript());
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(0, w.getGoBackInvocations());

        a.horsLigne = true; // hors ligne, pas de retour dans l'historique
        a.onBackPressed();
        // When offline, a "0" reply skips history and treats this as the first press, which shows
        // the toast.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(0, w.getGoBackInvocations());
        assertEquals("Appuyez encore sur Retour pour quitter", toast());
        // Moves the last press 2.5 s into the past, so the next press no longer counts as the
        // second one.
        a.dernierRetour -= 2500; // 2,5 s plus tard

        a.horsLigne = false;
        a.onBackPressed();
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        // Online with history, a "0" reply goes back one page in the WebView.
        assertEquals(1, w.getGoBackInvocations());

        a.onBackPressed();
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        // Without history, the first press only arms the window and the second press finishes the
        // activity.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(a.isFinishing());
    }

    @Test
    public void choixDeFichiers() {
        MainActivity a = lancer();
        WebChromeClient cc = shadowOf(a.web).getWebChromeClient();
        List<Uri[]> recus = new ArrayList<>();
        ValueCallback<Uri[]> rappel = recus::add;
        Uri u1 = Uri.parse("content://docs/1"), u2 = Uri.parse("content://docs/2");

        assertTrue(cc.onShowFileChooser(a.web, rappel,
            choix(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, ".pdf,image/*", ".inconnue")));
        Intent choisir = shadowOf(a).getNextStartedActivityForResult().intent;
        // The content picker is wrapped in a chooser, so the real request sits in EXTRA_INTENT.
        Intent i = choisir.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", i.getType());
        assertArrayEquals(new String[]{"application/pdf", "image/*"}, i.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", u1);
        clip.addItem(new ClipData.Item(u2));
        Intent res = new Intent();
        res.setClipData(clip);
        shadowOf(a).receiveResult(choisir, Activity.RESULT_OK, res);
        // With several files, the ClipData items reach the page's callback in order.
        assertArrayEquals(new Uri[]{u1, u2}, recus.get(0));

        cc.onShowFileChooser(a.web, rappel, choix(WebChromeClient.FileChooserParams.MODE_OPEN, false, ".pdf"));
        choisir = shadowOf(a).getNextStartedActivityForResult().intent;
        i = choisir.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // A single accepted type becomes the intent type itself, and single mode adds no
        // EXTRA_ALLOW_MULTIPLE.
        assertEquals("application/pdf", i.getType());
        assertFalse(i.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadowOf(a).receiveResult(choisir, Activity.RESULT_OK, new Intent().setData(u1));
        // A single file is read from the result's data URI.
        assertArrayEquals(new Uri[]{u1}, recus.get(1));

        cc.onShowFileChooser(a.web, rappel, choix(WebChromeClient.FileChooserParams.MODE_OPEN, false, "image/*"));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still answers the callback, with null, so the page is not left
        // waiting.
        assertNull(recus.get(2));
    }

    @Test
    public void photoDemandeLaCameraPuisRendOuEffaceLaPhoto() {
        MainActivity a = lancer();
        WebChromeClient cc = shadowOf(a.web).getWebChromeClient();
        List<Uri[]> recus = new ArrayList<>();
        WebChromeClient.FileChooserParams photo = choix(WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*");
        String[] camera = {Manifest.permission.CAMERA};

        cc.onShowFileChooser(a.web, recus::add, photo);
        // A capture request first asks for the camera under PERM_PHOTO, before any activity is
        // started.
        assertEquals(MainActivity.PERM_PHOTO, shadowOf(a).getLastRequestedPermission().requestCode);
        permissions(a, MainActivity.PERM_PHOTO, camera, PackageManager.PERMISSION_DENIED);
        // A refusal shows a toast and answers the page with null.
        assertTrue(toast().startsWith("Autorisez l'appareil photo"));
        assertNull(recus.get(0));

        cc.onShowFileChooser(a.web, recus::add, photo);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted both in the shadow and in the delivered result, so any check
        // the activity makes after the result agrees with it.
        permissions(a, MainActivity.PERM_PHOTO, camera, PackageManager.PERMISSION_GRANTED);
        Intent prise = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, prise.getAction());
        Uri cliche = prise.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The photo is written to a new MediaStore image entry passed as EXTRA_OUTPUT, and that
        // same URI is returned on success.
        assertTrue(cliche.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        shadowOf(a).receiveResult(prise, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{cliche}, recus.get(1));

        // Permission déjà accordée : l'appareil photo s'ouvre ; annulé, la photo vide est effacée.
        cc.onShowFileChooser(a.web, recus::add, photo);
        prise = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(prise, Activity.RESULT_CANCELED, null);
        assertNull(recus.get(2));
        // The entry deleted on cancel is exactly the one the camera was told to write to.
        assertEquals(prise.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class),
            shadowOf(a.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void microEtCameraPourLaPage() {
        MainActivity a = lancer();
        WebChromeClient cc = shadowOf(a.web).getWebChromeClient();
        List<String[]> reponses = new ArrayList<>();
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE, video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

        cc.onPermissionRequest(demande(reponses, PermissionRequest.RESOURCE_MIDI_SYSEX));
        // A resource other than audio or video capture is denied.
        assertNull(reponses.get(0));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        cc.onPermissionRequest(demande(reponses, audio));
        // Audio, with RECORD_AUDIO already granted, is granted at once without a dialog.
        assertArrayEquals(new String[]{audio}, reponses.get(1));

        cc.onPermissionRequest(demande(reponses, audio, video));
        ShadowActivity.PermissionsRequest d = shadowOf(a).getLastRequestedPermission();
        assertEquals(88, d.requestCode);
        // When audio and video are both requested, only the missing CAMERA permission is asked
        // for, and the page gets no answer until the result arrives.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, d.requestedPermissions);
        assertEquals(2, reponses.size());
        permissions(a, 88, d.requestedPermissions, PackageManager.PERMISSION_DENIED);
        // If the camera is refused, only the part already allowed, audio, is granted.
        assertArrayEquals(new String[]{audio}, reponses.get(2));

        cc.onPermissionRequest(demande(reponses, video));
        permissions(a, 88, new String[]{Manifest.permission.CAMERA}, PackageManager.PERMISSION_DENIED);
        // Video alone with the camera refused leaves nothing to grant, so the request is denied.
        assertNull(reponses.get(3));
    }

    @Test
    public void telechargementPuisOuvertureDuFichier() throws Exception {
        MainActivity a = lancer();
        // Le curseur du DownloadManager de Robolectric n'a pas la colonne du type MIME : on la
        // lit dans la requête qu'il garde.
        DownloadManager dm = new DownloadManager(a) {
            @Override public String getMimeTypeForDownloadedFile(long id) {
                return shadowOf(shadowOf(this).getRequest(id)).getMimeType().toString();
            }
        };
        ShadowContextImpl contexte = Shadow.extract(a.getBaseContext());
        // Replaces the download service on the activity's base context, so the activity's own
        // lookups get this manager.
        contexte.setSystemService(Context.DOWNLOAD_SERVICE, dm);
        String url = "https://portail.example/factures/12";
        CookieManager.getInstance().setCookie(url, "session=abc");

        shadowOf(a.web).getDownloadListener().onDownloadStart("blob:https://portail.example/1", "UA", null, "application/pdf", 3);
        // Blob URLs are not given to DownloadManager.
        assertEquals(0, shadowOf(dm).getRequestCount());
        shadowOf(a.web).getDownloadListener().onDownloadStart(url, "UA-test",
            "attachment; filename=\"facture-12.pdf\"", "application/pdf", 10);
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        List<Pair<String, String>> entetes = shadowOf(r).getRequestHeaders();
        // The request carries the page's cookies for that URL and the user agent given by the
        // WebView.
        assertTrue(entetes.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(entetes.contains(Pair.create("User-Agent", "UA-test")));
        assertEquals("application/pdf", shadowOf(r).getMimeType());
        // The file name comes from Content-Disposition and is used both as the title and under
        // Download/Your Achat.
        assertEquals("facture-12.pdf", shadowOf(r).getTitle());
        assertTrue(shadowOf(r).getDestination().getPath().endsWith("/Download/Your Achat/facture-12.pdf"));

        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast for ID 0, the first request, opens the downloaded file with its
        // MIME type once the looper runs.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        attendre(0);
        Intent vue = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("application/pdf", vue.getType());
        assertEquals(dm.getUriForDownloadedFile(0), vue.getData());
    }

    @Test
    public void enregistrerEtPartagerUnFichierDeLaPage() throws Exception {
        MainActivity a = lancer();
        MainActivity.Pont p = NotifServiceTest.pont(a);
        // A base64 data URL is written through MediaStore under Download/Your Achat, then opened
        // with ACTION_VIEW.
        p.enregistrer("data:application/pdf;base64,SGVsbG8=", "doc.pdf", "application/pdf");
        assertEquals("Download/Your Achat", shadowOf(a.getContentResolver()).getInsertStatements().get(0)
            .getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        Intent vue = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("application/pdf", vue.getType());
        try (InputStream in = a.getContentResolver().openInputStream(vue.getData())) {
            assertEquals("Hello", new String(in.readAllBytes(), "UTF-8"));
        }

        // With no MIME type in the data URL or the argument, the share uses text/plain, matching
        // the .txt name. It is sent as ACTION_SEND inside a chooser.
        p.partager("data:;base64,SGVsbG8=", "note.txt", "");
        Intent envoi = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envoi.getAction());
        assertEquals("text/plain", envoi.getType());
        assertNotNull(envoi.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        p.enregistrer("pas une data url %%%", "x.pdf", "application/pdf");
        // Text that is not a data URL ends in a toast, and nothing is opened.
        assertTrue(toast().startsWith("Enregistrement impossible"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Impression. La WebView de Robolectric ne charge ni n'imprime : celle-ci charge chaque page
    // jusqu'au bout et rend un adaptateur d'impression vide.
    @Implements(WebView.class)
    public static class WebViewQuiCharge extends ShadowWebView {
        /**
         * Makes each load on a shadowed WebView run the success callbacks, so onPageFinished fires
         * as on a device.
         */
        public WebViewQuiCharge() { performSuccessfulPageLoadClientCallbacks(); }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String nom) {
            return new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes a, PrintAttributes b, CancellationSignal s,
                                               LayoutResultCallback r, Bundle e) {}
                @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal s,
                                              WriteResultCallback r) {}
            };
        }
    }

    @Test
    @Config(shadows = WebViewQuiCharge.class)
    public void impressionDeLaPageOuDuHtml() {
        reseau(true);
        MainActivity a = lancer();
        attendre(0);
        // Once the load completes, the activity evaluates JS_BLOBS in the page.
        assertEquals(MainActivity.JS_BLOBS, shadowOf(a.web).getLastEvaluatedJavascript());

        // Le service d'impression du système note chaque travail (nom, adaptateur, attributs).
        List<Object[]> impressions = new ArrayList<>();
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
            new Class<?>[]{IPrintManager.class}, (o, m, args) -> {
                // The proxy records the arguments of each print call and returns null for every
                // method.
                if (m.getName().equals("print")) impressions.add(args);
                return null;
            });
        ShadowContextImpl contexte = Shadow.extract(a.getBaseContext());
        // A PrintManager built on the proxy replaces the print service, so print jobs land in
        // impressions.
        contexte.setSystemService(Context.PRINT_SERVICE, new PrintManager(a, service, 0, 0));
        MainActivity.Pont p = NotifServiceTest.pont(a);
        p.imprimer("Facture 12");
        // The first argument of print is the job name, here the name given by the page.
        assertEquals("Facture 12", impressions.get(0)[0]);
        p.imprimerHtml("<p>Bon de commande</p>", "Bon 7");
        // The HTML is printed only after it has loaded in its own WebView, so the looper must run
        // before the job is recorded.
        attendre(0);
        assertEquals("Bon 7", impressions.get(1)[0]);
        // HTML jobs ask for ISO A4 paper.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ((PrintAttributes) impressions.get(1)[2]).getMediaSize());
    }

    @Test
    public void dicteeRendLePremierTexte() {
        MainActivity a = lancer();
        MainActivity.Pont p = NotifServiceTest.pont(a);
        p.dicter("fr-FR");
        Intent d = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, d.getAction());
        assertEquals("fr-FR", d.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(a).receiveResult(d, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
            RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("deux baguettes", "deux bagues"))));
        // Only the first recognition result is passed to the page, as a quoted string.
        assertEquals("window.__dictee&&window.__dictee(\"deux baguettes\")", shadowOf(a.web).getLastEvaluatedJavascript());

        shadowOf(app).checkActivities(true);
        p.dicter("fr-FR");
        // When no activity handles speech recognition, a toast is shown instead.
        assertEquals("Reconnaissance vocale indisponible sur ce téléphone", toast());
    }

    @Test
    public void fermerTermineLActivite() {
        MainActivity a = lancer();
        NotifServiceTest.pont(a).fermer();
        // The page's fermer call finishes the activity.
        assertTrue(a.isFinishing());
    }
}
