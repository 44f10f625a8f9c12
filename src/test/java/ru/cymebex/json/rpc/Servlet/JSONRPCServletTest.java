/*
 * Tests converter registration on JSONRPCServlet with two converters that differ only in whether
 * they give the interface a type argument. The parameterized one must register without error, and
 * the raw one must be refused with a fixed message.
 */
package ru.cymebex.json.rpc.Servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.cymebex.json.convert.JSONCustomTypeConverter;

class JSONRPCServletTest {

    /**
     * Names StringBuilder as its type argument, and each method wraps the JSON string value in a
     * new StringBuilder.
     */
    public static class TextConverter implements JSONCustomTypeConverter<StringBuilder> {
        public StringBuilder fromJSONObject(JSONObject jsonObject, String key) { return new StringBuilder(jsonObject.getString(key)); }
        public StringBuilder fromJSONArray(JSONArray jsonArray, int index) { return new StringBuilder(jsonArray.getString(index)); }
        public StringBuilder fromString(String value) { return new StringBuilder(value); }
    }

    /**
     * Implements the interface without a type argument, which is the case registration rejects.
     */
    @SuppressWarnings("rawtypes")
    public static class RawConverter implements JSONCustomTypeConverter {
        public Object fromJSONObject(JSONObject jsonObject, String key) { return jsonObject.get(key); }
        public Object fromJSONArray(JSONArray jsonArray, int index) { return jsonArray.get(index); }
        public Object fromString(String value) { return value; }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aConverterClassIsRegisteredByTheTypeItConverts() {
        JSONRPCServlet servlet = new JSONRPCServlet();
        servlet.addCustomTypeConverter(TextConverter.class);
        // The raw Class cast lets the call compile whatever generic bound the method declares, and
        // the next line checks the exception text exactly.
        RuntimeException raw = assertThrows(RuntimeException.class, () -> servlet.addCustomTypeConverter((Class) RawConverter.class));
        assertEquals("Raw usage of generic interface", raw.getMessage());
    }
}
