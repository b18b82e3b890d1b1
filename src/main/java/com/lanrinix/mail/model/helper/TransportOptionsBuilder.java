/*
 * Fills an Options instance with connection settings for an account's servers through chained
 * setters. The receiving-server setters write IMAP_* keys, the sending-server setters write SMTP_*
 * keys, and every value, ports included, is stored as a string. create() returns the same Options
 * instance the setters wrote to, so further setter calls after create still change it.
 */
package com.lanrinix.mail.model.helper;

import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.Options;

public class TransportOptionsBuilder {

  private final Options options;

  public TransportOptionsBuilder() {
    this.options = new Options();
  }

  public TransportOptionsBuilder setReceivingServerEncryption(String encryption) {
    options.put(MailAccountAttributes.IMAP_ENCRYPTION, encryption);
    return this;
  }

  public TransportOptionsBuilder setReceivingServerAddress(String address) {
    options.put(MailAccountAttributes.IMAP_HOST, address);
    return this;
  }
  public TransportOptionsBuilder setReceivingServerPort(String port){
    options.put(MailAccountAttributes.IMAP_PORT, port);
    return this;
  }

  public TransportOptionsBuilder setReceivingServerLogin(String login){
    options.put(MailAccountAttributes.IMAP_LOGIN, login);
    return this;
  }

  public TransportOptionsBuilder setReceivingServerPassword(String password){
    options.put(MailAccountAttributes.IMAP_PASSWORD, password);
    return this;
  }

  public TransportOptionsBuilder setSendingServerEncryption(String encryption){
    options.put(MailAccountAttributes.SMTP_ENCRYPTION, encryption);
    return this;
  }

  public TransportOptionsBuilder setSendingServerAddress(String address){
    options.put(MailAccountAttributes.SMTP_HOST, address);
    return this;
  }

  public TransportOptionsBuilder setSendingServerPort(String port){
    options.put(MailAccountAttributes.SMTP_PORT, port);
    return this;
  }

  public TransportOptionsBuilder setSendingServerLogin(String login){
    options.put(MailAccountAttributes.SMTP_SENDER_LOGIN, login);
    return this;
  }

  public TransportOptionsBuilder setSendingServerPassword(String password){
    options.put(MailAccountAttributes.SMTP_SENDER_PASSWD, password);
    return this;
  }

  public Options create(){
    return this.options;
  }

}
