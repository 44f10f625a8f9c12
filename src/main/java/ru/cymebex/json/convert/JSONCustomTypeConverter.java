package ru.cymebex.json.convert;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom type converter
 */
public interface JSONCustomTypeConverter<T> {

    /**
     * Read value from json objects by key
     *
     * @param jsonObject json object to read from
     * @param key        field key
     * @return object
     */
    T fromJSONObject(JSONObject jsonObject, String key);

    /**
     * Read value from json array with index
     *
     * @param jsonArray json array to read from
     * @param index     position
     * @return object
     */
    T fromJSONArray(JSONArray jsonArray, int index);

    /**
     * Read value from string
     *
     * @param value json value
     * @return object
     */
    T fromString(String value);

    /**
     * Represents object as json value
     *
     * @param object object to represent
     * @return json payload
     */
    default Object toJSON(T object) {
        if (object == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        List<Field> fields = new ArrayList<>();
        Class<?> c = object.getClass();
        // This collects public fields, inherited ones included, plus every field declared on the
        // class itself. A public field declared here appears twice and is written twice under one
        // name. Static fields are included, but non-public inherited fields are not.
        fields.addAll(List.of(c.getFields()));
        fields.addAll(List.of(c.getDeclaredFields()));

        for (Field field : fields) {
            field.setAccessible(true);
            try {
                // A null field value removes the key, so it is absent from the result.
                json.put(field.getName(), field.get(object));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return json;
    }
}
