// The start (not a defect): on a device Android starts MainActivity; here Robolectric does, with the
// stubs/ stand-ins for the WebView and the printers. It attaches a USB receipt printer and pairs a
// Bluetooth one, launches MainActivity, then reads MczPrinter messages from standard input, one JSON
// object a line, posts each as the counter page would, and prints the reply and what each printer got.
package stubs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import in.gallavel.pos.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CounterHost {
    public static final String USB_PRINTER = "/dev/bus/usb/001/002";
    public static final String BLUETOOTH_PRINTER = "00:11:22:33:44:55";
    private static final String COUNTER_PAGE = "https://staff.counter.example";

    /** Attaches a USB device whose one interface has one endpoint of this type and direction. */
    public static UsbDevice attachUsb(String name, int type, int direction, boolean permission) {
        UsbInterface face = new UsbInterface(0, 0, "port", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        face.setEndpoints(new Parcelable[]{new UsbEndpoint(direction | 1, type, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{face});
        UsbDevice device = new UsbDevice.Builder(name, 0x04b8, 0x0202, 0, 0, 0, "Epson", "TM-T20", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Pairs a Bluetooth printer with the tablet, Bluetooth on and allowed for the app. */
    public static BluetoothDevice pairBluetooth(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("Star SM-L200");
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(adapter).setEnabled(true);
        return device;
    }

    /** The app's WebView: the one child of its root. */
    public static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void run() throws Exception {
        attachUsb(USB_PRINTER, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT, false);
        BluetoothDevice bluetooth = pairBluetooth(BLUETOOTH_PRINTER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView web = web(activity);
        System.out.println("MainActivity shows " + shadowOf(web).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("It asks for " + Arrays.toString(asked.requestedPermissions) + ": allowed.");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        System.out.println("Printers: USB usb:" + USB_PRINTER + " (not yet allowed), Bluetooth bt:" + BLUETOOTH_PRINTER
                + " (paired). Post MczPrinter messages, one JSON object a line:");

        ShadowRecordingUsbManager usb = (ShadowRecordingUsbManager) shadowOf(activity.getSystemService(UsbManager.class));
        InputStream atBluetooth = shadowOf(bluetooth.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            ShadowWebViewCompat.Reply reply = ShadowWebViewCompat.post(web, "MczPrinter", COUNTER_PAGE, true, line);
            System.out.println("< " + (reply == null ? null : reply.await(70_000)));
            for (UsbDeviceConnection connection : usb.opened) {
                printed("USB printer", shadowOf(connection).getOutgoingDataStream());
            }
            printed("Bluetooth printer", atBluetooth);
        }
        controller.destroy();
    }

    private static void printed(String printer, InputStream sink) throws Exception {
        int count = sink.available();
        if (count == 0) return;
        byte[] data = new byte[count];
        sink.read(data);
        System.out.println("  " + printer + " got " + count + " bytes: " + new String(data, "ISO-8859-1")
                .replaceAll("[\\x00-\\x09\\x0b-\\x1f\\x7f]", "\u00b7").replace("\n", "\\n"));
    }
}
