package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.dialog.ContentSelector;
import com.dravitra.android.util.DravitraTestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChooseContentTest extends JobTestBase {

    @Test
    public void chooseContentListsWhatThePhoneServesAndShowsThePick() throws Exception {
        phoneServes(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI));
        phoneServes(new Intent(Intent.ACTION_MAIN).setType("vnd.android-dir/mms-sms"));
        // The contact goes into the stub address book, so the content URI handed back below points
        // to a row that the app can read.
        Uri contact = new DravitraTestHelper().createDummyContact(mApp, "Ann Lee").mContentUri;

        DravitraActivity main = startMain();
        main.findViewById(R.id.header_choose).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = chooser.getListView().getAdapter();
        List<Object> labels = new ArrayList<Object>();
        for (int i = 0; i < rows.getCount(); i++) {
            labels.add(((ContentSelector) rows.getItem(i)).get(ContentSelector.LABEL));
        }
        // The chooser rows are ContentSelector items, and the order of their labels is fixed; row
        // 1 is Contacts.
        assertEquals(Arrays.asList("Application", "Contacts", "Ringtone", "Text", "Other files"), labels);

        shadowOf(chooser).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeds the contact URI back as the pick activity's result, as a real picker would on
        // success.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(contact));
        // The preview is built after the result is read, so the test waits until its title view
        // exists.
        waitFor("contact preview", () -> main.findViewById(R.id.transaction_content_title) != null);
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.transaction_content_title)).getText().toString());
        for (int view : new int[] {R.id.transaction_layout, R.id.view_transaction_content, R.id.close_transaction_content}) {
            assertEquals(View.VISIBLE, main.findViewById(view).getVisibility());
        }
    }

    /**
     * Makes the package manager resolve the given intent to a made-up activity, so the app sees
     * that the phone can serve it.
     */
    private void phoneServes(Intent pIntent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.phone";
        info.activityInfo.name = "Picker";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(pIntent, info);
    }
}
