/*
 * Opens the SQLite database named "via" at schema version 9. Creating and upgrading the tables is
 * left to the static createTable and upgradeTable methods of each storage class, which are called
 * in a fixed order.
 */
package mark.via.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import mark.via.addon.store.SqliteAddonDao;
import mark.via.bookmark.dao.SqliteBookmarkDao;
import mark.via.conf.ConfDb;
import mark.via.core.storage.history.HistoryDao;
import mark.via.core.storage.tab.FavoritesDao;
import mark.via.settings.SettingsDb;

public class ViaDatabaseHelper extends SQLiteOpenHelper implements DatabaseProvider {

	/**
	 * The field is static, so every helper instance shares one handle. getDatabase reopens it once
	 * it has been closed.
	 */
	private static SQLiteDatabase database;

	public ViaDatabaseHelper(Context context) {
		// Raising the version number makes the framework call onUpgrade on existing databases.
		super(context, "via", null, 9);
	}

	@Override
	public SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			database = getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This runs only when the database file does not exist yet. Each storage class creates its
		// own table.
		SqliteBookmarkDao.createTable(db);
		HistoryDao.createTable(db);
		FavoritesDao.createTable(db);
		SqliteAddonDao.createTable(db);
		ConfDb.createTable(db);
		SettingsDb.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every class receives both versions on each upgrade and must decide for itself which
		// steps apply.
		SqliteBookmarkDao.upgradeTable(db, oldVersion, newVersion);
		HistoryDao.upgradeTable(db, oldVersion, newVersion);
		FavoritesDao.upgradeTable(db, oldVersion, newVersion);
		SqliteAddonDao.upgradeTable(db, oldVersion, newVersion);
		ConfDb.upgradeTable(db, oldVersion, newVersion);
		SettingsDb.upgradeTable(db, oldVersion, newVersion);
	}

}
