/*
 * Turns a JSON debug configuration into a ConfigModel and folds user-defined build types into an
 * existing one. Both public parse entry points lead to parseConfig, which checks the project id,
 * walks the values array and hands each entry to parseValue to fill the model's value names,
 * extras and per-build-type tables. The parsed types plus dev, beta and prod are then frozen as
 * the built-in set, which saveCustomConfig relies on to tell user types apart. Every structural
 * problem is thrown as a ConfigLoadingException with a cause code.
 */
package com.obdetro.debugbutton.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigParser {

    /**
     * Any field of a value entry other than key, extras and keyType is read as a build type name.
     */
    private static final String PROJECT_ID_KEY = "projectId";
    private static final String VALUES_KEY = "values";
    private static final String VALUE_KEY = "key";
    private static final String EXTRAS_KEY = "extras";
    private static final String KEY_TYPE_KEY = "keyType";

    public static final String BUILD_TYPE_DEV = "dev";
    public static final String BUILD_TYPE_BETA = "beta";
    public static final String BUILD_TYPE_PROD = "prod";

    public static ConfigModel fromFile(File file) throws ConfigLoadingException {
        return parseConfig(null, file);
    }

    public static ConfigModel fromString(String string) throws ConfigLoadingException{
        return parseConfig(string, null);
    }

    /**
     * A non-null origin string is parsed; otherwise the file is read.
     */
    private static ConfigModel parseConfig(String origin, File file) throws ConfigLoadingException{
        JsonNode rootNode;
        try {
            if (origin == null) {
                rootNode = new ObjectMapper().readTree(file);
            } else {
                rootNode = new ObjectMapper().readTree(origin);
            }
        }catch (IOException e) {
            // Unreadable input and malformed JSON both end up as NOT_JSON_OBJECT, since Jackson's
            // parse errors are IOExceptions.
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.NOT_JSON_OBJECT, e.getMessage());
        }

        // findPath returns the first projectId field at any depth, or a missing node, so the id
        // need not sit at the top level; an object or array value is rejected.
        JsonNode projectIdNode = rootNode.findPath(PROJECT_ID_KEY);
        if(projectIdNode.isMissingNode() || !projectIdNode.isValueNode()) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_PROJECT_ID);
        }
        String projectName = projectIdNode.asText();
        if(projectName == null || projectName.length() == 0) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_PROJECT_ID);
        }

        ConfigModel configModel = new ConfigModel(projectName);

        // An empty values array is accepted and yields a model with no values.
        JsonNode valuesNode = rootNode.findPath(VALUES_KEY);
        if(valuesNode.isMissingNode() || !valuesNode.isArray()) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_VALUES);
        }
        Iterator<JsonNode> valuesIter = valuesNode.elements();
        while (valuesIter.hasNext()) {
            parseValue(configModel, valuesIter.next());
        }
        // Example: entries using dev, prod and staging give {dev, beta, prod, staging}; only types
        // merged in later fall outside this set.
        Set<String> buildInTypes = new HashSet<>();
        buildInTypes.add(BUILD_TYPE_PROD);
        buildInTypes.add(BUILD_TYPE_BETA);
        buildInTypes.add(BUILD_TYPE_DEV);
        Set<String> appendTypes = configModel.mBuildTypeNameAndValues.keySet();
        for (String type : appendTypes) {
            buildInTypes.add(type);
        }
        configModel.mBuildInType = Collections.unmodifiableSet(buildInTypes);
        return configModel;
    }

    /**
     * Example: an entry with key host, dev a, prod b and extras [x] adds host to the names, maps
     * host to [x] in the extras, and puts host=a under dev and host=b under prod.
     */
    private static void parseValue(ConfigModel configModel, JsonNode valueNode) throws ConfigLoadingException{
        Map<String, String> tmpMap = new HashMap<>();

        String valueName = null;
        List<String> extras = null;

        Iterator<Map.Entry<String, JsonNode>> fieldsIter = valueNode.fields();
        while(fieldsIter.hasNext()) {
            Map.Entry<String, JsonNode> field = fieldsIter.next();
            String name = field.getKey();
            JsonNode value = field.getValue();
            if(name.equals(VALUE_KEY)) {
                valueName = value.asText();
            }else if(name.equals(KEY_TYPE_KEY)) {// 不处理
                continue;
            } else if(name.equals(EXTRAS_KEY)) {
                extras = new ArrayList<>();
                Iterator<JsonNode> extrasNodeIter = value.elements();
                while (extrasNodeIter.hasNext()) {
                    extras.add(extrasNodeIter.next().asText());
                }
            } else {
                // Buffered because key may come after the build type fields in the object.
                tmpMap.put(name, value.asText());
            }
        }
        if(valueName == null || valueName.length() == 0) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.VALUE_MISSING_KEY);
        }

        // Set.add returns false for a name seen earlier, so a duplicate key fails the whole parse.
        if(!configModel.mValueNames.add(valueName)) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.REPEAT_VALUE_NAME);
        }
        if(extras != null) {
            configModel.mValueNameAndExtraValue.put(valueName, extras);
        }
        for (Map.Entry<String, String> typeAndValue : tmpMap.entrySet()) {
            String typeName = typeAndValue.getKey();
            String typeValue = typeAndValue.getValue();
            Map<String, String> typeValues = configModel.mBuildTypeNameAndValues.get(typeName);
            if(typeValues == null) {
                typeValues = new HashMap<>();
                configModel.mBuildTypeNameAndValues.put(typeName, typeValues);
            }
            typeValues.put(valueName, typeValue);
        }
    }

    /**
     * Adds user-defined build types from customConfig to the model, removing entries from
     * customConfig itself. A type the model already has is dropped, so parsed values are never
     * overwritten; for a new type, value names the model does not define are dropped. Example:
     * names {host} and custom {dev:{host:x}, qa:{host:y, old:z}} add only qa:{host:y}.
     */
    public static void mergeBuildTypeValues(ConfigModel model, Map<String, Map<String, String>> customConfig) {
        // Nothing is merged when either side is null.
        if(model == null || customConfig == null) {
            return;
        }
        Set<String> valueNames = model.mValueNames;

        Iterator<Map.Entry<String, Map<String, String>>> typeIterator = customConfig.entrySet().iterator();
        while (typeIterator.hasNext()) {
            Map.Entry<String, Map<String, String>> nameAndValues = typeIterator.next();
            String type = nameAndValues.getKey();
            if(!model.mBuildTypeNameAndValues.keySet().contains(type)) {
                Iterator<Map.Entry<String, String>> iterator = nameAndValues.getValue().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    if(!valueNames.contains(entry.getKey())) {
                        iterator.remove();
                    }
                }
            } else {
                typeIterator.remove();
            }
        }
        model.mBuildTypeNameAndValues.putAll(customConfig);
    }
}
