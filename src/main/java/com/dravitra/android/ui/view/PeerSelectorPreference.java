package com.dravitra.android.ui.view;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravitra.android.R;

/**
 * A checkbox preference for selecting a peer.
 */
public class PeerSelectorPreference extends IconCheckBoxPreference {
    
    /**
     * The prefix keeps peer keys apart from the app's other preference keys.
     */
    private static final String CLIENT_ID_PREF_KEY_PREFIX = "cid:";
 
    /**
     * @param pPeerId The peer ID to check.
     * @return true, if given peer ID is selected.
     */
    public static boolean isPeerSelected(final SharedPreferences pPrefs, final String pPeerId, final boolean pDefault) {
        // Returns pDefault when no value has ever been stored for this peer.
        return pPrefs.getBoolean(getPrefKeyForPeerId(pPeerId), pDefault);
    }
    
    private static String getPrefKeyForPeerId(final String pPeerId) {
        return CLIENT_ID_PREF_KEY_PREFIX + pPeerId;
    }
    
    public PeerSelectorPreference(final String pPeerId, final String pPeerName, final boolean pWithPubKey, final Context pContext) {
        super(pContext);
        
        // Uses the same key as isPeerSelected, so the checkbox state is read back there.
        setKey(getPrefKeyForPeerId(pPeerId));
        
        final int cPubkeyStatusIcon = pWithPubKey ? R.drawable.ic_key : R.drawable.ic_no_key;
        setPreferenceIcon(pContext.getResources().getDrawable(cPubkeyStatusIcon));
        
        setTitle(pPeerName);
        
        // A blank name shows the first 8 characters of the ID instead. An ID shorter than 8
        // characters throws StringIndexOutOfBoundsException.
        if (pPeerName.length() == 0) {
            // peer has blank name
            setTitle("#" + pPeerId.substring(0, 8));
            setSummary(R.string.peer_has_blank_name);
        } else if (pPeerName.charAt(0) == '<' && pPeerName.charAt(pPeerName.length() - 1) == '>') {
            // peer has default name, show reason instead of name
            setSummary(R.string.peer_has_default_name);
        } else if (pPeerName.charAt(0) == '#') {
            // Names starting with '#' get the old-version summary. The default-name check above
            // runs first, so it wins for "<...>" names.
            setSummary(R.string.peer_uses_old_version);
        }
    }

}
