package com.lanrinix.mail.activity.controller;

import com.lanrinix.mail.view.MessageCell;

/**
 * Interface definition for a controller for manipulating the collection of visible message cells.
 * 
 *
 */
public interface VisibleMessageCellsController {

	/**
	 * Add a new visible cell to the queue.
	 * @param messageCell the message cell to add to the queue
	 */
	void addVisibleCellToQueue(MessageCell messageCell);
}
