/*
 * Talks JSON over HttpURLConnection to the linking server; every request goes to a path under the
 * linking URI plus /clients/ and the client id. Setters and location callbacks change local state,
 * and only updateEnvironment sends that state, as one PUT of the whole environment. peek can be
 * ended from another thread by abortPeek, and share and receive both run through lincc.
 */
package com.dravitra.api;

import com.dravitra.data.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client of the linking server for one ClientConfig. Its environment (name, channel, public key
 * and the last locations) goes to the server whenever it changes; peers in the same environment
 * form a group that can share and receive payloads.
 */
public class Linccer {

    private final ClientConfig mConfig;

    /**
     * Starts as the config's name; onClientNameChanged changes only this copy, not the config.
     */
    private String mClientName;

    private String mChannel;

    /** The location parts of the environment: "gps", "network" and "wifi". */
    private final HashMap<String, Object> mLocation = new HashMap<String, Object>();

    /**
     * Written by peek and cleared by abortPeek on another thread; volatile so each sees the
     * other's write, and null after a peek began marks it as aborted.
     */
    private volatile HttpURLConnection mPeekConnection;

    public Linccer(ClientConfig pConfig) {
        mConfig = pConfig;
        mClientName = pConfig.getClientName();
    }

    public ClientConfig getClientConfig() {
        return mConfig;
    }

    public String getClientName() {
        return mClientName;
    }

    public String getChannel() {
        return mChannel;
    }

    public void onClientNameChanged(String pClientName) throws UpdateException, IOException {
        // The new value is stored before sending, here and in the other two setters, so if the
        // update throws it stays and goes out with the next update.
        mClientName = pClientName;
        updateEnvironment();
    }

    public void onChannelChanged(String pChannel) throws UpdateException, IOException {
        mChannel = pChannel;
        updateEnvironment();
    }

    public void onPublicKeyChanged(String pPublicKeyString) throws UpdateException, IOException {
        mConfig.setPublicKeyString(pPublicKeyString);
        updateEnvironment();
    }

    /**
     * Keeps a location for the next environment update; the provider is "gps" or "network".
     */
    public synchronized void onLocationChanged(String pProvider, double pLatitude, double pLongitude,
            double pAccuracy, long pTimestamp) {
        HashMap<String, Object> location = new HashMap<String, Object>();
        location.put("latitude", pLatitude);
        location.put("longitude", pLongitude);
        location.put("accuracy", pAccuracy);
        location.put("timestamp", pTimestamp);
        // Replaces the previous fix of the same provider; nothing is sent until updateEnvironment.
        mLocation.put(pProvider, location);
    }

    /**
     * Keeps the BSSIDs of a wifi scan for the next environment update.
     */
    public synchronized void onWifiChanged(Collection<String> pBssids, long pTimestamp) {
        HashMap<String, Object> wifi = new HashMap<String, Object>();
        wifi.put("bssids", pBssids);
        wifi.put("timestamp", pTimestamp);
        // Stored under "wifi", beside the provider locations, so a new scan replaces the last one.
        mLocation.put("wifi", wifi);
    }

    /**
     * Sends the whole current environment.
     */
    public void updateEnvironment() throws UpdateException, IOException {
        int status = request("PUT", "/environment", getEnvironment()).getResponseCode();
        // Only 201 counts as success; the answer body is not read.
        if (status != 201) {
            throw new UpdateException("environment update answered " + status);
        }
    }

    private synchronized JSONObject getEnvironment() {
        // Copying under the lock keeps the location callbacks from changing the map mid-copy; the
        // location entries become top-level keys beside client_name, channel and pubkey.
        HashMap<String, Object> environment = new HashMap<String, Object>(mLocation);
        environment.put("client_name", mClientName);
        environment.put("channel", mChannel);
        if (mConfig.getPublicKeyString() != null) {
            environment.put("pubkey", mConfig.getPublicKeyString());
        }
        return new JSONObject(environment);
    }

    /**
     * Removes the environment from the server, so this client leaves every group.
     */
    public void disconnect() throws UpdateException {
        try {
            int status = request("DELETE", "/environment", null).getResponseCode();
            if (status != 200) {
                throw new UpdateException("disconnect answered " + status);
            }
        } catch (IOException e) {
            throw new UpdateException(e);
        }
    }

    /**
     * Returns the current group ({"group_id", "group": [{"id", "name", "pubkey_id"}]}) at once
     * when it differs from the given group id, else waits for a change. Returns null when none
     * came, or when the peek was aborted.
     */
    public JSONObject peek(String pGroupId) throws ClientActionException {
        HttpURLConnection connection = null;
        try {
            // Without a group id no query is sent; an id is URL encoded.
            connection = request("GET", "/peek"
                    + (pGroupId == null ? "" : "?group_id=" + URLEncoder.encode(pGroupId, "UTF-8")), null);
            // Published only after the request is built; abortPeek then disconnects it while
            // getResponseCode waits.
            mPeekConnection = connection;
            if (connection.getResponseCode() == 304) {
                return null;
            }
            // Any status other than 200 and 304 throws from answer with that status, and the block
            // below does not catch it, since it takes only I/O and JSON errors.
            return new JSONObject(answer(connection));
        } catch (IOException | JSONException e) {
            // An I/O failure after the connection was published and then cleared by abortPeek is
            // the abort, not an error; a failure while building the request leaves connection null
            // and always throws.
            if (connection != null && mPeekConnection == null) {
                return null;
            }
            throw new ClientActionException("Peek failed.", e);
        }
    }

    /**
     * Ends a running peek, which then returns null.
     */
    public void abortPeek() {
        // Taken and cleared before disconnecting, so peek already sees null when its blocked read
        // fails.
        HttpURLConnection connection = mPeekConnection;
        mPeekConnection = null;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * The X.509 bytes of the public key with that id.
     */
    public byte[] getPublicKey(String pPubkeyId) throws ClientActionException {
        try {
            // A status other than 200 throws with that status; only I/O errors become "Key lookup
            // failed.".
            return Base64.decode(answer(request("GET", "/keys/" + pPubkeyId, null)));
        } catch (IOException e) {
            throw new ClientActionException("Key lookup failed.", e);
        }
    }

    /**
     * Shares the payload with the group, one-to-one ("1:1") or one-to-many ("1:n"). Returns the
     * payload, or null when nobody received it; a collision throws with status 409.
     */
    public JSONObject share(String pCardinality, JSONObject pPayload) throws ClientActionException {
        return lincc(pCardinality, pPayload);
    }

    /**
     * Receives a payload shared in the group. Returns null when nobody shared; a collision throws
     * with status 409.
     */
    public JSONObject receive(String pCardinality) throws ClientActionException {
        return lincc(pCardinality, null);
    }

    private JSONObject lincc(String pCardinality, JSONObject pPayload) throws ClientActionException {
        try {
            // Any cardinality other than "1:1" selects one-to-many; receiving is a GET without a
            // body, sharing a PUT of the payload.
            HttpURLConnection connection = request(pPayload == null ? "GET" : "PUT",
                    "/action/" + ("1:1".equals(pCardinality) ? "one-to-one" : "one-to-many"), pPayload);
            // 204 is the only status that gives null; other non-200 statuses throw from answer,
            // e.g. 409 on a collision.
            if (connection.getResponseCode() == 204) {
                return null;
            }
            String body = answer(connection);
            // Receive answers with an array and only its first payload is returned; an empty array
            // fails as a JSONException and becomes "Connection failed.".
            return pPayload == null ? new JSONArray(body).getJSONObject(0) : new JSONObject(body);
        } catch (IOException | JSONException e) {
            throw new ClientActionException("Connection failed.", e);
        }
    }

    /**
     * Opens a request on a path below this client's; a body is sent as JSON.
     */
    private HttpURLConnection request(String pMethod, String pPath, JSONObject pBody) throws IOException {
        // E.g. the path "/environment" gives linking URI + "/clients/" + client id +
        // "/environment".
        HttpURLConnection connection = (HttpURLConnection) new URL(ClientConfig.getLinccerUri() + "/clients/"
                + mConfig.getClientId() + pPath).openConnection();
        connection.setRequestMethod(pMethod);
        connection.setRequestProperty("User-Agent", mConfig.getApplicationName());
        // Writing the body connects and sends it here; a request without a body connects only when
        // the caller asks for the status.
        if (pBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(pBody.toString().getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    /**
     * The body of a 200 answer; any other status throws.
     */
    private static String answer(HttpURLConnection pConnection) throws IOException, ClientActionException {
        int status = pConnection.getResponseCode();
        // Checked before reading, so callers must handle 204 or 304 themselves before calling
        // this.
        if (status != 200) {
            throw new ClientActionException("Server answered " + status + ".", status);
        }
        InputStream in = pConnection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until -1, then decodes the whole body as UTF-8 at once, so
        // multi-byte characters split across chunks stay intact.
        for (int count; (count = in.read(buffer)) != -1;) {
            body.write(buffer, 0, count);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
