/*
 * Fixes the text of each proxy error page as an enum constant holding a heading and a message,
 * while all constants share one warning image built once when the class loads.
 */
package com.zoho.log360.casb.crps.http.exceptions;

/**
 * The error pages the proxy answers with: the image, heading and message that {@link ErrorHtml}
 * renders.
 */
public enum ErrorPageDetails {

    /**
     * Each constant passes its heading first and then its message to the constructor.
     */
    ACCESS_RESTRICTED("Access Restricted",
            "Your organization's policy does not allow access to this application from here."),
    CONNECT_ERROR("Unable to Connect",
            "The Reverse Proxy Server could not reach the application."),
    SESSION_EXPIRED("Session Expired",
            "Your session has expired. Sign in to the application again."),
    UNKNOWN_ERROR("Something Went Wrong",
            "The request could not be completed."),
    UNSUPPORTED_APPLICATION("Unsupported Application",
            "This application is not supported by the Reverse Proxy Server.");

    /** A warning sign as a complete img src value. */
    private static final String IMAGE = "data:image/svg+xml;base64," + java.util.Base64.getEncoder().encodeToString((
            "<svg xmlns='http://www.w3.org/2000/svg' width='120' height='120' viewBox='0 0 24 24'>"
                    + "<path fill='#f0ad4e' d='M12 2 1 21h22L12 2zm1 16h-2v-2h2v2zm0-4h-2V9h2v5z'/></svg>")
            .getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /**
     * Set once per constant and never changed.
     */
    private final String heading;
    private final String message;

    ErrorPageDetails(String heading, String message) {
        this.heading = heading;
        this.message = message;
    }

    /**
     * The image does not vary by constant; every page gets the same shared string.
     */
    public String base64Image() {
        return IMAGE;
    }

    public String heading() {
        return heading;
    }

    public String message() {
        return message;
    }
}
