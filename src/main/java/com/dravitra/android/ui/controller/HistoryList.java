package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravitra.android.DravitraErrorReporter;
import com.dravitra.android.R;
import com.dravitra.android.logic.history.HistoryHelper;
import com.dravitra.android.logic.history.HistoryProvider;
import com.dravitra.android.logic.transfer.TransferService;
import com.dravitra.android.util.IntentHelper;
import com.dravitra.android.util.IoHelper;
import com.dravitra.android.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Item clicks are enabled only after TransferService is bound.
 */
public class HistoryList extends Activity implements AdapterView.OnItemClickListener{
    public static String LOG_TAG = "HistoryList";

    /**
     * Icons are keyed by the category names used in loadIcons and handed to the adapter.
     */
    private final HashMap<String, Drawable> mIconList = new HashMap<String, Drawable>();
    private ListView mListView;
    private AlertDialog mDialog;
    private HistoryListAdapter mAdapter;
    private HistoryHelper mHistoryHelper;
    private TransferService mTransferService;
    
    /** Defines callbacks for service binding, passed to bindService() */
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mTransferService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to TransferService, cast the IBinder and get the TransferService instance
            TransferService.LocalBinder binder = (TransferService.LocalBinder) service;
            mTransferService = binder.getService();
            onTransferServiceAvailable();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DravitraErrorReporter.register(this);

        setContentView(R.layout.history_list_layout);

        //Get all icons for every type of history object
        loadIcons();

        mHistoryHelper = new HistoryHelper(this);

        mAdapter = new HistoryListAdapter(this, R.layout.history_list_view, getHistoryList(), mIconList);

        RelativeLayout historyListEmpty = (RelativeLayout) findViewById(R.id.dh_list_empty);

        // if history is empty show the empty view
        if (mAdapter.getCount() == 0) {
            historyListEmpty.setVisibility(View.VISIBLE);
        }

        mListView = (ListView) findViewById(R.id.dh_listview);
        mListView.setAdapter(mAdapter);
    }

    public void headerChooseClickHandler(final View target) {
        // finish comes first so this list does not stay on the back stack under DravitraActivity.
        this.finish();

        final Intent intent = new Intent(this, DravitraActivity.class);
        intent.setAction("com.lanteto.dravitra.action.SHOW_SELECT_CONTENT");
        startActivity(intent);
    }

    public void headerLogoClickHandler(final View target) {
        this.finish();
        final Intent intent = new Intent(this, DravitraActivity.class);
        // Only the presence of this extra matters; its value is never read here.
        intent.putExtra("INSIDE_DRAVITRA", "no_value_needed_pls_refactor");
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.v(LOG_TAG, "on start clearing hoc events, transferservice: " , mTransferService);
        // Both lists start cleared and are filled again once the service connects and
        // refreshHistoryList runs.
        mAdapter.clearOngoingHocs();
        mAdapter.clearStoredHocs();
    }

    @Override
    public void onStop() {
        Logger.v(LOG_TAG, "on stop, clearing hoc events");

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // startService comes before bindService so the service keeps running after unbindService
        // in onPause. Binding and unbinding are paired across onResume and onPause.
        startService(new Intent(this, TransferService.class));
        bindService(new Intent(this, TransferService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        unbindService(mConnection);
    }

    public void onTransferServiceAvailable() {
        Logger.v(LOG_TAG, "transfer service available");

        // Until this runs, taps on list items do nothing.
        mListView.setOnItemClickListener(this);

        refreshHistoryList();

        View historyListEmpty = findViewById(R.id.dh_list_empty);
        historyListEmpty.setVisibility((mAdapter.getCount() == 0) ? (View.VISIBLE) : (View.GONE));
    }

    //Read the complete history list and add it to the adapter
    private void refreshHistoryList() {
        // When already on the UI thread, runOnUiThread runs the update immediately; otherwise it
        // posts it.
        this.runOnUiThread(new Runnable() {
            @Override public void run() {
                mAdapter.setStoredHocs(getHistoryList());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

/** 
* get All items for the history list from database
*/
    public Vector<HistoryObject> getHistoryList()
    {
        Vector<HistoryObject> newList = new Vector<HistoryObject>();

        HistoryObject newItem;

        // query the list
        Cursor cur = this.getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null);
        // An empty result returns an empty vector after closing the cursor.
        if(cur.moveToFirst() == false) {
            // abort, list is empty
            cur.close();
            return newList;
        }

        // read HistoryObjects array out of the cursor
        do {
            try {
                // Column indexes are looked up again for every row.
                int itemID = cur.getInt(cur.getColumnIndex("itemID"));
                String itemMimeType = cur.getString(cur.getColumnIndex("itemMimeType"));
                String itemTitle = cur.getString(cur.getColumnIndex("itemTitle"));
                String itemDate = cur.getString(cur.getColumnIndex("itemDate"));
                String itemUri = cur.getString(cur.getColumnIndex("itemURI"));
                int itemLoadType = cur.getInt(cur.getColumnIndex("itemLoadType"));
                String itemUUID = cur.getString(cur.getColumnIndex("itemUUID"));
                int itemHasSeen = cur.getInt(cur.getColumnIndex("itemHasSeen"));

                boolean bSeen = false;
                // Seen is stored as an int, and only the value 1 counts as seen.
                if(itemHasSeen == 1) {
                    bSeen = true;
                }
                // itemUUID must be a valid UUID string. Only StaleDataException is caught, and
                // that row is skipped. Prepending yields reverse cursor order, e.g. rows A,B,C
                // become C,B,A.
                newItem = new HistoryObject(itemID, itemMimeType, itemTitle, itemDate, itemUri, itemLoadType, UUID.fromString(itemUUID), bSeen);

                // prepend item into array and continue
                newList.insertElementAt(newItem, 0);
            } catch (StaleDataException e) {
                e.printStackTrace();
            }
        } while (cur.moveToNext());

        // close list
        cur.close();

        // return list
        return newList;
    }

/** 
 * creates the options menu for deleting all items or the gone items
 */ 
   public boolean onCreateOptionsMenu(Menu menu) 
   { 
      MenuItem item; 

      // Only the adapter is changed here; what each delete does to stored data is up to the
      // adapter.
      item = menu.add("Clear entire list"); 
      item.setIcon(android.R.drawable.ic_menu_delete); 
      item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
      { 
              public boolean onMenuItemClick(MenuItem item) 
              { 
              mAdapter.deleteList(); 
              return true; 
              } 
      }); 
      item = menu.add("Clear deleted items"); 
      item.setIcon(android.R.drawable.ic_menu_delete); 
      item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
      { 
              public boolean onMenuItemClick(MenuItem item) 
              { 
            	  mAdapter.deleteGoneItems();
              return true; 
              } 
      }); 

       return true; 
   }


/**
* make an action for a selected item
*/
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        //If an ongoing transfer is clicked ask whether to quit it
        if ( mAdapter.getOngoingHistoryObjects().size() > position)
        {
            // Ongoing transfers take the first list positions and finished items follow. With 2
            // ongoing, position 1 is ongoing index 1.
            final HistoryObject historyObject = mAdapter.getOngoingHistoryObjects().get(position);

            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryList.this);

            // A download is shown as one; every other load type is shown as an upload.
            if (historyObject.getLoadType() == HistoryObject.DOWNLOAD_TYPE) {
                builder.setTitle("Quit download?");
            } else {
                builder.setTitle("Quit upload?");
            }

            // set "Ok" button
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The transfer is only removed from the list. Vector.remove throws
                    // ArrayIndexOutOfBoundsException if the list shrank while the dialog was open;
                    // that is logged and nothing else happens.
                    try
                    {
                        historyObject.getUUID();
                        //TODO we need to implement a "quit hoc transfer"
                        HistoryList.this.mAdapter.getOngoingHistoryObjects().remove(position);
                        HistoryList.this.mAdapter.notifyDataSetChanged();
                        return;
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        e.printStackTrace();
                    }

                    return;
                }

            });

            // set "No" button
            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            mDialog = builder.create();
            mDialog.show();
         }
         else
         {
             // Get correct Object if there are ongoing items in the list
             Intent intent = new Intent();

             // With 2 ongoing items, position 5 maps to finished index 3.
             final int count = mAdapter.getOngoingHistoryObjects().size();
             final HistoryObject historyObject = mAdapter.getFinishedObjects().
             get(position - count);

             // if item is a bookmark
             if (Pattern.matches("text/bookmark", historyObject.getMimeType())
                     || Pattern.matches("text/uri-list", historyObject.getMimeType())) {
                 // Pattern.matches must match the whole MIME type, so "image/.*" takes every image
                 // subtype, but a type with parameters appended would not match "text/plain".
                 intent.setAction(Intent.ACTION_VIEW);
                 intent.addCategory(Intent.CATEGORY_BROWSABLE);
                 intent.setData(Uri.parse(historyObject.getUri()));

             // if item is a contact
             } else if (Pattern.matches("text/x-vcard", historyObject.getMimeType())) {
                 intent.setAction(Intent.ACTION_VIEW);
                 intent.setData(Uri.parse(historyObject.getUri()));
                 if (!mHistoryHelper.isIntentAvailable(this, intent)) {
                     makeToast("The contact does not exist anymore");

                     Logger.e(LOG_TAG, historyObject.getUri() + " does not exist");
                     return;
                 }
             // if item is an image
             } else if (Pattern.matches("image/.*", historyObject.getMimeType())) {
                 intent.setAction(Intent.ACTION_VIEW);
                 intent.setData(Uri.parse(historyObject.getUri()));
                 if (!mHistoryHelper.isIntentAvailable(this, intent)) {
                     makeToast("The image does not exist anymore");
                     return;
                 }
             // if item is a plain text sms
             } else if (Pattern.matches("text/plain", historyObject.getMimeType())) {

                 Logger.v(LOG_TAG, "HistoryObject URI: " + historyObject.getUri());

                 final Cursor cursor = this.getContentResolver().query(
                         Uri.parse(historyObject.getUri()),
                         new String[] { "thread_id" },
                         null,
                         null,
                         null
                 );

                 // if the message can not be queried, show it as a text message
                 if (cursor == null) {
                     // If the message URI cannot be queried, the stored URI is shown in
                     // TextMessageActivity instead of a conversation.
                     intent = new Intent(this, TextMessageActivity.class);
                     intent.putExtra("message", historyObject.getUri());
                 } else {
                     // go to the mms sms thread
                     if (cursor.moveToFirst()) {
                         // With no row, the intent stays empty and the availability check below
                         // decides.
                         final long threadId = cursor.getLong(0);
                         intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mms-sms/conversations/" + threadId));
                     }
                     if (!mHistoryHelper.isIntentAvailable(this, intent)) {
                         makeToast("The message does not exist");

                         Logger.e(LOG_TAG, historyObject.getUri() + " does not exist");
                         cursor.close();
                         return;
                     }
                     cursor.close();
                 }

             // if item is a audiofile
             } else if (Pattern.matches("audio/.*", historyObject.getMimeType())
                     || historyObject.getMimeType().equals("application/ogg"))
             {
                 // Audio stored as a file opens the dravitra folder in a directory picker rather
                 // than the file itself.
                 if(historyObject.getUri().startsWith("file://")) {
                    intent = new Intent("org.openintents.action.PICK_DIRECTORY");
                    intent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/dravitra"));
                 }
                 else
                 {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(historyObject.getUri()));
                    if (!mHistoryHelper.isIntentAvailable(this, intent))
                    {
                        makeToast("The song does not exist anymore");
                        Logger.e(LOG_TAG, historyObject.getUri() + " does not exist");
                        return;
                    }
                }
                // any other file
            } else if (Pattern.matches(".*/.*" , historyObject.getMimeType())) {

                // check if file exists
                if (!historyObject.isContentAvailable(this)) {
                    makeToast("The file does not exist anymore");
                    Logger.e(LOG_TAG, historyObject.getUri() + " does not exist");
                    return;
                }

                // the file exists, prepare the intent
                intent = new Intent(Intent.ACTION_VIEW);

                // an upload uses the stored uri, otherwise the file in external storage
                if(historyObject.getLoadType() == HistoryObject.UPLOAD_TYPE) {
                    intent.setDataAndType(Uri.parse(historyObject.getUri()), historyObject.getMimeType() );
                } else {
                    final File file = IoHelper.getExternalPath(historyObject.getName());
                    intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), historyObject.getMimeType() );
                }

                // if one of the above intent doesn't work...
                if(!mHistoryHelper.isIntentAvailable(this, intent)) {
                    // As a fallback, the dravitra folder is opened so the user can pick the file.
                    intent = new Intent("org.openintents.action.PICK_DIRECTORY");
                    intent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/dravitra"));
                }
            }

            // Make sure that there is an Application that can handle the intent
            if (IntentHelper.isIntentResolvable(intent, this.getApplicationContext())) {
                this.startActivity(intent);
            } else {
                Toast.makeText(this, "Could not find a suiteable application", Toast.LENGTH_SHORT).show();
            }

            // mark as read
            if(!historyObject.hasSeen()) {
                // Items are marked seen even when no application was found, but not after an early
                // return.
                historyObject.setAsSeen(this);
            }
        }
    }

   /** 
   * Shows a little pop up note on the phone screen
   */
    public void makeToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** 
    * Load all default system icons for the objecttypes of history
    */
    private void loadIcons() {
        Intent intent;

        // Bookmarks
        intent = new Intent("android.intent.action.WEB_SEARCH");
        loadIconFor("bookmark", intent);

        //Contacts
        intent = new Intent("android.intent.action.PICK", Contacts.People.CONTENT_URI);
        loadIconFor("contact", intent);

        //Images
        intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        loadIconFor("image", intent);

        //Textmessages
        intent = new Intent("android.intent.action.MAIN");
        intent.setType("vnd.android-dir/mms-sms");
        loadIconFor("text", intent);

        //Audio files
        intent = new Intent("android.intent.action.PICK", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        loadIconFor("audio", intent);

        intent = new Intent("org.openintents.action.PICK_FILE");
        loadIconFor("other", intent);

        // load dummy market app icon
        intent = new Intent();
        // The market URI has an empty id, so it only finds the icon of whichever app handles
        // market links.
        intent.setData(Uri.parse("market://details?id="));
        loadIconFor("market", intent);
    }
    
    private void loadIconFor(String category, Intent intent) {
        Drawable icon;
        try{
            icon = this.getPackageManager().getActivityIcon(intent);
        } catch (PackageManager.NameNotFoundException e) {
            // If no activity matches, the generic help icon is used, so every category always has
            // an entry.
            icon = getResources().getDrawable(android.R.drawable.ic_menu_help);
        }
        mIconList.put(category, icon);        
    }
}
