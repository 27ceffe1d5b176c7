/*
 * Wraps the device calendar provider and an OkHttp client. The static calendar methods do three
 * jobs: insert an event with an alert reminder, delete an event by id, and list the calendars of
 * every device account as id/name pairs. The HTTP methods send browser-style GET and form POST
 * requests through one static client. That client's cookie jar accepts all cookies, so a session
 * cookie set by one response is sent with later requests from either method. The client is only
 * created by the constructor, so an ApiUtils instance must exist before getData or the static
 * postData is called.
 */
package com.ja.citaprevia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApiUtils {

    /**
     * Column positions into EVENT_PROJECTION: id first, then account name, then display name.
     * Reordering that array means changing these three too.
     */
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_ID_INDEX = 0;

    public static String[] months = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
    public static final String[] EVENT_PROJECTION = new String[]{CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
    private static String[] projection = {"_id", "name"};

    public static Integer CALENDAR_URI = 0;
    public static Integer CALENDAR_EVENT_URI = 1;
    public static Integer CALENDAR_REMINDER_URI = 2;
    public static Integer CALENDAR_ALERT_URI = 3;

    /**
     * Shared by every instance and by the static postData. Each new ApiUtils replaces it, dropping
     * the cookies held by the previous client's jar.
     */
    private static OkHttpClient httpclient = null;

    public ApiUtils(Context context){

        // ACCEPT_ALL keeps cookies from any host, not only the origin server, so cookies set
        // during a GET are sent again on the following POST.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        httpclient =  new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .build();
    }

    //region Calendar Functions

    public static String createEvent(Context context, String idCalendario, String title, String description, String day, String month, String year, String hora, String minutos){
        // The month argument is 1-based, hence the -1, and hora must be "HH:MM". Bad numbers throw
        // NumberFormatException here, outside the try, so it reaches the caller.
        Calendar cal = Calendar.getInstance();
        cal.clear(); // el evento empieza en el minuto exacto
        cal.set(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day), Integer.valueOf(hora.split(":")[0]), Integer.valueOf(hora.split(":")[1]));

        long startTime = cal.getTimeInMillis();

        cal = Calendar.getInstance();
        cal.clear();
        // A fresh Calendar with the minute raised by 15 gives a 15-minute event. Calendar is
        // lenient, so 10:50 ends at 11:05 and 23:50 rolls into the next day.
        cal.set(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day), Integer.valueOf(hora.split(":")[0]), Integer.valueOf(hora.split(":")[1]) + 15);
        long endTime = cal.getTimeInMillis();

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startTime);
        values.put(CalendarContract.Events.DTEND, endTime);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.CALENDAR_ID, idCalendario);
        // The provider needs a timezone column on insert; the millisecond times above were
        // computed in the device's default zone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Madrid");

        try {
            // The returned Uri ends in the new event's row id, which both links the reminder and
            // becomes the return value.
            Uri newEvent = cr.insert(CalendarContract.Events.CONTENT_URI, values);

            ContentValues reminders = new ContentValues();
            // minutos is the reminder offset in minutes before the start, and METHOD_ALERT
            // requests an alert notification.
            reminders.put(CalendarContract.Reminders.MINUTES, Integer.valueOf(minutos));
            reminders.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(newEvent.getLastPathSegment()));
            reminders.put(CalendarContract.Reminders.METHOD,
                    CalendarContract.Reminders.METHOD_ALERT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);

            return newEvent.getLastPathSegment();
        }catch (SQLiteException e){
            e.printStackTrace();
        }

        return "-1";
    }

    public static Integer deleteEvent(Context context, String idCalendar, String mensaje, String eventID){
        // The "-1" returned by a failed createEvent, and an empty id, both mean there is no event
        // to remove, so 1 is reported as if one row were deleted.
        if (!"-1".equals(eventID) && !eventID.equals("")) {

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();

            Uri deleteUri = null;
            Integer rows = 0;
            // Long.valueOf throws NumberFormatException for a non-numeric id before the try, so
            // that exception reaches the caller.
            deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(eventID));
            try {
                // rows stays 0 when the delete throws or matches no event, so callers can tell
                // this apart from the 1 of a single deleted row.
                rows = context.getContentResolver().delete(deleteUri, null, null);
            } catch (Exception e) {
                Log.e("CitaEvent", "Error deleting event: " + e);
            }

            return rows;
        }

        return 1;
    }

    public static ArrayList<NameValuePair> readCalendars (Context context) {

        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>(2);
        Cursor managedCursor = null;

        try {
            // Calendars are looked up per account; an account with no calendars yields an empty
            // cursor and adds nothing.
            Account[] accounts = ((AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE)).getAccounts();
            for (Account account : accounts) {
                // Matching on both account name and account type keeps apart the calendars of two
                // accounts that share a name.
                managedCursor = context.getContentResolver().query(
                        CalendarContract.Calendars.CONTENT_URI,
                        EVENT_PROJECTION,
                        "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND ("
                                + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))",
                        new String[]{account.name, account.type},
                        null);

                while (managedCursor.moveToNext()) {
                    long calId = managedCursor.getLong(PROJECTION_ID_INDEX);
                    String displayName = managedCursor
                            .getString(PROJECTION_DISPLAY_NAME_INDEX);
                    managedCursor.getString(PROJECTION_ACCOUNT_NAME_INDEX);

                    // Each pair holds the calendar id as its name and the display name as its
                    // value, e.g. ("3", "Personal").
                    list.add(new BasicNameValuePair(String.valueOf(calId), displayName));
                }
                managedCursor.close();
            }

        } catch (Exception e) {
            // Any failure, such as a missing calendar permission, ends the whole scan. The open
            // cursor is closed and the pairs gathered so far are still returned.
            Log.e("Exception", "E: " + e);
            if (managedCursor != null) {
                managedCursor.close();
            }
        }
        return list;
    }

    //endregion

    //region HTTP functions

    public String getData(String url){
        // Browser-like headers with the URL itself as Referer. The request goes out through the
        // shared cookie-carrying client, so it needs an ApiUtils to have been constructed.
        Request request = new Request.Builder()
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "es-ES,es;q=0.9,en;q=0.8")
                .addHeader("Accept-Encoding", "gzip, deflate, br")
                .addHeader("Connection", "keep-alive")
                .addHeader("Referer", url)
                .addHeader("Origin", "https://www.juntadeandalucia.es")
                .url(url)
                .build();

        try{
            Response response = httpclient.newCall(request).execute();

            // string() reads the whole body. HTTP error statuses do not throw, so their body text
            // is returned too; network errors and a null client fall to the catch and give null.
            return response.body().string();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the pairs as a urlencoded form in list order, with idcita sent as the Referer header;
     * an empty list posts an empty form. Returns the body text, or null on any exception.
     */
    public static String postData(String url, List<NameValuePair> nameValuePairs, String idcita){
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < nameValuePairs.size(); i++){
            form.add(nameValuePairs.get(i).getName(), nameValuePairs.get(i).getValue());
        }
        RequestBody formBody = form.build();

        Request request = new Request.Builder()
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Connection", "keep-alive")
                .addHeader("Referer", idcita)
                .addHeader("Origin", "https://www.juntadeandalucia.es")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept-Language", "es-ES,es;q=0.9,en;q=0.8")
                .addHeader("Accept-Encoding", "gzip, deflate, br")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .url(url)
                .post(formBody)
                .build();

        try {
            Response response = httpclient.newCall(request).execute();

            return response.body().string();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    //endregion

}
