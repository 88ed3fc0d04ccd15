package app.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FullScreenImageActivity;
import de.bralevel.dashface.features.handshake.RSAKeyValueProxy;
import de.infonova.ifas.R;

import app.ui.progress.FeatureFlag;
import app.offline.files.FileLinkResolver;
import app.ui.theme.ThemeReplacer;
import app.model.MetaField;
import app.net.request.NetworkRequest2;
import app.offline.sync.OfflineSyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.RSAPublicKeySpec;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.simpleframework.xml.core.Persister;

public class AppUtils {
    public static DownloadManager downloadManager;
    public static final Integer REQUEST_CODE_EDIT = 952;
    public static final Integer REQUEST_CODE_DEFAULT = 951;

    public static String getMonthName(int iMonth) {
        Calendar cal = Calendar.getInstance();
        cal.set(2009, iMonth, 25);
        Date date = new Date(cal.getTimeInMillis());
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
        return month_date.format(date);
    }

    public static String escapeXml(String str) {
        if (str == null) {
            return null;
        }
        str = new String(str);
        str = str.replace("&", "&amp;");
        str = str.replace("<", "&lt;");
        str = str.replace(">", "&gt;");
        str = str.replace("\"", "&quot;");
        str = str.replace("'", "&apos;");
        return str;
    }

    public static Drawable loadIcon(String url, String octopusId) {
        return loadIcon(url, octopusId, true);
    }

    public static Drawable loadIcon(String url, String octopusId, boolean defaultToSettings) {
        url = ThemeReplacer.replaceTheme(url);
        String filepath = "";
        BitmapDrawable d = null;
        boolean isOfflineFile = false;

        String filename = "";
        File offlineIcon = null;
        if (FileLinkResolver.containsFileTag(url)) {
            isOfflineFile = true;
            Pattern p = FileLinkResolver.filePattern;
            Matcher m = p.matcher(url);
            m.find();
            String fileId = m.group(1);

            Context ctx = DashfaceApplication.instance;
            filepath = ctx.getFilesDir() + File.separator + "offlineFiles" + File.separator + fileId;
            offlineIcon = new File(filepath);
        } else {
            filename = String.format("icon_%s.png", octopusId);
            filepath = String.format("%s%s%s", DashfaceApplication.instance.getFilesDir(), File.separator, filename);

            offlineIcon = DashfaceApplication.instance.getFileStreamPath(filename);
        }
        Resources res = DashfaceApplication.instance.getResources();
        if (offlineIcon.exists()) {
            d = new BitmapDrawable(res, filepath);
            d.setTargetDensity(res.getDisplayMetrics());
        }

        // Icons that are not offline files get downloaded and cached when missing
        if (!isOfflineFile && (d == null || d.getBitmap() == null) && url != null && url != "" && !url.equals("")) {
            NetworkRequest2 req = new NetworkRequest2(NetworkRequest2.HttpMethod.GET, url);
            req.executeWithRetry(null, 0);
            byte[] bytes = req.body;
            if (bytes != null && bytes.length > 0) {
                try (FileOutputStream outputStream = DashfaceApplication.instance.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    outputStream.write(bytes);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                d = new BitmapDrawable(res, filepath);
            }
        }
        return (d == null || d.getBitmap() == null) && defaultToSettings ? (BitmapDrawable) res.getDrawable(R.drawable.ic_settings) : d;
    }

    public static Uri writeBase64ToUri(String name, String base64) {
        name = name.replaceAll("[^a-zA-Z0-9.-]", "_");
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            try (FileOutputStream fileOutputstream = DashfaceApplication.instance.openFileOutput(name, Context.MODE_PRIVATE)) {
                fileOutputstream.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        File file = new File(DashfaceApplication.instance.getFilesDir() + File.separator + name);
        if (file.exists()) {
            return Uri.fromFile(file);
        } else {
            return null;
        }
    }

    public static void shareFile(Context ctx, File file) {
        try {
            Uri contentUri = FileProvider.getUriForFile(ctx, ctx.getString(R.string.contentAuthorityFileProvider), file);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("*/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            ctx.startActivity(Intent.createChooser(sendIntent, "Share file"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(DashfaceApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void openFile(final Context ctx, final File file) {
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
            extension = extension.toLowerCase(Locale.getDefault());
            if (extension.equals("jpg") || extension.equals("png")) {
                Intent intent = new Intent();
                intent.setClass(ctx, FullScreenImageActivity.class);
                Uri uri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                ctx.startActivity(intent);
            } else {
                Uri contentUri = FileProvider.getUriForFile(ctx, ctx.getString(R.string.contentAuthorityFileProvider), file);
                openUri(ctx, contentUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeObjectToFile(String filename, Object object) {
        FileOutputStream fileOutStream = null;
        try {
            fileOutStream = DashfaceApplication.instance.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream objOutputStream = new ObjectOutputStream(fileOutStream);
            objOutputStream.writeObject(object);
            objOutputStream.flush();
            objOutputStream.close();
        } catch (NotSerializableException e) {
            Log.d("dashface", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutStream != null) {
                try {
                    fileOutStream.flush();
                    fileOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String formatDate(String value, MetaField field, String as) {
        String format = "";
        if (value.length() == 19) {
            format = "MM/dd/yyyy HH:mm:ss";
        } else {
            MetaField.FieldType type = field.fieldType;
            if (type == MetaField.FieldType.DATE) {
                if (org.apache.commons.lang3.StringUtils.countMatches(value, "/") == 2) {
                    format = "MM/dd/yyyy";
                } else {
                    format = (String)DashfaceApplication.instance.getText(R.string.date_format);
                }
            } else if (type == MetaField.FieldType.TIME) {
                format = "HH:mm:ss";
            } else {
                format = (String)DashfaceApplication.instance.getText(R.string.last_update_date_format);
            }
        }
        return org.joda.time.format.DateTimeFormat.forPattern(format).parseDateTime(value).toString(as);
    }

    public static Object readObjectFromFile(Context ctx, String filename, String targetClassName) {
        Object objectRef = null;
        try {
            File filteRef = ctx.getFileStreamPath(filename);
            if (!filteRef.exists()) {
                return objectRef;
            }
            try (FileInputStream fileStream = ctx.openFileInput(filename);
                 ObjectInputStream objInputStream = new ObjectInputStream(fileStream)) {
                objectRef = objInputStream.readObject();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            if (targetClassName != null) {
                Log.d("dashface-target", targetClassName);
                Log.d("dashface-target", e.getMessage());
                Log.d("dashface-target", "change class");
                try {
                    File filteRef = ctx.getFileStreamPath(filename);
                    if (!filteRef.exists()) {
                        return objectRef;
                    }
                    try (FileInputStream fileStream = ctx.openFileInput(filename);
                         ObjectInputStream objInputStream = createRemappingObjectInputStream(fileStream, e.getMessage(), targetClassName)) {
                        objectRef = objInputStream.readObject();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectRef;
    }

    // Reads serialized objects while mapping the old class name (also in array form) to the new one
    public static ObjectInputStream createRemappingObjectInputStream(InputStream fileStream, final String oldTypeName, final String newTypeName) throws IOException {
        String regexOldTypeName = "^" + oldTypeName;
        final String regexArrayTypeName = "^\\[L" + oldTypeName;
        String newArrayTypeName = "[L" + newTypeName;
        return new ObjectInputStream(fileStream) {
            @Override
            public ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                ObjectStreamClass objRef = super.readClassDescriptor();
                String objectName = objRef.getName();
                String newName = objectName.replaceFirst(regexOldTypeName, newTypeName);
                newName = newName.replaceFirst(regexArrayTypeName, newArrayTypeName);
                if (!newName.equals(objectName)) {
                    objRef = ObjectStreamClass.lookup(Class.forName(newName));
                }
                return objRef;
            }

            @Override
            public Class<?> resolveClass(ObjectStreamClass objectStreamClass) throws ClassNotFoundException {
                String className = objectStreamClass.getName();
                className = className.replaceFirst(regexOldTypeName, newTypeName);
                className = className.replaceFirst(regexArrayTypeName, newArrayTypeName);
                return Class.forName(className);
            }
        };
    }

    public static float dpToPx(float dp, Context ctx) {
        return ((float) ctx.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT) * dp;
    }

    public static int dpToPxXdpi(int dp, Context ctx) {
        return Math.round((ctx.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT) * ((float) dp));
    }

    public static int dpToPxRounded(Context ctx, int dp) {
        return (int) ((ctx.getResources().getDisplayMetrics().density * ((float) dp)) + 0.5f);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round(((float) height) / ((float) reqHeight));
            int widthRatio = Math.round(((float) width) / ((float) reqWidth));
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio ;
        }
        return inSampleSize;
    }

    public static int parseColor(String colorString) {
        if (colorString.indexOf('#') != -1) {
            colorString = colorString.replace("#", "");
        }
        int alpha = 255;
        int red = 0;
        int green;
        int blue;
        // The eight- and four-digit forms carry the alpha channel last
        if (colorString.length() == 8) {
            red = Integer.parseInt(colorString.substring(0, 2), 16);
            green = Integer.parseInt(colorString.substring(2, 4), 16);
            blue = Integer.parseInt(colorString.substring(4, 6), 16);
            alpha = Integer.parseInt(colorString.substring(6, 8), 16);
        } else if (colorString.length() == 6) {
            red = Integer.parseInt(colorString.substring(0, 2), 16);
            green = Integer.parseInt(colorString.substring(2, 4), 16);
            blue = Integer.parseInt(colorString.substring(4, 6), 16);
        } else if (colorString.length() == 4) {
            red = Integer.parseInt("" + colorString.charAt(0) + colorString.charAt(0), 16);
            green = Integer.parseInt("" + colorString.charAt(1) + colorString.charAt(1), 16);
            blue = Integer.parseInt("" + colorString.charAt(2) + colorString.charAt(2), 16);
            alpha = Integer.parseInt("" + colorString.charAt(3) + colorString.charAt(3), 16);
        } else if (colorString.length() == 3) {
            red = Integer.parseInt("" + colorString.charAt(0) + colorString.charAt(0), 16);
            green = Integer.parseInt("" + colorString.charAt(1) + colorString.charAt(1), 16);
            blue = Integer.parseInt("" + colorString.charAt(2) + colorString.charAt(2), 16);
        } else {
            blue = 0;
            green = 0;
        }
        return Color.argb(alpha, red, green, blue);
    }

    public static DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = (DownloadManager) DashfaceApplication.instance.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return downloadManager;
    }

    public static long enqueueDownload(Context context, String requestUrl, String title, String destination, boolean notify) {
        destination = destination.replaceAll("[^a-zA-Z0-9.-]", "_");
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), destination);
        if (file.exists()) {
            file.delete();
        }
        file.getParentFile().mkdirs();
        DownloadManager download = getDownloadManager();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(requestUrl));
        request.setTitle(title);
        if (notify) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationUri(Uri.fromFile(file));
        return download.enqueue(request);
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry().toUpperCase();
    }

    public static String formatMillis(Long dateMillis, String format, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone, Locale.getDefault());
        calendar.setTimeInMillis(dateMillis.longValue());
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setCalendar(calendar);
        return sdf.format(calendar.getTime());
    }

    public static String formatCalendar(Calendar cal, String pattern) {
        if (cal == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new SimpleDateFormat(pattern).format(cal.getTime());
        }
        return DateTimeFormatter.ofPattern(pattern).format(LocalDateTime.ofInstant(cal.toInstant(), ZoneId.systemDefault()));
    }

    public static String formatDateTimeValue(org.joda.time.DateTime dateTime, String pattern) {
        if (dateTime == null) {
            return "";
        }
        return dateTime.toString(pattern);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) {
            int b = bytes[i] & 255;
            if (b < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
            if (i > 0) {
                sb.append(" ");
            }
        }
        return sb.toString().toUpperCase();
    }

    public static byte[] encodeUtf8(char[] input) {
        byte[] output;
        CharBuffer cbuf = CharBuffer.wrap(input);
        ByteBuffer bbuf = Charset.forName("UTF-8").encode(cbuf);
        byte[] bytesOrig = bbuf.array();
        output = Arrays.copyOfRange(bytesOrig, bbuf.position(), bbuf.limit());
        Arrays.fill(cbuf.array(), '\u0000');
        Arrays.fill(bbuf.array(), (byte) 0);
        return output;
    }

    public static char[] decodeUtf8(byte[] bytes) {
        char[] output;
        ByteBuffer bbuf = ByteBuffer.wrap(bytes);
        CharBuffer cbuf = Charset.forName("UTF-8").decode(bbuf);
        char[] charsOrig = cbuf.array();
        output = Arrays.copyOfRange(charsOrig, cbuf.position(), cbuf.limit());
        Arrays.fill(cbuf.array(), '\u0000');
        Arrays.fill(bbuf.array(), (byte) 0);
        return output;
    }

    public static String sha1Hex(char[] input) {
        if (input == null) {
            return null;
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest(encodeUtf8(input));
        StringBuilder hexString = new StringBuilder(2 * digest.length);
        for (byte b : digest) {
            hexString.append("0123456789ABCDEF".charAt((b & 240) >> 4)).append("0123456789ABCDEF".charAt(b & 15));
        }
        return hexString.toString();
    }

    public static String fileSha512(File file) {
        if (file == null) {
            return null;
        }
        String sha512 = "";
        try {
            return Files.asByteSource(file).hash(Hashing.sha512()).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return sha512;
        }
    }

    public static boolean isLocalizedNumber(String input) {
        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        Pattern pan = Pattern.compile("^\\-?[0-9]{1,3}(\\" + DecimalFormatSymbols.getInstance().getGroupingSeparator() + "[0-9]{3})*(\\" + decimalSeparator + "[0-9]+)?$|^\\-?[0-9]+(\\" + decimalSeparator + "[0-9]+)?$");
        return pan.matcher(input).matches();
    }

    public static String rsaEncrypt(char[] input, String keyXML) {
        try {
            RSAKeyValueProxy keyValue = new Persister().read(RSAKeyValueProxy.class, keyXML);
            byte[] exponentBytes = Base64Codec.decode(keyValue.getExponent().trim());
            byte[] modulusBytes = Base64Codec.decode(keyValue.getModulus().trim());
            BigInteger modulus = new BigInteger(1, modulusBytes);
            BigInteger exponent = new BigInteger(1, exponentBytes);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, factory.generatePublic(new RSAPublicKeySpec(modulus, exponent)));
            byte[] toBeEncryptedBytes = encodeUtf8(input);
            byte[] encrypted = cipher.doFinal(toBeEncryptedBytes);
            return Base64Codec.encode(encrypted);
        } catch (Exception e) {
            Log.d("dashface", "RSAEncryptString ex");
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T getKeyForValue(Map map, Object value) {
        for (Object key : map.keySet()) {
            if (map.get(key).equals(value)) {
                return (T) key;
            }
        }
        return null;
    }

    public static String randomString(int numberOfSigns) {
        Random r = new Random();
        char[] randomData = new char[numberOfSigns];
        String allowedSigns = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        for (int i = 0; i < numberOfSigns; i++) {
            randomData[i] = allowedSigns.charAt(r.nextInt(allowedSigns.length()));
        }
        return new String(randomData);
    }

    public static Calendar parseDate(String input, String format) {
        return parseDateOrNow(input, format, false);
    }

    public static Calendar parseDateOrNow(String input, String format, boolean orNow) {
        if (input != null && input.length() != 0) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(format);
                Calendar cal = Calendar.getInstance();
                cal.setTime(df.parse(input));
                return cal;
            } catch (Exception ex) {
                if (!orNow) {
                    return null;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                return cal;
            }
        } else if (!orNow) {
            return null;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            return cal;
        }
    }

    public static Calendar truncateToDay(Calendar c) {
        Calendar nc = Calendar.getInstance();
        nc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0);
        nc.set(Calendar.SECOND, 0);
        nc.set(Calendar.MILLISECOND, 0);
        return nc;
    }

    public static ObjectMapper createSerializer() {
        return new ObjectMapper(null, null, null);
    }

    public static boolean isVersionGreater(String baseVersion, String compareVersion) {
        String[] baseVersionParts = baseVersion.split("\\.");
        String[] compareVersionParts = compareVersion.split("\\.");
        for (int i = 0; i < Math.min(baseVersionParts.length, compareVersionParts.length); i++) {
            try {
                int basePart = Integer.parseInt(baseVersionParts[i]);
                int comparePart = Integer.parseInt(compareVersionParts[i]);
                if (basePart > comparePart) {
                    return true;
                }
                if (basePart < comparePart) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0) {
            return true;
        }
        return false;
    }

    public static boolean isActivityAvailable(Context appContext, String action) {
        return appContext.getPackageManager().queryIntentActivities(new Intent(action), 65536).size() > 0;
    }

    public static void openFileForEdit(Activity activity, File file) {
        try {
            Uri contentUri = FileProvider.getUriForFile(activity, activity.getString(R.string.contentAuthorityFileProvider), file);
            MimeTypeMap map = MimeTypeMap.getSingleton();
            String contentType = map.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(contentUri.toString()).toLowerCase(Locale.getDefault()));
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            Intent openFileIntent = new Intent("android.intent.action.EDIT");
            openFileIntent.setDataAndType(contentUri, contentType);
            openFileIntent.setFlags(67108867);
            try {
                activity.startActivityForResult(openFileIntent, REQUEST_CODE_EDIT);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, String.format(activity.getString(R.string.noActivityFound), new Object[]{MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())}), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean openUri(Context ctx, Uri contentUri) {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String contentType = map.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(contentUri.toString()).toLowerCase(Locale.getDefault()));
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        Intent openFileIntent = new Intent("android.intent.action.VIEW");
        openFileIntent.setDataAndType(contentUri, contentType);
        openFileIntent.setFlags(67108867);
        try {
            ctx.startActivity(openFileIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, String.format(ctx.getString(R.string.noActivityFound), new Object[]{MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())}), Toast.LENGTH_SHORT).show();
            return  false;
        }
    }

    public static void replaceAllInBuilder(StringBuilder builder, String seek, String replace) {
        for (int i = builder.indexOf(seek); i != -1; i = builder.indexOf(seek, i + replace.length())) {
            builder.replace(i, i + seek.length(), replace);
        }
    }

    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        String languageTag = locale.getLanguage();
        String country = locale.getCountry();
        return OfflineSyncManager.isFeatureSupported(FeatureFlag.LanguageWithCountryKey) && !country.equals("") ? String.format("%s-%s", languageTag, country.toUpperCase()) : languageTag;
    }

    public static Locale getAppLocale() {
        return DashfaceApplication.defaultLocale;
    }
}
