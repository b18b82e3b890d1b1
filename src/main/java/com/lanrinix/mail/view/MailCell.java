package com.lanrinix.mail.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.lanrinix.mail.view.helper.cellfiller.MailCellFiller;

/**
 * Abstract cell for a generic type T
 * 
 * Subclass must set a mail cell filler before calling perform fill.
 * 
 * @param <T> Type of object for filler.
 */
public abstract class MailCell<T> extends LinearLayout{

	/**
	 * This must be set before performFill. With no filler, performFill throws a
	 * NullPointerException.
	 */
	private MailCellFiller<T> cellFiller;
	
	/**
	 * Cache of child views keyed by id. Entries are never cleared, so a view replaced after its
	 * first lookup is still returned.
	 */
	private final SparseArray<View> views = new SparseArray<View>();
	
	public MailCell(final Context context) {
		super(context);
	}
	
	public MailCellFiller<T> getCellFiller() {
		return this.cellFiller;
	}
	
	/**
	 * Sets the cell filler for this cell
	 * @param cellFiller the filler
	 */
	public void setCellFiller(final MailCellFiller<T> cellFiller) {
		this.cellFiller = cellFiller;
	}

	/**
	 * Fills the cell with an object of type <T>
	 * 
	 * @param data Object for filling the cell.
	 */
	public void performFill(final T data) {
		this.cellFiller.fill(this, data);
	}

	/**
	 * Find an view by an id.
	 * @param id View id to find.
	 * @return View with id.
	 */
    public View findViewWithId(Integer id) {
    	// A null result is stored too, so an id that is not found is searched again on every call.
    	View v = this.views.get(id);
    	if (v == null) {
    		v = findViewById(id);
    		this.views.put(id, v);
    	}
    	return v;
    }	
	    
}
