/*
 * Checks JSONCaster in both directions: reading json-rpc parameters as their declared Java types,
 * including lists, maps and narrowed numbers, and writing results through nested maps, lists and a
 * registered custom converter.
 */
package ru.cymebex.json.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONCasterTest {

    private final JSONCaster caster = new JSONCaster();

    @Test
    void parametersAreReadAsTheirDeclaredTypes() {
        JSONObject config = new JSONObject().put("commandTimeout", "45000");
        JSONObject params = new JSONObject().put("config", config).put("offset", 3).put("big", 70000)
                .put("path", "/a.gcode").put("flag", true).put("list", new JSONArray(List.of(1, 2)));
        // A JSONObject requested as JSONObject comes back as the same instance.
        assertSame(config, caster.castValueFromJSONObject(params, "config", JSONObject.class));
        assertEquals(3, caster.castValueFromJSONObject(params, "offset", int.class));
        // Narrowing keeps the low 16 bits: 70000 − 65536 = 4464.
        assertEquals((short) 4464, caster.castValueFromJSONObject(params, "big", short.class));
        assertEquals("/a.gcode", caster.castValueFromJSONObject(params, "path", String.class));
        assertEquals(true, caster.castValueFromJSONObject(params, "flag", Boolean.class));
        // Each element is converted to the requested type, giving Long values 1L and 2L.
        assertEquals(List.of(1L, 2L), caster.castJSONList(params.getJSONArray("list"), Long.class));
        // Map keys are converted from the JSON string "7" to the Integer 7.
        assertEquals(Map.of(7, "x"), caster.castJSONMap(new JSONObject().put("7", "x"), Integer.class, String.class));
        // Raw List and Map targets give plain Java collections of the JSON values.
        assertEquals(List.of(1, 2), caster.castValueFromJSONObject(params, "list", List.class));
        assertEquals(Map.of("commandTimeout", "45000"), caster.castValueFromJSONObject(params, "config", Map.class));
        JSONArray array = new JSONArray().put(new JSONArray(List.of("a"))).put(config);
        assertEquals(List.of("a"), caster.castValueFromJSONArray(array, 0, List.class));
        assertEquals(Map.of("commandTimeout", "45000"), caster.castValueFromJSONArray(array, 1, Map.class));
        // A type with no conversion gives ClassCastException.
        assertThrows(ClassCastException.class, () -> caster.castValueFromJSONObject(params, "path", Thread.class));
    }

    @Test
    void resultsAreWrittenThroughCollectionsMapsAndConverters() {
        // Its toJSON turns a StringBuilder into "converted " followed by its text.
        caster.addConverter(StringBuilder.class, new JSONCustomTypeConverter<>() {
            public StringBuilder fromJSONObject(JSONObject jsonObject, String key) { return null; }
            public StringBuilder fromJSONArray(JSONArray jsonArray, int index) { return null; }
            public StringBuilder fromString(String value) { return null; }
            public Object toJSON(StringBuilder object) { return "converted " + object; }
        });
        Map<Object, Object> map = new LinkedHashMap<>();
        map.put(1, List.of(new StringBuilder("a"), 2.5));
        JSONObject json = new JSONObject();
        // Writing walks the map and its list: key 1 becomes "1", the StringBuilder goes through
        // the converter, and 2.5 stays a number.
        caster.putToJSONObject(json, "result", map);
        // A null value is not written at all, so no "none" key appears.
        caster.putToJSONObject(json, "none", null);
        assertEquals("{\"result\":{\"1\":[\"converted a\",2.5]}}", json.toString());
        assertFalse(json.has("none"));
    }
}
