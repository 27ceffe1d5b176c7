package com.ja.citaprevia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's calendar provider (part of the device): a ContentProvider for
 * CalendarContract's authority that keeps the calendars, events and reminders tables in an
 * in-memory SQLite database. Register it with
 * Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY).
 * Inserts and queries go to content://com.android.calendar/TABLE; the app deletes only events,
 * by content://com.android.calendar/events/ID, and their reminders go with them.
 */
public class CalendarProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, calendar_displayName TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, dtstart INTEGER, dtend INTEGER, title TEXT, description TEXT, eventTimezone TEXT)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String[] id = { uri.getLastPathSegment() };
		db.delete("reminders", "event_id = ?", id);
		return db.delete("events", "_id = ?", id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("the app updates no calendar rows");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
