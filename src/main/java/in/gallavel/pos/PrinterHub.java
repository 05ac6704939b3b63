/*
 * Keeps one open connection per printer id and hands out printers as JSON entries of id, name and
 * type. discover lists attached USB devices that have a bulk OUT endpoint, and paired Bluetooth
 * devices when Bluetooth is on and allowed. connect and print both go through open, which reuses a
 * cached connection or opens one from the id's "usb:" or "bt:" prefix. USB opening may block while
 * the user answers the permission dialog, through a latch shared in usbWaiting. A failed write
 * drops the connection from the cache so the next call reopens it, and shutdown closes them all.
 */
package in.gallavel.pos;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The shop's printers: attached USB printers and paired Bluetooth devices, kept open once connected. */
final class PrinterHub {
    /**
     * The Bluetooth Serial Port Profile service UUID, which the RFCOMM socket looks up on the
     * printer.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Largest slice handed to one bulkTransfer call, 16384 bytes.
     */
    private static final int CHUNK = 16 * 1024;

    // Device name to the latch a worker waits on while the user answers the USB permission dialog.
    final Map<String, CountDownLatch> usbWaiting = new ConcurrentHashMap<>();

    /**
     * Used for system services, permission checks and building the USB permission broadcast.
     */
    private final Context context;
    /**
     * Null when the platform has no USB service; discover then lists no USB printers and openUsb
     * reports the printer as not attached.
     */
    private final UsbManager usb;
    // Printer id to its open connection.
    private final Map<String, Printer> open = new ConcurrentHashMap<>();

    /** One open printer. */
    private abstract static class Printer {
        final JSONObject entry;

        /**
         * The entry is built when the printer is opened, so connect answers the same shape as
         * discover.
         */
        Printer(JSONObject entry) { this.entry = entry; }

        abstract void write(byte[] data) throws IOException;

        abstract void close();
    }

    PrinterHub(Context context) {
        this.context = context;
        usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The runtime permissions Bluetooth printing still needs: BLUETOOTH_CONNECT on Android 12 and later. */
    String[] neededBluetoothPermissions() {
        // The SDK check comes first, so the permission is only looked up on Android 12 and later,
        // where it exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            return new String[0];
        }
        return new String[]{Manifest.permission.BLUETOOTH_CONNECT};
    }

    /** The printers that can be reached: attached USB devices that take bytes and paired Bluetooth devices. */
    JSONArray discover() throws JSONException {
        JSONArray printers = new JSONArray();
        // USB devices come first in the list, then Bluetooth ones; a device without a bulk OUT
        // endpoint, such as one with only an interrupt IN endpoint, is left out.
        if (usb != null) {
            for (UsbDevice device : usb.getDeviceList().values()) {
                if (printerInterface(device) != null) printers.put(usbEntry(device));
            }
        }
        BluetoothAdapter adapter = bluetooth();
        // When Bluetooth is off or not allowed, its devices are simply missing from the list
        // rather than raising an error; every bonded device is listed, whatever its kind.
        if (adapter != null && adapter.isEnabled() && neededBluetoothPermissions().length == 0) {
            for (BluetoothDevice device : adapter.getBondedDevices()) printers.put(bluetoothEntry(device));
        }
        return printers;
    }

    /** Opens the message's printer and keeps it open; answers its entry. */
    JSONObject connect(JSONObject message) throws Exception {
        return open(message.getString("printer")).entry;
    }

    /** Writes the message's base64 data to its printer, opening it first when needed. */
    JSONObject print(JSONObject message) throws Exception {
        String id = message.getString("printer");
        // Decoding happens before the printer is opened, so malformed base64 fails without
        // touching any printer; for example, 12 base64 characters without padding give 9 bytes.
        byte[] data = Base64.decode(message.getString("data"), Base64.DEFAULT);
        Printer printer = open(id);
        try {
            printer.write(data);
        } catch (IOException e) {
            // Closed so that the next call opens it again; the caller words a message-less failure.
            open.remove(id);
            // Removed from the map before closing, so a concurrent open for the same id does not
            // get the closed printer from the cache.
            printer.close();
            throw new Exception(null, e);
        }
        return new JSONObject().put("bytes", data.length);
    }

    /** Closes every open printer. */
    void shutdown() {
        // Each printer is closed before the map is emptied; a later print or connect opens its
        // printer again.
        for (Printer printer : open.values()) printer.close();
        open.clear();
    }

    private Printer open(String id) throws Exception {
        Printer printer = open.get(id);
        if (printer != null) return printer;
        // The prefix is cut off, so "usb:/dev/bus/usb/001/002" looks up the device named
        // "/dev/bus/usb/001/002", and "bt:00:11:22:33:44:55" looks up that address.
        if (id.startsWith("usb:")) printer = openUsb(id.substring(4));
        else if (id.startsWith("bt:")) printer = openBluetooth(id.substring(3));
        else throw new Exception("This printer is not known. Search for printers again.");
        // Only a successful open is cached; any exception above leaves no entry, so the next call
        // tries again.
        open.put(id, printer);
        return printer;
    }

    private Printer openUsb(String name) throws Exception {
        // The device is looked up again in the current device list, so a printer unplugged since
        // discover gives the not-attached message.
        UsbDevice device = usb == null ? null : usb.getDeviceList().get(name);
        UsbInterface face = device == null ? null : printerInterface(device);
        if (face == null) throw new Exception("This USB printer is not attached. Check its cable and power, then search again.");
        // This can block the calling thread for up to 60 seconds while the user answers the
        // dialog.
        if (!usb.hasPermission(device)) askPermission(device);
        UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) throw new Exception("The USB printer could not be opened. Unplug it and plug it in again.");
        // Force-claiming detaches any kernel driver from the interface; on failure the connection
        // is closed here because no Printer will own it.
        if (!connection.claimInterface(face, true)) {
            connection.close();
            throw new Exception("The USB printer is busy in another app. Close that app and connect again.");
        }
        // Never null here, as printerInterface only returns an interface that has a bulk OUT
        // endpoint.
        UsbEndpoint out = bulkOut(face);
        return new Printer(usbEntry(device)) {
            @Override void write(byte[] data) throws IOException {
                for (int at = 0; at < data.length; ) {
                    // Each call sends at most CHUNK bytes from offset at and may send fewer, so
                    // the loop advances by what was sent. For example, 40000 bytes sent in full go
                    // as 16384, 16384 and then 7232. Each transfer has a 5000 ms timeout.
                    int sent = connection.bulkTransfer(out, data, at, Math.min(CHUNK, data.length - at), 5000);
                    // A zero or negative count means a timeout or an error; the IOException makes
                    // print drop and close this printer.
                    if (sent <= 0) throw new IOException("USB write failed");
                    at += sent;
                }
            }

            @Override void close() {
                // The interface is released before the connection is closed.
                connection.releaseInterface(face);
                connection.close();
            }
        };
    }

    // Asks the user for USB permission and waits for MainActivity's receiver to count the latch down.
    private void askPermission(UsbDevice device) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // Keyed by device name so the receiver can find the latch for the device its broadcast
        // names.
        usbWaiting.put(device.getDeviceName(), latch);
        try {
            Intent answer = new Intent("in.gallavel.pos.USB_PERMISSION").setPackage(context.getPackageName());
            // The intent is limited to this app's package, so only this app's receiver gets the
            // answer.
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, answer, PendingIntent.FLAG_MUTABLE));
            // The result of await is not checked: whether the answer came or 60 seconds passed,
            // the permission is read back from UsbManager below, so a timeout ends up as the
            // refused message.
            latch.await(60, TimeUnit.SECONDS);
        } finally {
            // Removed in finally, so the map only holds devices whose request is still pending,
            // even when await is interrupted.
            usbWaiting.remove(device.getDeviceName());
        }
        if (!usb.hasPermission(device)) throw new Exception("USB printer permission was refused. Connect again and tap OK.");
    }

    private Printer openBluetooth(String address) throws Exception {
        BluetoothAdapter adapter = bluetooth();
        if (adapter == null || !adapter.isEnabled()) throw new Exception("Bluetooth is off. Turn it on, then connect again.");
        if (neededBluetoothPermissions().length > 0) {
            throw new Exception("Bluetooth is not allowed for this app. Allow Nearby devices in Android settings.");
        }
        BluetoothDevice device = null;
        for (BluetoothDevice paired : adapter.getBondedDevices()) {
            // The address is matched without regard to case; the loop does not stop, so a later
            // match replaces an earlier one.
            if (paired.getAddress().equalsIgnoreCase(address)) device = paired;
        }
        if (device == null) throw new Exception("This Bluetooth printer is not paired. Pair it in Android settings first.");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        OutputStream out;
        try {
            // connect blocks until the RFCOMM link is up or fails; the socket is closed on failure
            // because no Printer will own it.
            socket.connect();
            out = socket.getOutputStream();
        } catch (IOException e) {
            closeQuietly(socket);
            throw new Exception("The Bluetooth printer did not answer. Check that it is on and near.", e);
        }
        return new Printer(bluetoothEntry(device)) {
            @Override void write(byte[] data) throws IOException {
                out.write(data);
                // The flush pushes the bytes out before print reports them as sent.
                out.flush();
            }

            @Override void close() { closeQuietly(socket); }
        };
    }

    private BluetoothAdapter bluetooth() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        // A missing BluetoothManager gives a null adapter, which callers treat as Bluetooth being
        // off.
        return manager == null ? null : manager.getAdapter();
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try { socket.close(); } catch (IOException ignored) {}
    }

    // The first interface with a bulk OUT endpoint, or null when the device cannot take bytes.
    private static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // Interfaces are checked in index order, and the first one with a bulk OUT endpoint
            // wins.
            if (bulkOut(device.getInterface(i)) != null) return device.getInterface(i);
        }
        return null;
    }

    private static UsbEndpoint bulkOut(UsbInterface face) {
        for (int i = 0; i < face.getEndpointCount(); i++) {
            UsbEndpoint endpoint = face.getEndpoint(i);
            // Both the type and the direction must match; a bulk IN endpoint or an interrupt OUT
            // endpoint is skipped.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return endpoint;
        }
        return null;
    }

    private static JSONObject usbEntry(UsbDevice device) throws JSONException {
        String name = device.getProductName();
        // The id is the same "usb:" + device name that open strips, and the name falls back to the
        // device name when the product name is null.
        return entry("usb:" + device.getDeviceName(), name == null ? device.getDeviceName() : name, "usb");
    }

    private static JSONObject bluetoothEntry(BluetoothDevice device) throws JSONException {
        String name = device.getName();
        // The name falls back to the address when the device reports no name.
        return entry("bt:" + device.getAddress(), name == null ? device.getAddress() : name, "bluetooth");
    }

    private static JSONObject entry(String id, String name, String type) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("type", type);
    }
}
