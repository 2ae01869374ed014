package com.dravitra.android.logic.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.util.IntentHelper;
import com.dravitra.android.util.StringHelper;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.IOException;
import java.util.List;

public class MarketExchangeObject extends BufferedStringExchangeObject {

    private final String LOG_TAG = "MarketExchangeObject";

    /**
     * May be null when the selecting intent has no MARKET_APP_NAME extra; fixAppName handles that
     * case.
     */
    private String mAppName;

    public MarketExchangeObject(Context appContext, String marketUri, String appName, Uri pPreviewUri) throws IOException {
        super(appContext, "application/android.market.uri", pPreviewUri);
        mAppName = appName;
        // the data is the market URI as string
        setData(marketUri);
    }

    public MarketExchangeObject(Uri pPreviewUri, Context context) {
        super(context, "application/android.market.uri", pPreviewUri);
        // Placeholder that fixAppName replaces once the URI data is known.
        mAppName = "App";
    }

    private Drawable getIcon() {
        String marketUri = getStringData();
        // Everything after the last colon is used as the package name; with no colon, index is 0
        // and the whole string is used.
        int index = marketUri.lastIndexOf(":") + 1;
        String packageName = marketUri.substring(index);
        List<ApplicationInfo> installedApps = getContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : installedApps) {
            // The first installed app whose package name matches the text exactly supplies the
            // icon.
            if (info.packageName.contentEquals(packageName)) {
                return info.loadIcon(getContext().getPackageManager());
            }
        }
        // none found
        Intent intent = new Intent();
        // When no app matches, the icon comes from the handler of a market search intent.
        intent.setData(Uri.parse("market://search?"));
        return IntentHelper.getIconForIntent(intent, getContext());
    }

    @Override
    public View attachViewToParent(ViewGroup parentView) throws IOException {

        // build new internal view
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.transaction_content_std_layout, parentView);
        ImageView image = (ImageView) view.findViewById(R.id.transaction_content_icon);
        image.setImageDrawable(getIcon());

        TextView urlText = (TextView) view.findViewById(R.id.transaction_content_title);
        // App name shortened to at most 38 characters via StringHelper.trimWithDots.
        urlText.setText(StringHelper.trimWithDots(mAppName, 38));

        // content has no subtitle, hide it
        view.findViewById(R.id.transaction_content_subtitle).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDataChanged() {
        fixAppName();
    }

    @Override
    public void saveInHistory() throws BadContentResolverUriException, ContentCreationFailedException {
        super.saveInHistory();
        // Runs after the history save, so a placeholder name is fixed only once
        // super.saveInHistory has returned normally.
        fixAppName();
    }

    private void fixAppName() {
        if (mAppName == null || "App".equals(mAppName)) {
            // no real name known, derive one from the last part of the market URI
            mAppName = "App: " + getStringData().substring(getStringData().lastIndexOf('.') + 1);
        }
    }

    @Override
    public Intent getViewIntent() throws IOException {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // BROWSABLE limits the handlers to activities that accept links.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(getStringData()));
        return intent;
    }

    public static class ReceivedAppFactory implements ContentRegistry.ReceivedContentFactory {

        public ReceivedAppFactory() {
        }

        @Override
        public boolean canCreate(String pMimeType, String pEmbeddedContent, String pFilename) {
            return "application/android.market.uri".equals(pMimeType);
        }

        @Override
        public ExchangeObject createExchangeObject(String pType, String pContent, String pFilename, Uri pPreviewUri, Context pContext) throws Exception {
            // Created without data; the URI string arrives later through the base class.
            return new MarketExchangeObject(pPreviewUri, pContext);
        }

    }

    public static class SelectedAppFactory implements ContentRegistry.SelectedContentFactory {

        public SelectedAppFactory() {
        }

        @Override
        public ExchangeObject createExchangeObject(Uri pCreationUri, String pType, Intent pIntent, Context pContext) throws Exception {
            return new MarketExchangeObject(pContext, pIntent.getStringExtra(Intent.EXTRA_TEXT), pIntent.getStringExtra("MARKET_APP_NAME"), null);
        }

        @Override
        public boolean canCreate(String pMimeType, Uri pUri, Intent pIntent) {
            String text = pIntent.getStringExtra(Intent.EXTRA_TEXT);
            return ("text/plain".equals(pMimeType) && text != null && text.startsWith("market://"));
        }

    }

}
