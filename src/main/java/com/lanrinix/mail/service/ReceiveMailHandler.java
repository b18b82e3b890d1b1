/*
 * Combines the drop, update, create and content-load callbacks into one handler for receiving
 * mail.
 */
package com.lanrinix.mail.service;

public interface ReceiveMailHandler extends
    DropMailMessageHandler,
    UpdateMailMessageHandler,
    CreateMailMessageHandler,
    LoadMailMessageContentHandler {
}
