package com.dravitra.android;

import java.io.Serializable;

/**
 * Tuple to store the peer information such as the name, client ID and
 * pubkey-hash. This is used for sending (only pubkey-hash)/receiving.
 */
public class Peer implements Serializable {

    /** Serial Version UID */
    private static final long serialVersionUID = -3712367435487310309L;

    /** Client ID and name */
    private final String     mClientId;
    /**
     * Display name. If the server gave none, it is "#" plus the first 8 characters of the client
     * id.
     */
    private final String     mName;

    /**
     * Hashed public key of client as returned by a peek result. Used to
     * look up received public key in the access controller database.
     */
    private final String     mPubkeyHash;

    /*
     * Constructors. Mind that the object is constructed here using
     * internal constructors - the fields to load their values are
     * private and there are read-only getter methods.
     */

    Peer(String pClientId, String pName, String pPubkeyHash) {

        // The constructor is package-private and all fields are final, so a Peer never changes
        // after creation.
        mClientId = pClientId;
        mName = pName;
        mPubkeyHash = pPubkeyHash;

    }

    /*
     * Getter methods for information which the outside world needs.
     */

    public String getClientId() {

        return mClientId;

    }

    public String getName() {

        return mName;

    }

    public String getPubkeyHash() {

        // Null if the peek result had no pubkey_id for this peer.
        return mPubkeyHash;

    }
}
