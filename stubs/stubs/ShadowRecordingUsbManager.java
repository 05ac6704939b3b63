// Stand-in for the USB side of the shop's printers (not a defect): Robolectric's own ShadowUsbManager,
// which also answers Android's USB permission dialog as the staff would, and keeps each connection that
// the app opens, so that what reached a printer can be read back.
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowRecordingUsbManager extends ShadowUsbManager {
    /** The connections opened through this UsbManager, oldest first. */
    public final List<UsbDeviceConnection> opened = new CopyOnWriteArrayList<>();
    /** What the staff tap in the permission dialog: OK, or Cancel when false. */
    public volatile boolean allows = true;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        opened.add(connection);
        return connection;
    }

    // The dialog is answered later on the main thread, as on a device: the grant, then the app's broadcast.
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent answer) {
        // The answer comes from allows, read when asked, and no dialog is shown, unlike Android,
        // where the user decides.
        boolean granted = allows;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (granted) grantPermission(device);
            try {
                answer.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            } catch (PendingIntent.CanceledException ignored) {}
        });
    }
}
