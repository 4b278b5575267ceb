package com.obdetro.debugbutton.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;

public class ConfigParserTest {

    /**
     * Only the message's start is checked: it must begin with the cause's enum name.
     */
    private static void assertFails(String json, ConfigLoadingException.ConfigLoadingExceptionCause cause) {
        try {
            ConfigParser.fromString(json);
            fail("expected " + cause);
        } catch (ConfigLoadingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(cause.name()));
        }
    }

    @Test
    public void parsesValuesPerBuildType() throws Exception {
        // Each value maps build types to strings; a type a value lacks, like "prod" for port, is
        // simply absent; extras are kept per key.
        ConfigModel model = ConfigParser.fromString("{\"projectId\":\"p1\",\"values\":["
                + "{\"key\":\"host\",\"dev\":\"d.example\",\"prod\":\"p.example\",\"extras\":[\"x.example\"]},"
                + "{\"key\":\"port\",\"dev\":\"81\",\"gray\":\"82\"}]}");
        assertEquals("p1", model.mProjectID);
        // Value names keep the order they appear in.
        assertEquals(Arrays.asList("host", "port"), Arrays.asList(model.mValueNames.toArray()));
        assertEquals("d.example", model.mBuildTypeNameAndValues.get("dev").get("host"));
        assertEquals("82", model.mBuildTypeNameAndValues.get("gray").get("port"));
        assertEquals(Arrays.asList("x.example"), model.mValueNameAndExtraValue.get("host"));
        // The built-in types include beta even though no value names it.
        assertTrue(model.mBuildInType.containsAll(Arrays.asList("dev", "beta", "prod", "gray")));
    }

    @Test
    public void reportsEachBrokenConfig() {
        // One case per cause: not an object, no projectId, no values, an entry without key, a key
        // repeated.
        assertFails("not json", ConfigLoadingException.ConfigLoadingExceptionCause.NOT_JSON_OBJECT);
        assertFails("{\"values\":[]}", ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_PROJECT_ID);
        assertFails("{\"projectId\":\"p\"}", ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_VALUES);
        assertFails("{\"projectId\":\"p\",\"values\":[{\"dev\":\"1\"}]}",
                ConfigLoadingException.ConfigLoadingExceptionCause.VALUE_MISSING_KEY);
        assertFails("{\"projectId\":\"p\",\"values\":[{\"key\":\"a\"},{\"key\":\"a\"}]}",
                ConfigLoadingException.ConfigLoadingExceptionCause.REPEAT_VALUE_NAME);
    }
}
