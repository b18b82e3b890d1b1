/*
 * Owns a single BackgroundServiceBinding to BackgroundMailService and exposes starting, binding
 * and unbinding it. ServiceProvider calls startServices before bindToServices, so the service is
 * both started and bound.
 */
package com.lanrinix.mail.service.background;

import android.content.Context;
import android.content.Intent;

import com.lanrinix.mail.service.background.service.BackgroundMailService;

public class BackgroundServicesManager {

    private final Context context;

    /**
     * Created once in the constructor and returned by getMailReceiverBinding, so callers post
     * messages through the same binding this class binds and unbinds.
     */
    private BackgroundServiceBinding receiverBinding;

    public BackgroundServicesManager(Context context) {
        this.context = context;
        receiverBinding = new BackgroundServiceBinding(this.context, BackgroundMailService.class);
    }

    public void bindToServices() {
        receiverBinding.doBindService();
    }

    /**
     * Starts background services.
     */
    public void startServices() {
        context.startService(new Intent(context, BackgroundMailService.class));
    }

    public void unbindServices() {
        receiverBinding.doUnbindService();
    }

    public BackgroundServiceBinding getMailReceiverBinding() {
        return receiverBinding;
    }
}
