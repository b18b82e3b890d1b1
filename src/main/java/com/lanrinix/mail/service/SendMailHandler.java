/*
 * Adds nothing to MailProcessingHandler: sending reports only completion and errors.
 */
package com.lanrinix.mail.service;

public interface SendMailHandler extends MailProcessingHandler {
}
