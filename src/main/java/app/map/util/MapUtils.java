/*
 * Static helpers for the map screens, holding no state of their own. The three distance methods
 * build a difference vector from cartesian coordinates and pass it to vectorLength, which takes
 * the square root of dotProduct; computeBearing divides by distanceBetween. describeIndication
 * turns a route indication into instruction text through a Turkish or an English builder, both
 * reading strings and plurals from resources. Other helpers draw drawables into bitmaps, check
 * connectivity, hash text, build a date-dependent key and look up error dialogs in the shared
 * MapConstants map.
 */
package app.map.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.TypedValue;

import com.orhanobut.hawk.Hawk;
import app.map.callback.ResultCallback;
import app.map.model.MapLayer;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.InternetCheckTask;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

public class MapUtils {
    // Compiled on class load; the patterns are not kept.
    static {
        Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Pattern.compile("[0-9]+");
    }



    /**
     * Returns degrees clockwise from +Y toward +X, from 0 to 360. deltaY over the distance is the
     * sine of the angle above the X axis; asin gives -90 to 90, and the X test picks the
     * half-plane. Example: (0,0) to (1,1) gives asin(1/√2) = 45; X grows, so 90 - 45 = 45. (0,0)
     * to (-1,1) gives 270 + 45 = 315. A point straight up (same X) gives 360, not 0. Equal points
     * make the distance 0, so the result is NaN.
     */
    public static double computeBearing(Point start, Point destination) {
        double deltaY = destination.getCartesianCoordinate().getY() - start.getCartesianCoordinate().getY();
        Double angle = Math.asin(deltaY / distanceBetween(start, destination));
        angle = Math.toDegrees(angle);
        double bearing;
        if (start.getCartesianCoordinate().getX() < destination.getCartesianCoordinate().getX()) {
            bearing = 90 - angle;
        } else {
            bearing = 270 + angle;
        }
        return bearing;
    }

    /**
     * Reads the stream line by line in the platform default charset (UTF-8 on Android) and ends
     * every line with '\n'. So "a\r\nb" becomes "a\nb\n", and an empty stream gives "". The
     * finally block closes the stream even when a read throws; a read failure still reaches the
     * caller, but a close failure is only printed.
     */
    public static String readStream(final InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        StringBuilder builder = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * English builder: the verb comes before the distance. Math.ceil rounds each distance up to
     * whole metres, so 3.2 m is announced as 4, and getQuantityString picks the plural form and
     * formats the count. Types not listed here get the undefined text.
     */
    private static String describeIndicationEn(Context context, Indication indication) {
        String instruction;
        Resources resources = context.getResources();
        String orientation;
        int distance;
        switch (indication.getIndicationType()) {
            case GO_AHEAD:
                distance = (int) Math.ceil(indication.getDistance());
                instruction = resources.getString(R.string.go_ahead1) + " " +
                        resources.getQuantityString(R.plurals.metre, distance, distance);
                break;
            case TURN:
                orientation = "";
                switch (indication.getOrientationType()) {
                    case VEER_LEFT:
                    case SHARP_LEFT:
                    case LEFT:
                        orientation = resources.getString(R.string.turn_left);
                        break;
                    case VEER_RIGHT:
                    case SHARP_RIGHT:
                    case RIGHT:
                        orientation = resources.getString(R.string.turn_right);
                        break;
                    case BACKWARD:
                        orientation = resources.getString(R.string.turn_around);
                        break;
                }
                distance = (int) Math.ceil(indication.getDistance());
                if (indication.getDistance() > 0) {
                    instruction = orientation + " " + resources.getString(R.string.go_ahead2) + " " +
                            resources.getQuantityString(R.plurals.metre, distance, distance);
                } else {
                    instruction = orientation;
                }
                break;
            case CHANGE_FLOOR:
                // The level difference is signed: its absolute value counts the floors, a positive
                // sign picks up and a negative one down, and zero adds no direction word.
                distance = Math.abs(indication.getDistanceToNextLevel());

                orientation = "";
                if (indication.getDistanceToNextLevel() > 0) {
                    orientation = resources.getString(R.string.go_up);
                } else if (indication.getDistanceToNextLevel() < 0) {
                    orientation = resources.getString(R.string.go_down);
                }

                instruction = orientation + " " +
                        resources.getQuantityString(R.plurals.floor, distance, distance);
                if (indication.getDistance() > 0) {
                    distance = (int) Math.ceil(indication.getDistance());
                    instruction += " " + resources.getString(R.string.go_ahead2) + " " +
                            resources.getQuantityString(R.plurals.metre, distance, distance);
                }
                break;
            case END:
                distance = (int) Math.ceil(indication.getDistance());
                instruction = resources.getString(R.string.end) + ", " +
                        resources.getString(R.string.go_ahead1).toLowerCase() + " " +
                        resources.getQuantityString(R.plurals.metre, distance, distance);


                break;
            default:
                instruction = resources.getString(R.string.undefined);
        }

        return instruction;
    }

    /**
     * MD5 of the message's UTF-8 bytes, returned as Base64 without line breaks. The 16-byte digest
     * always gives 24 characters ending in "==".
     */
    public static String md5Base64(String message) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytesOfMessage = message.getBytes(StandardCharsets.UTF_8);
        byte[] hash = digest.digest(bytesOfMessage);
        String output = Base64.encodeToString(hash, Base64.NO_WRAP);
        return output;
    }

    /**
     * The key depends on the UTC date, so a key built just before UTC midnight does not match one
     * built just after.
     */
    public static String buildKey(){
        // Concatenate day of month, stored key and month, then MD5 Base64 it
        // and strip every non-word character

        String text = "";

        try {
            // Hawk returns the empty default when nothing is stored here, so only the date digits
            // get hashed.
            text = Hawk.get("medricsKey", "");
            Calendar c = MapUtils.getCalendar();
            // Setting the zone keeps the current instant but recomputes the fields, so day and
            // month are the UTC date, which can differ from the local date near midnight.
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            // DAY_OF_MONTH runs from 1 to 31 and MONTH starts at zero, with no padding: 5 March
            // UTC with a stored value k gives "5k2".
            text = c.get(Calendar.DAY_OF_MONTH) + text + c.get(Calendar.MONTH);
            text = MapUtils.md5Base64(text);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // \W removes the Base64 characters +, / and =, leaving only letters and digits, at most 22
        // of them.
        return text.replaceAll("\\W","");
    }

    /**
     * Turkish builder: the distance comes before the verb and clauses are joined with the
     * conjunction string. Distances are rounded up to whole metres here too.
     */
    private static String describeIndicationTr(Context context, Indication indication) {
        String instruction;
        Resources resources = context.getResources();
        String orientation;
        int distance;
        switch (indication.getIndicationType()) {
            case GO_AHEAD:
                distance = (int) Math.ceil(indication.getDistance());
                instruction = resources.getQuantityString(R.plurals.metre, distance, distance) + " " +
                        resources.getString(R.string.go_ahead);
                break;
            case TURN:


                switch (indication.getOrientationType()) {
                    case VEER_LEFT:
                    case SHARP_LEFT:
                    case LEFT:
                        orientation = resources.getString(R.string.turn_left);
                        break;
                    case VEER_RIGHT:
                    case SHARP_RIGHT:
                    case RIGHT:
                        orientation = resources.getString(R.string.turn_right);
                        break;
                    case BACKWARD:
                        orientation = resources.getString(R.string.turn_around);
                        break;
                    default:
                        orientation = "";
                        break;
                }

                distance = (int) Math.ceil(indication.getDistance());
                if (indication.getDistance() > 0) {
                    // The conjunction is added only when there is an orientation to join. Example:
                    // LEFT with 2.5 m gives turn_left, the conjunction, the plural for 3 metres,
                    // then go_ahead.
                    if (!orientation.isEmpty()) {
                        orientation = orientation + " " + resources.getString(R.string.conjunction_and) + " ";
                    }

                    instruction = orientation +
                            resources.getQuantityString(R.plurals.metre, distance, distance) + " " +
                            resources.getString(R.string.go_ahead);
                } else {
                    instruction = orientation;
                }
                break;
            case CHANGE_FLOOR:
                // The floor count comes first and the up or down word after it, the reverse of the
                // English order.
                distance = Math.abs(indication.getDistanceToNextLevel());
                instruction =
                        resources.getQuantityString(R.plurals.floor, distance, distance);


                if (indication.getDistanceToNextLevel() > 0) {
                    instruction += " " + resources.getString(R.string.go_up);
                } else if (indication.getDistanceToNextLevel() < 0) {
                    instruction += " " + resources.getString(R.string.go_down);
                }

                if (indication.getDistance() > 0) {
                    distance = (int) Math.ceil(indication.getDistance());
                    instruction += " " +
                            resources.getString(R.string.conjunction_and) + " " +
                            resources.getQuantityString(R.plurals.metre, distance, distance) + " " +
                            resources.getString(R.string.go_ahead);
                }
                break;
            case END:
                distance = (int) Math.ceil(indication.getDistance());
                instruction = resources.getString(R.string.end) + ", " +
                        resources.getQuantityString(R.plurals.metre, distance, distance) + " " +
                        resources.getString(R.string.go_ahead);


                break;
            default:
                instruction = resources.getString(R.string.undefined);
        }

        return instruction;
    }

    /**
     * TR and EN each have their own builder, and any other language falls back to Turkish. A null
     * lang makes the switch throw NullPointerException.
     */
    public static String describeIndication(Context context, ELanguage lang, Indication indication) {
        String description = "";
        switch (lang){
            case TR:
                description = describeIndicationTr(context, indication);
                break;
            case EN:
                description = describeIndicationEn(context, indication);
                break;
            default:
                description = describeIndicationTr(context, indication);
                break;
        }

        return description;
    }

    /**
     * Euclidean distance, e.g. (0,0) to (3,4) gives 5. The differences are narrowed to float, so
     * the result has float precision even though it is returned as a double.
     */
    public static double distanceBetween(Point point, Point otherPoint) {
        PointF pointF1 = new PointF();
        pointF1.x = new Double(otherPoint.getCartesianCoordinate().getX() - point.getCartesianCoordinate().getX()).floatValue();
        pointF1.y = new Double(otherPoint.getCartesianCoordinate().getY() - point.getCartesianCoordinate().getY()).floatValue();
        return MapUtils.vectorLength(pointF1);
    }

    /**
     * Distance from (x, y) to the point using the same float arithmetic; the order of subtraction
     * does not matter because the components are squared.
     */
    public static float distanceToPoint(float x, float y, Point point) {
        PointF pointF = new PointF();
        pointF.x = new Double(x - point.getCartesianCoordinate().getX()).floatValue();
        pointF.y = new Double(y - point.getCartesianCoordinate().getY()).floatValue();
        return MapUtils.vectorLength(pointF);
    }

    public static float distanceToLocation(float x, float y, Location location){
        PointF pointF = new PointF();
        pointF.x = new Double(x - location.getCartesianCoordinate().getX()).floatValue();
        pointF.y = new Double(y - location.getCartesianCoordinate().getY()).floatValue();
        return MapUtils.vectorLength(pointF);
    }

    public static float dotProduct(PointF pointF1, PointF pointF2) {
        return pointF1.x * pointF2.x + pointF1.y * pointF2.y;
    }

    /**
     * Scales dp by the display density and truncates toward zero, e.g. 10 dp at density 2.625
     * gives 26.25, then 26.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Stretches the drawable over a new square ARGB_8888 bitmap, transparent where nothing is
     * drawn, whose side is dp converted to pixels. The caller gets a fresh bitmap on each call.
     */
    public static Bitmap createDrawableBitmap(Context context, int dp, int drawable) {
        Drawable cardinalDrawable = context.getDrawable(drawable);
        int sizeInPx = dpToPx(context, dp);

        Bitmap cardinalBitmap = Bitmap.createBitmap(sizeInPx, sizeInPx, Bitmap.Config.ARGB_8888);
        Canvas cardinalCanvas = new Canvas(cardinalBitmap);
        cardinalDrawable.setBounds(0, 0, sizeInPx, sizeInPx);
        cardinalDrawable.draw(cardinalCanvas);
        return cardinalBitmap;
    }

    public static BitmapDescriptor vectorToBitmapDescriptor(Context context, int id) {
        // The resource must be a VectorDrawable or the cast throws; it is drawn at its intrinsic
        // pixel size and wrapped as a map marker icon.
        VectorDrawable vectorDrawable = (VectorDrawable) context.getDrawable(id);
        int h = vectorDrawable.getIntrinsicHeight();
        int w = vectorDrawable.getIntrinsicWidth();
        vectorDrawable.setBounds(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * Current time in the default zone and locale, with Monday as the first day of the week for
     * week-based fields.
     */
    public static Calendar getCalendar(){
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar;
    }

    /**
     * Parses the building's default_floor custom field. Any exception, such as a missing field or
     * non-numeric text, is printed and 0 is returned, so "2" gives 2 and "abc" gives 0; the result
     * is never null.
     */
    public static Integer getDefaultFloor(Building building){
        int result = 0;
        try{
            result = Integer.valueOf(building.getCustomFields().get("default_floor"));
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When the code has no entry or maps to null, the REQUEST_LOGIN entry is returned, so the map
     * must be filled before this is called.
     */
    public static MapLayer getErrorDialog(int code){

        MapLayer layer = MapConstants.errorDialogsByCode.get(code);
        if(null == layer){
            return MapConstants.errorDialogsByCode.get(MapConstants.REQUEST_LOGIN);
        }
        return layer;
    }

    /**
     * Without a connected active network, onError runs at once on the calling thread with
     * ERROR_NO_CONNECTION; otherwise an InternetCheckTask is started with the callback.
     */
    public static void fetchWithConnectionCheck(Context context, ResultCallback<Void> callback){
        if(isNetworkAvailable(context)){
            // The (Void) null cast passes a single null element to the varargs method rather than
            // a null array.
            new InternetCheckTask(context, callback).execute((Void) null);
        } else {
            callback.onError(MapConstants.ERROR_NO_CONNECTION, "no available connection");
        }
    }

    /**
     * True only when an active network exists and is both available and connected; reading this
     * state needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null
                && activeNetworkInfo.isAvailable()
                && activeNetworkInfo.isConnected();
    }

    /**
     * Square root of the vector's dot product with itself, narrowed to float; (3,4) gives 5.
     */
    public static float vectorLength(PointF v) {
        return new Double(Math.sqrt(dotProduct(v, v))).floatValue();
    }
}
