package com.lanrinix.mail.service;

import android.os.RemoteException;

/**
 * Interface used for task manipulation.
 * Purpose: support task cancellation 
 */
public interface RemoteTaskController {

    /**
     * Core function called to cancel task.
     */
    void cancelTask() throws RemoteException;
}
