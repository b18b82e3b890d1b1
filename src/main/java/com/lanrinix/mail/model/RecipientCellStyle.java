/*
 * Mutable holder for a recipient cell's title and subtitle text.
 */
package com.lanrinix.mail.model;

public class RecipientCellStyle {
  public String title;
  public String subtitle;
}
