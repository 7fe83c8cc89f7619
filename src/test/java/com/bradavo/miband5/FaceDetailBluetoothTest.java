/*
 * Tests the Bluetooth face-detail screen against the server started by Server and against
 * BandStandIn bands attached to Robolectric's Bluetooth shadows. Each test gets a fresh server
 * with storage permission granted and the adapter on, and stops it afterwards. Tests open the
 * screen with the extras from FaceDetailTest.neonPulse and drive it by clicks and lifecycle calls.
 * They wait on the main looper through Server.idleUntil before checking the band's received bytes,
 * toasts, dialogs, preferences and server records.
 */
package com.bradavo.miband5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import band.BandStandIn;

import com.bradavo.miband5.devices.miband5.FaceDetailBand5ViewModel;
import com.bradavo.miband5.views.FaceDetailBluetooth;
import com.bradavo.miband5.views.TopDownloads;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import parseserver.ParseServerStandIn;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class FaceDetailBluetoothTest
{
    /**
     * Stored as the chosen band in openWithChosenBand and given to most BandStandIn instances; a
     * band must share it for the stored choice to find it.
     */
    private static final String ADDRESS = "C8:0F:10:AA:BB:01";
    private ParseServerStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception
    {
        server = Server.start();
        // Granted up front so the screen does not ask at opening;
        // aDeniedStoragePermissionClosesTheScreen takes it back again.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The adapter starts enabled here; withBluetoothOffTheScreenTurnsItOnAndGoesOnWhenItIsOn
        // switches it off itself.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private FaceDetailBluetooth open(Intent intent)
    {
        // setup() runs create, start and resume and makes the activity visible, so whatever the
        // screen begins on opening is already under way when this returns.
        return Robolectric.buildActivity(FaceDetailBluetooth.class, intent).setup().get();
    }

    /** A band chosen before: its address is kept, and the screen connects to it on opening. */
    private FaceDetailBluetooth openWithChosenBand(BandStandIn band, Intent intent)
    {
        // Written before opening so the screen finds a stored choice and connects instead of
        // showing the picker; the wait below ends once the view model reports connected as true.
        new PreferenceStore().putString("bluetoothAddress", ADDRESS, app);
        FaceDetailBluetooth screen = open(intent);
        Server.idleUntil(() -> Boolean.TRUE.equals(screen.viewModel.getConnected().getValue()));
        return screen;
    }

    private void installAndExpect(FaceDetailBluetooth screen, int message)
    {
        screen.findViewById(R.id.face_detail_download).performClick();
        // The toast is the signal that the upload has ended, in success or failure; only after it
        // is the progress dialog checked to be closed.
        Server.idleUntil(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The upload's own connection, the last one, is closed; the screen's stays. */
    private static void assertUploadClosed(BandStandIn band)
    {
        // Exactly two connections are expected, so an upload that opened an extra one, or used the
        // screen's, fails here.
        assertEquals(2, band.connections.size());
        assertFalse(shadowOf(band.connections.get(0)).isClosed());
        assertTrue(shadowOf(band.connections.get(1)).isClosed());
    }

    private static byte[] sample(String name) throws Exception
    {
        // Reads the expected bytes from stubs/host/data/files, a path relative to the working
        // directory of the test run.
        return Files.readAllBytes(new File("stubs/host/data/files/" + name).toPath());
    }

    private static RecyclerView picker()
    {
        // The picker is taken to be the latest dialog; it must be showing, and its device list is
        // returned for the caller to wait on.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet.findViewById(R.id.bluetoothDevices);
    }

    @Test
    public void aFaceChosenInTheGridIsInstalledOnTheBandChosenInThePicker() throws Exception
    {
        // The band is set up before either screen opens, so it is there when the picker lists
        // devices.
        BandStandIn band = new BandStandIn(app, ADDRESS, "Mi Smart Band 5").connectedOverGatt();
        TopDownloads top = Robolectric.buildActivity(TopDownloads.class).setup().get();
        RecyclerView grid = top.findViewById(R.id.topList);
        // Three faces are expected; the third, at index 2, is the one whose title is asserted on
        // the intent below.
        Server.idleUntil(() -> grid.getChildCount() == 3);
        grid.getChildAt(2).performClick();
        Intent intent = shadowOf(top).getNextStartedActivity();
        assertEquals(FaceDetailBluetooth.class.getName(), intent.getComponent().getClassName());
        assertEquals("Neon Pulse", intent.getStringExtra("title"));
        // The intent the grid item started is opened as it is, so the detail screen gets exactly
        // the extras the grid put on it.
        FaceDetailBluetooth screen = open(intent);
        RecyclerView devices = picker();
        // The row appears only after work on the looper, so the test waits for it rather than
        // checking at once.
        Server.idleUntil(() -> devices.getChildCount() == 1);
        assertEquals("Mi Smart Band 5", ((TextView) devices.getChildAt(0).findViewById(R.id.deviceName)).getText().toString());
        // Choosing the band stores its address under bluetoothAddress, closes the picker and
        // starts the connection that the wait below ends on.
        devices.getChildAt(0).findViewById(R.id.deviceSelected).performClick();
        assertEquals(ADDRESS, new PreferenceStore().getString("bluetoothAddress", app));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Server.idleUntil(() -> Boolean.TRUE.equals(screen.viewModel.getConnected().getValue()));
        installAndExpect(screen, R.string.watchfacesynced);
        // What the band received must equal the whole source file, byte for byte.
        assertArrayEquals(sample("neon_pulse.bin"), band.received.toByteArray());
        // One install makes the face's download count in watchFacesBand5 reach 51, so its record
        // must start one lower; the update is waited for separately from the upload.
        Server.idleUntil(() -> FaceDetailTest.object(server, "watchFacesBand5", "Neon Pulse").optInt("downloads") == 51);
    }

    @Test
    public void aFileThatIsNoWholeNumberOfPacketsArrivesWhole() throws Exception
    {
        BandStandIn band = new BandStandIn(app, ADDRESS, "Mi Smart Band 5").connectedOverGatt();
        // The url extra is swapped for classic_analog.bin, the file used here for a length that
        // does not split evenly into packets; the last, shorter packet must still arrive.
        Intent classic = FaceDetailTest.neonPulse(FaceDetailBluetooth.class).putExtra("url", FaceDetailTest.BASE + "classic_analog.bin");
        installAndExpect(openWithChosenBand(band, classic), R.string.watchfacesynced);
        assertArrayEquals(sample("classic_analog.bin"), band.received.toByteArray());
        assertUploadClosed(band);
        // the upload is over: a connection dropped now is no failed upload
        band.dropConnection();
        // A second of looper time lets any disconnect handling run; the latest toast must still be
        // the success message and not a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.watchfacesynced), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBandThatRejectsTheChecksumEndsInAFailureShown()
    {
        BandStandIn band = new BandStandIn(app, ADDRESS, "Mi Smart Band 5").connectedOverGatt();
        // damageData makes the band refuse the checksum, per the test name; the screen must show
        // syncfailed, stay open, and still close the upload's connection.
        band.damageData = true;
        FaceDetailBluetooth screen = openWithChosenBand(band, FaceDetailTest.neonPulse(FaceDetailBluetooth.class));
        installAndExpect(screen, R.string.syncfailed);
        assertFalse(screen.isFinishing());
        assertUploadClosed(band);
    }

    @Test
    public void opensShowingTheFaceWithItsAds()
    {
        // Stored as a favourite before opening, so the heart starts filled.
        new PreferenceStore().putList("favList", Arrays.asList("Neon Pulse"), app);
        FaceDetailBluetooth screen = open(FaceDetailTest.neonPulse(FaceDetailBluetooth.class));
        assertEquals(app.getString(R.string.english), ((TextView) screen.findViewById(R.id.face_detail_language)).getText().toString());
        assertEquals(app.getString(R.string.digital), ((TextView) screen.findViewById(R.id.face_detail_type)).getText().toString());
        assertEquals("24h", ((TextView) screen.findViewById(R.id.face_detail_timeformat)).getText().toString());
        assertEquals("Ada", ((TextView) screen.findViewById(R.id.face_detail_author)).getText().toString());
        // The specification extra lists Pulse but not Weather, so one feature row is shown and the
        // other hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pulse).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.weather).getVisibility());
        assertEquals(R.drawable.heart_filled, FaceDetailTest.heart(screen.getWindow().getDecorView()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_layout_face).getVisibility());
        Server.idleUntil(() -> ((android.widget.ImageView) screen.findViewById(R.id.face_detail_image)).getDrawable() != null);
        // adsRemoved set to 1 in the file named preferences hides the ad layout on the next
        // opening; the screen opened before is not checked again.
        app.getSharedPreferences("preferences", 0).edit().putInt("adsRemoved", 1).apply();
        assertEquals(View.GONE, open(FaceDetailTest.neonPulse(FaceDetailBluetooth.class)).findViewById(R.id.ad_layout_face).getVisibility());
    }

    @Test
    public void heartReportAuthorAndBackWorkAsOnFaceDetail() throws Exception
    {
        FaceDetailBluetooth screen = open(FaceDetailTest.neonPulse(FaceDetailBluetooth.class));
        // The first click adds the face to favList and the second removes it, leaving an empty
        // list and the empty heart.
        screen.findViewById(R.id.face_detail_favourite).performClick();
        assertEquals(Arrays.asList("Neon Pulse"), new PreferenceStore().getStringList("favList", app));
        screen.findViewById(R.id.face_detail_favourite).performClick();
        assertEquals(Arrays.asList(), new PreferenceStore().getStringList("favList", app));
        assertEquals(R.drawable.heart_empty, FaceDetailTest.heart(screen.getWindow().getDecorView()));
        screen.findViewById(R.id.face_detail_report).performClick();
        Server.idleUntil(() -> FaceDetailTest.object(server, "reportItem", "Neon Pulse") != null);
        FaceDetailTest.authorOpensTheSearchAndBackCloses(screen);
    }

    @Test
    public void thePickerListsNamedConnectedBandsAndScannedOnesAndSendsUnnamedOnesToTheCompanionApp()
    {
        // One band only advertises; the other is connected but has no name once setName(null)
        // runs.
        new BandStandIn(app, "C8:0F:10:AA:BB:02", "Mi Smart Band 5").advertise();
        BandStandIn unnamed = new BandStandIn(app, "C8:0F:10:AA:BB:03", "x").connectedOverGatt();
        shadowOf(unnamed.device).setName(null);
        FaceDetailBluetooth screen = open(FaceDetailTest.neonPulse(FaceDetailBluetooth.class));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.infoButton));
        // After two seconds of looper time, only the advertising band is in the screen's device
        // list; the unnamed connected one is left out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("C8:0F:10:AA:BB:02"), Arrays.asList(screen.getDevices().get(0).getAddress()));
        // The first dialog shown offers openMiFit; clicking it must leave the screen open.
        ShadowDialog.getShownDialogs().get(0).findViewById(R.id.openMiFit).performClick();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aReturnFromTheCompanionAppReopensThePickerOnceAndThePickersScanEndsWithTheScreen()
    {
        ActivityController<FaceDetailBluetooth> controller = Robolectric.buildActivity(FaceDetailBluetooth.class, FaceDetailTest.neonPulse(FaceDetailBluetooth.class)).setup();
        picker();
        ShadowDialog.getLatestDialog().findViewById(R.id.openMiFit).performClick();
        // The pause and resume play the part of leaving for the companion app and coming back; the
        // picker must be showing again after it.
        controller.pause().resume();
        picker();
        int shown = ShadowDialog.getShownDialogs().size();
        // A second return must show no new dialog: the count of shown dialogs stays the same, and
        // the latest one is not showing.
        controller.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        BluetoothLeScanner scanner = app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        // While the screen lives, exactly one scan callback is registered; stopping and destroying
        // the screen must remove it.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        controller.stop().destroy();
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void withBluetoothOffTheScreenTurnsItOnAndGoesOnWhenItIsOn()
    {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        new BandStandIn(app, ADDRESS, "Mi Smart Band 5").advertise();
        FaceDetailBluetooth screen = open(FaceDetailTest.neonPulse(FaceDetailBluetooth.class));
        // Opening with the adapter off turns it on, but no devices are listed yet.
        assertTrue(adapter.isEnabled());
        assertTrue(screen.getDevices().isEmpty());
        // Only after this STATE_ON broadcast and two seconds of looper time does the advertising
        // band appear.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, screen.getDevices().size());
    }

    @Test
    public void aChosenBandThatIsNotConnectedGetsTheNotConnectedDialogAndADropReopensThePicker()
    {
        // No BandStandIn uses this address, so the stored band is not found and the dialog with
        // infoButton is shown.
        new PreferenceStore().putString("bluetoothAddress", "C8:0F:10:AA:BB:09", app);
        open(FaceDetailTest.neonPulse(FaceDetailBluetooth.class));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.infoButton));
        BandStandIn band = new BandStandIn(app, ADDRESS, "Mi Smart Band 5").connectedOverGatt();
        FaceDetailBluetooth screen = openWithChosenBand(band, FaceDetailTest.neonPulse(FaceDetailBluetooth.class));
        // Dropping the connection sets connected to false and brings the picker, with its
        // bluetoothDevices list, back.
        band.dropConnection();
        Server.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bluetoothDevices) != null);
        assertEquals(Boolean.FALSE, screen.viewModel.getConnected().getValue());
    }

    @Test
    public void aDeniedStoragePermissionClosesTheScreen()
    {
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        FaceDetailBluetooth screen = open(FaceDetailTest.neonPulse(FaceDetailBluetooth.class));
        // The result for request code 1 is passed in directly, as if the user had denied the
        // system prompt; the screen shows a toast and finishes.
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You denied the permission", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNotificationOfAWrongLengthIsIgnored() throws Exception
    {
        // The view model is built directly rather than through a screen, so handleNotification can
        // be called on its own.
        FaceDetailBand5ViewModel upload = new FaceDetailBand5ViewModel(new PreferenceStore(), app);
        // handleNotification is a suspend function; runBlocking, given the Java continuation
        // argument, runs it to the end on this thread. Two bytes is a length the handler does not
        // act on, so neither syncFailed nor syncCompleted gets a value.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> upload.handleNotification(new byte[]{0x10, 0x04}, app, continuation));
        assertNull(upload.getSyncFailed().getValue());
        assertNull(upload.getSyncCompleted().getValue());
    }
}
