/*
 * Holds a single URL as string data and derives a host, a path, a file name and a short label from
 * it. When a data URI resolves to a row, the text is taken from that row's "url" column; otherwise
 * the given string is kept. getHostname and getResourcePath each try java.net.URI first and fall
 * back to splitting the text at the first slash, and getDisplayName and getFilename are built on
 * them. The nested factories let the content registry create this class for selected and received
 * text/uri-list content.
 */
package com.dravitra.android.logic.content;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.StringHelper;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Represents a single url.
 * The url can be produced either from a text string or
 * from a resource.
 * <p/>
 * The strategy is to use the resource information if it
 * is provided and fall back to using the text string
 * if not.
 */
public class UrlExchangeObject extends BufferedStringExchangeObject {

    private static final String LOG_TAG = UrlExchangeObject.class.getSimpleName();

    public UrlExchangeObject(Uri dataUri, String text, Uri pPreviewUri, Context context) throws IOException, BadContentResolverUriException {
        super(dataUri, text, "text/uri-list", pPreviewUri, context);


        if(dataUri != null) {
            ContentResolver cResolver = context.getContentResolver();
            // Only the first row is used; a null cursor or an empty result keeps the text already
            // passed to the base class.
            Cursor c = cResolver.query(dataUri, null, null, null, null);
            if(c != null) {
                if(c.moveToFirst()) {
                    setData(c.getString(c.getColumnIndex("url")));
                }
                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }
    }

    public UrlExchangeObject(String text, Uri pPreviewUri, Context context) throws IOException, BadContentResolverUriException {
        super(text, "text/uri-list", pPreviewUri, context);
    }

    /**
     * Builds an object with no URL text yet; ReceivedUrlFactory uses it for incoming data.
     */
    public UrlExchangeObject(Uri pPreviewUri, Context applicationContext) {
        super(applicationContext, "text/uri-list", pPreviewUri);
    }

    @Override
    public View attachViewToParent(ViewGroup parentView) {
        Logger.v(LOG_TAG, "attach view to parent, display name is ", getDisplayName());

        final LayoutInflater layoutInflater = LayoutInflater.from( getContext() );
        final View view = layoutInflater.inflate(R.layout.transaction_content_std_layout, parentView);

        // This intent only serves to look up the icon of the activity that handles web searches;
        // it is never started.
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);

        ImageView image = (ImageView) view.findViewById(R.id.transaction_content_icon);
        try {
            image.setImageDrawable(getContext().getPackageManager().getActivityIcon(intent));
        } catch (PackageManager.NameNotFoundException e) {
            // Without such an activity the icon from the layout stays in place.
            Logger.e(LOG_TAG, "couldn't draw icon: ", e);
        }

        TextView urlText = (TextView) view.findViewById(R.id.transaction_content_title);
        // The label is cut to 38 characters by the helper, and the subtitle row is hidden below.
        urlText.setText(StringHelper.trimWithDots(getDisplayName(), 38));

        View subtitle = view.findViewById(R.id.transaction_content_subtitle);
        subtitle.setVisibility(View.GONE);

        return view;
    }

    @Override
    public Intent getViewIntent() {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(getStringData()));
        Logger.v(LOG_TAG, "getViewIntent: ", intent.getData());
        return intent;
    }

    public String getHostname() {
        String ret = null;
        try {
            URI uri = new URI(getStringData());
            ret = uri.getHost();
        } catch(URISyntaxException e) {
            // do nothing -- fallback below
        }
        // Text without a scheme has no parsed host, so the part before the first slash is used,
        // e.g. "a.b/c" gives "a.b"; with no slash the whole text is the host.
        if(ret == null) {
            int slash = getStringData().indexOf('/');
            ret = slash >= 0 ? getStringData().substring(0, slash) : getStringData();
        }
        return ret;
    }

    /**
     * The fallback applies on a parse error, a string without a scheme (whose parsed path would
     * still hold the host) or a null path. It takes the text from the first slash to the end, or ""
     * when there is no slash.
     */
    public String getResourcePath() {
        String ret = null;
        try {
            URI uri = new URI(getStringData());
            // Without a scheme the parsed path would still begin with the host, so it is not used.
            if(uri.getScheme() != null) {
                ret = uri.getPath();
            }
        } catch(URISyntaxException e) {
            // do nothing -- fallback below
        }
        if(ret == null) {
            int slash = getStringData().indexOf('/');
            ret = slash >= 0 ? getStringData().substring(slash) : "";
        }
        return ret;
    }

    @Override
    public String getFilename() {
        return getHostname().replace(".", "_") + ".uri";
    }

    @Override
    public String getDisplayName() {
        String hostname = getHostname().replaceFirst("^www\\.", "");
        String path = getResourcePath();

        if(path.equals("/")) {
            path = "";
        }

        return hostname + path;
    }

    @Override
    public String getContentType() {
        return "text/uri-list";
    }

    /**
     * Produces exchange objects for urls that have been substracted from other sources (e. g. websearch).
     */
    public static class SelectedUrlFactory implements ContentRegistry.SelectedContentFactory {

        @Override
        public boolean canCreate(String pMimeType, Uri pUri, Intent pIntent) {
            return "text/uri-list".equals(pMimeType);
        }

        @Override
        public ExchangeObject createExchangeObject(Uri pUri, String pType, Intent pIntent, Context pContext) throws Exception {
            // Passes the selection URI and any EXTRA_TEXT; the constructor lets a resolved "url"
            // row override that text.
            return new UrlExchangeObject(pUri, pIntent.getStringExtra(Intent.EXTRA_TEXT), null, pContext);
        }
    }

    /**
     * Produces exchange objects for urls that have been received.
     */
    public static class ReceivedUrlFactory implements ContentRegistry.ReceivedContentFactory {
        @Override
        public boolean canCreate(String pMimeType, String pEmbeddedContent, String pFilename) {
            return "text/uri-list".equals(pMimeType);
        }

        @Override
        public ExchangeObject createExchangeObject(String pType, String pContent, String pFilename, Uri pPreviewUri, Context pContext) throws Exception {
            // The embedded content and file name are not used; only the preview URI and context
            // are passed on.
            return new UrlExchangeObject(pPreviewUri, pContext);
        }
    }

}
