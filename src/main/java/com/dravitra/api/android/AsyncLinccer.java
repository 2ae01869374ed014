/*
 * Runs the inherited share and receive calls on worker threads and turns each outcome into a
 * Handler message code, so callers never block. At most one continuous receiver is current: the
 * volatile mContinuousReceiver names it, and each continuous worker loops only while that field
 * still points at itself. The static helpers keep per-device values in the app's private
 * SharedPreferences. They make the client id, the default passphrase and the RSA key pair once and
 * reuse them afterwards.
 */
package com.dravitra.api.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dravitra.api.ClientActionException;
import com.dravitra.api.ClientConfig;
import com.dravitra.api.Linccer;
import com.dravitra.data.Base64;
import com.dravitra.data.CryptoHelper;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Linccer whose shares and receives run on their own threads and report to a Handler: 4 when a
 * request starts; 2 (sharer) and 3 (receiver) with the payload; 1 nobody received; 0 nobody shared;
 * -3 collision; -2 with a ClientActionException; -4 with any other Throwable. Also reads the
 * client's preferences.
 */
public class AsyncLinccer extends Linccer {

    private static final String PREFERENCES = "com.lanteto.dravitra_preferences";

    /** The thread receiving continuously, null when none should. */
    private volatile Thread mContinuousReceiver;

    public AsyncLinccer(ClientConfig pConfig) {
        super(pConfig);
    }

    public void asyncShare(String pCardinality, JSONObject pPayload, Handler pHandler) {
        exchange(pCardinality, pPayload, pHandler, false);
    }

    public void asyncReceive(String pCardinality, Handler pHandler) {
        exchange(pCardinality, null, pHandler, false);
    }

    /**
     * Repeats receives until stopReceiveContinuously() or a failure; reports only payloads (3) and
     * failures.
     */
    public void asyncReceiveContinuously(String pCardinality, Handler pHandler) {
        exchange(pCardinality, null, pHandler, true);
    }

    /**
     * The receive under way still ends and reports.
     */
    public void stopReceiveContinuously() {
        mContinuousReceiver = null;
    }

    private void exchange(final String pCardinality, final JSONObject pPayload, final Handler pHandler,
            final boolean pContinuously) {
        Thread worker = new Thread() {
            @Override
            public void run() {
                if (!pContinuously) {
                    pHandler.sendEmptyMessage(4);
                }
                int code;
                // A continuous worker repeats while it is still the current receiver and the last
                // code was non-negative or -3; a one-shot worker runs once. Example: a continuous
                // round ending in -2 posts the exception and stops.
                do {
                    Object result;
                    try {
                        result = pPayload == null ? receive(pCardinality) : share(pCardinality, pPayload);
                        // A null pPayload means receive; a share that returns a non-null result
                        // posts 2 with that result as the message's obj.
                        code = pPayload == null ? (result == null ? 0 : 3) : (result == null ? 1 : 2);
                    } catch (ClientActionException e) {
                        result = e;
                        // A 409 status counts as a collision, which a continuous receive survives;
                        // every other failure ends it.
                        code = e.getStatus() == 409 ? -3 : -2;
                    } catch (Throwable t) {
                        result = t;
                        code = -4;
                    }
                    // A continuous receive posts nothing for empty rounds (code 0); one-shot calls
                    // post every outcome.
                    if (!pContinuously || code == 3 || code < 0) {
                        pHandler.obtainMessage(code, result).sendToTarget();
                    }
                } while (pContinuously && mContinuousReceiver == this && (code >= 0 || code == -3));
            }
        };
        if (pContinuously) {
            // Set before start() so the worker's first loop check already sees itself; a newer
            // continuous call overwrites this, and the older worker then ends after its current
            // receive.
            mContinuousReceiver = worker;
        }
        worker.start();
    }

    private static SharedPreferences getPreferences(Context pContext) {
        return pContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The string under the key, the made one stored there first when there is none.
     */
    private static synchronized String getOrMake(Context pContext, String pKey, String pMade) {
        SharedPreferences preferences = getPreferences(pContext);
        // Synchronized with commit() so two threads asking at once store one value and both read
        // it back, rather than each storing its own random value.
        if (!preferences.contains(pKey)) {
            preferences.edit().putString(pKey, pMade).commit();
        }
        // Reads back what is stored, so a value made by an earlier call wins over this call's
        // pMade.
        return preferences.getString(pKey, pMade);
    }

    public static String getClientIdFromSharedPreferences(Context pContext) {
        // A fresh UUID is made on every call, but only the first one is ever stored.
        return getOrMake(pContext, "client_uuid", UUID.randomUUID().toString());
    }

    /**
     * Null when the user has set no name.
     */
    public static String getUserNameFromSharedPreferences(Context pContext) {
        return getPreferences(pContext).getString("client_name", null);
    }

    /**
     * The passphrase for content encrypted with no passphrase of its own; random at first.
     */
    public static String getEncryptionKeyFromSharedPreferences(Context pContext) {
        return getOrMake(pContext, "encryption_key", UUID.randomUUID().toString());
    }

    public static boolean getFlagFromSharedPreferences(Context pContext, String pKey, boolean pDefault) {
        return getPreferences(pContext).getBoolean(pKey, pDefault);
    }

    /**
     * Base64 of this client's X.509 RSA public key.
     */
    public static String getPublicKeyFromSharedPreferences(Context pContext) throws GeneralSecurityException {
        return getKeyPreferences(pContext).getString("public_key", null);
    }

    /**
     * This client's entry of a password object, decrypted with its private key.
     */
    public static byte[] extractKey(Context pContext, JSONObject pPassword) throws GeneralSecurityException, JSONException {
        String privateKey = getKeyPreferences(pContext).getString("private_key", null);
        // The password object maps client ids to base64 RSA ciphertexts; this client's entry is
        // decoded and decrypted with the stored PKCS#8 private key, and a missing entry makes
        // getString throw JSONException.
        return CryptoHelper.decryptRSA(CryptoHelper.makePrivateRSA1024Key(Base64.decode(privateKey)),
                Base64.decode(pPassword.getString(getClientIdFromSharedPreferences(pContext))));
    }

    /**
     * The preferences, with an RSA 1024 key pair made and kept there on first use.
     */
    private static synchronized SharedPreferences getKeyPreferences(Context pContext) throws GeneralSecurityException {
        SharedPreferences preferences = getPreferences(pContext);
        // Both keys are stored in one commit, so the presence of private_key means public_key is
        // there too; synchronized so only a single pair is made.
        if (!preferences.contains("private_key")) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair pair = generator.generateKeyPair();
            preferences.edit()
                    .putString("public_key", Base64.encodeBytes(pair.getPublic().getEncoded()))
                    .putString("private_key", Base64.encodeBytes(pair.getPrivate().getEncoded()))
                    .commit();
        }
        return preferences;
    }
}
