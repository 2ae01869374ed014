/*
 * Builds the registry of factories that turn selected and received content into exchange objects.
 * Each list is filled in the order written and gets a generic file factory as its default. The
 * image and audio factories each serve both lists, while text, URL, vCard and market content use
 * separate selected and received factories.
 */
package com.dravitra.android.logic.content;

import android.content.Context;

public class CommonContentRegistry extends ContentRegistry {

	public CommonContentRegistry(Context pContext) {
		super(pContext);

        registerSelectedContentFactory(new ImageExchangeObject.Factory());
        registerSelectedContentFactory(new TextMessageExchangeObject.SelectedTextFileFactory());
        registerSelectedContentFactory(new GenericFileExchangeObject.SelectedFileFactory());
		registerSelectedContentFactory(new VcardExchangeObject.SelectedVcardFactory());
		registerSelectedContentFactory(new MarketExchangeObject.SelectedAppFactory());
        registerSelectedContentFactory(new TextMessageExchangeObject.WrittenTextMessageFactory());
        registerSelectedContentFactory(new UrlExchangeObject.SelectedUrlFactory());
        registerSelectedContentFactory(new AudioExchangeObject.Factory());
        // Used for selected content that no registered factory accepts.
        setDefaultSelectedContentFactory(new GenericFileExchangeObject.GenericSelectedContentFactory());
        

        registerReceivedContentFactory(new TextMessageExchangeObject.ReceivedTextMessageFactory());
        registerReceivedContentFactory(new UrlExchangeObject.ReceivedUrlFactory());
		registerReceivedContentFactory(new VcardExchangeObject.ReceivedVcardFactory());
		registerReceivedContentFactory(new MarketExchangeObject.ReceivedAppFactory());
        registerReceivedContentFactory(new ImageExchangeObject.Factory());
        registerReceivedContentFactory(new AudioExchangeObject.Factory());
        // Used for received content that no registered factory accepts.
        setDefaultReceivedContentFactory(new GenericFileExchangeObject.ReceivedFileFactory());

	}

}
