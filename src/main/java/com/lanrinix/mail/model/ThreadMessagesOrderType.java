/*
 * Two orderings for messages in a thread: newest first or eldest first.
 */
package com.lanrinix.mail.model;

public enum ThreadMessagesOrderType {
  NEWEST_ON_TOP,
  ELDEST_ON_TOP
}
