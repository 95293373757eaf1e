/*
 * Hosts a web interface in a full-screen WebView and adds native features around it. A splash
 * WebView sits on top until a page finishes, the offline page appears, the page calls pret, or 25
 * seconds pass. onCreate wires the WebView settings, a WebViewClient that decides which links stay
 * inside the app, and a WebChromeClient that handles mic/camera requests, new windows and file
 * pickers. The results come back through onActivityResult and onRequestPermissionsResult, using
 * the request codes and the shared fields rappelFichiers, photoUri and demandeMicro. The inner
 * Pont class is exposed to page scripts as AppAndroid and replies by evaluating window.__
 * callbacks. horsLigne and chargementHL coordinate the offline page with page events, network
 * callbacks and back navigation.
 */
package com.alrivo.achat;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * ACCUEIL is the start page and also the base URL for the offline page and for printed HTML.
     * HOTE is compared with exact equality to Uri.getHost(), so a subdomain of it counts as an
     * outside site.
     */
    static final String ACCUEIL = "https://portail.example/";
    static final String HOTE = "portail.example";
    /**
     * Codes for startActivityForResult and requestPermissions. onRequestPermissionsResult also
     * uses the literals 88 (web mic/camera) and 89, and demanderNotifications uses 77.
     */
    static final int PERM_PHOTO = 90;
    static final int CHOIX_FICHIER = 1;
    static final int DICTEE = 2;
    static final int PHOTO = 3;

    /** Script injecté : téléchargement des liens « blob: » et impression via le pont. */
    static final String JS_BLOBS = ""
        + "(function(){if(window.__yaBlobs)return;window.__yaBlobs=1;"
        + "document.addEventListener('click',function(e){"
        + "var a=e.target&&e.target.closest?e.target.closest('a[href^=\"blob:\"]'):null;"
        + "if(!a)return;e.preventDefault();e.stopPropagation();"
        + "var nom=a.getAttribute('download')||'document';"
        + "fetch(a.href).then(function(r){return r.blob();}).then(function(b){"
        + "var l=new FileReader();l.onload=function(){"
        + "AppAndroid.enregistrer(String(l.result),nom,b.type||'');};"
        + "l.readAsDataURL(b);});},true);"
        + "window.print=function(){AppAndroid.imprimer(document.title||'Super Acheteur');};"
        + "})();";

    /** Page du chargement natif (index.html) : masquée à la fin du chargement. */
    WebView ecranAccueil;

    /**
     * Main WebView, created in onCreate and destroyed in onDestroy; most methods below use it
     * directly, so they assume onCreate has run.
     */
    WebView web;
    /**
     * Pending file-chooser callback from the page. Only one is kept at a time, and each path that
     * clears it first passes either URIs or null, except when onShowFileChooser returns false.
     */
    ValueCallback<Uri[]> rappelFichiers;
    /**
     * MediaStore row created before the camera starts; the camera writes into it, and
     * supprimerPhotoVide deletes it if no photo was taken.
     */
    Uri photoUri;
    /**
     * Time in ms of the last back press that only showed the "press again" toast; retour compares
     * it to the current time.
     */
    long dernierRetour = 0;
    /**
     * True while the offline page is shown; retour then skips WebView history, and
     * surveillerReseau reloads the start page when the network returns.
     */
    boolean horsLigne = false;
    /**
     * Set just before the offline page loads so that page's own onPageFinished only hides the
     * splash, instead of re-testing the network and loading the offline page again in a loop.
     */
    boolean chargementHL = false;
    BroadcastReceiver finTelechargement;
    ConnectivityManager.NetworkCallback reseau;
    /**
     * Web permission request waiting for the Android permission dialog (code 88); it is answered
     * and cleared in onRequestPermissionsResult.
     */
    PermissionRequest demandeMicro;
    /**
     * The print view is created in imprimerHtml, and the next call replaces it.
     */
    WebView vueImpression; // HTML à imprimer : gardé, sinon collecté avant la fin de son chargement
    /**
     * One colour is shared by the system bars, the root layout and both WebViews; the offline
     * page's inline CSS uses the same hex value, so the transitions show no flash.
     */
    static final int FOND = Color.parseColor("#062a38");

    @Override
    protected void onCreate(Bundle sauvegarde) {
        super.onCreate(sauvegarde);
        // Bars are coloured before any content exists, so the first frame already matches the
        // splash.
        getWindow().setStatusBarColor(FOND);
        getWindow().setNavigationBarColor(FOND);

        // Page du chargement natif superposée au-dessus de la WebView, en plein écran.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(FOND);
        web = new WebView(this);
        web.setBackgroundColor(FOND);
        // The main view is added first; views added later are drawn above it.
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ecranAccueil = new WebView(this);
        ecranAccueil.setBackgroundColor(FOND);
        ecranAccueil.setVerticalScrollBarEnabled(false);
        // Returning true consumes every touch, so the page underneath cannot be touched while the
        // splash covers it.
        ecranAccueil.setOnTouchListener((vv, e) -> true); // bloque tout
        ecranAccueil.loadUrl("file:///android_asset/splash/index.html");
        // The splash is added last so it covers the main view; a delayed cacherAccueil call
        // follows as a fallback in case no page event ever arrives.
        root.addView(ecranAccueil, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Sécurité : jamais bloqué plus de 25 s
        root.postDelayed(this::cacherAccueil, 25000);

        // Marges des barres système et du clavier.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // On API 30+, system bars and the IME are combined into one Insets, so the keyboard
            // height becomes bottom padding and pushes the WebView up. Older versions use the
            // deprecated system-window values.
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets b = insets.getInsets(
                    android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.ime());
                v.setPadding(b.left, b.top, b.right, b.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            }
            // Insets are consumed here so the child WebViews do not apply the same margins a
            // second time.
            return Build.VERSION.SDK_INT >= 30 ? android.view.WindowInsets.CONSUMED
                : insets.consumeSystemWindowInsets();
        });
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Both settings together route target="_blank" links and window.open to onCreateWindow
        // below.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Lets the page start audio/video without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        // Signature ajoutée au user agent
        String version = "2.0";
        // If the package lookup throws, the user agent reports the default "2.0".
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) {}
        // Appends a marker and the app version to the default user agent, so every request from
        // the main view carries them.
        s.setUserAgentString(s.getUserAgentString() + " YourAchatApp/" + version);

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are per-WebView, so they are enabled for the main view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // Every page loaded in the main view can call Pont's @JavascriptInterface methods through
        // window.AppAndroid; JS_BLOBS relies on this name.
        web.addJavascriptInterface(new Pont(), "AppAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // ouvrirAilleurs returns false for same-host http(s) and page-generated schemes,
                // so the WebView loads them. For anything else it launches an external app and
                // returns true, so the WebView does not navigate.
                return ouvrirAilleurs(r.getUrl());
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                // La page de secours s'est finie de s'afficher → on retire l'écran de chargement
                if (chargementHL) { chargementHL = false; cacherAccueil(); return; }
                // Page chargée sans réseau (cache) → page de secours.
                if (!reseauDispo()) { pageHorsLigne(); cacherAccueil(); return; }
                // Reaching here means an online page has finished loading, so offline mode ends.
                // JS_BLOBS is then injected on every page. Its window.__yaBlobs flag stops a
                // second injection into the same document from adding a second listener. The
                // listener runs in the capture phase and turns blob: link clicks into data URLs
                // sent to AppAndroid.enregistrer. The script also replaces window.print with
                // AppAndroid.imprimer.
                horsLigne = false;
                // Téléchargement des « blob: » et impression (JS_BLOBS)
                v.evaluateJavascript(JS_BLOBS, null);
                // Enregistre tout de suite les cookies de session.
                CookieManager.getInstance().flush();
                // A cached page loaded without a network skips this line and goes through
                // pageHorsLigne instead.
                cacherAccueil();
            }
            // Subresource errors are ignored; only a failed main-frame load replaces the page.
            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Erreur sur la page principale → page de secours.
                if (r.isForMainFrame()) { pageHorsLigne(); cacherAccueil(); }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // Micro / caméra demandés par une page web : accordés si la permission
            // Android l'est, sinon elle est d'abord demandée.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The decision and any requestPermissions call run on the UI thread.
                runOnUiThread(() -> {
                    ArrayList<String> accordees = new ArrayList<>();
                    ArrayList<String> aDemander = new ArrayList<>();
                    // Maps each web resource to its Android permission; audio needs RECORD_AUDIO
                    // and video needs CAMERA.
                    for (String ressource : request.getResources()) {
                        String perm = null;
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(ressource))
                            perm = Manifest.permission.RECORD_AUDIO;
                        else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(ressource))
                            perm = Manifest.permission.CAMERA;
                        // Resources other than audio or video capture are dropped and are never
                        // granted.
                        if (perm == null) continue; // ressource inconnue ignorée
                        // Every known resource is collected even when its permission is still
                        // missing. If any permission is missing, the whole request waits for the
                        // dialog.
                        accordees.add(ressource);
                        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
                            aDemander.add(perm);
                    }
                    // Example: a request for only protected media IDs leaves accordees empty, so
                    // it is denied at once.
                    if (accordees.isEmpty()) { request.deny(); return; }
                    if (aDemander.isEmpty()) { request.grant(accordees.toArray(new String[0])); return; }
                    // Held until onRequestPermissionsResult with code 88 re-checks each resource
                    // and answers it.
                    demandeMicro = request;
                    requestPermissions(aDemander.toArray(new String[0]), 88);
                });
            }

            // Liens target="_blank" : ouverts dans la même vue
            @Override
            public boolean onCreateWindow(WebView v, boolean dialog, boolean gesture, Message msg) {
                // This WebView is never attached to the layout. It only receives the new window's
                // first navigation, which is then redirected.
                WebView tampon = new WebView(MainActivity.this);
                tampon.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView vv, WebResourceRequest r) {
                        Uri u = r.getUrl();
                        // A same-host https target loads in the main view. about: URLs, such as
                        // the initial blank page of a new window, are ignored. Any other URL is
                        // handed to ouvrirAilleurs.
                        if ("https".equals(u.getScheme()) && HOTE.equals(u.getHost())) {
                            web.loadUrl(u.toString());
                        } else if (!"about".equals(u.getScheme())) {
                            ouvrirAilleurs(u);
                        }
                        // Always true, so the throwaway view itself never loads anything.
                        return true;
                    }
                });
                ((WebView.WebViewTransport) msg.obj).setWebView(tampon);
                msg.sendToTarget();
                return true;
            }

            // Import de fichier (HTML file input) et appareil photo
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> rappel,
                                             FileChooserParams params) {
                // An earlier chooser that was never answered is closed with null before being
                // replaced, since the WebView waits for every callback.
                if (rappelFichiers != null) rappelFichiers.onReceiveValue(null);
                rappelFichiers = rappel;
                // Appareil photo : uniquement si le site demande la capture
                if (params.isCaptureEnabled()) {
                    // Without the camera permission, the callback is kept and the permission is
                    // requested. PERM_PHOTO handling in onRequestPermissionsResult then opens the
                    // camera or cancels.
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, PERM_PHOTO);
                        return true;
                    }
                    // If the camera cannot start, the code falls through to the normal file
                    // picker.
                    if (ouvrirAppareilPhoto()) return true;
                }
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                ArrayList<String> mimes = new ArrayList<>();
                for (String t : params.getAcceptTypes()) {
                    for (String x : t.split(",")) {
                        x = x.trim();
                        // Extension de fichier (ex. ".xlsx") → résoudre son type MIME.
                        if (x.startsWith(".")) {
                            String m = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(x.substring(1));
                            if (m == null) continue; // extension inconnue → ignorée
                            x = m;
                        } else if (x.isEmpty()) continue;
                        mimes.add(x);
                    }
                }
                if (mimes.size() == 1) {
                    i.setType(mimes.get(0));
                } else {
                    i.setType("*/*");
                    if (!mimes.isEmpty())
                        i.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
                }
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(Intent.createChooser(i, "Choisir un fichier"),
                                           CHOIX_FICHIER);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser was shown, so the callback is
                    // dropped here without being answered.
                    rappelFichiers = null;
                    return false;
                }
            }
        });

        // Téléchargement Android (hors « blob: », gérés par JS_BLOBS)
        web.setDownloadListener((u, ua, disp, mime, taille) -> telecharger(u, ua, disp, mime));

        // Runs for each download-complete broadcast, including downloads started outside this
        // activity; a file is opened only when the id resolves to a URI.
        finTelechargement = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri u = dm.getUriForDownloadedFile(id);
                if (u != null) ouvrirFichier(u, dm.getMimeTypeForDownloadedFile(id));
            }
        };
        IntentFilter filtre = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver-export flag argument exists only from API 33; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(finTelechargement, filtre, Context.RECEIVER_EXPORTED);
        else registerReceiver(finTelechargement, filtre);

        // From API 33, back gestures go to retour through the dispatcher; older versions reach
        // retour through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::retour);
        }
        // Relance le service de notifications si un jeton existe et que FCM
        // n'a pas encore pris le relais (fcm_ok).
        if (!getSharedPreferences("push", MODE_PRIVATE).getString("device_token", "")
                .isEmpty()
                && !getSharedPreferences("push", MODE_PRIVATE).getBoolean("fcm_ok", false)) {
            // Any failure to start the service is swallowed so onCreate continues.
            try {
                Intent svc = new Intent(this, NotifService.class);
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc); else startService(svc);
            } catch (Exception ignored) {}
        }

        // Registers the network callback before the first load, so losing and regaining the
        // network during the first load is already tracked.
        surveillerReseau();

        // After recreation, WebView history is restored from onSaveInstanceState. Otherwise the
        // launching intent chooses the first URL.
        if (sauvegarde != null) web.restoreState(sauvegarde);
        else chargerDepuis(getIntent());
    }

    /** Retire en fondu la page du chargement natif. */
    void cacherAccueil() {
        // The field is set to null before the animation, so later calls from the timer,
        // onPageFinished, onReceivedError or pret return here and only the first call fades the
        // splash. The view is removed and destroyed when the 200 ms fade ends.
        if (ecranAccueil == null) return;
        final WebView p = ecranAccueil;
        ecranAccueil = null;
        p.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            ((FrameLayout) p.getParent()).removeView(p);
            p.destroy();
        }).start();
    }

    void chargerDepuis(Intent intent) {
        // Extra "lien" (ancre #…) ajouté à l'accueil, sinon lien de l'intent sur notre hôte
        String lien = intent != null ? intent.getStringExtra("lien") : null;
        // Example: extra lien "#orders" loads ACCUEIL + "#orders". A lien without a leading "#" is
        // ignored, and the intent data is used instead.
        if (lien != null && lien.startsWith("#")) {
            web.loadUrl(ACCUEIL + lien);
            return;
        }
        Uri data = intent != null ? intent.getData() : null;
        // Only https data on exactly HOTE is loaded; any other data, no data, or a null intent
        // falls back to ACCUEIL.
        web.loadUrl(data != null && "https".equals(data.getScheme()) && HOTE.equals(data.getHost())
                    ? data.toString() : ACCUEIL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Tap de notification quand l'app est déjà lancée
        super.onNewIntent(intent);
        // An intent with neither data nor lien leaves the current page as it is, so reopening the
        // app does not reload it.
        if (intent.getData() != null || intent.getStringExtra("lien") != null)
            chargerDepuis(intent);
    }

    boolean ouvrirAilleurs(Uri u) {
        // A URI without a scheme is treated as "" and goes to the external-app path below.
        String sch = u.getScheme() == null ? "" : u.getScheme();
        // Plain http on the app's host also stays inside the WebView.
        if (("https".equals(sch) || "http".equals(sch)) && HOTE.equals(u.getHost()))
            return false; // notre interface
        if ("blob".equals(sch) || "data".equals(sch) || "about".equals(sch)
                || "javascript".equals(sch))
            return false; // créé par le JS
        // mailto:, tel:, autres sites… → applications externes
        try {
            // intent: URIs are parsed into a full Intent; all other schemes, such as mailto:, tel:
            // or other sites, become an ACTION_VIEW on the URI.
            Intent i = "intent".equals(sch) ? Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                                            : new Intent(Intent.ACTION_VIEW, u);
            // For intent: links, the component and selector are cleared and BROWSABLE is added, so
            // only activities that accept browsable links can handle them.
            if ("intent".equals(sch)) { // lien de la page : cibles navigables seules, sans composant imposé
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
            }
            startActivity(i);
        } catch (Exception e) {
            // Parse errors and missing handlers both end here, with a toast instead of a crash.
            Toast.makeText(this, "Aucune application pour ouvrir ce lien", Toast.LENGTH_SHORT).show();
        }
        // Returned on both the success and failure paths, so the WebView never tries to load a
        // link meant for another app.
        return true;
    }

    // ------------------------------------------------------------- téléchargements
    void telecharger(String u, String ua, String disp, String mime) {
        // blob: and data: URLs exist only inside the page, so DownloadManager could not fetch
        // them; JS_BLOBS saves those.
        if (u.startsWith("blob:") || u.startsWith("data:")) return; // géré par JS_BLOBS
        // The name comes from the URL, Content-Disposition and MIME type together, via
        // URLUtil.guessFileName.
        String nom = URLUtil.guessFileName(u, disp, mime);
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(u));
            // The WebView's cookies and user agent are copied into the request, so DownloadManager
            // fetches with the same session as the page.
            String cookies = CookieManager.getInstance().getCookie(u);
            if (cookies != null) req.addRequestHeader("Cookie", cookies);
            req.addRequestHeader("User-Agent", ua);
            req.setMimeType(mime);
            req.setTitle(nom);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // API 29+ saves to a subfolder of the public Downloads folder. Older versions save to
            // the app's own external Downloads folder.
            if (Build.VERSION.SDK_INT >= 29)
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Your Achat/" + nom);
            else
                req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, nom);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, "Téléchargement : " + nom, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Téléchargement impossible : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also called from the download receiver and from sauver, so it never relies on the activity's
     * task, and NEW_TASK is added.
     */
    void ouvrirFichier(Uri u, String mime) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Type inconnu → "*/*"
            i.setDataAndType(u, (mime == null || mime.isEmpty()) ? "*/*" : mime);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // With no viewer installed, the file stays where it was saved and the user is told
            // where.
            Toast.makeText(this, "Fichier enregistré dans Téléchargements", Toast.LENGTH_LONG).show();
        }
    }

    // ----------------------------------------------------------------- hors ligne
    void pageHorsLigne() {
        // Both flags are set before loading. horsLigne changes back navigation, and chargementHL
        // makes the next onPageFinished only hide the splash.
        horsLigne = true;
        chargementHL = true;
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "</head><body style='margin:0;height:100vh;display:flex;align-items:center;"
            + "justify-content:center;background:#062a38;color:#fff;font-family:sans-serif;"
            + "text-align:center'><div style='padding:24px'>"
            + "<p style='font-size:18px;font-weight:700;margin:0 0 8px'>Pas de connexion</p>"
            + "<p style='opacity:.8;margin:0 0 20px'>Vérifiez Internet puis réessayez.</p>"
            + "<button onclick=\"location.href='" + ACCUEIL + "'\" "
            + "style='font-size:16px;padding:12px 26px;border:0;border-radius:10px;"
            + "background:#f2a900;color:#1a1400;font-weight:700'>Réessayer</button>"
            + "</div></body></html>";
        // ACCUEIL is both the base URL and the history URL, so the retry button's location.href
        // load is a normal same-origin navigation. That load goes through onPageFinished and the
        // network check again.
        web.loadDataWithBaseURL(ACCUEIL, html, "text/html", "utf-8", ACCUEIL);
    }

    // ---------------------------------------------------------- retours des pickers
    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // Dictation passes only the first recognizer result to window.__dictee. JSONObject.quote
        // turns it into an escaped JavaScript string literal, so quotes or newlines in the spoken
        // text cannot break the script.
        if (code == DICTEE) {
            if (result == RESULT_OK && data != null) {
                ArrayList<String> textes = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (textes != null && !textes.isEmpty())
                    web.evaluateJavascript("window.__dictee&&window.__dictee("
                        + JSONObject.quote(textes.get(0)) + ")", null);
            }
            return;
        }
        if (code == PHOTO) {
            // The camera writes into photoUri, so the result intent is not read. Success needs
            // RESULT_OK and an existing row.
            boolean ok = result == RESULT_OK && photoUri != null;
            if (rappelFichiers != null) {
                rappelFichiers.onReceiveValue(ok ? new Uri[]{photoUri} : null);
                rappelFichiers = null;
            }
            // On cancel or failure, the empty MediaStore row is deleted.
            if (!ok) supprimerPhotoVide();
            return;
        }
        // Codes this class does not handle, or a chooser result with no pending callback, go to
        // super.
        if (code != CHOIX_FICHIER || rappelFichiers == null) { super.onActivityResult(code, result, data); return; }
        Uri[] res = null;
        if (result == RESULT_OK && data != null) {
            // Multiple selection arrives as ClipData. Example: three files give an array of length
            // 3. A single pick arrives as getData.
            if (data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                res = new Uri[n];
                for (int i = 0; i < n; i++) res[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) {
                res = new Uri[]{data.getData()};
            }
        }
        // null tells the page the selection was cancelled; the callback is then cleared so it
        // cannot be answered twice.
        rappelFichiers.onReceiveValue(res);
        rappelFichiers = null;
    }

    // ---------------------------------------------------------- pont JavaScript ↔ Java
    class Pont {
        @JavascriptInterface
        public boolean notifsActives() {
            // Notifications count as on whenever a device token is stored; demarrerNotifs writes
            // it and arreterNotifs removes it.
            return !getSharedPreferences("push", MODE_PRIVATE).getString("device_token", "").isEmpty();
        }

        @JavascriptInterface
        public void arreterNotifs() {
            // After the token is removed, onCreate's check no longer restarts the service on the
            // next launch.
            getSharedPreferences("push", MODE_PRIVATE).edit()
                .remove("device_token").remove("dernier_id").remove("fcm_ok").apply();
            stopService(new Intent(MainActivity.this, NotifService.class));
        }

        // ---- Notifications push : Android 13+ exige la permission à l'exécution.
        @JavascriptInterface
        public boolean notificationsAutorisees() {
            // Below API 33 there is no runtime notification permission, so this reports true.
            if (Build.VERSION.SDK_INT < 33) return true;
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        }
        @JavascriptInterface
        public void demanderNotifications() {
            // The result of code 77 is not sent back to the page; the page can call
            // notificationsAutorisees again.
            if (Build.VERSION.SDK_INT >= 33 && !notificationsAutorisees())
                runOnUiThread(() -> requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 77));
        }
        /**
         * Bridge methods are called on a WebView background thread, so printing is posted to the
         * UI thread.
         */
        @JavascriptInterface
        public void imprimer(String titre) {
            runOnUiThread(() -> {
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                // Prints the whole current page of the main view under the given title.
                pm.print(titre, web.createPrintDocumentAdapter(titre),
                         new PrintAttributes.Builder().build());
            });
        }

        // ---- Empreinte / visage via BiometricPrompt
        @JavascriptInterface
        public boolean bioDispo() {
            // Reports no support below API 28.
            if (Build.VERSION.SDK_INT < 28) return false;
            try {
                // API 30+ checks for weak biometrics, the same class invitationBio allows.
                if (Build.VERSION.SDK_INT >= 30) {
                    // API 30+ : biométrie faible ou forte (BIOMETRIC_WEAK)
                    BiometricManager bm = getSystemService(BiometricManager.class);
                    return bm != null && bm.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    // API 29 : canAuthenticate() sans paramètre
                    BiometricManager bm = getSystemService(BiometricManager.class);
                    return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
                }
                // API 28 : présence d'un capteur d'empreinte
                return getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_FINGERPRINT);
            } catch (Throwable t) { return false; }
        }
        @JavascriptInterface
        public boolean bioActif() {
            // "Active" only means an encrypted credential is stored in the "bio" preferences.
            return !getSharedPreferences("bio", MODE_PRIVATE).getString("cred", "").isEmpty();
        }
        @JavascriptInterface
        public void bioDesactiver() {
            // Clears the whole "bio" file; bioConnecter also calls this when decryption fails.
            getSharedPreferences("bio", MODE_PRIVATE).edit().clear().apply();
        }

        @JavascriptInterface
        public void bioActiver(String user, String pass) {
            String clair;
            // The username and password are wrapped as {"u":…,"p":…} before encryption, so
            // bioConnecter can split them apart again.
            try { clair = new JSONObject().put("u", user).put("p", pass).toString(); }
            catch (Exception e) { rappelBio("window.__bioFait&&window.__bioFait(false)"); return; }
            // The credential is encrypted and stored only after a successful biometric check. A
            // cancel or error reports false through window.__bioFait.
            invitationBio("Activer l'empreinte / le visage", () -> {
                try {
                    getSharedPreferences("bio", MODE_PRIVATE).edit()
                        .putString("cred", chiffrer(clair)).apply();
                    rappelBio("window.__bioFait&&window.__bioFait(true)");
                } catch (Throwable t) { rappelBio("window.__bioFait&&window.__bioFait(false)"); }
            }, () -> rappelBio("window.__bioFait&&window.__bioFait(false)"));
        }

        @JavascriptInterface
        public void bioConnecter() {
            // With nothing stored, the method returns without prompting and without calling any
            // page callback.
            String chiffre = getSharedPreferences("bio", MODE_PRIVATE).getString("cred", "");
            if (chiffre.isEmpty()) return;
            invitationBio("Connexion à Super Acheteur", () -> {
                try {
                    // Decrypts, parses and hands both fields to window.__bioCred. If decryption or
                    // parsing fails, for example because the Keystore key is gone, the stored
                    // credential is erased and the page gets window.__bioAnnule.
                    JSONObject o = new JSONObject(dechiffrer(chiffre));
                    rappelBio("window.__bioCred&&window.__bioCred("
                        + JSONObject.quote(o.optString("u")) + ","
                        + JSONObject.quote(o.optString("p")) + ")");
                } catch (Throwable t) {
                    bioDesactiver();
                    rappelBio("window.__bioAnnule&&window.__bioAnnule()");
                }
            }, () -> rappelBio("window.__bioAnnule&&window.__bioAnnule()"));
        }

        void rappelBio(String js) {
            // Callbacks may come from the biometric executor or the bridge thread, so evaluation
            // is posted to the WebView's own thread.
            web.post(() -> web.evaluateJavascript(js, null));
        }
        /**
         * The prompt is built on the UI thread. Only success runs ok; the negative button, an
         * error or a build failure runs ko. A failed match without an error leaves the prompt open
         * for another try.
         */
        void invitationBio(String titre, Runnable ok, Runnable ko) {
            runOnUiThread(() -> {
                try {
                    BiometricPrompt.Builder b = new BiometricPrompt.Builder(MainActivity.this)
                        .setTitle("Super Acheteur")
                        .setSubtitle(titre)
                        .setNegativeButton("Utiliser le code", getMainExecutor(),
                            (d, w) -> ko.run());
                    if (Build.VERSION.SDK_INT >= 30)
                        b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
                    b.build().authenticate(new CancellationSignal(), getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { ok.run(); }
                            @Override public void onAuthenticationError(int code, CharSequence msg) { ko.run(); }
                        });
                } catch (Throwable t) { ko.run(); }
            });
        }

        // AES-GCM dans l'Android Keystore
        SecretKey cleBio() throws Exception {
            // The key is generated once under the alias "yb_bio" and reused afterwards. It never
            // leaves the Keystore; only a handle is returned.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (!ks.containsAlias("yb_bio")) {
                KeyGenerator kg = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder("yb_bio",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256);
                kg.init(b.build());
                // A new key is returned directly, with no second Keystore lookup.
                return kg.generateKey();
            }
            return (SecretKey) ks.getKey("yb_bio", null);
        }
        /**
         * The cipher creates a fresh IV at init. The stored form is
         * "base64(IV):base64(ciphertext+tag)", and doFinal appends the GCM tag to the ciphertext.
         */
        String chiffrer(String clair) throws Exception {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, cleBio());
            return Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(c.doFinal(clair.getBytes("UTF-8")), Base64.NO_WRAP);
        }
        String dechiffrer(String blob) throws Exception {
            // The Base64 alphabet has no ':', so the split gives exactly the IV and the ciphertext
            // written by chiffrer.
            String[] p = blob.split(":");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when encrypting, or doFinal throws
            // and bioConnecter erases the credential.
            c.init(Cipher.DECRYPT_MODE, cleBio(),
                new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), "UTF-8");
        }

        @JavascriptInterface
        public String pushToken() { return getSharedPreferences("push", MODE_PRIVATE).getString("fcm_token", ""); }

        // ----- Jeton de l'appareil pour les notifications
        @JavascriptInterface
        public String jetonNotifs() {
            return getSharedPreferences("push", MODE_PRIVATE).getString("device_token", "");
        }
        // Jeton FCM (Firebase Cloud Messaging) renvoyé à la page (window.__fcm).
        @JavascriptInterface
        public void jetonFcm() {
            // getToken completes asynchronously. The token reaches the page only on success,
            // through window.__fcm; failures and a missing Firebase setup stay silent.
            try {
                FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            final String tk = task.getResult();
                            web.post(() -> web.evaluateJavascript(
                                "window.__fcm&&window.__fcm(" + JSONObject.quote(tk) + ")", null));
                        }
                    });
            } catch (Throwable t) { /* FCM indisponible */ }
        }

        // Notifications actives sur cet appareil
        @JavascriptInterface
        public void demarrerNotifs(String device) {
            // Storing a new device token also removes dernier_id, so the service starts with no
            // last id stored.
            getSharedPreferences("push", MODE_PRIVATE).edit()
                .putString("device_token", device)
                .remove("dernier_id").apply();
            Intent svc = new Intent(MainActivity.this, NotifService.class);
            try {
                // startForegroundService is required from API 26; start failures are ignored, as
                // in onCreate.
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
                else startService(svc);
            } catch (Exception ignored) {}
        }
        /**
         * Once fcm_ok is true, onCreate stops restarting the service even while a device token is
         * stored; arreterNotifs clears the flag again.
         */
        @JavascriptInterface
        public void arreterService() {
            // FCM actif : on le marque et on arrête le service de notifications.
            getSharedPreferences("push", MODE_PRIVATE).edit()
                .putBoolean("fcm_ok", true).apply();
            stopService(new Intent(MainActivity.this, NotifService.class));
        }

        @JavascriptInterface
        public void dicter(String langue) {
            // The language string is passed unchanged to the recognizer. The text comes back in
            // onActivityResult under DICTEE, and a missing recognizer only shows a toast.
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                               RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langue);
                    startActivityForResult(i, DICTEE);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this,
                        "Reconnaissance vocale indisponible sur ce téléphone",
                        Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void pret() { // la page est prête : on lève l'alerte hors ligne
            // Besides leaving offline mode, this hides the splash if it is still showing, for
            // pages that signal readiness before onPageFinished.
            runOnUiThread(() -> { horsLigne = false; cacherAccueil(); });
        }

        @JavascriptInterface
        public void fermer() { // ferme l'application
            runOnUiThread(() -> finish());
        }

        @JavascriptInterface
        public void imprimerHtml(String html, String titre) {
            runOnUiThread(() -> {
                // The view is kept in a field until the next call replaces it. It runs with
                // JavaScript off, and printing starts on A4 once its HTML finishes loading.
                WebView v = vueImpression = new WebView(MainActivity.this);
                v.getSettings().setJavaScriptEnabled(false);
                v.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView vv, String u) {
                        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                        pm.print(titre, vv.createPrintDocumentAdapter(titre),
                            new PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                    }
                });
                // ACCUEIL as the base URL lets relative images and styles in the HTML resolve
                // against the site.
                v.loadDataWithBaseURL(ACCUEIL, html, "text/html", "utf-8", null);
            });
        }

        @JavascriptInterface
        public void enregistrer(String dataUrl, String nom, String mime) { sauver(dataUrl, nom, mime, false); }

        @JavascriptInterface
        public void partager(String dataUrl, String nom, String mime) { sauver(dataUrl, nom, mime, true); }

        /** Fichier {@code nom} placé dans {@code dir}, sans en sortir. */
        private File fichierDans(File dir, String nom) throws IOException {
            // Example: nom "../x.pdf" resolves outside dir, its canonical path lacks the dir
            // prefix, and an IOException is thrown. With a null dir the check is skipped and the
            // path is relative.
            File f = new File(dir, nom);
            if (dir != null) {
                String base = dir.getCanonicalPath() + File.separator;
                if (!f.getCanonicalPath().startsWith(base))
                    throw new IOException("Nom de fichier invalide : " + nom);
            }
            return f;
        }

        /** Enregistre le fichier (base64) dans Téléchargements, puis l'ouvre
         *  ou ouvre le menu de partage selon {@code partager}. */
        private void sauver(String dataUrl, String nom, String mime, boolean partager) {
            String typeMime;
            // Uri remplie sur le fil d'enregistrement, lue sur le fil UI ensuite.
            final Uri[] cible = new Uri[1];
            try {
                // This runs on the bridge thread, so decoding and writing stay off the UI thread.
                // Everything after the first comma is decoded; without a comma, indexOf gives -1
                // and the whole string is decoded. Invalid Base64 throws and ends in the toast
                // below.
                byte[] octets = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
                // Type MIME : celui fourni par la page, sinon celui de l'extension du nom.
                typeMime = mime;
                if (typeMime == null || typeMime.isEmpty()) {
                    // Example: mime "" and nom "report.PDF" give extension "PDF", lowercased to
                    // "pdf" before lookup. An unknown extension falls back to
                    // application/octet-stream.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(nom);
                    typeMime = ext == null ? null : MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(ext.toLowerCase());
                    if (typeMime == null) typeMime = "application/octet-stream";
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    // Android 10+ : écriture via MediaStore (pas de permission).
                    ContentValues values = new ContentValues();
                    // The MediaStore row gets the name, type and Downloads subfolder first; the
                    // bytes are then written through its URI.
                    values.put(MediaStore.Downloads.DISPLAY_NAME, nom);
                    values.put(MediaStore.Downloads.MIME_TYPE, typeMime);
                    values.put(MediaStore.Downloads.RELATIVE_PATH,
                               Environment.DIRECTORY_DOWNLOADS + "/Your Achat");
                    Uri u = getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    try (OutputStream os = getContentResolver().openOutputStream(u)) {
                        os.write(octets);
                    }
                    cible[0] = u;
                } else {
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // Before API 29, the name is checked to stay inside the app's Downloads
                    // folder. The file is then registered with DownloadManager so it shows in the
                    // downloads list and a notification, and its content URI is used for opening
                    // or sharing.
                    File f = fichierDans(dir, nom);
                    try (FileOutputStream os = new FileOutputStream(f)) {
                        os.write(octets);
                    }
                    // Avant Android 10 : ajout au DownloadManager (notification + liste).
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    cible[0] = dm.getUriForDownloadedFile(dm.addCompletedDownload(
                        nom, nom, true, typeMime, f.getAbsolutePath(), octets.length, true));
                }
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                    "Enregistrement impossible : " + e.getMessage(), Toast.LENGTH_LONG).show());
                return;
            }
            // An effectively final copy of the type for the UI lambda.
            final String type = typeMime;
            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this,
                    "Enregistré dans Téléchargements : " + nom, Toast.LENGTH_SHORT).show();
                // Without a URI, only the toast is shown.
                if (cible[0] == null) return;
                if (!partager) { ouvrirFichier(cible[0], type); return; }
                try {
                    // The read grant is set on both the share intent and the chooser, so the
                    // receiving app can open the content URI.
                    Intent s = new Intent(Intent.ACTION_SEND)
                        .setType(type)
                        .putExtra(Intent.EXTRA_STREAM, cible[0])
                        .putExtra(Intent.EXTRA_SUBJECT, nom)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(s, "Partager " + nom)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (Exception e) { ouvrirFichier(cible[0], type); }
            });
        }
    }

    // ------------------------------------------------------ appareil photo / micro
    boolean ouvrirAppareilPhoto() {
        try {
            ContentValues v = new ContentValues();
            // The display name ends with the current time in ms, so repeated captures get distinct
            // names.
            v.put(MediaStore.Images.Media.DISPLAY_NAME, "YourAchat_" + System.currentTimeMillis() + ".jpg");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH exists only from API 29; older versions let MediaStore choose the
            // folder.
            if (Build.VERSION.SDK_INT >= 29)
                v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Your Achat");
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), PHOTO);
            // true means the result will arrive in onActivityResult under PHOTO.
            return true;
        } catch (Exception e) {
            // On failure, any row already inserted is deleted and false is returned, so
            // onShowFileChooser falls back to the file picker.
            supprimerPhotoVide();
            return false;
        }
    }
    void supprimerPhotoVide() {
        // Does nothing when no row is pending; delete errors are ignored and the URI is always
        // cleared.
        if (photoUri == null) return;
        try { getContentResolver().delete(photoUri, null, null); } catch (Exception ignored) {}
        photoUri = null;
    }

    /** Réponse au site après demande d'autorisation micro (onRequestPermissionsResult). */
    void micRes(boolean ok) {
        // The boolean is concatenated as the literal true or false into the script.
        web.evaluateJavascript("window.__micRes&&window.__micRes(" + ok + ")", null);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == 89) { // permission micro (dictée native)
            // Only the first result entry is read.
            micRes(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        if (code == PERM_PHOTO) {
            boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            // When granted and the camera starts, the pending chooser stays open for the PHOTO
            // result. Otherwise it is answered with null below so the page is not left waiting.
            if (ok && ouvrirAppareilPhoto()) return;
            if (!ok) Toast.makeText(this,
                "Autorisez l'appareil photo pour photographier (Paramètres → Applications → Super Acheteur)",
                Toast.LENGTH_LONG).show();
            if (rappelFichiers != null) { rappelFichiers.onReceiveValue(null); rappelFichiers = null; }
            return;
        }
        if (code == 88 && demandeMicro != null) {
            // On accorde SEULEMENT les ressources dont la permission a été autorisée,
            // sinon la demande du site est refusée.
            ArrayList<String> ok = new ArrayList<>();
            // Permissions are re-checked per resource instead of reading res. Example: audio
            // allowed but camera refused grants only audio capture; if nothing is allowed, the
            // request is denied.
            for (String r : demandeMicro.getResources()) {
                String perm = null;
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r))
                    perm = Manifest.permission.RECORD_AUDIO;
                else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r))
                    perm = Manifest.permission.CAMERA;
                if (perm != null
                        && checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED)
                    ok.add(r);
            }
            if (!ok.isEmpty()) demandeMicro.grant(ok.toArray(new String[0]));
            else demandeMicro.deny();
            demandeMicro = null;
            return;
        }
        // Other codes, such as 77, or 88 with no pending request, go to super.
        super.onRequestPermissionsResult(code, perms, res);
    }

    // ---------------------------------------------------------------- navigation
    @Override
    public void onBackPressed() { retour(); }

    /** Retour Android/geste : la page d'abord (window.__yaRetour),
     *  sinon navigation WebView, sinon double-retour pour quitter. */
    void retour() {
        // The page gets the first chance through window.__yaRetour. The callback receives the JSON
        // result as a string, so the page handling it shows up as "1".
        web.evaluateJavascript("(window.__yaRetour&&window.__yaRetour())?1:0", r -> {
            if ("1".equals(r)) return; // la page a géré le retour
            // While offline, history is skipped, so back from the offline page goes straight to
            // the double-press exit.
            if (web.canGoBack() && !horsLigne) { web.goBack(); return; }
            long maintenant = System.currentTimeMillis();
            // Example: a press at t=1000 ms shows the toast; a second press at 2500 ms is 1500 ms
            // later, under 2000, so the activity finishes. A press at 3500 ms would show the toast
            // again and reset the time.
            if (maintenant - dernierRetour < 2000) finish();
            else {
                dernierRetour = maintenant;
                Toast.makeText(this, "Appuyez encore sur Retour pour quitter", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Réseau : état actuel, et rechargement quand la connexion revient alors qu'on est hors ligne
    boolean reseauDispo() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Online means the active network both offers INTERNET and has been VALIDATED. If the
            // check throws, the result is true, so a working page is not replaced.
            return nc != null
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) { return true; }
    }

    void surveillerReseau() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            reseau = new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(android.net.Network n, NetworkCapabilities nc) {
                    // Only changes to a validated default network count; others are ignored.
                    if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
                    // The callback runs on a connectivity thread, so flag changes and loads are
                    // moved to the UI thread.
                    runOnUiThread(() -> {
                        if (horsLigne) {
                            // The flag is cleared before the delayed load, so further capability
                            // callbacks on the same network do not queue more reloads; the start
                            // page loads after 800 ms.
                            horsLigne = false;
                            web.postDelayed(() -> web.loadUrl(ACCUEIL), 800);
                        }
                    });
                }
            };
            cm.registerDefaultNetworkCallback(reseau);
        } catch (Exception ignored) {}
    }

    /**
     * Saves WebView history so onCreate can restoreState after the activity is recreated.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    /**
     * Cookies are written to storage whenever the activity pauses.
     */
    @Override protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

    @Override
    protected void onDestroy() {
        // Each unregister is wrapped separately so one failure does not skip the others; the
        // WebView is destroyed before super.onDestroy.
        try { unregisterReceiver(finTelechargement); } catch (Exception ignored) {}
        if (reseau != null)
            try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(reseau); } catch (Exception ignored) {}
        web.destroy();
        super.onDestroy();
    }
}
