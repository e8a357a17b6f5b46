/*
 * Four states of a message: sending, sent, received or failed to send.
 */
package hitech.com.safetynetemergency;

public enum MessageStatus {
    Sent,
    Received,
    NowSending,
    FailedToSend
}
