/*
 * A process-wide SQLite store for the ad SDK. getInstance creates a single helper, bound to the
 * first context passed, that keeps a writable database open. Tables are addressed by content-style
 * URIs, and a UriMatcher maps them to table names. The insert, query, update and delete helpers
 * share that mapping and throw UnsupportedOperationException for any other URI. It holds cached
 * images, one configuration row, per-plan statistics counters and a key/value table with a rolling
 * request number. The read-modify-write methods for stats, config and the request number are
 * synchronized on the instance.
 */
package cn.obtevel.android.ad;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import cn.obtevel.android.ad.util.AdLog;

import java.util.Hashtable;
import java.util.Iterator;

public final class UmobDbHelper extends SQLiteOpenHelper {

    protected static Uri cacheResUri = Uri.parse("content://umob/cache_res");
    private static Uri defuResUri = Uri.parse("content://umob/def_res");
    private static Uri kvConfUri = Uri.parse("content://umob/key_value_conf");
    private static Uri statUri = Uri.parse("content://umob/stat");
    private static Uri confUri = Uri.parse("content://umob/conf");
    private Context context = null;
    private SQLiteDatabase database = null;
    private static UmobDbHelper instance = null;

    /**
     * Built with -1 as the no-match code, so unknown URIs fall to the default branches. Each of
     * the five tables maps to a code from 1 to 5.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("umob", "def_res", 1);
        uriMatcher.addURI("umob", "cache_res", 2);
        uriMatcher.addURI("umob", "conf", 3);
        uriMatcher.addURI("umob", "key_value_conf", 4);
        uriMatcher.addURI("umob", "stat", 5);
    }  

    /**
     * getWritableDatabase runs onCreate or onUpgrade first. Then database and context are set
     * before createOrUpdateKvConf, which needs both to query and to log.
     */
    private UmobDbHelper(Context context) {
        super(context, "umob_ad.db", null, 2);
        this.database = getWritableDatabase();
        this.context = context;
        createOrUpdateKvConf(this.database);
    }  

    /**
     * The where string goes to SQLite as is, with no bound arguments. A null where deletes every
     * row of the table.
     */
    private int deleteFromTable(Uri uri, String where) {
        String tableName = null;
        switch (uriMatcher.match(uri)) {
        case 1:
            tableName = "def_res";
            break;
        case 2:
            tableName = "cache_res";
            break;
        case 3:
            tableName = "conf";
            break;
        case 4:
            tableName = "key_value_conf";
            break;
        case 5:
            tableName = "stat";
            break;
        default:
            throw new UnsupportedOperationException("Query not supported for "
                    + uri);
        }

        return this.database.delete(tableName, where, null);
    }

    /**
     * A null where updates every row. updateConf relies on this to change the single conf row.
     */
    private int updateTable(Uri uri, ContentValues values, String where) {
        String tableName = null;
        switch (uriMatcher.match(uri)) {
        case 1:
            tableName = "def_res";
            break;
        case 2:
            tableName = "cache_res";
            break;
        case 3:
            tableName = "conf";
            break;
        case 4:
            tableName = "key_value_conf";
            break;
        case 5:
            tableName = "stat";
            break;
        default:
            throw new UnsupportedOperationException("Query not supported for "
                    + uri);
        }
        return database.update(tableName, values, where, null);
    }
    
    private Cursor queryTable(Uri uri, String[] projection, String where,
            String[] args, String orderBy) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
        case 1:
            qb.setTables("def_res");
            break;
        case 2:
            qb.setTables("cache_res");
            break;
        case 3:
            qb.setTables("conf");
            break;
        case 4:
            qb.setTables("key_value_conf");
            break;
        case 5:
            qb.setTables("stat");
            break;
        default:
            throw new UnsupportedOperationException("Query not supported for "
                    + uri);
        }
        return qb.query(database, projection, where, args, null, null, orderBy);
    }

    /**
     * The key is embedded in double quotes in the where clause. A null key or a query exception
     * gives a null cursor. The caller closes any cursor returned.
     */
    private Cursor queryKvConfig(String key) {
        Cursor cursor = null;
        try {
            cursor = key == null ? null : queryTable(kvConfUri, null,
                    "key_column=\"" + key + "\"", null, null);
        } catch (Exception e) {
            AdLog.error(this.context, "getKvConfig has an exception "
                    + e.getMessage());
        }
        return cursor;
    }

    /**
     * Creates four of the tables. key_value_conf is created separately in the constructor.
     */
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS def_res(_id INTEGER NOT NULL PRIMARY KEY,_name TEXT ,_image BLOB ,_date LONG );");
        database.execSQL("CREATE TABLE IF NOT EXISTS cache_res(_id INTEGER NOT NULL PRIMARY KEY,_name TEXT ,_image BLOB ,_date LONG );");
        database.execSQL("CREATE TABLE IF NOT EXISTS conf(_id INTEGER NOT NULL PRIMARY KEY,_slot_host TEXT ,_stat_host TEXT ,_img_max_age INTEGER ,_bg_color TEXT, _text_color TEXT ,_transparent INTEGER ,_prov TEXT ,_city TEXT ,_isp TEXT ,_ac TEXT ,_ic TEXT ,_tm LONG ,_ad_cache_count INTEGER ,_interval INTEGER ,_test_flag BOOLEAN ,_dis_flag BOOLEAN ,_aid TEXT ,_mode INTEGER ,_avg_time LONG);");
        database.execSQL("CREATE TABLE IF NOT EXISTS stat(_id INTEGER NOT NULL PRIMARY KEY,_planid INTEGER ,_creativeid INTEGER ,_count INTAEGER ,_type INTEGER);");
    }

    /**
     * Runs on any version change and drops and rebuilds only these four tables. Cached images,
     * config and stats are lost, but key_value_conf and its request number survive.
     */
    public final void onUpgrade(SQLiteDatabase database, int oldVer, int newVer) {
        database.execSQL("DROP TABLE IF EXISTS def_res;");
        database.execSQL("DROP TABLE IF EXISTS cache_res;");
        database.execSQL("DROP TABLE IF EXISTS conf;");
        database.execSQL("DROP TABLE IF EXISTS stat;");
        onCreate(database);
    }

    /**
     * Ensures the key/value table exists and seeds request_no with 0 when that row is missing. Any
     * failure is logged and does not stop construction.
     */
    private void createOrUpdateKvConf(SQLiteDatabase database) {
        Cursor cursor = null;
        Hashtable<String, Integer> kvConfs = null;
        String key = null;
        try {
            // 创建表
            database.execSQL("CREATE TABLE IF NOT EXISTS key_value_conf(key_column VARCHAR NOT NULL PRIMARY KEY,value_column INTEGER );");
            kvConfs = new Hashtable<String, Integer>();
            kvConfs.put("request_no", 0);

            // 检查key_value_conf，如果没有需要添加的默认配置，添加默认值
            Iterator<String> iter = kvConfs.keySet().iterator();
            while (iter.hasNext()) {
                key = iter.next();
                cursor = queryKvConfig(key);
                if (cursor == null || cursor.getCount() == 0)
                    addKvConf(key, kvConfs.get(key));
            }
        } catch (Exception e) {
            AdLog.error(this.context, "createOrUpdateKvConf出现错误："
                    + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Inserts through insertRow. An insert that fails returns null without throwing, while
     * exceptions are caught and logged.
     */
    private void addKvConf(String key, int defaultValue) {
        try {
            ContentValues values = new ContentValues();
            values.put("key_column", key);
            values.put("value_column", defaultValue);
            insertRow(kvConfUri, values);
        } catch (Exception e) {
            AdLog.error(this.context, "kvConfAdd has an exception " + e.getMessage());
        }
    }

    /**
     * Returns the number of rows changed, 0 if the key is absent, or -1 after an exception.
     */
    private int updateKvConf(String key, int value) {
        String where = "key_column=\"" + key + "\"";
        int affectedRows = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("key_column", key);
            values.put("value_column", value);
            affectedRows = this.database.update("key_value_conf", values, where,
                    null);
        } catch (Exception e) {
            AdLog.error(this.context, "kvConfUpdate has an exception "
                    + e.getMessage());
        }
        return affectedRows;
    }

    /**
     * A null name or URI gives null. Otherwise the name is bound as a query argument.
     */
    protected final Cursor queryByName(Uri queryUri, String name) {
        return ((name == null) || (queryUri == null)) ? null : queryTable(
                queryUri, null, "_name=?", new String[] { name }, null);
    }

    public final Cursor queryConf() {
        return queryTable(confUri, null, null, null, null);
    }

    /**
     * Once the table holds 40 or more rows, it removes the rows sharing the name of the oldest
     * one, found by ascending _date. For example, 40 rows with unique names leave 39. It returns
     * -1 when there are fewer than 40 rows or on error.
     */
    protected final int trimOldestCache(Uri cacheUri) {
        Cursor cur = null;
        int affectedRows = -1;
        try {
            cur = queryTable(cacheUri, new String[] { "_name" }, null, null,
                    "_date ASC");
            if (cur != null)
                if (cur.getCount() >= 40) {
                    cur.moveToFirst();
                    int index = cur.getColumnIndexOrThrow("_name");
                    String name = cur.getString(index);
                    String where = "_name=\"" + name + "\"";
                    if (Log.isLoggable("UMOBSDK", Log.DEBUG))
                        Log.d("UMOBSDK", "到达最大缓存数量，删除最初的缓存" + where);
                    affectedRows = deleteFromTable(cacheUri, where);
                }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }
        return affectedRows;
    }

    /**
     * Deletes rows dated before now minus dayLimit days. For example, dayLimit 7 gives 604,800,000
     * ms. The 24L makes the product long arithmetic. A dayLimit of 0 removes every row dated
     * before now.
     */
    protected final int deleteExpired(Uri cacheUri, int dayLimit) {
        int affectedRows = -1;
        long now = System.currentTimeMillis();
        long ms = dayLimit * 24L * 60 * 60 * 1000;
        try {
            String where = "_date < " + (now - ms);
            affectedRows = deleteFromTable(cacheUri, where);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affectedRows;
    }

    /**
     * All three arguments are ignored, and every stat row is deleted.
     */
    protected final int clearStat(String appId, String udid,
            int errCode) {
        return deleteFromTable(statUri, null);
    }

    /**
     * planId is ignored. The cursor covers every stat row, limited to the four listed columns.
     */
    protected final Cursor queryStatRecords(int planId) {
        return queryTable(statUri, new String[]{"_planid","_creativeid","_count", "_type"}, null, null, null);
    }
    
    /**
     * The first argument goes to _planid and the second to _creativeid. The first hit for a
     * combination inserts a count of 1, and each later hit reads the count and writes it plus one,
     * for example 3 to 4.
     */
    protected final synchronized void recordStat(int creatId, int plandId, int type) {
        String where = "_creativeid=\"" + plandId + "\" and _planid=\""
                + creatId + "\" and _type="+type;
        Cursor cursor = queryTable(statUri, null, where, null, null);
        ContentValues values = new ContentValues();
        values.put("_creativeid", plandId);
        values.put("_planid", creatId);
        values.put("_type", type);
        values.put("_count", 1);
        if ((cursor == null) || (cursor.getCount() == 0))
            insertRow(statUri, values);
        else {
            cursor.moveToFirst();
            values.put("_count", cursor.getInt(cursor.getColumnIndex("_count")) + 1);
            // The values repeat the key columns, so the update rewrites the same row that the
            // where clause matched.
            updateTable(statUri, values, where);
        }
        if(cursor != null){
            cursor.close();
        }
    }

    /**
     * Returns the number of rows updated, or -1 when the conf table is empty or an exception
     * occurs. Columns absent from values keep their stored contents.
     */
    protected final synchronized int updateConf(ContentValues values) {
        int affected = -1;
        
        Cursor cursor = null;
        try {
            cursor = queryConf();
            if ((cursor != null) && (cursor.getCount() != 0)) {
                if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
                    Log.d("UMOBSDK", "update data in conf db.");
                }
                cursor.moveToFirst();
                affected = updateTable(confUri, values, null);
            }else if (Log.isLoggable("UMOBSDK", Log.DEBUG)){
                Log.d("UMOBSDK", "conf db is empty!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return affected;
    }

    /**
     * Inserts the default conf row only once. Later calls find the row and only log.
     */
    protected final synchronized void initConf() {
        ContentValues values = null;

        Cursor cursor = null;
        try {
            cursor = queryConf();
            if ((cursor == null) || (cursor.getCount() == 0)) {
                values = new ContentValues();
                values.put("_dis_flag", false);
                values.put("_interval", 1);
                values.put("_test_flag", false);
                values.put("_avg_time", 0);
                values.put("_img_max_age", 7);
                values.put("_mode", 0);
                values.put("_transparent", -1);
                insertRow(confUri, values);
            } else if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
                Log.d("UMOBSDK", "配置数据库已经初始化...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    protected final Uri insertRow(Uri uri, ContentValues values) {
        String tableName = null;
        switch (uriMatcher.match(uri)) {
        case 1:
            tableName = "def_res";
            break;
        case 2:
            tableName = "cache_res";
            break;
        case 3:
            tableName = "conf";
            break;
        case 4:
            tableName = "key_value_conf";
            break;
        case 5:
            tableName = "stat";
            break;
        default:
            throw new UnsupportedOperationException("Query not supported for "
                    + uri);
        }

        long rowId = database.insert(tableName, null, values);

        if (rowId <= 0L) {
            Log.e("UMOBSDK", "Insert: failed! " + values.toString());
            return null;
        }
        return ContentUris.withAppendedId(uri, rowId);
    }
    
    /**
     * Returns the stored number and stores the next one. Stored 41 returns 41 and stores 42.
     * Stored 9999999 returns 9999999 and resets to 1. The freshly seeded 0 returns 0. A missing
     * row is inserted as 2 and 1 is returned, and any exception returns 1.
     */
    public final synchronized int nextRequestNo(){
        int reqeustNo = 1;
        Cursor cursor = null;
        try {
            cursor = queryKvConfig("request_no");
            if ((cursor == null) || (cursor.getCount() == 0))
                addKvConf("request_no", 2);
            else {
                cursor.moveToFirst();
                // Column 1 is value_column, the second column of key_value_conf.
                reqeustNo = cursor.getInt(1);
                AdLog.info(this, "取得request_no:" + reqeustNo);
                if (reqeustNo >= 9999999)
                    updateKvConf("request_no", 1);
                else {
                    updateKvConf("request_no", reqeustNo + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reqeustNo = 1;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return reqeustNo;
    }
    
    /**
     * Sums _count over the stat rows of the given type. Returns 0 when there are no rows or an
     * error occurs.
     */
    protected final int getStatTotal(int type){
        Cursor cursor = null;
        int total = 0;
        try {
            // The type is bound as a string argument. The cursor opened here is closed in finally
            // after the return value is taken.
            cursor = this.database.rawQuery("select SUM(_count) from stat where _type=?", new String[]{String.valueOf(type)});
            if ((cursor == null) || (!cursor.moveToFirst()))
                return total;
            else {
                total = cursor.getInt(0);
                return total;
            }
        } catch (Exception e) {
            return total;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }
    
    /**
     * Synchronized, so concurrent first calls create only one helper. The context passed on later
     * calls is ignored.
     */
    public static synchronized UmobDbHelper getInstance(Context context){
        if (instance == null) {
            instance = new UmobDbHelper(context);
        }
        return instance;
    }
}
