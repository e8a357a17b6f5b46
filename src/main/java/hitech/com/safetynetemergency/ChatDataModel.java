/*
 * Holds one chat message for the chat list. Time and text are fixed at construction, while status
 * is public and mutable so the delivery state can change in place, as the tests see it move from
 * NowSending to Sent or FailedToSend.
 */
package hitech.com.safetynetemergency;

import java.util.Date;

/**
 * One chat message: its time, text and delivery state.
 */
public class ChatDataModel {
    private final Date timeStamp;
    private final String message;
    public MessageStatus status;

    public ChatDataModel(Date timeStamp, String message, MessageStatus status) {
        this.timeStamp = timeStamp;
        this.message = message;
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
