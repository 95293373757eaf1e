/*
 * Tests fingerprint login through MainActivity's JavaScript bridge under Robolectric. Each test
 * calls bioActiver, bioConnecter or bioDesactiver on the bridge. It then answers the shadow
 * BiometricPrompt through invite and compares the script the activity sent back to the page. A
 * class-level setup registers a provider named AndroidKeyStore so the bridge can create its key on
 * the JVM. Login depends on an earlier successful enrolment, because bioConnecter works from the
 * credential that bioActiver saved in the "bio" preferences. Deleting the key entry shows what
 * happens when that credential can no longer be decrypted.
 */
package com.alrivo.achat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.security.KeyStore;
import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Connexion par empreinte : BiometricPrompt puis AES-GCM dans le magasin de clés. */
@RunWith(RobolectricTestRunner.class)
public class BiometrieTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own activity,
     * taken through create, start and resume by setup().
     */
    final MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The tests call this bridge directly, as the page's JavaScript would; it comes from the
     * helper shared with NotifServiceTest.
     */
    final MainActivity.Pont pont = NotifServiceTest.pont(activite);

    @BeforeClass public static void magasinDeCles() {
        // Adds the provider only when none of that name is registered, so a later class in the
        // same JVM does not add a second one.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new CleStoreAndroid());
    }

    /** Répond à l'invite biométrique, puis rend le dernier script envoyé à la page. */
    String invite(boolean accepte) {
        // Fails at once if the bridge call before it opened no prompt, instead of failing later on
        // an unrelated script.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        if (accepte) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "annulé");
        // Runs the main looper so work posted after the prompt result, including the
        // evaluateJavascript call, happens before the script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activite.web).getLastEvaluatedJavascript();
    }

    String cred() {
        // The empty default stands for "nothing stored" and keeps the contains checks below from
        // running on null.
        return activite.getSharedPreferences("bio", Context.MODE_PRIVATE).getString("cred", "");
    }

    @Test
    public void activerPuisConnecter() {
        pont.bioActiver("marie", "s3cret");
        assertEquals("window.__bioFait&&window.__bioFait(true)", invite(true));
        assertTrue(pont.bioActif());
        // The stored credential must hold neither the user name nor the password in clear text.
        assertFalse(cred().contains("marie") || cred().contains("s3cret"));

        pont.bioConnecter();
        // After a successful prompt, login hands the page the enrolled user name and password as
        // quoted string arguments.
        assertEquals("window.__bioCred&&window.__bioCred(\"marie\",\"s3cret\")", invite(true));
    }

    @Test
    public void inviteRefuseeOuClePerdue() throws Exception {
        pont.bioActiver("marie", "s3cret");
        // A cancelled enrolment prompt reports false to the page and leaves biometrics off.
        assertEquals("window.__bioFait&&window.__bioFait(false)", invite(false));
        assertFalse(pont.bioActif());

        pont.bioActiver("marie", "s3cret");
        invite(true);
        pont.bioConnecter();
        // A cancelled login prompt reports a cancel to the page but keeps biometrics enabled,
        // unlike a failed enrolment.
        assertEquals("window.__bioAnnule&&window.__bioAnnule()", invite(false));
        assertTrue(pont.bioActif());

        // Clé retirée du magasin : le « cred » ne se déchiffre plus.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before entries can be deleted; null means no input stream or
        // password.
        ks.load(null);
        ks.deleteEntry("yb_bio");
        pont.bioConnecter();
        // Even after a successful prompt, the missing key makes login end in a cancel, and
        // biometrics are switched off.
        assertEquals("window.__bioAnnule&&window.__bioAnnule()", invite(true));
        assertFalse(pont.bioActif());
    }

    @Test
    public void sansIdentifiantsNiInviteEtDesactiver() {
        pont.bioConnecter();
        // With no enrolment, login opens no prompt at all.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        pont.bioActiver("marie", "s3cret");
        invite(true);
        pont.bioDesactiver();
        assertFalse(pont.bioActif());
    }

    @Test
    public void bioDispoSuitBiometricManager() {
        BiometricManager bm = activite.getSystemService(BiometricManager.class);
        ShadowBiometricManager ombre = Shadow.extract(bm);
        // bioDispo follows whatever the BiometricManager reports, in both directions.
        ombre.setCanAuthenticate(true);
        assertTrue(pont.bioDispo());
        ombre.setCanAuthenticate(false);
        assertFalse(pont.bioDispo());
    }
}
