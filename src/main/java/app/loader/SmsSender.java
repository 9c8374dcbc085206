/*
 * Sends one text message through the wireless messaging API to the number in phone, and is meant
 * to run on its own thread. Callers set phone, text and optionally listener before starting it,
 * then read sent afterwards. A failure to open or send clears supported, which isSupported reports
 * together with whether the API class exists.
 */
package app.loader;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
        implements Runnable {
    boolean sent;
    String phone;
    String text;
    SmsStats listener;
    private boolean supported;

    SmsSender() {
        sent = false;

        supported = true;

        this.phone = null;
    }

    public final void run() {
        String smsaddr = "sms://" + this.phone;
        this.sent = false;
        try {
            // Probing for the API class lets devices without it return early, leaving sent false
            // and supported unchanged.
            Class.forName("javax.wireless.messaging.MessageConnection");
        } catch (ClassNotFoundException e) {
            return;
        }
        MessageConnection messagecon;
        try {
            messagecon = (MessageConnection) Connector.open(smsaddr);
        } catch (Exception e) {
            this.sent = false;
            this.supported = false;
            return;
        }
        TextMessage textmessage;
        (textmessage = (TextMessage) messagecon.newMessage("text")).setAddress(smsaddr);
        textmessage.setPayloadText(this.text);
        try {
            messagecon.send(textmessage);
        } catch (Exception e) {
            try {
                messagecon.close();
            } catch (IOException iOException) {
            }
            this.sent = false;
            this.supported = false;
            return;
        }
        try {
            messagecon.close();
        } catch (IOException iOException) {
        }
        // The listener's count grows only after a send that did not throw.
        if (this.listener != null) this.listener.sentCount++;
        this.sent = true;
    }

    /**
     * Returns false when the messaging class is absent or an earlier open or send in run() failed.
     */
    public final boolean isSupported() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
        } catch (Exception e) {
            return false;
        }
        if (this.supported) return true;
        return false;
    }
}
