package com.obdetro.react.modules.sqlite;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.sdk.utils.PreferenceUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** JS databases through RNXSQLite (its calls run on the module's own threads). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLiteModuleTest {
    private final Object[] result = new Object[1];

    private Object await() throws InterruptedException {
        return AppStart.await(result);
    }

    private static WritableArray array(Object... values) {
        WritableArray array = Arguments.createArray();
        for (Object v : values) {
            if (v instanceof String) array.pushString((String) v);
            else array.pushDouble(((Number) v).doubleValue());
        }
        return array;
    }

    /** Opens a new database and creates its table as JS does on version 0. */
    private SQLiteModule open(String name) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtil.init(app);
        SQLiteModule db = new SQLiteModule(new ReactApplicationContext(app, "test"));
        db.openDatabase(name, 1, AppStart.promise(result));
        assertEquals("{databaseName=" + name + ", version=0.0}", new java.util.TreeMap<>(((com.facebook.react.bridge.ReadableMap) await()).toHashMap()).toString());
        db.upgradeDatabase(name, array("CREATE TABLE goods (name TEXT UNIQUE, price REAL)"), 1, 0, AppStart.promise(result));
        assertEquals("succ", await());
        return db;
    }

    private String names(SQLiteModule db, String dbName) throws InterruptedException {
        db.query(dbName, "SELECT name FROM goods ORDER BY name", array(), AppStart.promise(result));
        return ((ReadableArray) await()).toArrayList().toString();
    }

    @Test
    public void rowsAreWrittenAndQueriedAndBadStatementsAnswerTheirCode() throws Exception {
        SQLiteModule db = open("shop.db");
        db.execSQL("shop.db", "INSERT INTO goods (name, price) VALUES (?, ?)", array("tea", 3.5), AppStart.promise(result));
        assertEquals("succ", await());
        db.query("shop.db", "SELECT * FROM goods WHERE price > ?", array("1"), AppStart.promise(result));
        assertEquals("{name=tea, price=3.5}", new java.util.TreeMap<Object, Object>((java.util.Map<?, ?>) ((ReadableArray) await()).toArrayList().get(0)).toString());

        db.execSQL("shop.db", "INSERT INTO goods (name, price) VALUES (?, ?)", array("tea", 4), AppStart.promise(result));
        assertEquals("reject 19 ", ((String) await()).substring(0, 10));
        db.query("shop.db", "SELECT * FROM nowhere", array(), AppStart.promise(result));
        assertEquals("reject 1 ", ((String) await()).substring(0, 9));
        db.query("shop.db", "SELECT * FROM goods WHERE price > ?", array(1), AppStart.promise(result));
        assertEquals("reject 1 sql args must be strings", await());

        db.closeDatabase("shop.db", AppStart.promise(result));
        assertEquals("succ", await());
        db.query("shop.db", "SELECT * FROM goods", array(), AppStart.promise(result));
        assertEquals("reject 10002 Not open database", await());
    }

    /** A batch rolled back leaves nothing, also when one of its statements failed; a committed one stays. */
    @Test
    public void transactionsRollBackOrCommit() throws Exception {
        SQLiteModule db = open("orders.db");
        db.beginTransaction("orders.db", array("INSERT INTO goods (name) VALUES ('milk')"), AppStart.promise(result));
        assertEquals("succ", await());
        db.rollbackTransaction("orders.db", AppStart.promise(result));
        assertEquals("succ", await());
        assertEquals("[]", names(db, "orders.db"));

        db.beginTransaction("orders.db", array("INSERT INTO goods (name) VALUES ('milk')", "INSERT INTO nowhere VALUES (1)"), AppStart.promise(result));
        assertEquals("reject 1 ", ((String) await()).substring(0, 9));
        db.rollbackTransaction("orders.db", AppStart.promise(result));
        assertEquals("succ", await());
        assertEquals("[]", names(db, "orders.db"));

        db.beginTransaction("orders.db", array("INSERT INTO goods (name) VALUES ('bread')"), AppStart.promise(result));
        assertEquals("succ", await());
        db.commitTransaction("orders.db", AppStart.promise(result));
        assertEquals("succ", await());
        assertEquals("[{name=bread}]", names(db, "orders.db"));
        // nothing left to commit
        db.commitTransaction("orders.db", AppStart.promise(result));
        assertEquals("reject 1 ", ((String) await()).substring(0, 9));
    }

    /** A create statement that fails leaves the database new, so the next open asks JS for it again. */
    @Test
    public void failedCreateIsAskedForAgain() throws Exception {
        // the failure is reported to the app's log, set up as the app's start does
        AppStart.sdk();
        SQLiteModule db = new SQLiteModule(new ReactApplicationContext(RuntimeEnvironment.getApplication(), "test"));
        db.openDatabase("menu.db", 1, AppStart.promise(result));
        assertEquals("{databaseName=menu.db, version=0.0}", new java.util.TreeMap<>(((com.facebook.react.bridge.ReadableMap) await()).toHashMap()).toString());
        db.upgradeDatabase("menu.db", array("CREATE TABLE goods (name TEXT"), 1, 0, AppStart.promise(result));
        assertEquals("reject 1 ", ((String) await()).substring(0, 9));

        // opened again: the open runs once the first open has ended
        db.openDatabase("menu.db", 1, AppStart.promise(result));
        assertEquals("{databaseName=menu.db, version=0.0}", new java.util.TreeMap<>(((com.facebook.react.bridge.ReadableMap) await()).toHashMap()).toString());
        db.upgradeDatabase("menu.db", array("CREATE TABLE goods (name TEXT UNIQUE, price REAL)"), 1, 0, AppStart.promise(result));
        assertEquals("succ", await());
        assertEquals("[]", names(db, "menu.db"));
    }

    /** Two opens at once answer each their own caller: the second once the first has its table. */
    @Test
    public void twoOpensAtOnceAnswerEachTheirOwn() throws Exception {
        PreferenceUtil.init(RuntimeEnvironment.getApplication());
        SQLiteModule db = new SQLiteModule(new ReactApplicationContext(RuntimeEnvironment.getApplication(), "test"));
        Object[] second = new Object[1];
        db.openDatabase("first.db", 1, AppStart.promise(result));
        db.openDatabase("second.db", 1, AppStart.promise(second));
        assertEquals("{databaseName=first.db, version=0.0}", new java.util.TreeMap<>(((com.facebook.react.bridge.ReadableMap) await()).toHashMap()).toString());
        db.upgradeDatabase("first.db", array("CREATE TABLE goods (name TEXT)"), 1, 0, AppStart.promise(result));
        assertEquals("succ", await());
        assertEquals("{databaseName=second.db, version=0.0}", new java.util.TreeMap<>(((com.facebook.react.bridge.ReadableMap) AppStart.await(second)).toHashMap()).toString());
        db.upgradeDatabase("second.db", array("CREATE TABLE goods (name TEXT)"), 1, 0, AppStart.promise(result));
        assertEquals("succ", await());
        assertEquals("[]", names(db, "second.db"));
    }

    /** INTEGER values keep all their digits, such as a time in milliseconds. */
    @Test
    public void integersBeyond32BitsAreReadWhole() throws Exception {
        SQLiteModule db = open("times.db");
        db.query("times.db", "SELECT 1700000000123 AS at", array(), AppStart.promise(result));
        assertEquals(1700000000123L, ((Number) ((java.util.Map<?, ?>) ((ReadableArray) await()).toArrayList().get(0)).get("at")).longValue());
    }
}
