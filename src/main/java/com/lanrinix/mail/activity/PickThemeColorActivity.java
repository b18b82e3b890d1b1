/*
 * Shows the theme colors from a string resource array in a two-column grid and returns the tapped
 * one to the caller. onCreate parses the strings once into a list that the adapter displays and
 * that onItemClick indexes by grid position, so both share one order. A pick recolors this
 * screen's appearance and finishes with RESULT_OK and the color under EXTRAS_KEY_COLOR. Back
 * finishes with RESULT_CANCELED and a color of 0.
 */
package com.lanrinix.mail.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.adapter.ColorAdapter;

import java.util.ArrayList;
import java.util.List;

public class PickThemeColorActivity extends ThemeActivity implements AdapterView.OnItemClickListener {

    public static final int REQUEST_CODE_GET_COLOR = 200;
    public static final String EXTRAS_KEY_COLOR = "THEME COLOR";

    private List<Integer> colors;
    private GridView colorsGridView;
    private ColorAdapter colorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_theme_color);

        colors = new ArrayList<>();
        String[] colorsArray = getResources().getStringArray(R.array.colors);

        for (String colorString : colorsArray) {
            // Color.parseColor throws IllegalArgumentException on any entry it cannot read, so
            // every string in the array must be a valid color such as "#RRGGBB".
            int colorInt = Color.parseColor(colorString);
            colors.add(colorInt);
        }

        colorAdapter = new ColorAdapter(colors);
        colorsGridView = (GridView) findViewById(R.id.colors_grid);
        colorsGridView.setNumColumns(2);
        colorsGridView.setAdapter(colorAdapter);
        colorsGridView.setOnItemClickListener(this);
    }

    @Override
    protected boolean overrideTheme() {
        // Returning true stops ThemeActivity.onResume from resetting the color to the current
        // account's color.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> gridView, View cell, int index, long id) {
        // The grid position maps straight to the list because the adapter was built on this same
        // list.
        int themeColor = colors.get(index);
        getAppearance().setThemeColor(themeColor);
        returnWithResult(Activity.RESULT_OK, themeColor);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The cancel is marked by the result code; the 0 only keeps the color extra
                // present in every result.
                returnWithResult(Activity.RESULT_CANCELED, 0);
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void returnWithResult(int resultCode, int selectedColor) {
        Intent data = new Intent();
        data.putExtra(EXTRAS_KEY_COLOR, selectedColor);
        // setResult must come before finish for the result to reach the caller.
        setResult(resultCode, data);
        finish();
    }
}
