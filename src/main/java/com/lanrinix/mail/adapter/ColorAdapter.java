/*
 * Feeds a list of color ints to a grid: each cell shows the color at its position, and a cell
 * passed back by the grid is reused instead of created.
 */
package com.lanrinix.mail.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrinix.mail.view.ColorCell;

import java.util.List;

/**
 * Adapter for the theme color grid; the position is the index in the colors list.
 */
public class ColorAdapter extends BaseAdapter {

	private final List<Integer> colors;

	public ColorAdapter(List<Integer> colors) {
		super();
		this.colors = colors;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view is cast to ColorCell, so the grid must only hand back views this adapter
		// created.
		ColorCell cell = (ColorCell) view;
		if (cell == null) {
			cell = new ColorCell(parent.getContext());
		}
		cell.setColor(getItem(position));
		return cell;
	}

	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Integer getItem(int position) {
		return colors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids change when the list is reordered.
		return position;
	}

}
