/*
 * ContentProvider that exposes the "customnavbar_prefs" SharedPreferences through URIs. Queries
 * use a type/key path and return the value in a single "value" column. insert and update write
 * every ContentValues entry and then commit once. delete uses a one-segment key path and removes
 * that key. The preferences, editor, URI matcher and authority are static, so every instance in
 * the process shares them.
 */
package com.rallebex.customnavbar.demo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesProviderDemo extends ContentProvider {

	/**
	 * The authority goes into a static field, so the instance created last decides which authority
	 * the matcher and getType use.
	 */
	public SharedPreferencesProviderDemo(String authority) {
		this.authority = authority;
	}

	public SharedPreferencesProviderDemo() {
		this("com.rallebex.customnavbar.demo.sharedpreferences.provider");
	}

	@Override
	public boolean onCreate() {
		prefs = getContext().getSharedPreferences("customnavbar_prefs",
		                                          Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// A path of two segments, such as "int/count", matches QUERY_KEY_TYPE, with the type first
		// and the key second. A path of one segment matches REMOVE_KEY.
		uriMatcher.addURI(authority, "*/*", QUERY_KEY_TYPE);
		uriMatcher.addURI(authority, "*", REMOVE_KEY);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {
		// Only the two-segment form is accepted here. A one-segment path throws
		// IllegalArgumentException.
		switch (uriMatcher.match(uri)) {
			case QUERY_KEY_TYPE:
				String type = uri.getPathSegments().get(0);
				String key = uri.getPathSegments().get(1);
				MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_VALUE});
				// A missing key gives an empty cursor with no rows, whatever the type segment
				// says.
				if (prefs.contains(key)) {
					if ("".equals(key)) {
						cursor.newRow().add(prefs.getAll());
					}
					else if ("boolean".equals(type)) {
						// Booleans are returned as the integer 1 or 0.
						cursor.newRow().add(prefs.getBoolean(key, false) ? 1 : 0);
					}
					else if ("int".equals(type)) {
						cursor.newRow().add(prefs.getInt(key, 0));
					}
					else if ("long".equals(type)) {
						cursor.newRow().add(prefs.getLong(key, 0));
					}
					else if ("float".equals(type)) {
						cursor.newRow().add(prefs.getFloat(key, 0));
					}
					else if ("string".equals(type)) {
						cursor.newRow().add(prefs.getString(key, null));
					}
					else if ("stringset".equals(type)) {
						// Each string in the set gets its own row, so the row count equals the set
						// size. An empty set gives no rows.
						for (String item : prefs.getStringSet(key, new HashSet<String>())) {
							cursor.newRow().add(item);
						}
					}
					else {
						// An unknown type is only detected when the key exists. For a missing key
						// the empty cursor is returned first.
						throw new IllegalArgumentException(
							"unknown type: " + type + " in uri: " + uri);
					}
				}
				// The cursor has exactly one column, COLUMN_VALUE.
				return cursor;
			default:
				throw new IllegalArgumentException("uri not supported: " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the same single-item MIME type, built from the shared authority.
		return "vnd.android.cursor.item/vnd." + authority + ".pref";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (uriMatcher.match(uri)) {
			case QUERY_KEY_TYPE:
				// The URI path is not used as a key here; the keys come only from the
				// ContentValues entries.
				for (Map.Entry<String, Object> entry : values.valueSet()) {
					String key = entry.getKey();
					Object value = entry.getValue();

					// A null value removes the key instead of storing null.
					if (value == null) {
						prefsEditor.remove(key);
					}
					else if (value instanceof Boolean) {
						prefsEditor.putBoolean(key, (Boolean) value);
					}
					else if (value instanceof Integer) {
						prefsEditor.putInt(key, (Integer) value);
					}
					else if (value instanceof Long) {
						prefsEditor.putLong(key, (Long) value);
					}
					else if (value instanceof Float) {
						prefsEditor.putFloat(key, (Float) value);
					}
					else if (value instanceof String) {
						prefsEditor.putString(key, (String) value);
					}
					else if (value instanceof Set<?>) {
						// Every element is checked before the unchecked cast, so a set that mixes
						// types is rejected as a whole. For example, a set holding "a" and 5
						// throws.
						for (Object element : (Set<?>) value) {
							if (!(element instanceof String)) {
								throw new IllegalArgumentException("invalid " +
								                                   "type in Set<String>: " + value.toString() + " in uri: " + uri);
							}
						}
						prefsEditor.putStringSet(key, (Set<String>) value);
					}
					else {
						throw new IllegalArgumentException("unknown or invalid value: " +
						                                   value.toString() + " in uri: " + uri);
					}
				}
				// All entries go in through one commit, so the whole batch is written together.
				prefsEditor.commit();
				// The URI is returned unchanged, or the method throws. It never returns null.
				return uri;
			default:
				throw new IllegalArgumentException("uri not supported: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
	                  String[] selectionArgs) {
		// insert either returns the URI or throws, so this reports 1 whenever it returns.
		return insert(uri, values) != null ? 1 : 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
			case REMOVE_KEY:
				// For a one-segment path such as "items", the key is "items".
				String key = uri.getPathSegments().get(0);
				if (prefs.contains(key)) {
					prefsEditor.remove(key).commit();
					// The return value is the number of keys removed: 1 if the key was present,
					// otherwise 0.
					return 1;
				}
				return 0;
			default:
				throw new IllegalArgumentException("uri not supported: " + uri);
		}
	}

	private static final String COLUMN_VALUE = "value";

	private static final String TAG = SharedPreferencesProviderDemo.class.getName();

	/**
	 * These are set in onCreate and shared by all instances of the provider.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;

	private static final int QUERY_KEY_TYPE = 1;
	private static final int REMOVE_KEY = 2;
	/**
	 * onCreate adds both patterns to this static matcher.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static String authority;
}
