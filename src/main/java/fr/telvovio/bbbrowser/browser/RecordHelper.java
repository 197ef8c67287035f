/*
 * Opens a local SQLite database through the platform helper and defines a schema of six tables.
 * The helper calls onCreate only when the database file does not exist yet, so edits to the
 * statements below reach only databases created after the change.
 */
package fr.telvovio.bbbrowser.browser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Ninja4.db";
    private static final int DATABASE_VERSION = 1;

    public RecordHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // None of these tables declares a primary key or a unique constraint, so the same row can
        // be inserted more than once.
        database.execSQL("CREATE TABLE BOOKMARKS ( " +
                "TITLE text, " +
                "URL text, " +
                "TIME integer)"
        );

        database.execSQL("CREATE TABLE HISTORY ( " +
                "TITLE text, " +
                "URL text, " +
                "TIME integer)"
        );

        database.execSQL("CREATE TABLE WHITELIST ( " +
                "DOMAIN text)"
        );

        database.execSQL("CREATE TABLE JAVASCRIPT ( " +
                "DOMAIN text)"
        );

        database.execSQL("CREATE TABLE COOKIE ( " +
                "DOMAIN text)"
        );

        database.execSQL("CREATE TABLE GRID ( " +
                "TITLE text, " +
                "URL text, " +
                "FILENAME text, " +
                "ORDINAL integer)"
        );
    }

    /**
     * Raising DATABASE_VERSION makes the helper call this method on existing databases. With an
     * empty body, their tables stay exactly as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
