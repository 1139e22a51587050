/*
 * Stands in for the app's small HTML mail sender (not served; the decompiled tree also calls it
 * com.mail.sender.AppSettings and SenderThread). It sends through JavaMail over SMTP with
 * STARTTLS and login; the system properties mail.smtp.host and mail.smtp.port, when set, replace
 * the Gmail defaults smtp.gmail.com:587.
 */
package com.mailer.client;

import android.content.Context;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Mail {
    private String username, password, to, subject, body;
    private boolean debug;

    public Mail(Context context) {
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String html) {
        body = html;
    }

    /** Sends the message; false when it could not be sent. */
    public boolean send() {
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        Session session = Session.getInstance(props);
        session.setDebug(debug);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(username));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject, "UTF-8");
            message.setContent(body, "text/html; charset=UTF-8");
            Transport.send(message, username, password);
            return true;
        } catch (MessagingException e) {
            return false;
        }
    }
}
