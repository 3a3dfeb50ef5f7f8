// Small working replacement for DataFixerUpper's JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // DataFixerUpper's JsonOps also reads a JSON number as a string by its text form; here a
        // number is an error.
        if (input instanceof JsonPrimitive primitive && primitive.isString()) {
            return DataResult.success(primitive.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) {
            return DataResult.success(primitive.getAsNumber());
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return DataResult.success(primitive.getAsBoolean());
        }
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) {
            // intValue turns 256 into true (256 != 0), whereas DataFixerUpper's JsonOps tests
            // byteValue, which is 0 for 256, so it gives false.
            return DataResult.success(primitive.getAsNumber().intValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) {
            List<JsonElement> elements = new ArrayList<>();
            array.forEach(elements::add);
            return DataResult.success(elements.stream());
        }
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (input instanceof JsonObject object) {
            Map<String, JsonElement> map = new LinkedHashMap<>();
            object.entrySet().forEach(entry -> map.put(entry.getKey(), entry.getValue()));
            return DataResult.success(map);
        }
        return DataResult.error(() -> "Not a json object: " + input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
