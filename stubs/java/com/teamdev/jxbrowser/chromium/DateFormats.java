// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.DateFormats): the date format of the project's BuildInfo.java.
package com.teamdev.jxbrowser.chromium;

import java.text.SimpleDateFormat;

final class DateFormats {
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private DateFormats() {
    }
}
