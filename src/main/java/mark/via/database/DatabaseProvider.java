package mark.via.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Gives callers a SQLiteDatabase handle without dealing with the open helper itself.
 */
public interface DatabaseProvider {

    SQLiteDatabase getDatabase();

}
