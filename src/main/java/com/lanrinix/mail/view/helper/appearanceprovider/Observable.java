/*
 * Register, unregister and notify AppearanceObserver callbacks; AppearanceObservable implements
 * it.
 */
package com.lanrinix.mail.view.helper.appearanceprovider;

public interface Observable {
    void addObserver(AppearanceObserver observer);
    void removeObserver(AppearanceObserver observer);
    void notifyObservers();
}
