/*
 * Holds a library name, an integer major version and a build date, with value equality over all
 * three fields. The two constructors handle bad input differently. One takes a ready Date and
 * reduces the version string to its leading number, falling back to -1. The other parses both
 * values from strings and uses the current time when the date does not parse.
 */
package com.teamdev.jxbrowser.chromium;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Build info holds name and a build date of the library.
 */
final class BuildInfo {
    private Date buildDate;
    private String name;
    private int version;

    BuildInfo(String name, String version, Date buildDate) {
        this.name = name;
        this.buildDate = buildDate;
        // Only the text before the first dot is kept, so "3.2.1" gives 3. A dot at index 0, as in
        // ".5", falls through to the whole-string parse below, which throws and leaves the version
        // at -1.
        int dotIndex = version.indexOf('.');
        if (dotIndex > 0) {
            this.version = Integer.parseInt(version.substring(0, dotIndex));
            return;
        }

        try {
            this.version = Integer.parseInt(version);
        } catch (Exception e) {
            this.version = -1;
        }
    }

    BuildInfo(String name, String version, String buildDate) {
        this.name = name;
        // Here the whole string must be a plain integer such as "3". Only the date parse is
        // guarded, so a NumberFormatException from this line propagates to the caller.
        this.version = Integer.parseInt(version);
        try {
            this.buildDate = DateFormats.DATE_FORMAT.parse(buildDate);
        } catch (Exception e) {
            // fall back to the current date when the build date can't be parsed
            this.buildDate = new Date();
        }
    }

    final Date getBuildDate() {
        return buildDate;
    }

    final void setBuildDate(Date buildDate) {
        this.buildDate = buildDate;
    }

    final String getName() {
        return name;
    }

    final int getVersion() {
        return version;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BuildInfo)) {
            return false;
        }

        BuildInfo buildInfo = (BuildInfo) o;

        if (version != buildInfo.version) {
            return false;
        }
        if (buildDate != null ? !buildDate.equals(buildInfo.buildDate) : buildInfo.buildDate != null) {
            return false;
        }
        if (name != null ? !name.equals(buildInfo.name) : buildInfo.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int result;
        // Hashes the same three fields that equals compares, so equal instances get equal hash
        // codes.
        result = (buildDate != null ? buildDate.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + version;
        return result;
    }

    /**
     * Formats with the same shared DateFormats.DATE_FORMAT that the String constructor parses
     * with, so the text has the form that constructor expects.
     */
    protected final String formatBuildDate() {
        SimpleDateFormat dateFormat = DateFormats.DATE_FORMAT;
        return dateFormat.format(buildDate);
    }
}
