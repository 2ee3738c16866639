// Stand-in for a text message of the phone's SMS transport.
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

class SmsMessage implements TextMessage {
    private String address;
    private String text;
    private Date timestamp = new Date();

    SmsMessage(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
