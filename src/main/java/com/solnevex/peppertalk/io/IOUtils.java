/*
 * Provides static helpers that share no state: device identifiers and hashes, network and location
 * checks read from Android system services, simple dialogs, static map URLs, and time formatting.
 * The time helpers read the clock through getCurrentTimeInMillis, which the handlers also use for
 * their updated column. The dialog methods show an AlertDialog on the given Context and return
 * without waiting for the user.
 */
package com.solnevex.peppertalk.io;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class IOUtils {

    public static String getUUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * Uses the hardware serial unless it equals one of the two literal values checked below, in
     * which case it falls back to the secure ANDROID_ID setting.
     */
    public static String getDeviceId(Context context){
        String deviceId = Build.SERIAL;
        if (deviceId.equals("0123456789ABCDEF") || deviceId.equals("unknown")) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds a client identification string from the package name and versionName; if the package
     * lookup fails, the exception is printed and the package name with a code of 0 is used
     * instead.
     */
    public static String getXClient(final Context context){
        int code = 0;
        String name = context.getPackageName();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            name = pInfo.packageName;
            return "Android PepperTalk(0.6.2) "+name+"("+pInfo.versionName+")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Android PepperTalk(0.6.2) "+name+"("+code+")";
    }

    /**
     * The single OK button only dismisses the dialog.
     */
    public static void showErrorDialog(Context context, String title, String message){
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /** Get the MD5 hash of a string */
    public static String getHash(String string) {
        if (string == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] buffer = string.getBytes();
            md.update(buffer);
            byte[] digest = md.digest();

            String hexStr = "com.solnevex/";
            for (int i = 0; i < digest.length; i++) {
                // Each byte is masked to 0..255 and offset by 0x100 so toString always yields
                // three hex digits, and substring(1) drops the leading 1: byte 0x0a gives 266,
                // then 10a, then 0a. The result is the prefix plus 32 hex characters.
                hexStr += Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
            return  hexStr;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable; the input is then appended unhashed to the same
        // prefix.
        return "com.solnevex/"+string;
    }

    /**
     * Returns true if either the GPS or the network location provider is enabled. When both are
     * off it shows a non-cancelable prompt whose Yes opens the location settings screen, and it
     * returns false at once, before the user answers.
     */
    public static boolean isGpsEnabled(final Context context){
        final LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )
            && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        return true;
    }

    /**
     * The first %s receives the center and the second the whole markers parameter, which both
     * overloads pass already URL-encoded.
     */
    private static String GOOGLE_MAP_STATIC = "https://maps.googleapis.com/maps/api/staticmap?center=%s&zoom=16&size=200x200&%s";

    /**
     * The center is written as latitude,longitude with Java's default double formatting; it goes
     * unencoded into the center parameter, while its copy inside the marker is URL-encoded.
     */
    public static String getStaticMapUrl(LatLng latLng, String label){
        String ll = latLng.latitude+","+latLng.longitude;
        label = "P";
        String markers = "color:blue|label:%s|%s";
        String marker = "";
        try {
            marker = "markers=" + URLEncoder.encode(String.format(Locale.US, markers, label, ll), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return String.format(Locale.US, GOOGLE_MAP_STATIC, ll, marker);
    }

    /**
     * A null label defaults to P. The center string is inserted verbatim in the center parameter
     * and URL-encoded only inside the marker; if encoding failed the marker would stay empty,
     * though Java always supports UTF-8.
     */
    public static String getStaticMapUrl(String center, String label){
        if(label == null)
            label = "P";
        String markers = "color:blue|label:%s|%s";
        String marker = "";
        try {
            marker = String.format(Locale.US, markers, label, center);
            marker = "markers=" + URLEncoder.encode(marker, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return String.format(Locale.US, GOOGLE_MAP_STATIC, center, marker);
    }

    /**
     * Splits the difference into whole days, hours, minutes and seconds by successive division and
     * remainder, then reports only the largest nonzero unit. For example 9,000,000 ms gives 0 days
     * and 2 hours with 1,800,000 left over, so the text names 2 hours; a start time in the future
     * makes the parts non-positive and falls through to the seconds branch.
     */
    public static String getTimeElapsedSince(long startTimeInMillis){
        String time = "";
        long different = getCurrentTimeInMillis() - startTimeInMillis;

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        if(elapsedDays > 0)
            time = elapsedDays + (elapsedDays == 1 ? " day " : " days ") + " ago";
        else if(elapsedHours > 0)
            time = elapsedHours + (elapsedHours == 1 ? " hour " : " hours ") + " ago";
        else if(elapsedMinutes > 0)
            time = elapsedMinutes + (elapsedMinutes == 1 ? " minute" : " minutes ") + " ago";
        else
            time = elapsedSeconds + (elapsedSeconds == 1 ? " second " : " seconds ") +"ago";
        return time;
    }

    /**
     * Parses the text as epoch milliseconds, so non-numeric or null input throws
     * NumberFormatException; it formats in the default time zone on a 12-hour clock and lowercases
     * the marker, giving text such as 03:07 pm.
     */
    public static String getTimeFormat(String timestamp){
        long time = Long.parseLong(timestamp);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        return sdf.format(c.getTime()).toLowerCase();
    }

    public static String getCurrentTimeInMillisAsString(){
        return String.valueOf(Calendar.getInstance().getTimeInMillis());
    }

    public static long getCurrentTimeInMillis(){
        return Calendar.getInstance().getTimeInMillis();
    }

    public enum NETWORK_STATE {
        TYPE_WIFI,
        TYPE_MOBILE,
        TYPE_NOT_CONNECTED
    }

    /**
     * Only Wi-Fi and mobile active networks are named; any other active type, and no active
     * network, both map to TYPE_NOT_CONNECTED. Unlike isNetworkAvailable, this does not check the
     * connected flag.
     */
    public static NETWORK_STATE getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return NETWORK_STATE.TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return NETWORK_STATE.TYPE_MOBILE;
        }
        return NETWORK_STATE.TYPE_NOT_CONNECTED;
    }

    public static String getConnectivityStatusString(Context context) {
        String status = null;
        NETWORK_STATE connStatus = getConnectivityStatus(context);
        switch (connStatus){
            case TYPE_WIFI:
                status = "Wifi enabled";
                break;
            case TYPE_MOBILE:
                status = "Mobile data enabled";
                break;
            case TYPE_NOT_CONNECTED:
                status = "Not connected to Internet";
                break;
        }
        return status;
    }
}
