/*
 * Serves rows of the bookpage table read-only. A query either lists the pages of the newest month
 * book whose downloadStatus is at least 2, or returns one page by id. onCreate must run first,
 * because it builds the database helper and the URI matcher that query relies on. getType and
 * insert return null, and update and delete return 0 without touching data.
 */
package com.solderel.nddaily.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solderel.nddaily.db.DatabaseHelper;

public class NDDailyContentProvider extends ContentProvider {

    static final String AUTHORITY = "com.solderel.nddaily.plugin.NDDailyContentProvider";
    private DatabaseHelper mOpenHelper;
    private UriMatcher mUriMatcher;


    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 1 matches the bare path bookpage, and code 2 matches bookpage followed by a numeric
        // segment, such as bookpage/42.
        mUriMatcher.addURI(AUTHORITY, "bookpage", 1);
        mUriMatcher.addURI(AUTHORITY, "bookpage/#", 2);
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String constraints_str = "downloadStatus >= 2";
        // Pages are served from the newest downloaded month book
        Cursor result = db.query("monthbooks", new String[]{"id"}, constraints_str, null, null, null, "key desc");
        // Stays null when no month book has downloadStatus 2 or more. The case 1 filter then reads
        // "month_book_id = null", which SQL never treats as true, so the cursor comes back empty.
        Integer month_id = null;
        if (result != null && result.getCount() > 0 && result.moveToFirst()) {
            month_id = result.getInt(0);
        }
        if (result != null) {
            result.close();
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("bookpage");
        // In strict mode the builder rejects a caller selection that could break out of the
        // appended where clause.
        qb.setStrict(true);
        switch (mUriMatcher.match(uri)) {
            case 1:
                qb.appendWhere("month_book_id = " + month_id);
                // SQLiteQueryBuilder ANDs a caller selection with the appended filter, and an
                // empty selection is passed as null so that only the filter applies.
                result = qb.query(db, projection, !TextUtils.isEmpty(selection) ? selection : null, selectionArgs, null, null, sortOrder);
                break;
            case 2:
                // Segment 1 is the part after bookpage, so for bookpage/42 the id is "42".
                String id = uri.getPathSegments().get(1);
                qb.appendWhere("id = ");
                // The id goes in as an escaped, quoted string literal rather than as a bare
                // number.
                qb.appendWhereEscapeString(id);
                result = qb.query(db, projection, !TextUtils.isEmpty(selection) ? selection : null, selectionArgs, null, null, sortOrder);
                break;
            default:
                Log.i("sMatcher.match(uri)", String.valueOf(mUriMatcher.match(uri)));
                throw new IllegalArgumentException("Query with unknown URI: " + uri);
        }
        // Ties the cursor to this uri, so change notifications sent for it reach the cursor's
        // observers.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }


}
