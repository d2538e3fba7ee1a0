/*
 * The service-side AIDL stub that owns a USB accessory connection. findAndConnectAccessory takes
 * the first attached accessory and checks it against the accessory_filter XML. openAccessory then
 * either requests permission, and usbReceiver calls openAccessory again once it is granted, or it
 * opens the descriptor. Opening starts a ReadThread that forwards incoming bytes to the client's
 * return binder, and creates writeHandler, which sendBytes queues outgoing arrays to.
 * registerBinder stores the return binder and registers usbReceiver for permission, attach, detach
 * and USB-state broadcasts, while start() clears the return binder. Subclasses receive status text
 * and open, close and detach events.
 */
package com.fenverio.utils.Proxy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.fenverio.utils.ProcessCallback;
import com.fenverio.video.ftrbase.AccessoryAidlInterface;
import com.fenverio.video.ftrbase.AccessoryReturnAidlInterface;
import com.fenverio.video.ftrbase.BaseFTRApplication;
import com.fenverio.video.ftrbase.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class UsbAccessoryHandler extends AccessoryAidlInterface.AccessoryAidlStub {

    private static final String TAG = ProxyConstants.class.getSimpleName();

    /**
     * The permission broadcast action is the fully qualified name of ProxyConstants. It is used
     * both for the PendingIntent and for the receiver filter.
     */
    private static final String ACTION_USB_PERMISSION = ProxyConstants.class.getName();

    private AccessoryReturnAidlInterface returnBinder;

    private Context context;

    public UsbAccessoryHandler(Context context) {
        this.context = context;
        usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
        Intent permissionRequest = new Intent(ACTION_USB_PERMISSION);
        // Restricting the intent to this package means the permission result is delivered only to
        // this app.
        permissionRequest.setPackage(context.getPackageName());
        permissionIntent = PendingIntent.getBroadcast(context, 0, permissionRequest, 0);
    }

    public void unregisterUsbReceiver(Context context) {
        context.unregisterReceiver(usbReceiver);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Inside the receiver, this is usbReceiver itself, the same lock openAccessory
                // takes around requestPermission.
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    // All three must hold, the grant extra and a recheck with hasPermission.
                    // Otherwise only the deny toast is shown.
                    if (accessory != null
                            && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && usbManager.hasPermission(accessory)) {
                        Toast.makeText(context, "Allow USB Permission", Toast.LENGTH_SHORT).show();
                        openAccessory(accessory);
                    } else {
                        Toast.makeText(context, "Deny USB Permission", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                Toast.makeText(context, "ACTION_USB_ACCESSORY_DETACHED", Toast.LENGTH_SHORT).show();
                // Closed before onAccessoryDetached runs, so the subclass sees the reader already
                // stopping.
                closeAccessory();
                onAccessoryDetached();
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                synchronized (this) {
                    Toast.makeText(context, "ACTION_USB_ACCESSORY_ATTACHED",
                            Toast.LENGTH_SHORT).show();
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    openAccessory(accessory);
                }
            } else if ("android.hardware.usb.action.USB_STATE".equals(action)) {
            	boolean connected = intent.getBooleanExtra("connected", false);
            	// Passes the "connected" extra to the application. Its callback reconnects only
            	// when it reports true.
            	BaseFTRApplication.getInstance().setActiveAndNotify(connected, new ProcessCallback<Void>() {
					@Override
					public Void process(Object active, int arg1, int arg2, int arg3) {
						Boolean bConn= (Boolean) active;
						if(bConn) {
							Toast.makeText(context,"openAccessory ", Toast.LENGTH_SHORT).show();
							findAndConnectAccessory();
						}
						return null;
					}
            	});
            } else {
            	Log.d("LED","....");
            }
        }
    };

    public void sendBytes(byte[] data) {
        // Before any accessory has been opened, writeHandler is null and the data is dropped.
        if (writeHandler != null) {
            Message msg = writeHandler.obtainMessage();
            msg.obj = data;
            writeHandler.sendMessage(msg);
        }
    }

    @Override
    public void start() {
        // After this, forwardData drops everything read, but the receiver stays registered.
        returnBinder = null;
    }

    @Override
    public void registerBinder(IBinder binder) {
        returnBinder = AccessoryReturnAidlInterface.AccessoryReturnAidlStub.asInterface(binder);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction("android.hardware.usb.action.USB_STATE");
        context.registerReceiver(usbReceiver, filter);
    }

    public AccessoryReturnAidlInterface getReturnBinder() {
        return returnBinder;
    }

    private void forwardData(byte[] data, int size) {
        // With no registered client, data read from the accessory is discarded.
        if (returnBinder != null) {
            try {
                returnBinder.sendData(data, size);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void onStatusMessage(String msg);

    public abstract void onAccessoryOpened();

    public abstract void onAccessoryClosed();

    public abstract void onAccessoryDetached();

    private boolean isAccessoryAllowed(UsbAccessory accessory) {
        // Scans every tag whose name ends in "usb-accessory". It returns true on the first tag
        // whose manufacturer and model attributes both equal the accessory's. A missing attribute
        // reads as null, which never matches.
        XmlResourceParser xml = context.getResources().getXml(R.xml.accessory_filter);
        try {
            while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlPullParser.START_TAG) {
                    if (xml.getName().endsWith("usb-accessory")) {
                        String manufacturer = xml.getAttributeValue(null, "manufacturer");
                        String model = xml.getAttributeValue(null, "model");
                        if (accessory.getManufacturer().equals(manufacturer)
                                && accessory.getModel().equals(model)) {
                            return true;
                        }
                    }
                } else if (xml.getEventType() == XmlPullParser.END_TAG) {
                } else if (xml.getEventType() == XmlPullParser.TEXT) {
                }
                xml.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            // Runs on the match return as well, so the parser is always closed.
            xml.close();
        }
        return false;
    }
    // Thread to read from an accessory
    private class ReadThread extends Thread {
        // The stream of the accessory this reader was started for, not a later one's.
        private final FileInputStream in = inputStream;

        @Override
        public void run() {
            // Runs until closeAccessory clears reading or a read fails. The inner loop stops on a
            // read of 0 or -1, then the outer loop reads again with a fresh 16 KB buffer. Within
            // the inner loop the same buffer is reused, so only size bytes are valid per forward.
            reading = true;

            while (reading) {
                byte[] buffer = new byte[16384];
                int size = 0;
                try {
                    size = in.read(buffer);
                    // A successful read resets the error count.
                    readErrors = 0;
                    while (inputStream != null && size > 0 && reading) {
                        forwardData(buffer, size);
                        size = in.read(buffer);
                    }
                } catch (Exception e) {
                    readErrors++;
                    // The count wraps, so after 99 failures the next one brings it back to 0.
                    readErrors %= 100;
                    // A read that fails because closeAccessory closed this stream is not reported.
                    if (reading && in == inputStream) {
                        onStatusMessage("recv " + e.toString() + "\n");
                    }
                    break;
                }
            } // while
        };
    }
    /**
     * Volatile because closeAccessory clears it on another thread while ReadThread polls it.
     */
    private volatile boolean reading;

    public int findAndConnectAccessory() {
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        // Only the first listed accessory is considered, even when several are attached.
        UsbAccessory accessory = (accessories == null || accessories.length == 0 ? null : accessories[0]);
        if (accessories != null && accessories.length > 0) {
            // check if the accessory's manufacturer and model matches meta-data
            // in the filter file
            if (isAccessoryAllowed(accessory)) {
                openAccessory(accessory);
            } else {
                onStatusMessage("no right accessory found");
            }
        } else {
            onStatusMessage("no accessory found");
        }
        // Returns 0 whatever the outcome; results reach the caller only through onStatusMessage
        // and onAccessoryOpened.
        return 0;
    }

    private UsbManager usbManager;
    private Handler writeHandler;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private ParcelFileDescriptor accessoryDescriptor;
    private final PendingIntent permissionIntent;

    private int readErrors = 0;
    private int writeErrors = 0;

    private void openAccessory(UsbAccessory accessory) {
        if (!usbManager.hasPermission(accessory)) {
            // Takes the same lock the receiver holds while handling the permission result.
            synchronized (usbReceiver) {
                usbManager.requestPermission(accessory, permissionIntent);
            }
            // Opening resumes when the permission broadcast arrives and usbReceiver calls
            // openAccessory again.
            return;
        }

        if (accessoryDescriptor != null) {
            // Closing clears reading, which stops the old ReadThread. The new thread sets it true
            // again in run.
            closeAccessory();
        }
        accessoryDescriptor = usbManager.openAccessory(accessory);
        if (accessoryDescriptor != null) {
            FileDescriptor fileDescriptor = accessoryDescriptor.getFileDescriptor();
            // Both streams wrap the same descriptor, so closing the descriptor affects both.
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(fileDescriptor);
            // The new thread captures the inputStream just assigned, so it reads only this
            // connection.
            new ReadThread().start();
            // The no-argument Handler uses the looper of the thread calling openAccessory, so
            // every write runs on that thread. The thread must have a Looper.
            writeHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                    	Toast.makeText(BaseFTRApplication.getInstance(), "send usb ", Toast.LENGTH_SHORT).show();
                        outputStream.write((byte[])msg.obj);
                        writeErrors = 0;
                    } catch (Exception e) {
                        writeErrors++;
                        writeErrors %= 100;
                        onStatusMessage("USB Send Failed " + e.toString() + "\n");
                    }
                }
            };
            // Called only after the streams and writeHandler exist, so sends triggered by the
            // client's flush() find a writer.
            onAccessoryOpened();
        } else {
            onStatusMessage("could not connect");
        }
    }
    public void closeAccessory() {
        reading = false;

        try {
            if (accessoryDescriptor != null) {
                accessoryDescriptor.close();
                // Closing the input stream makes a blocked read in ReadThread fail, ending that
                // thread.
                inputStream.close();
                outputStream.close();
            }
        } catch (IOException e) {
        } finally {
            // Cleared even if close threw, so the next open does not try to close the old
            // descriptor again.
            accessoryDescriptor = null;
        }
        // Called even when nothing was open.
        onAccessoryClosed();
    }
}
