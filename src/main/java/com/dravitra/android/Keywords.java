package com.dravitra.android;

/**
 * Interface for keywords (String constants)<br/>
 * in the Dravitra application as section headers.
 */
public interface Keywords {
    
    /** The common prefix of all global keywords. */
    static final String GENERAL_PREFIX = "com.dravitra.android.";
    
    /**
     * Keywords for API specific cardinality (1:1 or 1:n).
     */
    public interface Cardinality {
        /**
         * These values are carried as plain strings. "1:1" is one-to-one and "1:n" is one-to-many.
         */
        public static final String ONE_TO_ONE  = "1:1";
        public static final String ONE_TO_MANY = "1:n";
    }
    
    /**
     * Keywords for "lincc" and JSON serialization.
     */
    public interface Json {
        /**
         * JSON key names shared with the server and with peers. Renaming one changes the wire
         * format. Peeker reads ID, NAME and PUBKEY_ID from peek results.
         */
        public static final String TYPE     = "type";
        public static final String CONTENT  = "content";
        public static final String URI      = "uri";
        public static final String ID       = "id";
        /**
         * Optional in peek results. A peer without it gets a null pubkey hash.
         */
        public static final String PUBKEY_ID = "pubkey_id";
        public static final String NAME     = "name";
        public static final String PASSWORD = "password";
        public static final String PREVIEW  = "preview";
        public static final String DATA     = "data";
        public static final String ENCRYPTION = "encryption";
    }

    /**
     * Keywords for common Intent actions used by the Hoccasion App.
     */
    public interface Action {
        /**
         * Resolves to "com.dravitra.android.action.".
         */
        public static final String PREFIX = GENERAL_PREFIX + "action.";
        
        /**
         * Belongs to another app's namespace, so it does not use PREFIX.
         */
        public static final String OI_PICK_FILE = "org.openintents.action.PICK_FILE";
    }
    
    /**
     * Keywords for common Intent extras used by the Hoccasion App.
     */
    public interface Extra {
        public static final String PREFIX = GENERAL_PREFIX + "extra.";

        /**
         * Resolves to "com.dravitra.android.extra.HAS_EXCHANGE_OBJECT".
         */
        public static final String HAS_EXCHANGE_OBJECT = PREFIX + "HAS_EXCHANGE_OBJECT";
        public static final String DISCARD_EXCHANGE_OBJECT = PREFIX + "DISCARD_EXCHANGE_OBJECT";
    }
    
    /**
     * Keywords for common MIME types used by the Hoccasion App.
     */
    public interface Mime {
        /**
         * Wildcard that matches any MIME type.
         */
        public static final String ALL              = "*/*";
        public static final String TEXT_PLAIN       = "text/plain";
        public static final String TEXT_HTML        = "text/html";
        public static final String TEXT_URI         = "text/uri-list";
        /**
         * The "x-" prefix marks an unregistered subtype.
         */
        public static final String TEXT_HOCLET      = "text/x-hoclet";
        public static final String TEXT_VCARD       = "text/x-vcard";
        public static final String IMAGE_PNG        = "image/png";
        public static final String IMAGE_JPEG       = "image/jpeg";
        public static final String AUDIO_MP3        = "audio/mp3";
        public static final String AUDIO_OGG        = "audio/ogg";
        public static final String APPLICATION_OGG  = "application/ogg";
        public static final String VIDEO_3GPP       = "video/3gpp";
        public static final String VIDEO_MP4        = "video/mp4";
        public static final String APPLICATION_ZIP  = "application/zip";
        public static final String APPLICATION_APK  = "application/vnd.android.package-archive";
        public static final String APPLICATION_JSON = "application/json";
        public static final String APPLICATION_MARKET_URI = "application/android.market.uri";
        public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    }
    
    /**
     * Keywords for common URI schemes used by the Hoccasion App.
     */
    public interface Scheme {
        public static final String CONTENT          = "content";
        public static final String FILE             = "file";
        public static final String HTTP             = "http";
        /**
         * Play Store links use the "market" scheme, which is why the constant's name differs from
         * its value.
         */
        public static final String PLAY_STORE       = "market";
    }
    
    /**
     * Keywords for shared settings used by the Hoccasion App.
     */
    public interface Setting {
        /**
         * Preference key. Renaming it loses any value stored under the old key.
         */
        public static final String USE_ENCRYPTION = "use_encryption";
    }
    
}
