/*
 * Checks that GenericStreamableContent survives encryption in both directions. A sender encrypts
 * raw bytes or a string with a passphrase and writes its encryption details as JSON. A receiver
 * set up from those details and the passphrase turns the wire bytes back into plaintext. The
 * receive helper writes the wire bytes into the receiver's new stream and reads its raw stream.
 */
package com.dravitra.data;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;

public class StreamableContentTest {

    static byte[] read(InputStream pIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pIn.transferTo(out);
        return out.toByteArray();
    }

    /** Writes the wire bytes through the new stream of a content set from the sender's details. */
    static byte[] receive(JSONObject pDetails, String pPassphrase, byte[] pWire) throws Exception {
        GenericStreamableContent receiver = new GenericStreamableContent();
        receiver.setEncryption(pDetails.getJSONObject("encryption"), pPassphrase.getBytes("UTF-8"));
        OutputStream out = receiver.openNewOutputStream();
        out.write(pWire);
        out.close();
        return read(receiver.openRawInputStream());
    }

    @Test
    public void encryptedContentComesBackThroughSecondContent() throws Exception {
        // 100 KiB from a seeded Random is the same on every run and spans many cipher blocks.
        byte[] data = new byte[100 * 1024];
        new Random(5).nextBytes(data);
        GenericStreamableContent sender = new GenericStreamableContent();
        sender.openRawOutputStream().write(data);
        sender.setEncryption("secret".getBytes("UTF-8"));
        JSONObject details = new JSONObject();
        sender.putEncryptionInfo(details);

        byte[] wire = read(sender.openNewInputStream());
        // getNewStreamLength has to predict the encrypted length exactly, since it is checked
        // against the bytes actually read.
        assertEquals(sender.getNewStreamLength(), wire.length);
        // Only the first data.length wire bytes are compared, because the wire may be longer than
        // the plain data.
        assertFalse(Arrays.equals(data, Arrays.copyOf(wire, data.length)));
        assertArrayEquals(data, receive(details, "secret", wire));

        String text = "Grüße, Dravitra";
        String sent = sender.encrypt(text);
        assertNotEquals(text, new String(Base64.decode(sent), "UTF-8"));
        // encrypt returns Base64 of a ciphertext made under the same details, so it decrypts
        // through the same receive path.
        assertEquals(text, new String(receive(details, "secret", Base64.decode(sent)), "UTF-8"));
    }

    @Test
    public void wrongPassphraseFails() throws Exception {
        GenericStreamableContent sender = new GenericStreamableContent();
        sender.openRawOutputStream().write("the plain text".getBytes("UTF-8"));
        sender.setEncryption("secret".getBytes("UTF-8"));
        JSONObject details = new JSONObject();
        sender.putEncryptionInfo(details);
        try {
            // A wrong passphrase either throws IOException while decoding or gives bytes that
            // differ from the plaintext; both outcomes pass.
            byte[] got = receive(details, "guess", read(sender.openNewInputStream()));
            assertNotEquals("the plain text", new String(got, "UTF-8"));
        } catch (IOException expected) {
            // bad padding
        }
    }
}
