/*
 * Holds shared AWT colors for the dark and light themes plus accent and warning colors, each
 * parsed once by Color.decode from a hex string when the class loads.
 */
package com.evrevia.desktop.utils;

import java.awt.Color;

public class ColorsList {
    /**
     * These fields are not final, so any caller can reassign one and every later reader sees the
     * new value.
     */
    public static Color darkThemeBg = Color.decode("#333333");
    public static Color darkThemeDarkerBg =  Color.decode("#222222");

    public static Color lightThemeBg =  Color.decode("#ffffff");
    public static Color lightThemeLightGray =  Color.decode("#ededed");
    public static Color lightThemeDarkGray =  Color.decode("#666666");
    public static Color darkThemeGray =  Color.decode("#999999");


    public static Color green = Color.decode("#19b99b");
    public static Color blue = Color.decode("#357bdf");
    public static Color red =  Color.decode("#cc0a16");
    public static Color cyan =  Color.decode("#1fbff0");
    public static Color warningText =  Color.decode("#ff6600");
}
