package com.cynovel.videapp.tool.textdrawable.util;

/**
 * Generator of avatar colors. Only the shared DEFAULT instance is used; AvatarGenerator picks
 * its colors from its own list.
 */
public class ColorGenerator {

    public static ColorGenerator DEFAULT = new ColorGenerator();

    private ColorGenerator() {
    }
}
