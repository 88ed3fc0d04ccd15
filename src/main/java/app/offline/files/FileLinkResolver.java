package app.offline.files;

import com.google.common.io.Files;

import de.bralevel.dashface.DashfaceApplication;

import app.util.ArrayFormatter;
import app.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression handler for substituting static file references with
 * the contents or the paths of the stored offline files.
 */
public class FileLinkResolver {
    public static final Pattern filePattern = Pattern.compile("\\[\\[File:(.*?)\\]\\]");
    public static final Pattern fileLinkPattern = Pattern.compile("\\[\\[Filelink:(.*?)\\]\\]");

    /**
     * Replaces each [[File:...]] tag with the lines of the referenced offline file.
     */
    public static String inlineFileContents(StringBuilder fileString) {
        Matcher mainMatch = filePattern.matcher(fileString);
        StringBuffer fillBuffer = new StringBuffer();
        while (mainMatch.find()) {
            String value = mainMatch.group(1);
            String replacement = "";
            mainMatch.appendReplacement(fillBuffer, replacement);
            String dir = StringHelper.appendPath(new StringBuilder()
                    .append(DashfaceApplication.instance.getFilesDir())
                    .append(File.separator).append("offlineFiles"), File.separator, value);
            File file = new File(dir);
            try {
                replacement = ArrayFormatter.join(
                        Files.readLines(file,
                                Charset.defaultCharset()), "\n");
            } catch (IOException io) {
                io.printStackTrace();
            }
            fillBuffer.append(replacement);
        }
        mainMatch.appendTail(fillBuffer);
        return fillBuffer.toString();
    }

    /**
     * Replaces each [[Filelink:...]] tag with the absolute path of the referenced offline file.
     */
    public static String resolveFileLinks(String eventHandler) {
        Matcher mainMatch = fileLinkPattern.matcher(eventHandler);
        StringBuffer fillBuffer = new StringBuffer();
        while (mainMatch.find()) {
            String value = mainMatch.group(1);
            String replacement = "";
            mainMatch.appendReplacement(fillBuffer, replacement);
            String dir = StringHelper.appendPath(new StringBuilder()
                    .append(DashfaceApplication.instance.getFilesDir())
                    .append(File.separator).append("offlineFiles"), File.separator, value);
            File file = new File(dir);
            replacement = file.getAbsolutePath();
            fillBuffer.append(replacement);
        }
        mainMatch.appendTail(fillBuffer);
        return fillBuffer.toString();
    }

    /**
     * Checks whether the value contains a [[File:...]] tag.
     *
     * @param value text to search, may be null
     * @return true if a tag was found
     */
    public static boolean containsFileTag(String value) {
        if (value == null) {
            return false;
        }
        Matcher mainMatch = filePattern.matcher(value);
        return mainMatch.find();
    }
}
