package com.lanravo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanravo.model.Match;
import com.lanravo.model.Player;

import io.database.DatabaseHelper;

/**
 * The local match store: the user's matches and their players, kept in "lanravo.db" and refreshed
 * from the server (ApiCommon.updateUserMatches). The stream screens and MatchManager read it
 * through query(Class).
 */
public class LanravoDBHelper extends DatabaseHelper {

    public static final String DATABASE_NAME = "lanravo.db";
    private static final int DATABASE_VERSION = 1;

    static {
        // The same models Lanravo registers; registering twice is ignored. Done here as well so
        // the tables exist whichever class is loaded first.
        register(Match.class, Player.class);
    }

    private static LanravoDBHelper sInstance;

    private final Context context;

    private LanravoDBHelper(Context context) {
        // Always the application context (see getInstance), so the helper holds no activity.
        super(context, DATABASE_NAME, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * One helper per process, bound to the application context.
     */
    public static synchronized LanravoDBHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context lets the singleton outlive any activity without holding one.
            sInstance = new LanravoDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Empties the tables only when the database file exists, so no empty file is created.
     */
    public void clearDBOnExists() {
        if (context.getDatabasePath(DATABASE_NAME).exists()) {
            clearDB();
        }
    }

    /**
     * Removes a match and the players stored for it.
     */
    public void deleteMatch(String matchId) {
        SQLiteDatabase db = getWritableDatabase();
        // Players and match go in one transaction: if a delete fails, both are kept.
        db.beginTransaction();
        try {
            // Players refer to their match by matchRemoteId, the match's server id.
            db.delete(TABLE_MAP.get(Player.class), "matchRemoteId = ?", new String[]{matchId});
            db.delete(TABLE_MAP.get(Match.class), "id = ?", new String[]{matchId});
            db.setTransactionSuccessful();
        } finally {
            // Rolls back unless setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    /**
     * Removes the player rows with the given server player id.
     */
    public void deletePlayer(String playerId) {
        // A single statement, so no transaction is needed. An unknown id deletes nothing.
        getWritableDatabase().delete(TABLE_MAP.get(Player.class), "id = ?", new String[]{playerId});
    }
}
