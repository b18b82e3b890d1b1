/*
 * Connects to one Android Service over a Messenger and sends it Message objects. doBindService
 * binds with BIND_AUTO_CREATE; the ServiceConnection stores the Messenger under this object's
 * monitor and wakes any waiting threads. postMessage sends at once when a Messenger is held,
 * otherwise hands the message to a helper thread that waits for the connection. The bound flag
 * tracks the bind itself, separately from the Messenger, which arrives asynchronously and is
 * cleared on disconnect.
 */
package com.lanrinix.mail.service.background;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanrinix.mail.service.background.service.BackgroundMailService;
import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;

import java.text.MessageFormat;

public class BackgroundServiceBinding {
    
    /**
     * With SERVICE_CONNECT_TIMEOUT_MS of 1000, a delayed post waits about five seconds in total
     * for the connection before giving up.
     */
    private static final int NUM_ATTEMPTS_TO_REACH_SERVICE = 5;

    final static String TAG = BackgroundServiceBinding.class.getSimpleName();

    private static final long SERVICE_CONNECT_TIMEOUT_MS = 1000;

    private final Context context;
    private final Class<? extends Service> serviceClass;
    /**
     * Package-private; null until onServiceConnected runs and again after onServiceDisconnected.
     */
    Messenger service = null;
    private boolean bound = false;

    BackgroundServiceBinding(Context context, Class<? extends Service> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    /**
     * When bindService returns false, a start intent for BackgroundMailService is sent and the
     * bind is retried; the loop ends only when a bind succeeds. A call while a Messenger is
     * already held does nothing.
     */
    public void doBindService() {
        if (service == null) {
            while(true) {
                boolean succeeded = context.bindService(new Intent(context, serviceClass), serviceConnection, Context.BIND_AUTO_CREATE);
                if (!succeeded) {
                    Log.w(TAG, "Failed to reach background service. Sending start service intent");
                    context.startService(new Intent(context, BackgroundMailService.class));
                } else {
                    bound = true;
                    break;
                }
            }
        }
    }

    /**
     * May return before the message is sent: without a Messenger the send happens later on a new
     * thread, and a RemoteException from that send is logged there instead of thrown to the
     * caller.
     */
    public void postMessage(final Message message) throws RemoteException {
        if (service == null) {
            // delay the messaging till reference is initialized
            Log.d(TAG, "Service reference is not obtained yet. Delaying message till reference is initialized");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized ( BackgroundServiceBinding.this ){
                        int numAttempts = NUM_ATTEMPTS_TO_REACH_SERVICE;
                        // numAttempts drops only when a wait ends with no Messenger; once one
                        // appears the message is sent and the loop exits, even if send threw.
                        do {
                            try {
                                // wait releases the monitor, letting onServiceConnected store the
                                // Messenger and call notifyAll.
                                if (service == null) BackgroundServiceBinding.this.wait(SERVICE_CONNECT_TIMEOUT_MS);
                                if(service == null) {
                                    Log.w(TAG, MessageFormat.format("Failed to reach background service. Will try more {0} time(s)", numAttempts));
                                    numAttempts--;
                                } else {
                                    service.send(message);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Dealyed post of message to service failed", e);
                            }
                        } while (service == null && (numAttempts > 0) );
                        // On giving up, RSP_ERR_UNEXPECTED goes to replyTo, if the message
                        // has one and it is still alive.
                        if (service == null) {
                            Log.e(TAG, "Failed to reach the service. Message to service will not be sent!");
                            try {
                                if (message.replyTo != null) {
                                    message.replyTo.send(Message.obtain(null, BackgroundMailServiceContract.RSP_ERR_UNEXPECTED));
                                }
                            } catch (RemoteException e) {
                                Log.e(TAG, "Failed to tell the sender that the service is unreachable", e);
                            }
                        }
                    }
                }
            }, "BackgroundServiceBinding-Delayed-Post").start();
        } else {
            service.send(message);
        }
    }

    /**
     * Unbinds what doBindService bound, whether or not the connection has supplied a Messenger.
     */
    public void doUnbindService() {
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Holding the lock while storing the Messenger and calling notifyAll wakes every
            // delayed-post thread at once, each then sending its own message.
            synchronized (BackgroundServiceBinding.this) {
                BackgroundServiceBinding.this.service = new Messenger(service);
                BackgroundServiceBinding.this.notifyAll();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            BackgroundServiceBinding.this.service = null;

        }
    };
}
