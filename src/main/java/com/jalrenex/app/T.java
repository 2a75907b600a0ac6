/*
 * Chooses between Chinese and alternative strings from the default locale and formats strings with
 * that locale.
 */
package com.jalrenex.app;

import java.util.Locale;

public final class T {
    private T() {}

    public static boolean zh() {
        String language = Locale.getDefault().getLanguage();
        // A null language counts as Chinese.
        return language == null || language.equals("zh");
    }

    public static String t(String chinese, String other) {
        return zh() ? chinese : other;
    }

    public static String f(String fmt, Object... args) {
        return String.format(Locale.getDefault(), fmt, args);
    }
}
