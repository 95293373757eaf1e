package com.alrivo.achat;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in du magasin de clés matériel du téléphone (« AndroidKeyStore »), que Robolectric n'a pas :
 * un java.security.Provider de ce nom avec ce que MainActivity appelle, un KeyStore (load(null),
 * containsAlias, getKey) sur des clés gardées en mémoire, et un KeyGenerator « AES » qui prend un
 * KeyGenParameterSpec et garde sous son alias une clé AES du JDK de cette taille. Le chiffrement
 * reste l'AES/GCM/NoPadding du JDK. Les tests l'ajoutent par Security.addProvider(new CleStoreAndroid()).
 */
public class CleStoreAndroid extends Provider {
    static final Map<String, SecretKey> CLES = new ConcurrentHashMap<>();

    public CleStoreAndroid() {
        super("AndroidKeyStore", "1.0", "Stand-in du magasin de clés Android");
        put("KeyStore.AndroidKeyStore", Magasin.class.getName());
        put("KeyGenerator.AES", GenerateurAes.class.getName());
    }

    public static class Magasin extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] mdp) {}
        @Override public boolean engineContainsAlias(String alias) { return CLES.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] mdp) { return CLES.get(alias); }
        @Override public void engineDeleteEntry(String alias) { CLES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLES.keySet()); }
        @Override public int engineSize() { return CLES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLES.containsKey(alias); }
        // Le reste du magasin (certificats, écriture de clés, sauvegarde) n'est pas appelé.
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] m, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream out, char[] mdp) { throw new UnsupportedOperationException(); }
    }

    public static class GenerateurAes extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec requis"); }
        @Override protected void engineInit(int taille, SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec requis"); }

        @Override protected SecretKey engineGenerateKey() {
            try {
                javax.crypto.KeyGenerator jdk = javax.crypto.KeyGenerator.getInstance("AES", "SunJCE");
                jdk.init(spec.getKeySize());
                SecretKey cle = jdk.generateKey();
                CLES.put(spec.getKeystoreAlias(), cle);
                return cle;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
