/*
 * Static helpers for the UI and storage layers: formatting dates, names and option lists for
 * display, cropping bitmaps, starting SMS and dial screens, resolving writable directories,
 * unpacking a gzip list, copying assets and checking connectivity. Methods that start activities
 * or show toasts use one application context, captured when the class loads, so VideApplication
 * must already have an instance before Utils is first touched. The directory helpers build on each
 * other: getDatabaseDir uses getInternalStorage, and getFilesDir uses getExternalStorage. They
 * return null instead of throwing when a directory cannot be created or written. TimeLoad is a
 * separate stopwatch whose static state is shared by all callers.
 */
package com.cynovel.videapp.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class Utils {

    public static final String SMS_TYPE = "vnd.android-dir/mms-sms";
    public static final String SMS_ADDRESS = "address";
    public static final String USER = "user";
    /**
     * Activities started from this non-activity context need FLAG_ACTIVITY_NEW_TASK, which sendSms
     * and callUser add.
     */
    private static final Context sAppContext = VideApplication.getInstance().getApplicationContext();

    public static String deleteSpace(String string) {
        // Collapses each run of whitespace to one space, then trims, so "  a \n b " becomes "a b".
        return string.replaceAll("\\s+", " ").trim();
    }

    /**
     * timeStamp is in seconds and is multiplied by 1000 for milliseconds; only day of month and
     * month are compared, not the year.
     */
    public static String getData(long timeStamp) {
        Timestamp ts = new Timestamp(timeStamp * 1000);
        Timestamp current = new Timestamp(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int mounthCurrent = calendar.get(Calendar.MONTH);
        calendar.setTimeInMillis(timeStamp * 1000);
        int dayFeed = calendar.get(Calendar.DAY_OF_MONTH);
        int mounthFeed = calendar.get(Calendar.MONTH);

        String dateFormat = "H:mm";
        if (dayFeed != currentDay || mounthCurrent != mounthFeed) {
            // If today is the 15th and the item is from the 14th of the same month, the yesterday
            // label is returned; the 16th or a different month falls to "dd MMM", and the same day
            // keeps "H:mm", such as 9:05.
            if ((currentDay - dayFeed) == 1 && mounthCurrent == mounthFeed) {
                return "Вчера";
            } else {
                dateFormat = "dd MMM";
            }
        }

        // calendar still holds the item's time from the second setTimeInMillis, so the item's date
        // is formatted, not the current one.
        Date df = calendar.getTime();
        SimpleDateFormat sfd = new SimpleDateFormat(dateFormat);

        return sfd.format(df);
    }

    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight,
                                         int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width,
        // respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // Taking the larger factor makes the scaled image cover the target completely. For a
        // 200x100 source and a 100x100 target, xScale is 0.5 and yScale is 1.0, so scale is 1.0.
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        // In that example left is (100 - 200) / 2 = -50 and top is 0, so 50 pixels fall off each
        // side and the middle is kept.
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top
                + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our
        // new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight,
                source.getConfig());
        Canvas canvas = new Canvas(dest);
        // A null source rectangle draws the whole bitmap, stretched into targetRect and clipped by
        // the destination bounds.
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Joins every option title with ", "; returns null for a null user and an empty string when
     * there are no options.
     */
    public static String optionsToString(User user) {
        if (user == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        if (user.getOptions() != null && !user.getOptions().isEmpty()) {
            for (int i = 0; i < user.getOptions().size(); i++) {
                stringBuilder.append(user.getOptions().get(i).getTitle());
                if (i != user.getOptions().size() - 1) {
                    stringBuilder.append(", ");
                }
            }
        }

        return stringBuilder.toString();
    }

    public static String optionsToString(Profile user, String type) {
        if (user == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        if (user.getOptions() != null && !user.getOptions().isEmpty()) {
            List<Option> list = user.getOptions();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getType().equals(type)) {
                    stringBuilder.append(user.getOptions().get(i).getTitle());
                    // The separator check uses the index in the full list, not among matches, so a
                    // match that is not last overall leaves a trailing ", ".
                    if (i != user.getOptions().size() - 1) {
                        stringBuilder.append(", ");
                    }
                }
            }
        }

        // Strips that trailing separator. For options [x of type A, y of type B] and type A, the
        // builder holds "x, " and becomes "x".
        if (stringBuilder.length() > 2) {
            if (stringBuilder.substring(stringBuilder.length() - 2).equals(", ")) {
                stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
            }
        }

        return stringBuilder.toString();
    }

    public static void sendSms(Profile user) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType(SMS_TYPE);
        // The number goes in the "address" extra, which the SMS view reads to prefill the
        // recipient.
        sendIntent.putExtra(SMS_ADDRESS, user.getPhone());
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sAppContext.startActivity(sendIntent);
    }

    public static void callUser(Profile user) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.getPhone()));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sAppContext.startActivity(callIntent);
    }

    @SuppressLint("NewApi")
    public static String getUserFullname(Profile user) {
        if (user == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        boolean isEmptyFirstName = TextUtils.isEmpty(user.getFirstName());
        // A non-empty first name is followed by a space and the last name whenever the last name
        // is non-null, even when it is empty.
        if (user.getFirstName() != null && !isEmptyFirstName) {
            stringBuilder.append(user.getFirstName());
            if (user.getLastName() != null) {
                stringBuilder.append(" ").append(user.getLastName());
            }
        } else {
            boolean isEmptyLastName = TextUtils.isEmpty(user.getLastName());
            if (user.getLastName() != null && !isEmptyLastName) {
                stringBuilder.append(user.getLastName());
            }
        }

        // Without a name, fall back to the formatted phone number
        if (TextUtils.isEmpty(stringBuilder.toString())) {
            if (user.getPhone() != null) {
                return PhoneNumberUtils.formatNumber(user.getPhone(), "RU");
            }
        }

        return stringBuilder.toString();
    }

    @SuppressLint("NewApi")
    public static String getUserName(Profile user) {
        if (user == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        boolean isEmptyFirstName = TextUtils.isEmpty(user.getFirstName());
        if (user.getFirstName() != null && !isEmptyFirstName) {
            stringBuilder.append(user.getFirstName());
            if (user.getLastName() != null) {
                stringBuilder.append(" ").append(user.getLastName());
            }
        } else {
            boolean isEmptyLastName = TextUtils.isEmpty(user.getLastName());
            if (user.getLastName() != null && !isEmptyLastName) {
                stringBuilder.append(user.getLastName());
            }
        }

        if (stringBuilder.length() == 0) {
            return null;
        }

        return stringBuilder.toString();
    }

    public static void listToLog(String tag, List<?> list) {
        for (int i = 0; i < list.size(); i++) {
            Log.i(tag, list.get(i).toString());
        }
    }

    public static void showToast(String msg) {
        Toast.makeText(sAppContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the "db" folder inside the app's internal files directory, creating it if needed;
     * null if any step fails or it is not writable.
     */
    public static File getDatabaseDir() {
        File dir = getInternalStorage();
        if (dir == null) {
            return null;
        }
        Log.i("App", "DB path: " + dir.getAbsolutePath());
        File dbDir = new File(dir, "db");
        if (!dbDir.exists()) {
            if (!dbDir.mkdirs()) {
                return null;
            }
        }
        if (!dbDir.canWrite()) {
            return null;
        }
        return dbDir;
    }

    public static File getFilesDir() {
        // getExternalStorage may fall back to the cache directory, so this can return internal
        // storage.
        File dir = getExternalStorage();

        if (dir == null) {
            return null;
        }

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        if (!dir.canWrite()) {
            return null;
        }

        return dir;
    }

    public static File getExternalStorage() {
        // getExternalFilesDir returns null when shared storage is unavailable, which is when the
        // internal cache directory is used instead.
        File dir = sAppContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = sAppContext.getCacheDir();
        }
        return dir;
    }

    public static File getInternalStorage() {
        File dir = sAppContext.getFilesDir();

        if (dir == null) {
            return null;
        }

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        if (!dir.canWrite()) {
            return null;
        }

        return dir;
    }

    public static File getInternalRootStorage() {
        // The device's read-only system root directory, not a directory belonging to the app.
        File dir = Environment.getRootDirectory();
        return dir;
    }

    public static List<String> decompressGzip(InputStream iStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(iStream)));

        StringBuilder contentBuffer = new StringBuilder();

        try {
            while (true) {
                // readLine strips line breaks and lines are appended with nothing between them, so
                // "a,b\nc,d" becomes "a,bc,d" and splits to [a, bc, d].
                String currentLine = in.readLine();

                if (currentLine == null)
                    break;

                contentBuffer.append(currentLine);
            }
        } finally {
            // Closes the inflater and the given stream as well.
            in.close();
        }
        String[] tagArray = contentBuffer.toString().split(",");
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list; split also drops
        // trailing empty entries.
        List<String> stringList = new ArrayList<>(Arrays.asList(tagArray));

        return stringList;
    }

    /**
     * Copies the asset into the file whole, closing both streams whatever happens.
     */
    public static void copyAsset(Context context, String asset, File file) throws IOException {
        InputStream in = context.getAssets().open(asset);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the bytes actually read are written, since the last chunk is usually
                // shorter than the 8192-byte buffer.
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    public static void setBackground(View v, Drawable d) {
        if (v == null || d == null) return;
        // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(d);
        } else {
            v.setBackground(d);
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform email pattern is applied.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) VideApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public static String getLanguage() {
        // Language code of the app's current configuration locale, for example "ru", not the full
        // locale.
        return VideApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * A single shared stopwatch: start must come before finish, and overlapping measurements
     * overwrite each other's start time.
     */
    public static class TimeLoad {
        private static long t1;

        private static long t2;

        public static void start() {
            t1 = System.currentTimeMillis();
        }

        public static void finish() {
            // Elapsed milliseconds since the last start call, logged under the tag "TIME: ".
            t2 = System.currentTimeMillis() - t1;
            Log.i("TIME: ", String.valueOf(t2));
        }
    }
}
