// Stand-in for the device's media store, which Robolectric lacks: a ContentProvider for the
// authority "media", backed by SQLite, answering the queries the app makes on images, audio
// albums and audio media, deletes by content URI, and reads of an image's file.
package org.syrovia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Keeps its tables in an SQLite database opened with a null name, so it lives in memory and starts
 * empty on each run, unlike the device's media store, which persists across runs.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final int IMAGES = 1, IMAGE_ID = 2, AUDIO = 3, AUDIO_ID = 4, ALBUMS = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI("media", "external/images/media", IMAGES);
		MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
		MATCHER.addURI("media", "external/audio/media", AUDIO);
		MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
		MATCHER.addURI("media", "external/audio/albums", ALBUMS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
						+ "_display_name TEXT, mime_type TEXT, orientation INTEGER, bucket_id INTEGER, "
						+ "bucket_display_name TEXT)");
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
						+ "_display_name TEXT, mime_type TEXT, album_id INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case IMAGES:
		case IMAGE_ID:
			return "images";
		case AUDIO:
		case AUDIO_ID:
			return "audio";
		case ALBUMS:
			// Albums here are only the distinct album ids found in the audio rows, with an _id
			// column alone, unlike the platform's albums table, which also carries album names and
			// artists.
			return "(SELECT DISTINCT album_id AS _id FROM audio)";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static boolean isItem(Uri uri) {
		int match = MATCHER.match(uri);
		return match == IMAGE_ID || match == AUDIO_ID;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table(uri));
		if (isItem(uri))
			builder.appendWhere(MediaStore.MediaColumns._ID + " = " + ContentUris.parseId(uri));
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * A file already indexed keeps its row and id; its values are updated.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		String path = values.getAsString(MediaStore.MediaColumns.DATA);
		Cursor c = db.query(table, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + " = ?",
				new String[] { path }, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		if (id < 0)
			id = db.insert(table, null, values);
		else
			db.update(table, values, MediaStore.MediaColumns._ID + " = ?", new String[] { String.valueOf(id) });
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (isItem(uri)) {
			selection = MediaStore.MediaColumns._ID + " = ?";
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
		}
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}
}
