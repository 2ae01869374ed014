package com.dravitra.android.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.dravitra.android.logic.transfer.TransferService;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.api.ClientConfig;
import com.dravitra.api.Linccer;
import com.dravitra.stubs.BookmarksProvider;
import com.dravitra.stubs.ContactsProvider;
import com.dravitra.stubs.DravitraServer;
import com.dravitra.stubs.MediaStoreProvider;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs a job against the server stand-in, reached through the JVM proxy settings, with the phone's
 * address book, media store and bookmarks stand-ins registered and the app placed at one spot.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    /**
     * Shared by the app's last known location and by every second phone, so that they count as
     * being at the same spot.
     */
    static final double LATITUDE = 52.52, LONGITUDE = 13.40;

    protected DravitraServer mServer;
    protected Application mApp;
    protected ActivityController<DravitraActivity> mController;
    protected TransferService mTransferService;

    @Before
    public void setUpPhone() throws Exception {
        // Port 0 lets the server pick a free port, which is then given to the proxy settings.
        mServer = DravitraServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        // The stub address book, media store and bookmarks answer under the platform authorities,
        // so the app's queries reach them.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(BookmarksProvider.class, "browser");
        mApp = RuntimeEnvironment.getApplication();
        // Robolectric binds no service by itself: hand it the running TransferService.
        mTransferService = Robolectric.setupService(TransferService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, TransferService.class),
                mTransferService.onBind(null));
        // A GPS fix with 10 m accuracy and the current time, so it reads as a fresh, precise
        // position.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @After
    public void tearDownPhone() {
        // Null when the test never started the main screen or has already destroyed it.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mServer.stop();
    }

    /** Accepts the terms and skips the first-run help, as a returning user. */
    protected void returningUser() {
        // The "dravitra" preference file holds the accepted terms and the first-run flag; with
        // both set, the main screen opens directly.
        mApp.getSharedPreferences("dravitra", Context.MODE_PRIVATE).edit()
                .putBoolean("acceptedTerms", true).putBoolean("firstRun", false).commit();
    }

    protected DravitraActivity startMain() {
        returningUser();
        // Stored in mController so that tearDown can destroy it and tests can reach the activity's
        // shadow.
        mController = Robolectric.buildActivity(DravitraActivity.class).setup();
        return mController.get();
    }

    /** A second phone at the same spot, as a Linccer of the test. */
    protected Linccer otherPhone(String pName) throws Exception {
        // Each second phone gets a random client id, so several can be present at once without
        // clashing.
        Linccer other = new Linccer(new ClientConfig("test", "id", "key", UUID.randomUUID(), pName, null));
        other.onLocationChanged(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, 10, System.currentTimeMillis());
        other.onClientNameChanged(pName);
        return other;
    }

    /** Idles the main looper until the condition holds, failing after 30 s. */
    protected void waitFor(String pWhat, BooleanSupplier pCondition) throws InterruptedException {
        // Deadline of 30,000 ms from now.
        long end = System.currentTimeMillis() + 30000;
        while (!pCondition.getAsBoolean()) {
            assertTrue("waited for " + pWhat, System.currentTimeMillis() < end);
            // Runs the work queued on the main looper, which Robolectric would otherwise leave
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms pause lets background threads and the server make progress between checks.
            Thread.sleep(20);
        }
    }
}
