/*
 * Feeds the main screen share intents as other apps would send them and checks what it displays.
 * The cases are plain text, a contact picked through ContactPicker and forwarded by its own
 * intent, a market link given a derived title and opened with View, web links with and without a
 * scheme, and a contact shared as a vCard stream. Every intent after the first reaches the same
 * running activity through newIntent, so each check waits for the title view to change rather than
 * for a new screen.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.ui.controller.ContactPicker;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.util.DravitraTestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareFromAnotherAppTest extends JobTestBase {

    @Test
    public void shareFromAnotherAppShowsTheSentItem() throws Exception {
        returningUser();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi from mail");
        // The share intent is the launch intent, so it is handled during setup.
        mController = Robolectric.buildActivity(DravitraActivity.class, send).setup();
        DravitraActivity main = mController.get();
        waitFor("sent text shown", () -> main.findViewById(R.id.transaction_text) != null);
        assertEquals("Hi from mail", ((TextView) main.findViewById(R.id.transaction_text)).getText().toString());

        Uri contact = new DravitraTestHelper().createDummyContact(mApp, "Bo Berg").mContentUri;
        // The picker is a separate activity; the pick result is fed to it by hand, and it answers
        // by starting an intent of its own.
        ContactPicker picker = Robolectric.buildActivity(ContactPicker.class).setup().get();
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        picker.startActivityForResult(pick, 1);
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(contact));
        Intent throwData = shadowOf(picker).getNextStartedActivity();
        // The picker forwards the contact with its own action, and the package manager must
        // resolve that action to DravitraActivity.
        assertEquals("com.lanteto.throwdata.SEND", throwData.getAction());
        assertEquals(DravitraActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(throwData, 0).activityInfo.name);
        // Delivered to the already running main screen, not as a fresh launch.
        mController.newIntent(throwData);
        waitFor("sent contact shown", () -> main.findViewById(R.id.transaction_content_title) != null);
        assertEquals("Bo Berg", ((TextView) main.findViewById(R.id.transaction_content_title)).getText().toString());

        // a market link without an app name gets a derived title, and View acts on it
        String link = "market://details?id=org.example.tides";
        mController.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        // For details?id=org.example.tides the expected title is "App: " followed by the last
        // dot-separated part of the id, tides.
        waitFor("market link shown", () -> "App: tides".equals(
                ((TextView) main.findViewById(R.id.transaction_content_title)).getText().toString()));
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Registering a resolver for the VIEW intent makes the link openable, so the click can
        // start it.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        main.findViewById(R.id.view_transaction_content).performClick();
        assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());

        // a link shared with its address as the data, and one without a scheme, show host and path once
        String page = "http://news.example/tides";
        // The address is given both as data and as text, yet the title shows news.example/tides
        // only once, without the scheme.
        mController.newIntent(new Intent(Intent.ACTION_SEND).setDataAndType(Uri.parse(page), "text/uri-list").putExtra(Intent.EXTRA_TEXT, page));
        waitFor("shared link shown", () -> "news.example/tides".equals(
                ((TextView) main.findViewById(R.id.transaction_content_title)).getText().toString()));
        // With no data and no scheme, the text itself becomes the title.
        mController.newIntent(new Intent(Intent.ACTION_SEND).setType("text/uri-list").putExtra(Intent.EXTRA_TEXT, "news.example/moon"));
        waitFor("link without scheme shown", () -> "news.example/moon".equals(
                ((TextView) main.findViewById(R.id.transaction_content_title)).getText().toString()));

        // the Contacts app shares a contact as its vCard stream, under the contact's lookup key
        String key = new DravitraTestHelper().createDummyContact(mApp, "Cy Dahl").mContentUri.getLastPathSegment();
        mController.newIntent(new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key)));
        waitFor("shared contact shown", () -> "Cy Dahl".equals(
                ((TextView) main.findViewById(R.id.transaction_content_title)).getText().toString()));
    }
}
