package com.lanrinix.mail.transport.receiver;

/**
 * cancel only marks the state. Work stops only where callers check isCancelled.
 */
interface Cancelable {
	
	/**
	 * Marks as cancelled current operation
	 */
	void cancel();
	
	/**
	 * @return state of the operation
	 */
	boolean isCancelled();
}
