/*
 * Keeps song records in a local SQLite file, in a songs table keyed by file path and a second
 * table keyed by numeric id. Every public method first calls openDatabase, which lazily picks the
 * storage folder from the SyncManager device state and replaces a non-writable file with a copy.
 * It may also move the file into the app's no-backup directory, then creates the songs table and
 * migrates the schema to version 5. Failures become a default result: nothing done, -1, null or
 * false. Only schema steps and queryWithBuilder log them.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.valrezo.tools.DeviceStates;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class SongDatabase
{
    /**
     * Null means not open. openDatabase checks this to decide whether to run its whole open
     * sequence.
     */
    SQLiteDatabase database = null;

    /**
     * Applies each missing step in order for old versions below 2, 3, 4 and 5, then stamps version
     * 5. Example: a file at version 3 gets only the release-date column and the second table. A
     * fresh file reports 0, so every step runs against the songs table just created.
     */
    private void upgradeSchema(int oldVersion)
    {
        if (oldVersion < 2)
        {
            // Each step has its own try. A failing ALTER, which SQLite raises when the column
            // already exists, is logged and later steps still run. Within a block, statements
            // after the failing one are skipped.
            try
            {
                // Upgrade from EVERYTHING that is version 1 or less
                database.execSQL(" ALTER TABLE songs ADD COLUMN _duration INTEGER ");
            }
            catch (Throwable e)
            {
                Logger.logException(e);
            }
        }

        if (oldVersion < 3)
        {
            try
            {
                database.execSQL(" ALTER TABLE songs ADD COLUMN _startTime INTEGER ");
                database.execSQL(" ALTER TABLE songs ADD COLUMN _stopTime INTEGER ");
                database.execSQL(" ALTER TABLE songs ADD COLUMN _albumRating INTEGER ");
                database.execSQL(" ALTER TABLE songs ADD COLUMN _volumeAdjustment INTEGER ");
                database.execSQL(" ALTER TABLE songs ADD COLUMN _isGapless INTEGER ");
                database.execSQL(" ALTER TABLE songs ADD COLUMN _bookmarkTime INTEGER ");
            }
            catch (Throwable e)
            {
                Logger.logException(e);
            }
        }

        if (oldVersion < 4)
        {
            try
            {
                database.execSQL(" ALTER TABLE songs ADD COLUMN _releaseDate INTEGER ");
            }
            catch (Throwable e)
            {
                Logger.logException(e);
            }
        }

        if (oldVersion < 5)
        {
            try
            {
                // The table is created with IF NOT EXISTS and then widened with ALTERs. If it
                // already has these columns, the first ALTER throws and the rest of this block is
                // skipped.
                String upgradeString = "CREATE TABLE IF NOT EXISTS itunes";
                upgradeString += " ( ";
                upgradeString += "_id BIGINT PRIMARY KEY , ";
                upgradeString += "_name TEXT, ";
                upgradeString += "_artist TEXT, ";
                upgradeString += "_album TEXT, ";
                upgradeString += "_rating INTEGER, ";
                upgradeString += "_genre TEXT, ";
                upgradeString += "_playcount INTEGER, ";
                upgradeString += "_skipcount INTEGER, ";
                upgradeString += "_year INTEGER, ";
                upgradeString += "_playedDate INTEGER, ";
                upgradeString += "_isPodcast INTEGER, ";
                upgradeString += "_dateAdded INTEGER, ";
                upgradeString += "_skippedDate INTEGER, ";
                upgradeString += "_filename TEXT, ";
                upgradeString += "_trackNumber INTEGER ";
                upgradeString += ")";
                upgradeString += "";
                database.execSQL(upgradeString);

                database.execSQL(" ALTER TABLE itunes ADD COLUMN _duration INTEGER ");
                database.execSQL(" ALTER TABLE itunes ADD COLUMN _startTime INTEGER ");
                database.execSQL(" ALTER TABLE itunes ADD COLUMN _stopTime INTEGER ");
                database.execSQL(" ALTER TABLE itunes ADD COLUMN _albumRating INTEGER ");
                database.execSQL(" ALTER TABLE itunes ADD COLUMN _volumeAdjustment INTEGER ");
                database.execSQL(" ALTER TABLE itunes ADD COLUMN _isGapless INTEGER ");
                database.execSQL(" ALTER TABLE itunes ADD COLUMN _bookmarkTime INTEGER ");
                database.execSQL(" ALTER TABLE itunes ADD COLUMN _releaseDate INTEGER ");
            }
            catch (Throwable e)
            {
                Logger.logException(e);
            }
        }

        // Set even when a step failed, so failed steps are not retried on later opens.
        database.setVersion(5);
    }

    private void openDatabase()
    {
        if (database == null)
        {
            File f;
            // Internal storage wins over the SD card. With neither selected, the method returns
            // with database still null.
            DeviceStates.DeviceState ds = SyncManager.getInstance();

            if (ds.useInternal())
            {
                f = new File(ds.getInternalPath());
            }
            else if (ds.useSdCard())
            {
                f = new File(ds.getSdCardPath());
            }
            else
            {
                // Callers then reach a null database, throw inside their try and fall back to
                // their default result.
                return;
            }
            // Both the base folder and its syncr subfolder are created if missing before the file
            // path is formed.
            f.mkdirs();
            f = new File(f + "/syncr");
            f.mkdirs();
            String path = f + "/iSyncr.db";
            File dbFile = new File(path);
            File dbFile2;
            // A database that exists but is not writable is copied to "iSyncr.db2". Once the copy
            // is made, the original is deleted and the copy is renamed into its place.
            if (FileUtils.exists(dbFile) && !dbFile.canWrite())
            {
                // Copy the read-only database to a second file and swap it back into place
                String path2 = path + "2";
                dbFile2 = new File(path2);
                boolean copied = false;
                // A leftover "iSyncr.db2" is deleted first. If it cannot be deleted, no copy is
                // made and the original stays.
                if (!FileUtils.exists(dbFile2) || FileOps.delete(dbFile2, true))
                {
                    copied = FileOps.copy(path, path2);
                }

                // The original is deleted only after a successful copy, so a failed copy leaves
                // the original file in place.
                if (copied && FileOps.delete(dbFile, true))
                {
                    dbFile2.renameTo(dbFile);
                }
            }

            // The file is moved here only when no database exists yet in the no-backup directory
            // and one exists in the syncr folder. path points to the no-backup file even when
            // nothing was moved.
            if (MediaUtils.useNoBackupDatabase())
            {
                File androidDbFile = new File(ResourceStrings.context.getNoBackupFilesDir(), "iSyncr.db");
                if (!androidDbFile.exists())
                {
                    // Move an existing database into the no-backup directory
                    if (FileUtils.exists(dbFile))
                    {
                        FileUtils.copy(SyncManager.getInstance(), dbFile.getAbsolutePath(), androidDbFile.getAbsolutePath());
                        FileUtils.delete(dbFile);
                    }
                }
                path = androidDbFile.getAbsolutePath();
            }

            database = SQLiteDatabase.openOrCreateDatabase(path, null);
            if (database != null)
            {
                // _path is the primary key, so replace() with an existing path overwrites that
                // row, and insert() with a duplicate path fails.
                String SQL = "CREATE TABLE IF NOT EXISTS songs";
                SQL += " ( ";
                SQL += "_path TEXT PRIMARY KEY, ";
                SQL += "_name TEXT, ";
                SQL += "_artist TEXT, ";
                SQL += "_album TEXT, ";
                SQL += "_rating INTEGER, ";
                SQL += "_id INTEGER, ";
                SQL += "_genre TEXT, ";
                SQL += "_playcount INTEGER, ";
                SQL += "_skipcount INTEGER, ";
                SQL += "_year INTEGER, ";
                SQL += "_playedDate INTEGER, ";
                SQL += "_isPodcast INTEGER, ";
                SQL += "_dateAdded INTEGER, ";
                SQL += "_skippedDate INTEGER, ";
                SQL += "_trackNumber INTEGER ";
                SQL += ")";
                SQL += "";
                database.execSQL(SQL);

                // getVersion() is 0 for a new file, so the migration runs. At 5 it is skipped.
                int version = database.getVersion();
                if (version != 5)
                {
                    upgradeSchema(version);
                }
            }
        }
    }

    /**
     * Removes every row whose _path ends with a normalized path. For example, "Music/b.mp3"
     * becomes the pattern "%Music/b.mp3", which also matches "/x/Music/b.mp3". LIKE treats "_" and
     * "%" inside the path as wildcards and, in SQLite, ignores ASCII case.
     */
    public synchronized void deleteSongs(Context context, List<String> deletes)
    {
        try
        {
            openDatabase();

            // Run all changes in a single transaction
            database.beginTransaction();
            try
            {
                for (String delete: deletes)
                {
                    delete = SongDatabase2.normalizePath(delete);
                    delete = "%" + delete;
                    // sqlEscapeString quotes the pattern and doubles single quotes, so a path with
                    // an apostrophe stays one literal.
                    database.delete("songs", "_path LIKE " + DatabaseUtils.sqlEscapeString(delete), null);
                }
                // Without this mark endTransaction rolls back, so any exception mid-loop undoes
                // every delete in the batch. An empty list commits an empty transaction.
                database.setTransactionSuccessful();
            }
            finally
            {
                if (database != null)
                {
                    database.endTransaction();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Upserts by _path. A matching row is replaced as a whole, so columns missing from cv are not
     * carried over from the old row.
     */
    public synchronized void replaceSongs(Context context, List<ContentValues> songs)
    {
        try
        {
            openDatabase();

            // Run all changes in a single transaction
            database.beginTransaction();
            try
            {
                for (ContentValues cv: songs)
                {
                    database.replace("songs", null, cv);
                }
                database.setTransactionSuccessful();
            }
            finally
            {
                if (database != null)
                {
                    database.endTransaction();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same batching against the second table, where _id decides which row is replaced.
     */
    public void replaceItunesSongs(ArrayList<ContentValues> songs)
    {
        try
        {
            openDatabase();

            // Run all changes in a single transaction
            database.beginTransaction();
            try
            {
                for (ContentValues cv: songs)
                {
                    database.replace("itunes", null, cv);
                }
                database.setTransactionSuccessful();
            }
            finally
            {
                if (database != null)
                {
                    database.endTransaction();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Resets the handle so the next call runs the full open sequence again, including the storage
     * choice and migration.
     */
    public synchronized void close()
    {
        if (database != null)
        {
            database.close();
            database = null;
        }
    }

    /**
     * Returns the new row id, or -1 when insert reports an error, such as an existing _path, or
     * when anything throws.
     */
    public synchronized long insertSong(ContentValues cv)
    {
        try
        {
            openDatabase();

            return database.insert("songs", null, cv);
        }
        catch (Exception e)
        {
        }
        return -1L;
    }

    /**
     * table is passed through, so either table can be read. Returns null on any failure, and the
     * caller must close the returned cursor.
     */
    public synchronized Cursor querySongs(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        try
        {
            openDatabase();

            return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Tables and joins come from queryBuilder. No selection args, grouping or ordering are
     * applied.
     */
    public Cursor queryWithBuilder(SQLiteQueryBuilder queryBuilder, String[] projection, String where)
    {
        try
        {
            openDatabase();
            return queryBuilder.query(database,
                    projection,
                    where,
                    null,
                    null,
                    null,
                    null);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            return null;
        }
    }

    public synchronized boolean updateSong(String fileTok, ContentValues cv)
    {
        try
        {
            openDatabase();

            fileTok = SongDatabase2.normalizePath(fileTok);
            fileTok = "%" + fileTok;
            // Updates every row whose path ends with the normalized token, so one call can change
            // several rows. Returns true if at least one row changed, and false if none matched or
            // anything threw.
            if (database.update("songs", cv, "_path LIKE " + DatabaseUtils.sqlEscapeString(fileTok), null) > 0)
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }
}
