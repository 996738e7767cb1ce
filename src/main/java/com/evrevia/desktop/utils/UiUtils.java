/*
 * Resolves UI asset files to URLs, looking first in a "ui" folder under the working directory and
 * otherwise on the classpath. Also supplies a "#RRGGBB" color parser, named accent colors and
 * etched-border helpers for Swing components.
 */
package com.evrevia.desktop.utils;

import java.awt.Color;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class UiUtils {
    /**
     * Starts true and is set false the first time no local "ui" folder is found; from then on
     * every lookup goes straight to the classpath without checking the disk.
     */
    private static boolean hasLocalUI = true;

    public static URL getUIResource(Object objectClass, String fileName) {
        File appInstallDir = new File(System.getProperty("user.dir"));
        if (hasLocalUI && (new File(appInstallDir.getAbsolutePath(), "ui")).exists()) {
            // fileName is resolved against the working directory, so callers pass paths that
            // already begin with "ui/", such as "ui/static/images/logo.png".
            File file = new File(appInstallDir.getAbsolutePath() + "/" + fileName);

            // A missing file or a directory gives null instead of a URL, so every caller must
            // check for null.
            if (!Files.exists(file.toPath()) || !Files.isRegularFile(file.toPath()))
                return null;

            try {
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            hasLocalUI = false;

            try {
                // Uses the class loader of the passed object's class; a resource it cannot find
                // also comes back as null.
                return objectClass.getClass().getClassLoader().getResource(fileName);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
    }

    public static class UIColor {
        public static final Color YELLOW = color("#F8BF00");
        public static final Color TEAL = color("#00BC9B");
        public static final Color PURPLE = color("#A680D0");
        public static final Color RED = color("#CE0003");
        public static final Color GRAY = color("#AAAAAA");
        public static final Color GRAY_LIGHT = color("#EEEEEE");
        public static final Color ORANGE = color("#F89200");
    }

    /**
     * Expects exactly "#RRGGBB": "#F8BF00" gives red 0xF8=248, green 0xBF=191 and blue 0x00=0,
     * while a shorter string throws StringIndexOutOfBoundsException.
     */
    static Color color(String colorStr) {
        return new Color(
                Integer.valueOf(colorStr.substring(1, 3), 16),
                Integer.valueOf(colorStr.substring(3, 5), 16),
                Integer.valueOf(colorStr.substring(5, 7), 16));
    }

    public static Border getBorder() {
        return BorderFactory.createEtchedBorder();
    }

    public static void setPaddedBorder(JComponent component) {
        // Puts 4 pixels of empty space inside the etched line on every side, so content does not
        // touch the border.
        component.setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
    }
}
