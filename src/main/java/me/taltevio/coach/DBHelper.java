package me.taltevio.coach;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The app's SQLite file and the migration of a restored copy. The schema belongs to the app's JavaScript side;
 * this class holds only the upgrade steps, and the app's version is their count.
 */
public class DBHelper {
    /** UPGRADES[i] brings a database from version i to version i + 1. */
    private static final String[][] UPGRADES = {};

    public interface MigrationListener {
        void migrationStart(String targetVer, String ourVer);

        void migrationFinish(String finalVer);

        void migrationProgress(String currentVer, int currentStep, int totalSteps);
    }

    private MigrationListener migrationListener;

    public DBHelper(Context context) {
    }

    public static File getDBFile(Context context) {
        return context.getDatabasePath("coach.db");
    }

    public void setMigrationListener(MigrationListener migrationListener) {
        this.migrationListener = migrationListener;
    }

    /**
     * Upgrades the SQLite file at dbFile to the app's version; throws when it is not a database.
     */
    public void migrateDB(Context context, File dbFile) {
        int version;
        // Each applied step sets the version inside its own transaction, so the stored version
        // always names the last step that finished.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            version = db.getVersion();
            // A listener must be set before this call, since it is used with no null check. The
            // second argument is the app's version, the count of UPGRADES.
            migrationListener.migrationStart(String.valueOf(version), String.valueOf(UPGRADES.length));
            // A file at or above the app's version gets no steps and is left as it is. Example:
            // version 1 with 3 upgrades runs 2 steps, UPGRADES[1] then UPGRADES[2].
            int totalSteps = Math.max(UPGRADES.length - version, 0);
            for (int step = 1; step <= totalSteps; step++) {
                // A failing statement rolls back only this step, and the exception ends the loop.
                db.beginTransaction();
                try {
                    for (String sql : UPGRADES[version]) {
                        db.execSQL(sql);
                    }
                    db.setVersion(++version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                migrationListener.migrationProgress(String.valueOf(version), step, totalSteps);
            }
        } finally {
            db.close();
        }
        // This is reached only when every step succeeded.
        migrationListener.migrationFinish(String.valueOf(version));
    }
}
