/*
 * Describes the kinds of content a user can pick and what happens when one is chosen. Each
 * selector is a map holding a label and an icon, the shape a SimpleAdapter row needs, plus an
 * action that receives a Callback on click. A static, synchronized list of factories, filled in a
 * fixed order at class load and extendable through register, is walked by getSelectableContent to
 * build the rows for a Context, skipping factories that return null. A click either hands an
 * Intent to the callback so it can start a selector activity, or delivers the chosen content
 * directly; any Throwable from the action is reported and passed to the callback.
 */
package com.dravitra.android.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.dravitra.android.ErrorReporter;
import com.dravitra.android.IntentNotAvailableException;
import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.logic.content.TextMessageExchangeObject;
import com.dravitra.android.logic.content.VcardExchangeObject;
import com.dravitra.android.ui.controller.ApplicationSelectActivity;
import com.dravitra.android.ui.controller.BookmarkSelectActivity;
import com.dravitra.android.ui.controller.SuggestionManager;
import com.dravitra.android.util.Executable;
import com.dravitra.android.util.IntentHelper;
import com.dravitra.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ContentSelector extends HashMap<String, Object> {

    private static final long serialVersionUID = 8585305659866639327L;

    /**
     * Map key under which the icon Drawable is stored; the chooser dialog binds it to the item
     * icon view.
     */
    public static final String ICON = "icon";

    /**
     * Map key for the display label; its value is "text", so code reading rows should use this
     * constant rather than a literal.
     */
    public static final String LABEL = "text";
    
    static final String LOG_TAG = ContentSelector.class.getSimpleName();

    /**
     * Set only in the constructor and run by onClick.
     */
    private Executable<Callback, Throwable> mOnClickAction;

    /**
     * Receives the outcome of a click: an ExchangeObject or Intent is delivered, a selector
     * activity is requested, or a failure is reported from onClick.
     */
    public interface Callback {

        public void onExchangeObjectSelected(ExchangeObject pExchangeObject);
        
        public void onExchangeObjectSelected(Intent pIntent);
        
        public void startSelectorActivityForResult(Intent pIntent);
        
        public void onFailedToAccessContent(Throwable t);

    }

    /**
     * Returns null when the content is not available on the device; getSelectableContent drops
     * null results, which hides that row.
     */
    public static interface Factory {
        public ContentSelector createContentSelector(Context context);
    }

    /**
     * Every read and write, including the static setup below, holds this list's monitor; insertion
     * order is the order rows appear.
     */
    private final static List<Factory> FACTORIES = new LinkedList<Factory>();
    static {
        synchronized (FACTORIES) {
            FACTORIES.add(new Factory() {
                // application
                @Override
                public ContentSelector createContentSelector(final Context pContext) {
                    
                    // This intent only supplies the icon; the click opens
                    // ApplicationSelectActivity. No resolvability check is made, so this row is
                    // always offered.
                    final Intent iconIntent = new Intent();
                    iconIntent.setData(Uri.parse("market://search?"));
                    Drawable icon = IntentHelper.getIconForIntent(iconIntent, pContext);
                    Intent appSelectorActivityIntent = new Intent(pContext, ApplicationSelectActivity.class);
                    
                    return new ContentSelector("Application", icon, appSelectorActivityIntent);
                    
                }
            });
            FACTORIES.add(new Factory() {
                // audio
                @Override
                public ContentSelector createContentSelector(final Context pContext) {
                    
                    final Intent iconIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    
                    // When no activity can pick audio, the factory returns null and the Audio row
                    // is left out.
                    if (IntentHelper.isIntentResolvable(iconIntent, pContext)) {
                        
                        Drawable icon = IntentHelper.getIconForIntent(iconIntent, pContext);
                        return new ContentSelector("Audio", icon, iconIntent);
                    }
                    
                    return null;
                    
                }
            });
            FACTORIES.add(new Factory() {
                // bookmarks
                @Override
                public ContentSelector createContentSelector(final Context pContext) {
                    
                    // The web-search intent is probed only for resolvability and its icon; the
                    // click opens BookmarkSelectActivity.
                    final Intent iconIntent = new Intent("android.intent.action.WEB_SEARCH");
                    
                    if (IntentHelper.isIntentResolvable(iconIntent, pContext)) {
                        
                        Drawable icon = IntentHelper.getIconForIntent(iconIntent, pContext);
                        
                        Intent bookmarkSelectorActivityIntent = new Intent(pContext, BookmarkSelectActivity.class);
                        
                        return new ContentSelector("Bookmarks", icon, bookmarkSelectorActivityIntent);
                        
                    }
                    
                    return null;
                    
                }
            });
            FACTORIES.add(new Factory() {
                // contact
                @Override
                public ContentSelector createContentSelector(final Context pContext) {
                    
                    // TODO: check if this is the correct approach to use...
                    try {
                        // getPickIntent may throw IntentNotAvailableException; that case and an
                        // unresolvable intent both end in null, hiding the Contacts row.
                        Intent iconIntent = VcardExchangeObject.getPickIntent();
                        if (IntentHelper.isIntentResolvable(iconIntent, pContext)) {
                            Drawable icon = IntentHelper.getIconForIntent(iconIntent, pContext);
                            
                            return new ContentSelector("Contacts", icon, iconIntent);
                        }
                    } catch (IntentNotAvailableException e) {
                    }
                    
                    return null;
                    
                }
            });
            FACTORIES.add(new Factory() {
                // gallery
                @Override
                public ContentSelector createContentSelector(final Context pContext) {
                    
                    final Intent iconIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    if (IntentHelper.isIntentResolvable(iconIntent, pContext)) {
                        
                        Drawable icon = IntentHelper.getIconForIntent(iconIntent, pContext);
                        
                        return new ContentSelector("Gallery", icon, iconIntent);
                        
                    }
                    
                    return null;
                    
                }
            });
            FACTORIES.add(new Factory() {
                // ringtone
                @Override
                public ContentSelector createContentSelector(final Context pContext) {
                    
                    // Unlike the Audio factory, nothing is checked here, so the Ringtone row is
                    // always offered.
                    final Intent iconIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    Drawable icon = IntentHelper.getIconForIntent(iconIntent, pContext);
                    
                    // The default ringtone URI is read when the row is clicked, not when the list
                    // is built, and delivered as the data of an otherwise bare Intent.
                    return new ContentSelector("Ringtone", icon, new Executable<ContentSelector.Callback, Throwable>() {
                        @Override
                        public void execute(final ContentSelector.Callback pProcessor) {
                            final Intent intent = new Intent();
                            
                            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(pContext, RingtoneManager.TYPE_RINGTONE);
                            Logger.v(LOG_TAG, "ringtone uri: ", uri);
                            intent.setData(uri);
                            
                            pProcessor.onExchangeObjectSelected(intent);
                        }
                    });
                    
                }
            });
            FACTORIES.add(new Factory() {
                // text
                @Override
                public ContentSelector createContentSelector(final Context pContext) {
                    
                    // The MMS/SMS intent only gates the row and supplies its icon.
                    final Intent iconIntent = new Intent();
                    iconIntent.setAction(Intent.ACTION_MAIN);
                    iconIntent.setType("vnd.android-dir/mms-sms");

                    ContentSelector item = null;
                    if (IntentHelper.isIntentResolvable(iconIntent, pContext)) {

                        Drawable icon = IntentHelper.getIconForIntent(iconIntent, pContext);
                        
                        final Intent chooserIntent = new Intent();
                        chooserIntent.setType("text/plain");

                        item = new ContentSelector("Text", icon, new Executable<ContentSelector.Callback, Throwable>() {
                            @Override
                            public void execute(final ContentSelector.Callback pCallback) {
                                // Nothing is picked from another app; a new
                                // TextMessageExchangeObject is handed straight to the callback.
                                pCallback.onExchangeObjectSelected(new TextMessageExchangeObject(pContext, "text/plain", null));
                            }
                        });
                        
                    }
                    
                    return item;
                }
            });
            FACTORIES.add(new Factory() {
                // If no file picker is installed, the suggestion
                // activity is launched instead.
                @Override
                public ContentSelector createContentSelector(final Context pContext) {
                    
                    ContentSelector item;
                    
                    Intent iconIntent = new Intent();
                    iconIntent.setAction("org.openintents.action.PICK_FILE");
                    iconIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Both branches produce an "Other files" row, so this factory never returns
                    // null; only the icon and the target activity differ.
                    if (IntentHelper.isIntentResolvable(iconIntent, pContext)) {

                        Drawable icon = IntentHelper.getIconForIntent(iconIntent, pContext);
                        item = new ContentSelector("Other files", icon, iconIntent);
                        
                    } else { // from SuggestionManager if no file manager is
                                // installed
                        iconIntent = new Intent();
                        // This search URI is used only to obtain an icon; the row itself opens
                        // SuggestionManager.
                        iconIntent.setData(Uri.parse("market://search?q=pname:org.openintents.filemanager"));

                        Drawable icon = IntentHelper.getIconForIntent(iconIntent, pContext);
                        Intent intent = new Intent(pContext, SuggestionManager.class);
                        item = new ContentSelector("Other files", icon, intent);
                        
                    }
                    
                    return item;
                }
            });
        }
    }
    
    /**
     * Added factories run after the built-in ones, in order of registration; registering the same
     * factory twice makes it run twice.
     */
    public static void register(Factory pFactory) {
        synchronized (FACTORIES) {
            FACTORIES.add(pFactory);
        }
    }
    
    /**
     * Each call builds fresh selectors, so rows reflect the Context and installed apps at call
     * time. Example: with only the built-in factories, no audio picker, no SMS app and every other
     * check passing, the eight factories yield six rows.
     */
    public static List<ContentSelector> getSelectableContent(final Context pContext) {
        List<ContentSelector> items;
        synchronized (FACTORIES) {
            // Sized for the case where every factory returns a selector.
            items = new ArrayList<ContentSelector>(FACTORIES.size());
            for (Factory factory : FACTORIES) {
                ContentSelector item = factory.createContentSelector(pContext);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        // Returned outside the lock; a new list is made on each call, so callers do not share it.
        return items;
    }

    /**
     * Label and icon go into the map for the adapter; the action is kept in a field, outside the
     * map.
     */
    public ContentSelector(final String pLabel, final Drawable pIcon, final Executable<Callback, Throwable> pOnClickAction) {
        mOnClickAction = pOnClickAction;
        put(LABEL, pLabel);
        put(ICON, pIcon);
    }
    
    public ContentSelector(final String pLabel, final Drawable pIcon, final Intent pIntent) {
        // Wraps the intent in an action that asks the callback to start the activity for a result,
        // rather than starting it here.
        this(pLabel, pIcon, new Executable<Callback, Throwable>() {
            
            @Override
            public void execute(final Callback pCallback) {
                pCallback.startSelectorActivityForResult(pIntent);
            }
            
        });
    }
    
    public void onClick(Callback pCallback) {
        // Any Throwable, runtime errors included, is caught so a failing action does not escape to
        // the dialog's click handler; it is reported first, then forwarded to the callback.
        try {
            mOnClickAction.execute(pCallback);
        } catch (Throwable t) {
            ErrorReporter.getInstance().notify(LOG_TAG, t, "while trying to launch "); // TODO: i18n
            pCallback.onFailedToAccessContent(t);
        }
    }

    
    @Override
    public String toString() {
        // Shows the label in single quotes, e.g. a selector labelled Audio prints as 'Audio'.
        return "\'"+get(LABEL)+"\'";
    }
}
