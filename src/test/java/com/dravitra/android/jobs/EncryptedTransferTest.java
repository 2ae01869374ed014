/*
 * Sends text with encryption on to a second phone and decrypts what that phone receives. The other
 * phone publishes a fresh RSA public key. The test waits until the app has fetched that key into
 * PubkeyStore, and then throws the text. The received JSON is opened the way a peer would: first
 * the RSA-wrapped passphrase under Bob's client id, then the AES key derived from salt and
 * passphrase.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dravitra.android.logic.crypto.PubkeyStore;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.api.Linccer;
import com.dravitra.data.CryptoHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;

public class EncryptedTransferTest extends JobTestBase {

    @Test
    public void encryptedTextIsReadWithThePeersKey() throws Exception {
        // Turns encryption on in the app's default preference file before the main screen starts
        // and reads it.
        mApp.getSharedPreferences("com.lanteto.dravitra_preferences", 0).edit()
                .putBoolean("use_encryption", true).commit();
        DravitraActivity main = startMain();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Linccer bob = otherPhone("Bob");
        bob.onPublicKeyChanged(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        String bobId = bob.getClientConfig().getClientId().toString();
        // The app looks Bob's key up by his client id, and the throw is only encrypted for him
        // once that record exists.
        waitFor("Bob's key fetched", () -> PubkeyStore.hasOneRecord(main, bobId));

        main.onExchangeObjectSelected(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "meet at noon"));
        // Bob's receive runs on its own thread, because waitFor must keep idling the main looper
        // while the app's send is processed.
        FutureTask<JSONObject> caught = new FutureTask<>(() -> bob.receive("1:n"));
        new Thread(caught).start();
        // Gesture code 0 makes the app throw the selected text.
        main.onMotionGesture(0);
        waitFor("Bob caught", caught::isDone);

        JSONObject data = caught.get().getJSONArray("data").getJSONObject(0);
        JSONObject encryption = data.getJSONObject("encryption");
        // The MIME decoder accepts Base64 that has been broken into lines.
        Base64.Decoder base64 = Base64.getMimeDecoder();
        // The passphrase is stored per receiver, RSA-encrypted under the client id of that
        // receiver, so only Bob's private key opens his copy.
        byte[] passphrase = CryptoHelper.decryptRSA(keys.getPrivate(),
                base64.decode(encryption.getJSONObject("password").getString(bobId)));
        byte[] salt = base64.decode(encryption.getString("salt"));
        // The AES key is SHA-256 over the salt and passphrase, and the same salt is handed to the
        // cipher as its second argument.
        byte[] plain = CryptoHelper.makeAESCipher(Cipher.DECRYPT_MODE, CryptoHelper.sha256(salt, passphrase), salt)
                .doFinal(base64.decode(data.getString("content")));
        assertEquals("meet at noon", new String(plain, "UTF-8"));
    }
}
