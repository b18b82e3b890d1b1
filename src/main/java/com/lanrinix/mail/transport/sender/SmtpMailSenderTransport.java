/*
 * Sends outgoing mail over SMTP using the base class lifecycle: options are wrapped into
 * SendMailOptions at construction, and each open builds a new session from host, port, timeout,
 * auth and encryption settings and connects its default transport. sendMessage must follow a
 * successful open, since it converts the message with mailSession and sends through getService(),
 * both null before open and after close. Errors are reported to the callback and rethrown as mail
 * exceptions.
 */
package com.lanrinix.mail.transport.sender;

import android.util.Log;

import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.MailClientFilesManager;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.MailMessagingException;
import com.lanrinix.mail.service.exception.SendMailException;
import com.lanrinix.mail.service.sender.SendMailOptions;
import com.lanrinix.mail.transport.Encryption;
import com.lanrinix.mail.transport.receiver.MailProcessingCallback;

import java.text.MessageFormat;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public class SmtpMailSenderTransport extends AbstractMessagingTransport<Transport> implements SenderTransport {

	private static final String TAG = SmtpMailSenderTransport.class.getSimpleName();

	protected SendMailOptions  sendMailOptions;

	public SmtpMailSenderTransport(Options options, MailClientFilesManager filesManager) {
		super("SMTP", options, filesManager);
	}

	@Override
	protected void initOptions(Options options) {
		sendMailOptions = new SendMailOptions(options);
	}

	@Override
	protected Transport getServiceFromSession(Session session) throws NoSuchProviderException {
		// Reads the mailSession field rather than the argument; openService assigns the field just
		// before calling this, so both are the same session. The protocol comes from
		// mail.transport.protocol, smtp or smtps.
		return mailSession.getTransport();
	}

	@Override
	protected AuthenticationException createAuthenticationError(AuthenticationFailedException e) {
		// The server is described as host:port; port is a String, so a port such as 2525 gets no
		// digit grouping.
		return new AuthenticationException(
				sendMailOptions.getLogin(),
				MessageFormat.format("{0}:{1}", sendMailOptions.getHost(), sendMailOptions.getPort()), e);
	}

	@Override
	public String sendMessage(final OutgoingMailMessage mailMessage, MailProcessingCallback callback)
			throws SendMailException, MailMessagingException {
		try {
			Log.i(TAG, "Sending message...");

			MimeMessage javaMailMessage = MailMessageConvertingUtil
					.createMailMessage(mailMessage, mailSession, filesManager);
			sendMessage(javaMailMessage);

			Log.i(TAG, "Message has been successfully sent.");
			return javaMailMessage.getMessageID();
		} catch (MailMessagingException ex) {
			callback.messageProcessError(ex, mailMessage.getId());
			throw ex;
		} catch (MessagingException ex) {
			callback.messageProcessError(ex, mailMessage.getId());
			throw new MailMessagingException(ex);
		} finally {
			// Runs on every outcome, so the callback always hears that processing finished.
			callback.messagesProcessingFinished();
		}
	}

	protected void sendMessage(Message mailMessage) throws SendMailException, MailMessagingException {
		try {
			getService().sendMessage(mailMessage, mailMessage.getAllRecipients());
		} catch (SendFailedException ex) {
			throw new SendMailException(ex);
		} catch (MessagingException e) {
			throw new MailMessagingException(e);
		}
	}

	@Override
	protected Session createSession(long timeoutMs) {
		Properties props = prepareProperties(timeoutMs);
		Session mailSession;
		// getInstance builds a new unshared session on every call; when auth is needed,
		// credentials are read from the options each time the session asks for them.
		if (sendMailOptions.isNeedAuth()) {
			mailSession = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					String senderLogin = sendMailOptions.getLogin();
					String senderPassword = sendMailOptions.getPassword();
					return new PasswordAuthentication(senderLogin, senderPassword);
				}
			});
		} else {
			mailSession = Session.getInstance(props);
		}
		mailSession.setDebug(false);
		return mailSession;
	}

	private Properties prepareProperties(long timeoutMs) {
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		String host = sendMailOptions.getHost();
		String port = sendMailOptions.getPort();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		// The same millisecond value, for example 3000 during ping, is used for connect, read and
		// pool timeouts.
		String timeoutStr = Long.toString(timeoutMs);
		props.put("mail.smtp.timeout", timeoutStr);
		props.put("mail.smtp.connectiontimeout", timeoutStr);
		props.put("mail.smtp.connectionpooltimeout", timeoutStr);

		Encryption encryptionType = sendMailOptions.getEncryption();
		String needAuthStr = String.valueOf(sendMailOptions.isNeedAuth());

		props.put("mail.smtp.auth", needAuthStr);

		Log.d(TAG, MessageFormat.format("Using SMTP server \"{0}:{1}\" with encryption : \"{2}\", Auth Required? {3}", host, port, encryptionType.name(), needAuthStr));
		switch (encryptionType) {
		case SSL:
			// SSL switches the protocol to smtps, whose transport reads settings under the
			// mail.smtps prefix, so host, port, timeouts and server identity checking are repeated
			// there; smtps auth is set to true whatever isNeedAuth returns.
			props.put("mail.transport.protocol", "smtps");
			props.put("mail.smtps.host", sendMailOptions.getHost());
			props.put("mail.smtps.port", port);
			props.put("mail.smtps.auth", "true");

			props.put("mail.smtp.socketFactory.port", sendMailOptions.getPort());
			props.put("mail.smtp.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");

			props.put("mail.smtps.timeout", timeoutStr);
			props.put("mail.smtps.connectiontimeout", timeoutStr);
			props.put("mail.smtps.connectionpooltimeout", timeoutStr);

			props.put("mail.smtps.ssl.checkserveridentity", "true");
			break;
		case TLS:
			// TLS keeps plain smtp and upgrades the connection with STARTTLS, checking the
			// server's identity.
			props.put("mail.smtp.starttls.enable", "true");

			props.put("mail.smtp.ssl.checkserveridentity", "true");
			break;
		// Any other encryption value leaves an unencrypted smtp connection.
		default:
			break;
		}
		return props;
	}
}
