/*
 * Callback that AppearanceObservable invokes after its theme color changes.
 */
package com.lanrinix.mail.view.helper.appearanceprovider;

public interface AppearanceObserver {
    void updateAppearance();
}
