/*
 * Holds the current theme color and a list of observers. setThemeColor stores the new color and
 * then notifies every registered observer synchronously, in registration order, so observers read
 * the updated value through getThemeColor.
 */
package com.lanrinix.mail.view.helper.appearanceprovider;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class AppearanceObservable implements Observable {

    private final List<AppearanceObserver> observers;

    private int themeColor;

    public AppearanceObservable() {
        observers = new ArrayList<AppearanceObserver>();
        themeColor = Color.argb(255, 0, 255, 221);
    }

    @Override
    public void addObserver(AppearanceObserver observer) {
        // Duplicates are not checked, so an observer added twice is told twice per change.
        observers.add(observer);
    }

    @Override
    public void removeObserver(AppearanceObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void notifyObservers() {
        for (AppearanceObserver observer: observers) {
            observer.updateAppearance();
        }
    }

    public int getThemeColor(){
        return themeColor;
    }

    public void setThemeColor(int color) {
        themeColor = color;
        notifyObservers();
    }
}
