/*
 * Stores provisions, heart ID models and per-device tag names in one SQLite database, and keeps
 * in-memory copies of the provision list, the model list and the tag map. Callers get the shared
 * helper from getHelper. Each public method opens a connection through the retrying
 * getWritableDatabase or getReadableDatabase, runs one of the protected row helpers, and closes
 * the connection in a finally block. The row helpers take an already open database and start a
 * transaction only when none is active, so they also work inside a caller's transaction or during
 * onUpgrade. Model rows point to provision rows by ID: saving a model first saves its provision if
 * it has no ID, and reading a model looks its provision up by that ID.
 */
package com.norlevex.heartid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.heartid.model.Provision;
import com.norlevex.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One helper object is shared through the static instance field; the protected constructor leaves
 * getHelper as the way in from outside subclasses.
 */
public class HeartIdDBHelper extends SQLiteOpenHelper {

    public final static String NCA_DATABASE_NAME = "NCA_DB";
    /**
     * When this number is above the version stored in the file, SQLiteOpenHelper calls onUpgrade
     * with the old version; the steps there are keyed on versions below 2 and below 3.
     */
    public final static int DB_VERSION = 3;

    public final static String PROVISION_TABLE_NAME = "PROVISION";
    public final static String PROVISION_ID = "ID";
    public final static String PROVISION_NYMI_ID = "NYMI_ID";
    public final static String PROVISION_KEY = "KEY";
    public final static String PROVISION_CREATED_TIME = "CREATED_TIME";
    public final static String PROVISION_UPDATED_TIME = "UPDATED_TIME";

    public final static String MODEL_TABLE_NAME = "MODEL";
    public final static String MODEL_ID = "ID";
    public final static String MODEL_NAME = "NAME";
    public final static String MODEL_DATA = "DATA";
    public final static String MODEL_AUTHKEY = "AUTHKEY";
    public final static String MODEL_PASSWORD = "PASSWORD";
    /**
     * The column is named PROVISION. It holds the ID of a PROVISION row, or 0 for a model saved
     * without a provision.
     */
    public final static String MODEL_PROVISION_ID = "PROVISION";
    public final static String MODEL_CREATED_TIME = "CREATED_TIME";
    public final static String MODEL_UPDATED_TIME = "UPDATED_TIME";

    public final static String NEA_TAG_TABLE_NAME = "NEA_TAG";
    public final static String NEA_TAG_ID = "ID";
    public final static String NEA_TAG_NYMI_ID = "NYMI_ID";
    public final static String NEA_TAG_NAME = "NAME";
    public final static String NEA_TAG_CREATED_TIME = "CREATED_TIME";

    /**
     * The open methods make at most this many attempts on a "locked" error before they give up and
     * return null.
     */
    protected final static int DATABASE_CONNECTION_MAX_RETRY = 5;
    protected final static long DATABASE_CONNECTION_RETRY_DELAY = 1000; // 1
                                                                        // second
    protected final static long MAX_DATABASE_SIZE = 1024 * 1024 * 16;

    /**
     * Assigned once by getHelper and returned to every later caller.
     */
    protected static HeartIdDBHelper instance;

    /**
     * The order matters: getProvisionFromCursor and getProvisions read index 0 as ID, 1 as NYMI_ID
     * and 2 as KEY.
     */
    protected final static String[] PROVISION_COLUMNS = {
            PROVISION_ID,
            PROVISION_NYMI_ID,
            PROVISION_KEY
    };

    /**
     * getHeartIdModelFromCursor reads these by index 0 to 5, so reordering this array means
     * changing that method too.
     */
    protected final static String[] MODEL_COLUMNS = {
            MODEL_ID,
            MODEL_NAME,
            MODEL_PROVISION_ID,
            MODEL_PASSWORD,
            MODEL_AUTHKEY,
            MODEL_DATA
    };

    /**
     * getNeaTags reads index 1 as the map key and index 2 as the value, and it never reads the ID
     * at index 0.
     */
    protected final static String[] NEA_TAG_COLUMNS = {
            NEA_TAG_ID,
            NEA_TAG_NYMI_ID,
            NEA_TAG_NAME
    };

    //@formatter:off
    protected final static String createProvisionTable = "CREATE TABLE " + PROVISION_TABLE_NAME + " ("
            +  PROVISION_ID                  + "\t\t\t\t\t\t\t" + "INTEGER PRIMARY KEY AUTOINCREMENT,"
            +  PROVISION_NYMI_ID             + "\t\t\t " + "\t\t\t" + "BLOB,"
            +  PROVISION_KEY                 + " \t\t\t\t\t\t" + "BLOB,"
            +  PROVISION_CREATED_TIME        + " \t\t\t\t" + "INTEGER DEFAULT 0,"
            +  PROVISION_UPDATED_TIME        + " \t\t\t\t" + "INTEGER DEFAULT 0"
            + ");";

    /**
     * SQLite checks a FOREIGN KEY clause only on connections that switch foreign keys on. Without
     * that, saveUpdateModel can store 0 in PROVISION for a model with no provision.
     */
    protected final static String createModelTable = "CREATE TABLE " + MODEL_TABLE_NAME + " ("
            +  MODEL_ID                      + "\t\t\t\t\t\t\t" + "INTEGER PRIMARY KEY AUTOINCREMENT,"
            +  MODEL_NAME                    + "\t\t\t " + "\t\t\t" + "TEXT COLLATE NOCASE,"
            +  MODEL_PROVISION_ID            + "\t\t\t " + "\t\t" + "INTEGER ,"
            +  MODEL_PASSWORD                + "\t\t\t " + "\t\t" + "BLOB,"
            +  MODEL_AUTHKEY                 + " \t\t\t\t\t" + "BLOB,"
            +  MODEL_DATA                    + "\t "     + "\t\t\t\t\t" + "BLOB,"
            +  MODEL_CREATED_TIME            + " \t\t\t\t" + "INTEGER DEFAULT 0,"
            +  MODEL_UPDATED_TIME            + " \t\t\t\t" + "INTEGER DEFAULT 0,"
            +  "FOREIGN KEY(" + MODEL_PROVISION_ID + ") REFERENCES " + PROVISION_TABLE_NAME + "(" + PROVISION_ID + ")"
            + ");";

    /**
     * NYMI_ID is text here, while it is a BLOB in PROVISION. The byte[] overloads below store
     * Arrays.toString of the bytes, so {1, -2, 3} becomes "[1, -2, 3]".
     */
    protected final static String createNeaTagTable = "CREATE TABLE " + NEA_TAG_TABLE_NAME + " ("
            +  NEA_TAG_ID                    + "\t\t\t\t\t\t\t" + "INTEGER PRIMARY KEY AUTOINCREMENT,"
            +  NEA_TAG_NYMI_ID               + "\t\t\t " + "\t\t\t" + "TEXT COLLATE NOCASE,"
            +  NEA_TAG_NAME                  + " \t\t\t\t\t\t" + "TEXT COLLATE NOCASE,"
            +  NEA_TAG_CREATED_TIME          + " \t\t\t\t" + "INTEGER DEFAULT 0"
            + ");";

    protected final static String createProvisionTableNymiIDIndex = "CREATE INDEX provision_nymi_id_index ON " + PROVISION_TABLE_NAME + " (" + PROVISION_NYMI_ID + ");";
    protected final static String createProvisionTableKEYIndex = "CREATE INDEX provision_key_index ON " + PROVISION_TABLE_NAME + " (" + PROVISION_KEY + ");";
    protected final static String createModelTableIndex = "CREATE INDEX model_name_index ON " + MODEL_TABLE_NAME + " (" + MODEL_NAME + ");";
    protected final static String createNeaTagTableIndex = "CREATE INDEX NEA_TAG_NYMI_ID_index ON " + NEA_TAG_TABLE_NAME + " (" + NEA_TAG_NYMI_ID + ");";
    //@formatter:on

    protected ArrayList<Provision> provisions = null;
    /**
     * Cache filled by getHeartIdModels. It is null until the first successful query.
     */
    protected ArrayList<HeartIdModel> models = null;
    /**
     * Used only for getFilesDir, where the per-model ".dat" files live.
     */
    protected Context mContext;
    /**
     * Null until getNeaTags has read the NEA_TAG table once. setNeaTag then keeps it in step with
     * the table.
     */
    HashMap<String, String> neaTags;

    /**
     * The name and version passed up decide which file SQLiteOpenHelper opens and whether it calls
     * onCreate or onUpgrade.
     */
    protected HeartIdDBHelper(Context context) {
        super(context, NCA_DATABASE_NAME, null, DB_VERSION);
        this.mContext = context;
    }

    /**
     * Only the context from the first call is kept. Contexts passed on later calls are ignored.
     */
    public static HeartIdDBHelper getHelper(Context context) {
        if (instance == null) {
            synchronized (HeartIdDBHelper.class) {
                if (instance == null) {
                    instance = new HeartIdDBHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(getClass().getName(), "Creating HeartId Database, Version: " + DB_VERSION);
        // Set before any table is created, so the size limit covers the whole new file.
        db.setMaximumSize(MAX_DATABASE_SIZE);

        // The tables come before the indexes because each CREATE INDEX needs its table to exist.
        // PROVISION comes before MODEL, whose foreign key names it.
        db.execSQL(createProvisionTable);
        db.execSQL(createModelTable);
        db.execSQL(createNeaTagTable);

        db.execSQL(createProvisionTableNymiIDIndex);
        db.execSQL(createProvisionTableKEYIndex);
        db.execSQL(createModelTableIndex);
        db.execSQL(createNeaTagTableIndex);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for a version 1 database only. It adds the DATA column and moves each model's
        // ".dat" file into it.
        if (oldVersion < 2){
            Log.i("HeartIdDBHelper", "Upgrade database from " + oldVersion + " to " + newVersion);
            // The loop below walks the IDs in this separate copy, so the updates made to MODEL
            // meanwhile do not change the rows being read.
            db.execSQL("create table temp_model as select ID from MODEL");
            // The column has to exist before updateModel writes MODEL_DATA into it.
            db.execSQL("ALTER TABLE MODEL ADD DATA BLOB");
            Cursor cursor =
                    db.query("temp_model", new String[] {
                            MODEL_ID
                    }, null, null, null, null, null);
            if (cursor!=null){
                while(cursor.moveToNext()){
                    String modelId = cursor.getString(0);
                    if (modelId != null){
                        try {
                            // Reads filesDir/<id>.dat. An IOException is logged, that model is
                            // skipped, and its file is left in place.
                            byte[] data = readModelFile(modelId);
                            if (data != null && data.length > 0){
                                // This passes the db handed to onUpgrade instead of opening a new
                                // one, because the helper is still opening the database at this
                                // point. Only DATA and UPDATED_TIME are set, since the other
                                // arguments are null.
                                updateModel(db, modelId, null, data, null, null);
                                File folder = mContext.getFilesDir();
                                File file = new File(folder, modelId + ".dat");
                                // The file is removed only after updateModel has returned. If
                                // updateModel throws, the file stays.
                                file.delete();
                            }
                        } catch (IOException e) {
                            Log.i("HeartIdDBHelper","Failed to load heartID model for " + modelId);
                        }
                    }
                }
                cursor.close();
            }
            db.execSQL("drop table temp_model");
        }
        // A database at version 1 runs both steps in order. A fresh install gets this table from
        // onCreate instead.
        if (oldVersion < 3){
            db.execSQL(createNeaTagTable);
            db.execSQL(createNeaTagTableIndex);
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        int retry = 0;

        while (true) {
            try {
                return super.getWritableDatabase();
            } catch (SQLiteException ex) {
                if (retry++ >= DATABASE_CONNECTION_MAX_RETRY || ex.getMessage() == null
                        || ex.getMessage().indexOf("locked") < 0)
                    throw ex;
                else
                    synchronized (ex) {
                        try {
                            // Object.wait needs the monitor of the object it is called on, which
                            // is why the exception is locked first. An interrupt is logged, and
                            // the loop tries again.
                            ex.wait(DATABASE_CONNECTION_RETRY_DELAY);
                        }
                        catch (Exception innerException) {
                            Log.e(getClass().getName(), "Failed to open database connection!", ex);
                        }
                    }
            }
            if (retry >= DATABASE_CONNECTION_MAX_RETRY)
                break;
        }
        return null;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        int retry = 0;

        while (true) {
            try {
                return super.getReadableDatabase();
            } catch (SQLiteException ex) {
                if (retry++ >= DATABASE_CONNECTION_MAX_RETRY || ex.getMessage() == null
                        || ex.getMessage().indexOf("locked") < 0)
                    throw ex;
                else
                    synchronized (ex) {
                        try {
                            ex.wait(DATABASE_CONNECTION_RETRY_DELAY);
                        }
                        catch (Exception innerException) {
                            Log.e(getClass().getName(), "Failed to open database connection!", ex);
                        }
                    }
            }
            if (retry >= DATABASE_CONNECTION_MAX_RETRY)
                break;
        }
        return null;
    }

    /**
     * A null ID inserts a new row and writes the new row ID back into the provision. A non-null ID
     * updates that row. Errors are logged, not thrown, so a failed insert leaves the ID null. That
     * includes a null database from a failed open, which ends in a caught NullPointerException.
     */
    public void saveUpdateProvision(Provision provision) {
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();

            if (provision.getId() == null) {
                String id = insertProvision(db, provision.getNymiId(), provision.getKey());
                provision.setId(id);
            } else {
                updateProvision(db, provision.getId(), provision.getNymiId(),
                        provision.getKey());
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Failed to insert provision!", ex);
        }
        finally {
            if (db != null) {
                try {
                    db.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The ID is cleared only when exactly one row was deleted. MODEL rows that point to this
     * provision are not changed.
     */
    public void deleteProvision(Provision provision) {
        if (provision.getId() != null) {
            SQLiteDatabase db = null;

            try {
                db = getWritableDatabase();
                if (deleteProvisionById(db, provision.getId()))
                    provision.setId(null);
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Failed to delete provision!", ex);
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Returns the first row with a non-null ID, or null when nothing matches or the query fails.
     * Closing db in the finally releases a reference on the database object the helper shares,
     * which matters when this runs inside another open query.
     */
    public Provision getProvisionById(String id) {
        SQLiteDatabase db = null;
        Provision result = null;

        try {
            db = getReadableDatabase();

            // The ID is bound as text. The INTEGER affinity of the ID column converts it for the
            // comparison, so "5" matches the row with ID 5.
            Cursor cursor =
                    db.query(PROVISION_TABLE_NAME, PROVISION_COLUMNS, PROVISION_ID + "=?",
                            new String[] {
                                id
                    }, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.isNull(0) == false) {
                        result = getProvisionFromCursor(cursor);
                        break;
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Failed to retrieve provision!", ex);
        }
        finally {
            if (db != null) {
                try {
                    db.close();
                }
                catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * The key is given as hex digits of the stored KEY bytes, in either case: {4, 5, 6} is "040506".
     */
    public Provision getProvisionByKey(String key) {
        SQLiteDatabase db = null;
        Provision result = null;

        try {
            db = getReadableDatabase();
            Cursor cursor =
                    db.query(PROVISION_TABLE_NAME, PROVISION_COLUMNS, "hex(" + PROVISION_KEY + ")=? COLLATE NOCASE",
                            new String[] {
                                key
                    }, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.isNull(0) == false) {
                        result = getProvisionFromCursor(cursor);
                        break;
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Failed to retrieve provision!", ex);
        }
        finally {
            if (db != null) {
                try {
                    db.close();
                }
                catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * The cursor must be on a row whose columns are in PROVISION_COLUMNS order.
     */
    protected Provision getProvisionFromCursor(Cursor cursor) {
        Provision result = Provision.getInstance(cursor.getString(0));

        result.setNymiId(cursor.getBlob(1));
        result.setKey(cursor.getBlob(2));

        return result;
    }

    public ArrayList<Provision> getProvisions(boolean refresh) {
        // Returns the cached list unless refresh is true. An empty table gives an empty list.
        if (refresh == false && provisions != null)
            return provisions;

        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();

            Cursor cursor = db.query(PROVISION_TABLE_NAME, PROVISION_COLUMNS, null, null, null, null, null);

            if (cursor != null) {
                // The cached list is cleared and refilled in place, so a list returned by an
                // earlier call changes too. If the query fails partway, the cache keeps only the
                // rows read so far.
                if (provisions != null)
                    provisions.clear();
                else
                    provisions = new ArrayList<Provision>();

                while (cursor.moveToNext()) {
                    if (cursor.isNull(0) == false) {
                        // Same mapping as getProvisionFromCursor, written inline.
                        Provision provision = Provision.getInstance(cursor.getString(0));

                        provision.setNymiId(cursor.getBlob(1));
                        provision.setKey(cursor.getBlob(2));
                        provisions.add(provision);
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Failed to retrieve provision!", ex);
        }
        finally {
            if (db != null) {
                try {
                    db.close();
                }
                catch (Exception ex) {
                }
            }
        }
        return provisions;
    }

    /**
     * New models are inserted and get their row ID. Models that already have an ID are updated.
     * Errors are logged, and the model's ID stays null if the insert did not happen.
     */
    public void saveUpdateModel(HeartIdModel model) {
        SQLiteDatabase db = null;
        try {

            if (model.getId() == null) {
                if (model.getProvision() != null) {
                    if (model.getProvision().getId() == null) {
                        // This opens and closes its own connection before this method opens one.
                        // If it fails, the provision ID stays null, Long.parseLong(null) throws
                        // NumberFormatException, and the catch below logs it without inserting
                        // anything.
                        saveUpdateProvision(model.getProvision());
                    }
                    db = getWritableDatabase();
                    String id =
                            insertModel(db, model.getName(),
                                    Long.parseLong(model.getProvision().getId()), model.getData(),
                                    model.getPassword(), model.getAuthKey());
                    model.setId(id);
                } else {
                    db = getWritableDatabase();
                    // 0 stands for no provision. AUTOINCREMENT IDs start at 1, so
                    // getProvisionById("0") finds nothing and the model reads back with a null
                    // provision.
                    String id =
                            insertModel(db, model.getName(),
                                    0, model.getData(),
                                    model.getPassword(), model.getAuthKey());
                    model.setId(id);
                }
            } else {
                db = getWritableDatabase();
                // An update never changes the provision link. Null fields keep their stored
                // values.
                updateModel(db, model.getId(), model.getName(), model.getData(),
                        model.getPassword(), model.getAuthKey());
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Failed to insert provision!", ex);
        }
        finally {
            if (db != null) {
                try {
                    db.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Also removes the model's ".dat" file through deleteModel(db, id). The ID is cleared only
     * when exactly one row was deleted.
     */
    public void deleteModel(HeartIdModel model) {
        if (model != null && model.getId() != null) {
            SQLiteDatabase db = null;

            try {
                db = getWritableDatabase();
                if (deleteModel(db, model.getId())){
                    model.setId(null);
                }
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Failed to delete model!", ex);
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Returns null when no row matches or on any error. The cursor is closed before the early
     * return, and the finally block still closes db.
     */
    public HeartIdModel getHeartIdModel(String id) {
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor cursor =
                    db.query(MODEL_TABLE_NAME, MODEL_COLUMNS, "ID=?",
                            new String[] {
                                    id
                            }, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(0)) {
                        HeartIdModel result = getHeartIdModelFromCursor(cursor);
                        cursor.close();
                        return result;
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Failed to retrieve model!", ex);
        }
        finally {
            if (db != null) {
                try {
                    db.close();
                }
                catch (Exception ex) {
                }
            }
        }
        return null;
    }

    public ArrayList<HeartIdModel> getHeartIdModels(boolean refresh) {
        // Same caching rule as getProvisions: an empty table gives an empty list.
        if (refresh == false && models != null)
            return models;

        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();

            Cursor cursor = db.query(MODEL_TABLE_NAME, MODEL_COLUMNS, null, null, null, null, null);

            if (cursor != null) {
                if (models != null)
                    models.clear();
                else
                    models = new ArrayList<HeartIdModel>();

                while (cursor.moveToNext()) {
                    if (cursor.isNull(0) == false) {
                        // The provision lookup closes the shared database once; this reference
                        // keeps it open for the rest of this cursor.
                        db.acquireReference();
                        // Each model runs its own provision query through getProvisionById, so n
                        // models mean n extra queries on the same database.
                        HeartIdModel model = getHeartIdModelFromCursor(cursor);
                        models.add(model);
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Failed to retrieve provision!", ex);
        }
        finally {
            if (db != null) {
                try {
                    db.close();
                }
                catch (Exception ex) {
                }
            }
        }
        return models;
    }

    /**
     * The cursor must follow MODEL_COLUMNS order. Index 2 is the stored provision ID, and a value
     * of 0 gives a null provision.
     */
    protected HeartIdModel getHeartIdModelFromCursor(Cursor cursor) throws IOException{
        HeartIdModel result = HeartIdModel.getInstance(cursor.getString(0));
        result.setName(cursor.getString(1));
        result.setProvision(getProvisionById(cursor.getString(2)));
        result.setPassword(cursor.getBlob(3));
        result.setAuthKey(cursor.getBlob(4));
        result.setData(cursor.getBlob(5));
        return result;
    }

    /**
     * A null array becomes SQL NULL. The new row ID is returned as a decimal string; executeInsert
     * reports a failed insert as -1, which comes back as "-1".
     */
    protected String insertProvision(SQLiteDatabase db, byte[] nymiId, byte[] key) {
        Log.d(getClass().getName(), "Insert provision: " + nymiId);
        //@formatter:off
        String sql = "INSERT INTO " + PROVISION_TABLE_NAME 
                + " (" + PROVISION_NYMI_ID + ", " + PROVISION_KEY + ", "
                + PROVISION_CREATED_TIME
                + ") VALUES (?, ?, ?)";
        //@formatter:on

        SQLiteStatement stmt = db.compileStatement(sql);

        if (nymiId != null)
            stmt.bindBlob(1, nymiId);
        else
            stmt.bindNull(1);

        if (key != null)
            stmt.bindBlob(2, key);
        else
            stmt.bindNull(2);

        stmt.bindLong(3, System.currentTimeMillis());

        // Locking on the helper serializes this with the other row helpers and with the
        // synchronized open methods.
        synchronized (this) {
            // The transaction is started only when none is active. Inside a caller's transaction,
            // the caller decides whether to commit.
            boolean setTrans = !db.inTransaction();

            try {
                if (setTrans)
                    db.beginTransaction();

                long id = stmt.executeInsert();

                // Reached only if the insert did not throw. Without this call, endTransaction in
                // the finally rolls the insert back.
                if (setTrans)
                    db.setTransactionSuccessful();

                return Long.toString(id);
            }
            finally {
                if (setTrans)
                    db.endTransaction();
            }
        }
    }

    /**
     * Null arguments leave their columns unchanged, so this cannot set a column to NULL.
     * UPDATED_TIME is always refreshed. Returns true only when exactly one row changed.
     */
    protected boolean updateProvision(SQLiteDatabase db, String id, byte[] nymiId, byte[] key) {
        ContentValues values = new ContentValues();

        if (nymiId != null)
            values.put(PROVISION_NYMI_ID, nymiId);
        if (key != null)
            values.put(PROVISION_KEY, key);

        values.put(PROVISION_UPDATED_TIME, System.currentTimeMillis());

        synchronized (this) {
            boolean setTrans = !db.inTransaction();

            try {
                if (setTrans)
                    db.beginTransaction();

                int updatedCount =
                        db.update(PROVISION_TABLE_NAME, values, PROVISION_ID + "=?", new String[] {
                            id
                        });
                boolean result = (updatedCount == 1);

                if (setTrans)
                    db.setTransactionSuccessful();

                return result;
            }
            finally {
                if (setTrans)
                    db.endTransaction();
            }
        }
    }

    /**
     * Returns true only when exactly one row was removed.
     */
    protected boolean deleteProvisionById(SQLiteDatabase db, String id) {
        Log.d(getClass().getName(), "Delete provision: " + id);

        synchronized (this) {
            boolean setTrans = !db.inTransaction();

            try {
                if (setTrans)
                    db.beginTransaction();

                boolean result =
                        (db.delete(PROVISION_TABLE_NAME, "ID=?", new String[] {
                            id
                        }) == 1);

                if (setTrans)
                    db.setTransactionSuccessful();

                return result;
            }
            finally {
                if (setTrans)
                    db.endTransaction();
            }
        }
    }

    /**
     * Uses the same hex match as getProvisionByKey. If two rows match, both are deleted, but
     * delete returns 2 and the result is false.
     */
    protected boolean deleteProvisionByKey(SQLiteDatabase db, String key) {
        synchronized (this) {
            boolean setTrans = !db.inTransaction();

            try {
                if (setTrans)
                    db.beginTransaction();

                boolean result =
                        (db.delete(PROVISION_TABLE_NAME, "hex(" + PROVISION_KEY + ")=? COLLATE NOCASE", new String[] {
                            key
                        }) == 1);

                if (setTrans)
                    db.setTransactionSuccessful();

                return result;
            }
            finally {
                if (setTrans)
                    db.endTransaction();
            }
        }
    }

    /**
     * The bind indices 1 to 6 follow the column list in this INSERT, not the order of
     * MODEL_COLUMNS.
     */
    protected String insertModel(SQLiteDatabase db, String name, long provisionId, byte[] data, byte[] password, byte[] authKey)throws IOException {
        Log.d(getClass().getName(), "Insert model: " + name + ", provision: " + provisionId);
        //@formatter:off
        String sql = "INSERT INTO " + MODEL_TABLE_NAME 
                + " (" + MODEL_NAME + ", " + MODEL_PASSWORD + ", " 
                + MODEL_AUTHKEY + ", " + MODEL_DATA + ", "
                + MODEL_PROVISION_ID + ", " + MODEL_CREATED_TIME 
                + ") VALUES (?, ?, ?, ?, ?, ?)";
        //@formatter:on

        SQLiteStatement stmt = db.compileStatement(sql);

        if (name != null)
            stmt.bindString(1, name);
        else
            stmt.bindNull(1);

        if (password != null)
            stmt.bindBlob(2, password);
        else
            stmt.bindNull(2);

        if (authKey != null)
            stmt.bindBlob(3, authKey);
        else
            stmt.bindNull(3);

        if (data != null){
            stmt.bindBlob(4, data);
        }else
            stmt.bindNull(4);

        // 0 is what saveUpdateModel passes for a model without a provision.
        stmt.bindLong(5, provisionId);

        stmt.bindLong(6, System.currentTimeMillis());

        synchronized (this) {
            boolean setTrans = !db.inTransaction();

            try {
                if (setTrans)
                    db.beginTransaction();

                long id = stmt.executeInsert();

                if (setTrans)
                    db.setTransactionSuccessful();

                return Long.toString(id);
            }
            finally {
                if (setTrans)
                    db.endTransaction();
            }
        }
    }

    /**
     * Used by saveUpdateModel and by onUpgrade, each with a database it already holds. Null
     * arguments keep their stored values, and the result is true only for exactly one updated row.
     */
    protected boolean updateModel(SQLiteDatabase db, String id, String name,
            byte[] data, byte[] password, byte[] authKey) throws IOException{
        Log.d(HeartIdDBHelper.class.getName(), "Update model: " + id);

        ContentValues values = new ContentValues();

        if (name != null)
            values.put(MODEL_NAME, name);
        if (password != null)
            values.put(MODEL_PASSWORD, password);
        if (authKey != null)
            values.put(MODEL_AUTHKEY, authKey);
        if (data != null){
            values.put(MODEL_DATA, data);
        }

        values.put(MODEL_UPDATED_TIME, System.currentTimeMillis());

        synchronized (this) {
            boolean setTrans = !db.inTransaction();

            try {
                if (setTrans)
                    db.beginTransaction();

                int updatedCount =
                        db.update(MODEL_TABLE_NAME, values, MODEL_ID + "=?", new String[] {
                            id
                        });

                boolean result = (updatedCount == 1);

                if (setTrans)
                    db.setTransactionSuccessful();

                return result;
            }
            finally {
                if (setTrans)
                    db.endTransaction();
            }
        }
    }

    /**
     * Returns true only when exactly one row was deleted.
     */
    protected boolean deleteModel(SQLiteDatabase db, String id) throws IOException{
        Log.d(getClass().getName(), "Delete model: " + id);

        synchronized (this) {
            boolean setTrans = !db.inTransaction();

            try {
                if (setTrans)
                    db.beginTransaction();

                boolean result =
                        (db.delete(MODEL_TABLE_NAME, "ID=?", new String[] {
                            id
                        }) == 1);

                if (setTrans)
                    db.setTransactionSuccessful();
                // The file is removed whether or not a row matched, and before endTransaction
                // commits the delete.
                deleteModelFile(id);
                return result;
            }
            finally {
                if (setTrans)
                    db.endTransaction();
            }
        }
    }

    /**
     * Writes filesDir/<modelId>.dat, the name also used by readModelFile, deleteModelFile and
     * onUpgrade. Null data throws NullPointerException at the log call before anything is written.
     */
    public void saveModelFile(String modelId, byte[] data) throws IOException {
        File folder = mContext.getFilesDir();
        File file = new File(folder, modelId + ".dat");
        Log.d("NCA_DB", "Save model: " + data.length);
        FileUtil.writeTo(file, data);
    }

    /**
     * onUpgrade treats a null or empty result as no data and keeps the file.
     */
    public byte[] readModelFile(String modelId) throws IOException {
        File folder = mContext.getFilesDir();
        File file = new File(folder, modelId + ".dat");
        return FileUtil.readFile(file);
    }

    /**
     * File.delete returns false, without throwing, when the file does not exist. That result is
     * ignored here.
     */
    public void deleteModelFile(String modelId) throws IOException {
        File folder = mContext.getFilesDir();
        File file = new File(folder, modelId + ".dat");
        file.delete();
    }

    public HashMap<String, String> getNeaTags(){
        // Tags are read from the database once per helper. After that the map serves all lookups,
        // and setNeaTag keeps it in step. Errors from the query reach the caller, but the database
        // is still closed, and the next call reads again.
        if (neaTags == null){
            HashMap<String, String> tags = new HashMap<String, String>();
            SQLiteDatabase db = null;
            try {
                db = getReadableDatabase();
                Cursor cursor =
                        db.query(NEA_TAG_TABLE_NAME, NEA_TAG_COLUMNS, null, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // If several rows share a NYMI_ID, the last one read wins. Map lookups are
                        // case-sensitive, although the column uses NOCASE.
                        tags.put(cursor.getString(1), cursor.getString(2));
                    }
                    cursor.close();
                }
                // Assigned only after the whole cursor has been read, so a failed query leaves
                // neaTags null.
                neaTags = tags;
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return neaTags;
    }

    /**
     * The key is Arrays.toString of the bytes, so {1, -2, 3} looks up "[1, -2, 3]" and a null
     * array looks up "null".
     */
    public String getNeaTag(byte[] nymiId){
        return getNeaTag(Arrays.toString(nymiId));
    }

    public String getNeaTag(String nymiId){
        return getNeaTags().get(nymiId);
    }

    /**
     * Uses the same key format as getNeaTag(byte[]), so a tag set with bytes is found with the
     * same bytes.
     */
    public void setNeaTag(byte[] nymiId, String name){
        setNeaTag(Arrays.toString(nymiId), name);
    }

    /**
     * The name must not be null. It is trimmed before it is stored, and a name that is empty after
     * trimming removes the row without inserting a new one. The in-memory map is updated once the
     * database is open and keeps the name as given.
     */
    public void setNeaTag(String nymiId, String name) {
        HashMap<String, String> neaTags = getNeaTags();
        String neaTag = getNeaTag(nymiId);
        // When the cached name already matches, the method returns without opening the database.
        if (neaTag != null && neaTag.equals(name)){
            return;
        }
        SQLiteDatabase db = null;
        boolean setTrans = false;
        try {
            db = getWritableDatabase();
            setTrans = !db.inTransaction();
            db.beginTransaction();
            // If the delete below throws, the map already holds the new name while the transaction
            // is rolled back.
            neaTags.put(nymiId, name);
            // First delete the possible existing tag for the NEA
            db.delete(NEA_TAG_TABLE_NAME, NEA_TAG_NYMI_ID + "=?",
                    new String[]{
                            nymiId
                    });

            // Then insert the new tag name
            name = name.trim();
            // Example: a name of "  " trims to "", so the row is only removed, while the map still
            // returns "  " for this ID.
            if (name.length() > 0) {
                ContentValues values = new ContentValues();
                values.put(NEA_TAG_NYMI_ID, nymiId);
                values.put(NEA_TAG_NAME, name);
                values.put(NEA_TAG_CREATED_TIME, System.currentTimeMillis());
                db.insert(NEA_TAG_TABLE_NAME, null,
                        values);
            }
            if (setTrans){
                db.setTransactionSuccessful();
            }

        } finally {
            if (setTrans) {
                db.endTransaction();
            }
            // Close the database after use
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    protected boolean deleteNeaTag(byte[] nymiId) {
        return deleteNeaTag(Arrays.toString(nymiId));
    }

    /**
     * The cached map from getNeaTags is not changed here, so getNeaTag can still return the
     * removed name.
     */
    protected boolean deleteNeaTag(String nymiId) {
        Log.d(getClass().getName(), "Delete Nea tag: " + nymiId);
        SQLiteDatabase db = null;
        boolean setTrans = false;
        try {
            db = getWritableDatabase();
            setTrans = !db.inTransaction();
            db.beginTransaction();
            // True only when exactly one row was removed.
            boolean success = db.delete(NEA_TAG_TABLE_NAME, NEA_TAG_NYMI_ID + "=?",
                    new String[]{
                            nymiId
                    }) == 1;
            if (setTrans){
                db.setTransactionSuccessful();
            }
            return success;
        }finally {
            if (setTrans) {
                db.endTransaction();
            }
        }
    }

    /**
     * Exports the helper's own database file, NCA_DB.
     */
    public static void exportDB(Context cxt) {
        exportDB(cxt, NCA_DATABASE_NAME);
    }

    /**
     * Copies the database file byte for byte to the app's private files directory under the same
     * name, replacing any file already there. Errors are logged, not thrown.
     */
    public static void exportDB(Context cxt, String databaseName) {

        File filesDir = cxt.getFilesDir();
        File data = Environment.getDataDirectory();

        // With the usual data directory /data, this gives
        // /data/data/<package>/databases/<databaseName>.
        String currentDBPath = "/data/" + cxt.getPackageName() + "/databases/"
                + databaseName;
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(filesDir, databaseName);

        // try-with-resources closes both channels. FileOutputStream truncates any existing copy
        // before the transfer.
        try (FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            dst.transferFrom(src, 0, src.size());
            Log.i(HeartIdDBHelper.class.getName(), "Exported database: " + databaseName + " to: "
                    + filesDir.getAbsolutePath());
        }
        catch (Exception e) {
            Log.e(HeartIdDBHelper.class.getName(), "Unable to export database: " + databaseName, e);
        }

    }

    public static void deleteDatabase(Context cxt) {
        deleteDatabase(cxt, NCA_DATABASE_NAME);
    }

    /**
     * Builds the same path as exportDB and removes that one file if it exists. The shared helper
     * in instance is kept.
     */
    public static void deleteDatabase(Context cxt, String database) {
        String currentDBPath = "/data/" + cxt.getPackageName() + "/databases/"
                + database;
        File datafile = new File(Environment.getDataDirectory(), currentDBPath);
        if (datafile.exists()) {
            datafile.delete();
        }
    }
}
