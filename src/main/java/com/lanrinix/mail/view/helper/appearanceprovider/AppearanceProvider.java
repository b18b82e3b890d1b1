/*
 * Exposes an AppearanceObservable from which callers read and watch the theme color.
 */
package com.lanrinix.mail.view.helper.appearanceprovider;

public interface AppearanceProvider {

    AppearanceObservable getAppearance();
}
