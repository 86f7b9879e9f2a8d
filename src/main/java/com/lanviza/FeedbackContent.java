package com.lanviza;

/**
 * One feedback as the user sent it; timestamp is in seconds since the session started.
 */
public class FeedbackContent {
    private final String text;
    private final String email;
    private final float timestamp;

    public FeedbackContent(String text, String email, float timestamp) {
        this.text = text;
        this.email = email;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public String getEmail() {
        return email;
    }

    public float getTimestamp() {
        return timestamp;
    }
}
