package com.lanviza;

import java.io.Serializable;

/**
 * How feedback is given: LanviZa.setFeedbackOptions(new FeedbackOptions().setEmail(...)...).
 * The callback is not sent along with the options when the feedback form opens.
 */
public class FeedbackOptions implements Serializable {
    private String browserUrl;
    private String email;
    private boolean emailFieldVisible = true;
    private boolean emailMandatory = false;
    private transient Callback callback;

    /**
     * With a browser URL, feedback opens that page with the session's parameters instead of the
     * form.
     */
    public FeedbackOptions setBrowserUrl(String browserUrl) {
        this.browserUrl = browserUrl;
        return this;
    }

    /**
     * Prefills the form's email field.
     */
    public FeedbackOptions setEmail(String email) {
        this.email = email;
        return this;
    }

    public FeedbackOptions setEmailFieldVisible(boolean emailFieldVisible) {
        this.emailFieldVisible = emailFieldVisible;
        return this;
    }

    public FeedbackOptions setEmailMandatory(boolean emailMandatory) {
        this.emailMandatory = emailMandatory;
        return this;
    }

    public FeedbackOptions setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailFieldVisible() {
        return emailFieldVisible;
    }

    public boolean isEmailMandatory() {
        return emailMandatory;
    }

    public Callback getCallback() {
        return callback;
    }

    public interface Callback {
        void onFeedbackCancelled();

        void onFeedbackSent(FeedbackContent feedbackContent);

        void onFeedbackFailed(int feedbackStatus, FeedbackContent feedbackContent);
    }
}
