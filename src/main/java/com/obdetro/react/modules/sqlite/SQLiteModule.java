/*
 * Connects JS calls to encrypted SQLite databases kept by DatabaseManager, and answers each call
 * through a React Promise with either a result or a string error code. Statement, query and
 * transaction calls look up an open SecureDatabase by name on the shared executor. openDatabase
 * runs an OpenDatabaseTask, whose create or upgrade callback pauses the open thread. In that case
 * the callback resolves the open promise early with the current version, then waits on the
 * database handle until JS calls upgradeDatabase with the statements to run. The fields mDatabase,
 * sqls, mOpenPromise, mUpgradePromise and needUpdate carry that handshake between the two threads,
 * so JS is expected to call upgradeDatabase only after its open promise reports a create or
 * upgrade.
 */
package com.obdetro.react.modules.sqlite;

import android.database.Cursor;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sqlite.SqliteErrorCodes;
import com.evsafen.sqlite.SecureDatabase;
import com.evsafen.sqlite.DatabaseManager;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native module exposing SQLCipher databases to JS. Opens run one at a time on their own
 * thread, while statement, query and transaction calls share one single-thread executor, so those
 * calls run in the order JS issued them.
 */
public class SQLiteModule extends ReactContextBaseJavaModule {

    private static final String TAG= SQLiteModule.class.getSimpleName();
    /**
     * Static, so every module instance and every database name share this one thread: a slow query
     * on one database delays calls on all others, and none of this work is ordered against opens
     * running on sOpenExecutor.
     */
    private static Executor sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Opens run one after another on this thread: an open that creates or upgrades a database
     * keeps the shared fields below until JS has sent its SQL.
     */
    private static Executor sOpenExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "jsOpenDBThread");
        }
    });

    /** 数据库对象 */
    private SQLiteDatabase mDatabase;
    /** open数据库时当前的promise，用于回调 */
    private Promise mOpenPromise;
    /** 升级数据库时的promise，用于回调 */
    private Promise mUpgradePromise;
    /** 用于标识新建或升级数据库时sql列表 */
    private String[] sqls;
    /**
     * Set to true by a create or upgrade callback just before it resolves the open promise;
     * OpenDatabaseTask.run reads it to avoid settling that promise a second time.
     */
    private boolean needUpdate;

    public SQLiteModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS reaches this module under this name through the bridge's module registry, so renaming
        // it breaks every caller.
        return "RNXSQLite";
    }

    @ReactMethod
    public void beginTransaction(final String dbName,final ReadableArray sqlArray,final Promise promise){
        // The checks run on the worker thread too, so rejections keep the same order as JS issued
        // the calls.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(dbName)){
                    // Code 10000 marks a null or empty name; every method here opens with this
                    // same check and code.
                    promise.reject(String.valueOf(10000),"dbName can not be null!!");
                    return;
                }
                // Only databases registered by a finished open are found here; a name that was
                // never opened, or was removed by deleteDatabase, gives null and code 10002.
                SecureDatabase database = DatabaseManager.getInstance().getHelper(dbName);
                if(database==null){
                    promise.reject(String.valueOf(10002),"Not open database");
                    LogManager.logDebug(TAG,"数据库未打开");
                    return;
                }
                ReadableNativeArray sqlList= (ReadableNativeArray)sqlArray;
                String[] targetArray = new String[0];
                // Passing a zero-length array makes toArray allocate a String[] sized to the list,
                // so three statements give a length-3 array.
                String[] s = sqlList.toArrayList().toArray(targetArray);

                try {
                    // The whole list goes to execBatch in one call; a SQLiteException rejects with
                    // the code SqliteErrorCodes derives from it, and the promise is not resolved.
                    database.execBatch(s);
                } catch (SQLiteException e) {
                    promise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                    LogManager.logError(TAG,"transaction error:",e);
                    return;
                }
                // Resolves with the plain string "succ", as the other statement calls do; JS gets
                // no row counts.
                promise.resolve("succ");
                LogManager.logDebug(TAG,"开启事务成功");
            }
        });

    }

    @ReactMethod
    public void closeDatabase(final String dbName,final Promise promise){
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the other methods, any exception here is caught, so a failing close is
                // rejected with 10002, the same code as a database that is not open.
                try {
                    if(TextUtils.isEmpty(dbName)){
                        promise.reject(String.valueOf(10000),"dbName can not be null!!");
                        return;
                    }
                    SecureDatabase database= DatabaseManager.getInstance().getHelper(dbName);
                    if(database==null){
                        promise.reject(String.valueOf(10002),"Not open database");
                        return;
                    }

                    // Runs on the shared executor, so it follows work already queued on the same
                    // database.
                    database.close();
                    promise.resolve("succ");
                    LogManager.logDebug(TAG,"关闭数据库成功："+dbName);
                }catch (Exception e){
                    promise.reject(String.valueOf(10002), e.getMessage(), e);
                    LogManager.logError(TAG,"close db error!",e);
                }
            }
        });
    }

    @ReactMethod
    public void commitTransaction(final String dbName,final Promise promise){
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(dbName)){
                    promise.reject(String.valueOf(10000),"dbName can not be null!!");
                    return;
                }
                SecureDatabase database= DatabaseManager.getInstance().getHelper(dbName);
                if(database==null) {
                    promise.reject(String.valueOf(10002),"Not open database");
                    return;
                }

                try{
                    // Commits whatever the helper has pending; the first failure below rejects and
                    // skips the "succ" resolve.
                    database.commitTransaction();
                }catch(SQLiteException e){
                    promise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                    LogManager.logError(TAG,"commit transaction error:",e);
                    return;
                }catch(IllegalStateException e){
                    promise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                    LogManager.logError(TAG,"no transaction pending:",e);
                    return;
                }
                promise.resolve("succ");
                LogManager.logDebug(TAG,"提交事务成功:"+dbName);
            }
        });

    }

    @ReactMethod
    public void deleteDatabase(String dbName,Promise promise) {

        // Runs directly on the calling bridge thread, not on sExecutor, so it is not ordered after
        // statements still queued for the same database; once past this check, the helper is
        // removed from the map in every outcome.
        if(TextUtils.isEmpty(dbName)){
            promise.reject(String.valueOf(10000),"dbName can not be null!!");
            return;
        }

        // getDatabasePath resolves the bare name inside the app's database directory.
        String path = getReactApplicationContext().getDatabasePath(dbName).getPath();
        File f = new File(path);
        if (f.exists()) {
            if(!f.delete()){
                promise.reject(String.valueOf(10004),"delete failed");
                LogManager.logDebug(TAG,"删除数据库失败");
                return;
            }
            promise.resolve("succ");
            LogManager.logDebug(TAG,"删除数据库成功："+dbName);
        } else {
            // A missing file is rejected with 10003, which keeps it apart from 10004 for a file
            // that exists but could not be removed.
            promise.reject(String.valueOf(10003),"db file not exists.");
            LogManager.logDebug(TAG,"删除数据库失败，数据库不存在");
        }
        // 删除存在map的helper
        DatabaseManager.getInstance().getHelpers().remove(dbName);
    }

    @ReactMethod
    public void execSQL(final String dbName, final String sql, final ReadableArray sqlArgs, final Promise promise){
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(dbName)){
                    promise.reject(String.valueOf(10000),"dbName can not be null!!");
                    return;
                }
                SecureDatabase database = DatabaseManager.getInstance().getHelper(dbName);
                if(database==null) {
                    promise.reject(String.valueOf(10002),"Not open database");
                    return;
                }
                // Only null is refused here, with code 1; an empty string still goes on to
                // execSql.
                if (sql == null) {
                    promise.reject(String.valueOf(1),"sql can not be null!!!");
                    return;
                }

                ReadableNativeArray readableNativeArray = (ReadableNativeArray) sqlArgs;
                Object[] targetArray = new Object[0];
                // The arguments stay Object, so JS numbers, booleans and nulls reach execSql with
                // the types toArrayList gives them, unlike query, which needs strings.
                Object[] args = readableNativeArray.toArrayList().toArray(targetArray);

                try {
                    database.execSql(sql, args);
                    promise.resolve("succ");
                    LogManager.logDebug(TAG,"执行sql成功");
                } catch (SQLiteException e) {
                    promise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                    LogManager.logError(TAG,"执行sql失败",e);
                    return;
                }

            }
        });

    }

    @ReactMethod
    public void openDatabase(String dbName,int version,Promise openPromise) {
        // The name is checked on the caller's thread before queuing, so an empty name never
        // reaches the open thread.
        if(TextUtils.isEmpty(dbName)){
            openPromise.reject(String.valueOf(10000),"dbName can not be null!!");
            return;
        }

        // Each call gets its own task carrying its name, version and promise, because the shared
        // fields are filled only once the task starts on the open thread.
        OpenDatabaseTask openTast= new OpenDatabaseTask();
        openTast.dbName=dbName;
        openTast.version=version;
        openTast.openPromise=openPromise;
        LogManager.logDebug(TAG,"js请求打开数据库："+dbName);

        // The open executor is used because the open may block inside the callback waiting for
        // JS; on the shared executor that wait would stall every other call.
        sOpenExecutor.execute(openTast);
    }

    /**
     * An inner, non-static class, so it writes the enclosing module's handshake fields;
     * openDatabase sets its three fields before queuing it.
     */
    public class OpenDatabaseTask implements Runnable {

        private String dbName;
        private int version;
        private Promise openPromise;

        @Override
        public void run() {
                // Empties the SQL list so the callback's wait loop blocks until upgradeDatabase
                // supplies statements; the open before this one has ended, so the fields are free.
                sqls=new String[0];
                // The callbacks resolve mOpenPromise, so it must point at this task's promise
                // before open starts.
                mOpenPromise=openPromise;
                needUpdate=false;
                try {
                    // Blocks for the whole open, including any wait inside a callback for
                    // upgradeDatabase; if neither callback fires, no handshake happens.
                    DatabaseManager.getInstance().open(
                            getReactApplicationContext(),
                            dbName,
                            version,
                            initOpenCallback()
                            );

                    if(!needUpdate){
                        // Opening "a.db" at version 3 with no callback fired resolves {version: 3,
                        // databaseName: "a.db"}, the requested version.
                        mOpenPromise.resolve(getWritableDBVersionMap(dbName,version));
                        LogManager.logDebug(TAG,"数据库不需要升级，直接打开");
                    }
                } catch (SQLiteException e) {
                    // Once a callback has resolved the open promise, the failure is settled
                    // through the upgrade promise inside the callback instead, so the open promise
                    // is never settled twice.
                    if(!needUpdate){
                        mOpenPromise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                    }
                    LogManager.logError(TAG,"打开失败",e);

                    // Every failed open is also sent to the monitor with its name and version,
                    // whether or not the promise was rejected just above.
                    WmonitorReporter.reportException("woempexsqlite",
                            "wormpexsqlite_file_broken",
                            String.format("数据库dbname:%s,version:%s,打开失败",dbName,version)
                    );

                    return;
                }
        }
    }

    /**
     * 生成数据库名和版本map对象
     */
    private static WritableMap getWritableDBVersionMap(String dbName,int version){
        // The version here tells JS which case happened: 0 from onCreate2, the old version from
        // onUpgrade2, or the requested version when the open needed neither.
        WritableMap map=Arguments.createMap();
        map.putInt("version",version);
        map.putString("databaseName",dbName);
        return map;
    }

    @ReactMethod
    public void query(final String dbName,final String sql,final ReadableArray sqlArgs,final Promise promise){
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(dbName)){
                    promise.reject(String.valueOf(10000),"dbName can not be null!!");
                    return;
                }
                SecureDatabase database = DatabaseManager.getInstance().getHelper(dbName);
                if(database==null) {
                    promise.reject(String.valueOf(10002),"Not open database");
                    return;
                }
                if (sql == null) {
                    promise.reject(String.valueOf(1),"sql can not be null!!!");
                    return;
                }

                // Up to this point query follows the same path as execSQL; only the argument
                // conversion and the result shape differ.
                ReadableNativeArray readableNativeArray = (ReadableNativeArray) sqlArgs;
                String[] targetArray = new String[0];
                // Query arguments are converted to String[]; a non-string element in the JS array
                // makes toArray throw ArrayStoreException, which is answered as a bad argument.
                String[] args;
                try {
                    args = readableNativeArray.toArrayList().toArray(targetArray);
                } catch (ArrayStoreException e) {
                    promise.reject(String.valueOf(1), "sql args must be strings");
                    return;
                }

                try {
                    // All rows are copied into bridge maps before close, because the cursor's data
                    // cannot be read once it is closed.
                    Cursor cursor = database.query(sql, args);
                    WritableArray queryArray = getQueryArray(cursor);
                    cursor.close();
                    promise.resolve(queryArray);
                } catch (SQLiteException e) {
                    promise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                    LogManager.logError(TAG,"查询失败",e);
                    return;
                }
            }
        });

    }

    @ReactMethod
    public void rollbackTransaction(final String dbName,final Promise promise){
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(dbName)){
                    promise.reject(String.valueOf(10000),"dbName can not be null!!");
                    return;
                }
                SecureDatabase database = DatabaseManager.getInstance().getHelper(dbName);
                if(database==null) {
                    promise.reject(String.valueOf(10002),"Not open database");
                    return;
                }

                try{
                    // Ends the helper's pending transaction; an IllegalStateException gets the
                    // same code mapping as SQL errors.
                    database.endTransaction();
                }catch(SQLiteException e){
                    promise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                    LogManager.logError(TAG,"rollback transaction error:",e);
                    return;
                }catch(IllegalStateException e){
                    promise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                    LogManager.logError(TAG,"no transaction pending:",e);
                    return;
                }
                promise.resolve("succ");
                LogManager.logDebug(TAG,"回滚成功："+dbName);
            }
        });

    }

    @ReactMethod
    public void upgradeDatabase(final String dbName,final ReadableArray sqlArray,final int newVersion,final int oldVersion,final Promise upgradePromise) {
        // Locks the same SQLiteDatabase the create or upgrade callback waits on; db.wait() there
        // releases this monitor, so this block can enter while the open thread is parked, and
        // holding the monitor is required for notifyAll.
        synchronized (mDatabase){
            if(TextUtils.isEmpty(dbName)){
                upgradePromise.reject(String.valueOf(10000),"dbName can not be null!!");
                return;
            }
            if(sqlArray==null){
                upgradePromise.reject(String.valueOf(1),"sqls can not be null!!!");
                return;
            }

            // The versions come from JS; equal or lower ones are refused with 10001 and reported,
            // so newVersion 2 with oldVersion 2 is rejected and the open thread goes on waiting.
            if(newVersion<=oldVersion){
                upgradePromise.reject(String.valueOf(10001),"version error");
                LogManager.logDebug(TAG,"版本错误");
                WmonitorReporter.reportError("woempexsqlite",
                        "wormpexsqlite_upgrade_version_error",
                        String.format("要打开的版本小于之前的版本,newVersion:%s,oldVersion:%s",newVersion,oldVersion)
                );
                return;
            }
            // sqls is still the zero-length array the task set, so toArray allocates a new array
            // sized to the JS list; a non-empty result ends the callback's while condition after
            // its statements run.
            sqls= ((ReadableNativeArray)sqlArray)
                    .toArrayList()
                    .toArray(sqls);
            // Stored before notifyAll so the woken callback can settle this promise when its
            // statements finish or fail.
            mUpgradePromise=upgradePromise;

            // Wakes the open thread, which takes the monitor back only after this block exits.
            mDatabase.notifyAll();
            LogManager.logDebug(TAG,"js传输sql成功，开始创建或升级数据库");
        }


    }

    /**
     * 初始化数据库打开时回调
     */
    private SecureDatabase.UpgradeListener initOpenCallback(){
        // Both callbacks follow the same handshake: resolve the open promise early, wait for
        // upgradeDatabase, run the statements on the connection being opened, then settle the
        // upgrade promise.
        return new SecureDatabase.UpgradeListener(){
            @Override
            public void onCreate2(SQLiteDatabase db, String openDbName) {
                // Set before locking so that upgradeDatabase synchronizes on this same object.
                mDatabase = db;
                synchronized (db){
                    try {
                        // 第三步 等待js端返回创建表的sql
                        needUpdate=true;
                        // Resolves with version 0 so JS can tell a new database from an upgrade;
                        // needUpdate is set first so that run() does not resolve this promise
                        // again.
                        mOpenPromise.resolve(getWritableDBVersionMap(openDbName,0));
                        mDatabase=db;
                        // The wait happens on the open thread and keeps DatabaseManager's open
                        // call pending until upgradeDatabase sets sqls and notifies.
                        while (sqls.length==0){
                            LogManager.logDebug(TAG,"数据库需创建，等待js传输sql");
                            db.wait();
                            // 第四步 创建表
                            for (String sql : sqls) {
                                // Statements run one at a time on the connection still being
                                // opened; the first one that fails stops the rest and is handled
                                // below.
                                db.execSQL(sql);
                            }

                            // 第五步 生命周期结束
                            mUpgradePromise.resolve("succ");
                            LogManager.logDebug(TAG,"数据库创建成功");
                        }

                    } catch (SQLiteException e) {
                        mUpgradePromise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                        LogManager.logError(TAG,"创建表失败",e);
                        WmonitorReporter.reportException("woempexsqlite",
                                "wormpexsqlite_file_broken",
                                String.format("open时创建表失败,dbname:%s",
                                        openDbName
                                ),
                                e,
                                new JSONObject() {{
                                    try {
                                        put("errorcode", SqliteErrorCodes.errorCodeString(e));
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }}
                        );
                        // Rethrown so the open fails and reaches the catch in
                        // OpenDatabaseTask.run, which logs and reports it without touching the
                        // open promise already resolved here.
                        throw e;
                    } catch (InterruptedException e) {
                        mUpgradePromise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                        LogManager.logError(TAG,"opentask thread intrupted");
                        WmonitorReporter.reportException("woempexsqlite",
                                "wormpexsqlite_file_broken",
                                String.format("open时数据库文件损坏,dbname:%s",
                                        openDbName
                                ),
                                e,
                                new JSONObject(){{
                                    try {
                                        put("errorcode", 11);
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }}
                        );
                        // An interrupted wait returns without rethrowing, so DatabaseManager.open
                        // gets no exception from this callback.
                        return;
                    }

                }
            }

            @Override
            public void onUpgrade2(SQLiteDatabase db, int oldVersion, int newVersion, String openDbName) {
                mDatabase = db;
                synchronized (db){

                    try {
                        // 第三步 等待js端返回创建表的sql
                        needUpdate=true;
                        // Resolves with the database's old version; for a file at version 2 opened
                        // at 3 this gives {version: 2}, and JS then passes 3 and 2 to
                        // upgradeDatabase.
                        mOpenPromise.resolve(getWritableDBVersionMap(openDbName,oldVersion));
                        while (sqls.length==0){
                            LogManager.logDebug(TAG,"数据库需升级，等待js传输sql");
                            db.wait();
                            // 第四步 创建表
                            for (String sql : sqls) {
                                db.execSQL(sql);
                            }

                            // 第五步 生命周期结束
                            mUpgradePromise.resolve("succ");
                            LogManager.logDebug(TAG,"数据库升级成功");
                        }
                    } catch (SQLiteException e) {
                        mUpgradePromise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                        LogManager.logError(TAG,"升级数据看失败",e);
                        // Unlike onCreate2, this catch only logs; the monitor report comes from
                        // run() once the rethrown exception arrives there.
                        throw e;
                    } catch (InterruptedException e) {
                        mUpgradePromise.reject(SqliteErrorCodes.errorCodeString(e), e.getMessage(), e);
                        LogManager.logError(TAG,"open task thread intrupted");
                        WmonitorReporter.reportException("woempexsqlite",
                                "wormpexsqlite_file_broken",
                                String.format("upgrade时数据库文件损坏,dbname:%s,oldversion:%s,newVersion:%s",
                                        openDbName,
                                        oldVersion,
                                        newVersion
                                ),
                                e,
                                new JSONObject(){{
                                    try {
                                        put("errorcode", 11);
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }}
                        );
                        return;
                    }

                }

            }
        };
    }

    /**
     * 初始化Promise
     */
    private void reset() {
        mOpenPromise = null;
        mUpgradePromise = null;
    }

    /**
     * Turns every row into a map keyed by column name. BLOB columns fall through the switch and
     * are left out, and INTEGER values are read as long and passed to JS as numbers.
     */
    private static WritableArray getQueryArray(Cursor cursor){

        WritableArray array= Arguments.createArray();
        WritableMap map;

        //拼接sql结果
        int columns = cursor.getColumnCount();
        // Each row becomes one map, so 2 rows of 3 columns give an array of 2 maps with up to 3
        // keys each; when two columns share a name, the later one overwrites the earlier in the
        // map.
        while (cursor.moveToNext()) {
            map = Arguments.createMap();
            for (int i = 0; i < columns; i++) {

                String columnName = cursor.getColumnName(i);
                int type=cursor.getType(i);
                switch (type){
                    case Cursor.FIELD_TYPE_NULL:
                        map.putNull(columnName);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        map.putDouble(columnName,cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        map.putDouble(columnName,cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        map.putString(columnName,cursor.getString(i));
                        break;
                }

            }
            if(null!=map){
                array.pushMap(map);
            }
        }

        return array;
    }
}
