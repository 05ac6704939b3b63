package in.gallavel.pos;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import stubs.CounterHost;
import stubs.ShadowRecordingUsbManager;
import stubs.ShadowWebViewCompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String COUNTER = "https://staff.counter.example/staff/counter";
    private static final String ID = "6f1c1a4e-3b7a-4c7e-9a51-2a0f3c9d8e11";
    private static final String USB_NAME = CounterHost.USB_PRINTER;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private ActivityController<MainActivity> controller;
    private WebView web;

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = CounterHost.web(controller.get());
    }

    // Posts a message as the counter page's main frame does and answers the app's reply.
    private JSONObject send(JSONObject message) throws Exception {
        return new JSONObject(post(message).await(5000));
    }

    // The app's USB printers, as Robolectric's stand-in keeps them.
    private ShadowRecordingUsbManager usb() {
        return Shadow.extract(controller.get().getSystemService(UsbManager.class));
    }

    private ShadowWebViewCompat.Reply post(JSONObject message) {
        return ShadowWebViewCompat.post(web, "MczPrinter", MainActivity.ORIGIN, true, message.toString());
    }

    private static JSONObject message(int version, String op) throws Exception {
        return new JSONObject().put("id", ID).put("version", version).put("op", op);
    }

    private static JSONObject failed(String error) throws Exception {
        return new JSONObject().put("id", ID).put("ok", false).put("error", error);
    }

    private static BluetoothDevice pairBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return CounterHost.pairBluetooth(CounterHost.BLUETOOTH_PRINTER);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void startOpensTheCounterWithTheBridge() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        launch();
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(COUNTER, shadowOf(web).getLastLoadedUrl());
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
        JSONObject info = new JSONObject().put("platform", "android").put("app", "3.2").put("protocol", 2);
        assertEquals(new JSONObject().put("id", ID).put("ok", true).put("value", info).toString(),
                send(message(2, "info")).toString());
        // Only the counter origin gets the MczPrinter object.
        assertNull(ShadowWebViewCompat.post(web, "MczPrinter", "https://elsewhere.example", true, message(2, "info").toString()));
    }

    @Test public void linksOutsideTheCounterLeaveTheApp() {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request(COUNTER + "?sale=7", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://help.example/receipts", true)));
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://help.example/receipts", opened.getDataString());
        // A lookalike port is not the counter, and other schemes are dropped.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://staff.counter.example:8443/staff/counter", true)));
        assertEquals("https://staff.counter.example:8443/staff/counter", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test public void aFailedLoadShowsTheOfflinePageUntilTheCounterLoads() {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, request("https://cdn.example/logo.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        client.onReceivedError(web, request(COUNTER, true), null);
        ShadowWebView.LoadDataWithBaseURL offline = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(offline.data.contains("The counter is offline"));
        assertTrue(offline.data.contains("<a href='" + COUNTER + "'"));
        assertTrue(offline.data.contains(">Try again</a>"));
        client.onReceivedError(web, request(COUNTER, true), null);
        assertSame(offline, shadowOf(web).getLastLoadDataWithBaseURL());
        client.onPageFinished(web, COUNTER);
        client.onReceivedError(web, request(COUNTER, true), null);
        assertNotSame(offline, shadowOf(web).getLastLoadDataWithBaseURL());
    }

    @Test public void backGoesBackThenToTheBackground() {
        launch();
        shadowOf(web).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(controller.get()).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
    }

    @Test public void theBridgeRefusesWhatItCannotAnswer() throws Exception {
        launch();
        assertEquals(failed("Unsupported printer protocol. Update this app from the Play Store.").toString(),
                send(message(3, "info")).toString());
        assertEquals(failed("Unsupported printer operation.").toString(), send(message(2, "cut")).toString());
        JSONObject badId = send(message(2, "info").put("id", "42"));
        assertEquals("42", badId.getString("id"));
        assertFalse(badId.getBoolean("ok"));
        // Sub-frames are never answered.
        assertNull(ShadowWebViewCompat.post(web, "MczPrinter", MainActivity.ORIGIN, false, message(2, "info").toString())
                .await(300));
    }

    @Test public void discoverListsUsbPrintersAndPairedBluetoothDevices() throws Exception {
        CounterHost.attachUsb(USB_NAME, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT, false);
        CounterHost.attachUsb("/dev/bus/usb/001/003", UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN, true);
        pairBluetooth();
        launch();
        JSONArray printers = send(message(2, "discover")).getJSONArray("value");
        assertEquals(new JSONArray()
                .put(new JSONObject().put("id", "usb:" + USB_NAME).put("name", "TM-T20").put("type", "usb"))
                .put(new JSONObject().put("id", "bt:00:11:22:33:44:55").put("name", "Star SM-L200").put("type", "bluetooth"))
                .toString(), printers.toString());
    }

    @Test public void connectWaitsForTheUsersUsbPermission() throws Exception {
        CounterHost.attachUsb(USB_NAME, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT, false);
        launch();
        JSONObject connect = message(2, "connect").put("printer", "usb:" + USB_NAME);
        usb().allows = false;
        assertEquals(failed("USB printer permission was refused. Connect again and tap OK.").toString(),
                send(connect).toString());
        usb().allows = true;
        JSONObject reply = send(connect);
        assertTrue(reply.getBoolean("ok"));
        assertEquals("usb:" + USB_NAME, reply.getJSONObject("value").getString("id"));
        assertEquals(1, usb().opened.size());
    }

    @Test public void printSendsTheBytesToEachKindOfPrinter() throws Exception {
        CounterHost.attachUsb(USB_NAME, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT, true);
        BluetoothDevice paired = pairBluetooth();
        launch();
        byte[] receipt = "\u001b@Gallavel\n1 x Tea  40.00\n\u001dV\u0001".getBytes("US-ASCII");
        String data = Base64.encodeToString(receipt, Base64.NO_WRAP);

        JSONObject usbPrint = send(message(2, "print").put("printer", "usb:" + USB_NAME).put("data", data));
        assertEquals(receipt.length, usbPrint.getJSONObject("value").getInt("bytes"));
        byte[] atUsb = new byte[receipt.length];
        shadowOf(usb().opened.get(0)).readOutgoingData(atUsb);
        assertEquals(Arrays.toString(receipt), Arrays.toString(atUsb));

        JSONObject bluetoothPrint = send(message(1, "print").put("printer", "bt:00:11:22:33:44:55").put("data", data));
        assertEquals(Boolean.TRUE, bluetoothPrint.get("value"));
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(SERIAL_PORT);
        byte[] atBluetooth = new byte[receipt.length];
        assertEquals(receipt.length, shadowOf(socket).getOutputStreamSink().read(atBluetooth));
        assertEquals(Arrays.toString(receipt), Arrays.toString(atBluetooth));
    }

    @Test public void aFailedPrintClosesThePrinterAndTheNextOneOpensItAgain() throws Exception {
        CounterHost.attachUsb(USB_NAME, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT, true);
        launch();
        JSONObject print = message(2, "print").put("printer", "usb:" + USB_NAME).put("data", "G0A=");
        assertTrue(send(message(2, "connect").put("printer", "usb:" + USB_NAME)).getBoolean("ok"));
        usb().opened.get(0).releaseInterface(null);  // the printer's end goes away
        assertEquals(failed("Printer connection failed. Check power, cable or pairing.").toString(), send(print).toString());
        assertTrue(send(print).getBoolean("ok"));
        assertEquals(2, usb().opened.size());
    }

    @Test public void connectNamesWhatKeepsAPrinterOut() throws Exception {
        pairBluetooth();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        launch();
        assertEquals(failed("This printer is not known. Search for printers again.").toString(),
                send(message(2, "connect").put("printer", "lpt:1")).toString());
        assertEquals(failed("This USB printer is not attached. Check its cable and power, then search again.").toString(),
                send(message(2, "connect").put("printer", "usb:" + USB_NAME)).toString());
        assertEquals(failed("Bluetooth is off. Turn it on, then connect again.").toString(),
                send(message(2, "connect").put("printer", "bt:00:11:22:33:44:55")).toString());
    }

    @Test public void closingTheAppClosesPrintersAndTheWebView() throws Exception {
        BluetoothDevice paired = pairBluetooth();
        launch();
        assertTrue(send(message(2, "connect").put("printer", "bt:00:11:22:33:44:55")).getBoolean("ok"));
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(SERIAL_PORT);
        assertTrue(socket.isConnected());
        controller.destroy();
        assertFalse(socket.isConnected());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
