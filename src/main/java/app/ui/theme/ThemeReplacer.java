/*
 * Replaces every [Theme] token in a template with dark or light, depending on whether the app's
 * current configuration is in night mode.
 */
package app.ui.theme;

import android.content.res.Configuration;
import android.os.Build;

import de.bralevel.dashface.DashfaceApplication;

import java.util.regex.Pattern;

public class ThemeReplacer {
    public static final Pattern themePattern = Pattern.compile("\\[Theme\\]");

    public static String replaceTheme(String templateContent) {

        // Null and empty input are returned unchanged.
        if (templateContent == null || templateContent.equals("")) {
            return templateContent;
        }

        if (ThemeReplacer.themePattern.matcher(templateContent).find()) {
            boolean darkModeOn = false;

            // Below Android 10 the night flag is not read, so templates always get light.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                darkModeOn = (DashfaceApplication.instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            }

            templateContent = templateContent.replaceAll("\\[Theme\\]", darkModeOn ? "dark" : "light");
        }
        return templateContent;
    }
}
