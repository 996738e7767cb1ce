// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ChromiumExtractorException): for the project's ChromiumExtractor.java.
package com.teamdev.jxbrowser.chromium.internal;

public class ChromiumExtractorException extends RuntimeException {
    public ChromiumExtractorException(String message, Throwable cause) {
        super(message, cause);
    }
}
