/*
 * Picks a light or dark palette for an activity and applies it. A mode of "dark" or "light" forces
 * the choice, and any other value follows the system night setting. It sets the matching Material
 * theme, colors both system bars with the background, and returns the palette so views can share
 * its colors.
 */
package io.github.dorvero.cage.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

final class MobileTheme {
    final boolean dark;
    final int bg;
    final int panel;
    final int ink;
    final int muted;
    final int line;
    final int soft;
    final int action;
    final int onAction;

    private MobileTheme(boolean night) {
        dark = night;
        bg = night ? 0xFF191A18 : 0xFFFAF9F6;
        panel = night ? 0xFF252623 : 0xFFFFFFFF;
        ink = night ? 0xFFF6F5EF : 0xFF292A27;
        muted = night ? 0xFFB5B6AF : 0xFF62645E;
        line = night ? 0xFF44463F : 0xFFDEDED6;
        soft = night ? 0xFF32342F : 0xFFEEEEE8;
        // Action controls invert the page, using ink as fill and background as text.
        action = ink;
        onAction = bg;
    }

    static MobileTheme apply(Activity activity, String mode) {
        int night = activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        boolean dark = "dark".equals(mode)
                || (!"light".equals(mode)
                && night == Configuration.UI_MODE_NIGHT_YES);
        // setTheme affects only views created afterwards, so this runs before content is built.
        activity.setTheme(dark
                ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
        MobileTheme theme = new MobileTheme(dark);
        activity.getWindow().setStatusBarColor(theme.bg);
        activity.getWindow().setNavigationBarColor(theme.bg);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                !dark ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        return theme;
    }
}
