/*
 * A bound service that owns one anonymous UsbAccessoryHandler and returns it from onBind, since
 * the handler is itself the AIDL stub. Status messages from the handler, while the app is active,
 * schedule message 256 on HeartbeatHandler. That message closes the accessory and searches for it
 * again. When the accessory opens, the client's return binder gets flush(). Unbinding unregisters
 * the USB receiver that registerBinder registered. Destroying the service closes the accessory and
 * drops any pending reconnect.
 */
package com.fenverio.utils.Proxy;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.fenverio.video.ftrbase.AccessoryAidlInterface;
import com.fenverio.video.ftrbase.BaseFTRApplication;

import java.lang.ref.WeakReference;

public class AccessoryService extends Service {
	AccessoryAidlInterface accessory = null;
	
	/**
	 * The no-argument Handler binds to the looper of the thread creating the service, so
	 * reconnects run on that thread.
	 */
	private HeartbeatHandler heartbeat = new HeartbeatHandler();

    @Override
    public void onCreate() {
        super.onCreate();
        Toast.makeText(this, "accessory service onCreate", Toast.LENGTH_SHORT).show();
        
        accessory = new UsbAccessoryHandler(this) {
			@Override
			public void onStatusMessage(String msg) {
				// A status message while the app is active queues a reconnect 2 s later, replacing
				// one still pending, so a burst of read errors queues one reconnect.
				if (BaseFTRApplication.getInstance().isActive()) {
					// check usb connect.
					heartbeat.removeMessages(256);
					heartbeat.sendEmptyMessageDelayed(256, 2000);
				}
			}
			@Override
			public void onAccessoryOpened() {
		        UsbAccessoryHandler proxy = (UsbAccessoryHandler)accessory;
		        
		        // getReturnBinder() is null until a client calls registerBinder, and again after
		        // start(); then no client is told.
		        try {
		            // tell the bound client that the accessory is ready
		            if (proxy.getReturnBinder() != null)
		                proxy.getReturnBinder().flush();
		        } catch (RemoteException e) {
		            e.printStackTrace();
		        }
			}
			@Override
			public void onAccessoryClosed() {
			}
			@Override
			public void onAccessoryDetached() {
			}
		};
		
		// Must follow the assignment above: with a null accessory the weak reference is empty and
		// message 256 does nothing.
		heartbeat.setController(accessory);
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	((UsbAccessoryHandler)accessory).closeAccessory();
    	// Removing a queued reconnect keeps it from reopening the accessory after the service is
    	// gone.
    	heartbeat.removeMessages(256);
    	Toast.makeText(this, "AccService onDestroy", Toast.LENGTH_SHORT).show();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return (IBinder)accessory;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	
    	UsbAccessoryHandler proxy = (UsbAccessoryHandler)accessory;
    	// Undoes the registerReceiver in registerBinder. Context.unregisterReceiver throws
    	// IllegalArgumentException for a receiver that was never registered.
    	proxy.unregisterUsbReceiver(this);
    	
    	return super.onUnbind(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }
    
    private static class HeartbeatHandler extends Handler {
    	/**
    	 * A weak reference, so queued messages in this static handler do not keep the accessory
    	 * handler alive.
    	 */
    	private WeakReference<UsbAccessoryHandler> controller;
    	
    	public void setController(AccessoryAidlInterface accessory) {
    		controller = new WeakReference<UsbAccessoryHandler>((UsbAccessoryHandler)accessory);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		if (msg.what == 256) {
    			UsbAccessoryHandler usbController = controller.get();
    			if (usbController != null) {
					// Closing first stops the current ReadThread before findAndConnectAccessory
					// opens a new descriptor.
					usbController.closeAccessory();
					usbController.findAndConnectAccessory();
    			}
    		}
    	}
    }
}
