package com.alrivo.achat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remplaçant du serveur de notifications de l'application (https://app.example), qu'on ne peut
 * pas avoir ici ; écrit d'après NotifService, son seul appelant. Écoute sur 127.0.0.1 :
 * GET /api/device/notifications?depuis=N avec l'en-tête x-device-token ; jeton inconnu ou
 * révoqué → 401 ; sinon 200 et {"rows":[{"id","titre","texte","lien"}…],"max":…}, les
 * notifications de ce jeton d'id > N dans l'ordre, et le plus grand id envoyé. Tient les
 * notifications en mémoire et note chaque « depuis » demandé.
 */
public class ServeurNotifs implements AutoCloseable {
    private final HttpServer serveur;
    private final Map<String, TreeMap<Long, JSONObject>> parJeton = new HashMap<>();
    /** Les « depuis » demandés, dans l'ordre. */
    public final List<Long> depuisDemandes = new CopyOnWriteArrayList<>();

    public ServeurNotifs() throws IOException {
        serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveur.createContext("/api/device/notifications", this::repondre);
        serveur.start();
    }

    public int port() { return serveur.getAddress().getPort(); }

    public synchronized void ajouter(String jeton, long id, String titre, String texte, String lien) throws Exception {
        parJeton.computeIfAbsent(jeton, j -> new TreeMap<>()).put(id, new JSONObject()
            .put("id", id).put("titre", titre).put("texte", texte).put("lien", lien));
    }

    public synchronized void revoquer(String jeton) { parJeton.remove(jeton); }

    private void repondre(HttpExchange e) throws IOException {
        String q = e.getRequestURI().getQuery();
        long depuis = q != null && q.startsWith("depuis=") ? Long.parseLong(q.substring(7)) : -1;
        depuisDemandes.add(depuis);
        String jeton = e.getRequestHeaders().getFirst("x-device-token");
        JSONObject rep = new JSONObject();
        JSONArray rows = new JSONArray();
        synchronized (this) {
            TreeMap<Long, JSONObject> notifs = jeton == null ? null : parJeton.get(jeton);
            if (notifs == null) { e.sendResponseHeaders(401, -1); e.close(); return; }
            try {
                for (JSONObject n : notifs.tailMap(depuis, false).values()) rows.put(n);
                if (rows.length() > 0) rep.put("max", notifs.lastKey());
                rep.put("rows", rows);
            } catch (Exception x) { throw new IOException(x); }
        }
        byte[] corps = rep.toString().getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json");
        e.sendResponseHeaders(200, corps.length);
        try (OutputStream os = e.getResponseBody()) { os.write(corps); }
    }

    @Override public void close() { serveur.stop(0); }

    /**
     * Réglage côté tests et essais : https://app.example/… part vers http://127.0.0.1:PORT/… du
     * remplaçant (propriété système serveurNotifs.port) ; toute autre adresse https est refusée,
     * rien ne sort de la machine. Installé une fois par JVM.
     */
    public static synchronized void pointerAppExample(int port) {
        System.setProperty("serveurNotifs.port", String.valueOf(port));
        if (System.getProperty("serveurNotifs.installe") != null) return;
        URL.setURLStreamHandlerFactory(protocole -> !"https".equals(protocole) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!"app.example".equals(u.getHost())) throw new IOException("Hors de la machine : " + u);
                return new URL("http", "127.0.0.1",
                    Integer.parseInt(System.getProperty("serveurNotifs.port")), u.getFile()).openConnection();
            }
        });
        System.setProperty("serveurNotifs.installe", "1");
    }
}
