package com.obdetro.react.modules.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.evsafen.crypto.EncryptionHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JsOutput;
import com.facebook.react.bridge.ReactApplicationContext;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * JS AsyncStorage keeps each project's values encrypted (EncryptionHelper over the porsche
 * library) in its database (DbStorageHelper) and reads them back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncStorageModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One JSON string per callback answer; the module answers on its own thread.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /** The app's singletons live as long as the process: this test's application gets its own. */
    @Before
    public void newProcess() throws Exception {
        // Clears each singleton's static "instance" field by reflection; renaming that field
        // breaks this setup.
        for (Class<?> c : new Class<?>[]{EncryptionHelper.class, StorageDatabaseSupplier.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private String call(AsyncStorageModule module, String method, List<?> arg) throws Exception {
        // Only these three method names are called. Any other name calls nothing, so poll waits 10
        // s and returns null.
        if (method.equals("multiGet")) module.multiGet(Arguments.fromList(arg), args -> answers.add(JsOutput.json(args)));
        if (method.equals("multiSet")) module.multiSet(Arguments.fromList(arg), args -> answers.add(JsOutput.json(args)));
        if (method.equals("multiMerge")) module.multiMerge(Arguments.fromList(arg), args -> answers.add(JsOutput.json(args)));
        // Returns null after 10 s without an answer, so the check fails instead of hanging.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Reads the raw stored column. Keys are kept with their project in front: "theme" for project
     * "shop" is "shop_theme".
     */
    private String stored(String key) {
        try (Cursor c = StorageDatabaseSupplier.get(app).getDatabase().rawQuery(
                "SELECT value FROM catalystLocalStorage WHERE key = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void valuesAreStoredEncryptedAndReadBack() throws Exception {
        AsyncStorageModule module = new AsyncStorageModule(new ReactApplicationContext(app, "shop"));
        // multiSet answers an empty list when nothing failed.
        assertEquals("[]", call(module, "multiSet", List.of(List.of("theme", "dark"))));
        assertNotEquals("dark", stored("shop_theme"));

        // A new module of the same project reads the same rows.
        AsyncStorageModule again = new AsyncStorageModule(new ReactApplicationContext(app, "shop"));
        // The answer is [error, pairs]; a missing key pairs with null.
        assertEquals("[null,[[\"theme\",\"dark\"],[\"missing\",null]]]", call(again, "multiGet", List.of("theme", "missing")));
    }

    /** A merge joins nested objects; onto a value that is no JSON object it answers the error and keeps the value. */
    @Test
    public void mergeJoinsNestedObjectsAndRefusesAValueThatIsNoObject() throws Exception {
        AsyncStorageModule module = new AsyncStorageModule(new ReactApplicationContext(app, "shop"));
        call(module, "multiSet", List.of(List.of("profile", "{\"name\":\"ann\",\"prefs\":{\"lang\":\"en\"}}"), List.of("theme", "dark")));
        // Merged alone first, so the failing merge below cannot affect it.
        assertEquals("[]", call(module, "multiMerge", List.of(List.of("profile", "{\"prefs\":{\"font\":14}}"))));
        // The message comes from org.json's conversion of the stored value.
        assertEquals("[{\"message\":\"Value dark of type java.lang.String cannot be converted to JSONObject\"}]",
                call(module, "multiMerge", List.of(List.of("theme", "{\"x\":1}"))));
        // "font" is added inside "prefs" and "lang" is kept; "theme" is unchanged after the failed
        // merge.
        assertEquals("[null,[[\"profile\",\"{\\\"name\\\":\\\"ann\\\",\\\"prefs\\\":{\\\"lang\\\":\\\"en\\\",\\\"font\\\":14}}\"],[\"theme\",\"dark\"]]]",
                call(module, "multiGet", List.of("profile", "theme")));
    }

    /** Values written under an older key version are encrypted again with the library's version, then read as before. */
    @Test
    public void valuesOfAnOlderKeyVersionAreEncryptedAgain() throws Exception {
        EncryptionHelper helper = EncryptionHelper.getInstance(app);
        SQLiteDatabase db = StorageDatabaseSupplier.get(app).getDatabase();
        // Encrypted with key version 0, and that version recorded below, so the update finds the
        // value old.
        db.execSQL("INSERT INTO catalystLocalStorage (key, value) VALUES (?, ?)", new Object[]{"shop_token", helper.encrypt("t-1", 0)});
        app.getSharedPreferences(EncryptionHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(EncryptionHelper.VERSION_KEY, 0).commit();

        new EncryptionUpdateHelper(app).updateEncryptedValues();
        // After the update the recorded version is 1 and the value still reads "t-1".
        assertEquals(Arrays.asList(1, "t-1"), Arrays.asList(helper.getVersion(), DbStorageHelper.readValue(app, db, "shop_token")));
    }
}
