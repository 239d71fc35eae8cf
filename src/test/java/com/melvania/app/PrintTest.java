/*
 * Checks the printer flows that start from bridge messages. The printer action asks for
 * BLUETOOTH_CONNECT, lists the bonded devices and saves the chosen address. The thermal action
 * fetches the bill's receipt text over HTTPS and writes it to the chosen device. A disabled
 * adapter or no pairings send the user to Bluetooth settings. start gives every test an enabled
 * adapter with one bonded printer, and tests change that state as they need.
 */
package com.melvania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Choosing a Bluetooth thermal printer and printing a bill on it, from the page's bridge messages. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Receipt text with line breaks, served as JSON and expected again, byte for byte, in what is
     * written.
     */
    static final String RECEIPT = "MAPLE INK\nBill 7   12.50\n";
    MainActivity app;
    BluetoothAdapter adapter;
    BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");

    /**
     * An enabled adapter with one bonded device named Printer58, which is item 0 in each picker.
     */
    @Before
    public void start() throws Exception {
        app = TestSupport.launch().get();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(printer).setName("Printer58");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(printer));
    }

    @Test
    public void printerChoiceAsksPermissionThenStoresTheChosenAddress() {
        post("{\"action\":\"printer\"}");
        // Without the permission the app only asks, with request code 502, and shows no list yet.
        assertEquals(502, shadowOf(app).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The test grants the permission and then delivers the result itself.
        app.onRequestPermissionsResult(502, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_GRANTED});
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select thermal printer", shadowOf(list).getTitle());
        // Each item shows the name, a line break, then the address.
        assertEquals("Printer58\n00:11:22:33:AA:BB", shadowOf(list).getItems()[0]);
        shadowOf(list).clickOnItem(0);
        // The address is stored in the activity's own preferences under "printer".
        assertEquals("00:11:22:33:AA:BB", app.getPreferences(Activity.MODE_PRIVATE).getString("printer", null));
        assertEquals("Printer selected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffOrNothingPairedSendsTheUserToBluetoothSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With the adapter off, the printer action gives a toast and opens Bluetooth settings.
        shadowOf(adapter).setEnabled(false);
        post("{\"action\":\"printer\"}");
        assertEquals("Turn on Bluetooth and pair your 58mm printer in Android settings.", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // With the adapter on but nothing bonded, the thermal action also opens settings and shows
        // no picker.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of());
        post("{\"action\":\"thermal\",\"token\":\"" + PageTest.TOKEN + "\"}");
        assertEquals("Pair your thermal printer in Bluetooth settings first.", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void thermalBillIsFetchedAndWrittenToThePrinter() throws Exception {
        // Line breaks are escaped so that the JSON string decodes back to RECEIPT exactly.
        TestSupport.served.put("/api/public/bill/" + PageTest.TOKEN + "/thermal", ("{\"receipt\":\"" + RECEIPT.replace("\n", "\\n") + "\"}").getBytes(StandardCharsets.UTF_8));
        printBill();
        assertEquals("Bill sent to printer.", ShadowToast.getTextOfLatestToast());
        // The bytes the app wrote to the printer's RFCOMM socket are read back from the shadow's
        // sink.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).getOutputStreamSink();
        byte[] written = new byte[sink.available()];
        sink.read(written);
        // Expected output: ESC @ before the receipt and three line feeds after it.
        assertEquals("\u001b@" + RECEIPT + "\n\n\n", new String(written, StandardCharsets.US_ASCII));
    }

    @Test
    public void aBillThatCannotBeFetchedFailsToPrint() throws Exception {
        // Nothing is served, so the single request gets a 404 and printing reports failure.
        printBill();
        assertEquals(1, TestSupport.requested.size());
        assertEquals("Printing failed. Check the printer and try again.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Grants the permission, sends the thermal action, picks the first printer and confirms. It
     * then settles so the fetch and write on the io worker finish and their toast is posted.
     */
    void printBill() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        post("{\"action\":\"thermal\",\"token\":\"" + PageTest.TOKEN + "\"}");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Print bill with…", shadowOf(list).getTitle());
        shadowOf(list).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Print this bill on Printer58\n00:11:22:33:AA:BB?", shadowOf(confirm).getMessage());
        TestSupport.click(confirm);
        TestSupport.settle(app);
    }

    /**
     * Sends a message to the bridge as the page would.
     */
    void post(String message) {
        TestSupport.bridge(app).postMessage(message);
    }
}
