/*
 * Converts Java values to org.json structures and reads them back, using a shared registry of
 * per-class converters for types it does not handle itself. The two put methods choose a branch
 * from the value's exact runtime class. Listed boxed primitives, String and the JSON types are
 * stored as they are. Collections become JSONArray and maps become JSONObject, with the two put
 * methods calling each other for nested data. A registered converter comes next, and anything else
 * is handed to org.json unchanged. The cast methods work the other way, choosing a branch from the
 * requested Class, and castJSONList and castJSONMap apply them to every element or entry.
 */
package ru.cymebex.json.convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class helper to convert any type to json payload and vice versa.
 */
public class JSONCaster {

    //must be thread safe map
    private final Map<Class<?>, JSONCustomTypeConverter<?>> converters = new ConcurrentHashMap<>();

    /**
     * Adds json object converter for given type
     *
     * @param type      class type
     * @param converter converter
     */
    public <T> void addConverter(Class<T> type, JSONCustomTypeConverter<T> converter) {
        // A second call for the same class replaces the earlier converter. Lookups use the exact
        // runtime class, so a converter registered for a superclass is not used for its
        // subclasses. In the put methods, converters are checked only after the Collection and Map
        // branches, so a converter for a collection or map class is never reached there.
        converters.put(type, converter);
    }

    /**
     * Adds value to json object with required key
     *
     * @param jsonObject json object
     * @param key        key to add
     * @param value      value to add
     * @param <T>        value type
     */
    @SuppressWarnings("unchecked")
    public <T> void putToJSONObject(JSONObject jsonObject, String key, T value) {
        if (value == null) {
            // The cast to Object selects put(String, Object) out of the overloaded puts, since a
            // bare null would be ambiguous. org.json treats a null value as removing the key.
            jsonObject.put(key, (Object) null);
            return;
        }
        Class<?> targetType = value.getClass();
        // The comparison uses equals on the class rather than instanceof. Types not listed here,
        // such as Byte or BigDecimal, fall through and end in the final raw put unless a converter
        // is registered for them.
        if (targetType.equals(Short.class) ||
                targetType.equals(Integer.class) ||
                targetType.equals(Float.class) ||
                targetType.equals(Double.class) ||
                targetType.equals(Long.class) ||
                targetType.equals(Boolean.class) ||
                targetType.equals(String.class) ||
                targetType.equals(JSONObject.class) ||
                targetType.equals(JSONArray.class)
        ) {
            jsonObject.put(key, value);
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            Collection<?> collection = (Collection<?>) value;
            // Copying to an array once gives indexed access for any Collection. For example,
            // List.of("a", 1) becomes ["a",1], with element i stored at position i.
            Object[] elements = collection.toArray();
            for (int i = 0; i < collection.size(); i++) {
                putToJSONArray(array, i, elements[i]);
            }
            jsonObject.put(key, array);
        } else if (value instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            JSONObject mapObject = new JSONObject();
            for (Object k : map.keySet()) {
                // Keys are stringified with toString, so a null key throws NullPointerException.
                // Keys that print the same, such as Integer 1 and String "1", collide, and the one
                // iterated later wins.
                putToJSONObject(mapObject, k.toString(), map.get(k));
            }
            jsonObject.put(key, mapObject);
        } else if (converters.containsKey(targetType)) {
            // addConverter pairs each class with a converter for that same class, so the converter
            // found under the value's class accepts T.
            JSONCustomTypeConverter<T> converter = (JSONCustomTypeConverter<T>) converters.get(targetType);
            jsonObject.put(key, converter.toJSON(value));
        } else {
            // No branch matched, so org.json decides how to represent the object.
            jsonObject.put(key, value);
        }
    }

    /**
     * Adds value to json array
     *
     * @param jsonArray json array
     * @param index     position for add
     * @param value     value to add
     * @param <T>       value type
     */
    @SuppressWarnings("unchecked")
    public <T> void putToJSONArray(JSONArray jsonArray, int index, T value) {
        if (value == null) {
            jsonArray.put(index, (Object) null);
            return;
        }
        Class<?> targetType = value.getClass();
        // The same dispatch as putToJSONObject, but it writes at an index. Its Map branch calls
        // putToJSONObject for each entry.
        if (targetType.equals(Short.class) ||
                targetType.equals(Integer.class) ||
                targetType.equals(Float.class) ||
                targetType.equals(Double.class) ||
                targetType.equals(Long.class) ||
                targetType.equals(Boolean.class) ||
                targetType.equals(String.class) ||
                targetType.equals(JSONObject.class) ||
                targetType.equals(JSONArray.class)
        ) {
            jsonArray.put(index, value);
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            Collection<?> collection = (Collection<?>) value;
            Object[] elements = collection.toArray();
            for (int i = 0; i < collection.size(); i++) {
                putToJSONArray(array, i, elements[i]);
            }
            jsonArray.put(index, array);
        } else if (value instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            JSONObject mapObject = new JSONObject();
            for (Object k : map.keySet()) {
                putToJSONObject(mapObject, k.toString(), map.get(k));
            }
            jsonArray.put(index, mapObject);
        } else if (converters.containsKey(targetType)) {
            JSONCustomTypeConverter<T> converter = (JSONCustomTypeConverter<T>) converters.get(targetType);
            jsonArray.put(index, converter.toJSON(value));
        } else {
            jsonArray.put(index, value);
        }
    }

    /**
     * Cast value from json object to java object with target type
     *
     * @param jsonObject json object
     * @param key        json key
     * @param targetType target type
     * @return result
     * @throws ClassCastException if something wrong
     */
    @SuppressWarnings("unchecked")
    public <T> T castValueFromJSONObject(JSONObject jsonObject, String key, Class<T> targetType) {
        if (targetType.equals(short.class) || targetType.equals(Short.class)) {
            // The value is read as int and then narrowed, so out-of-range numbers wrap. For
            // example, 40000 becomes 40000 - 65536 = -25536.
            return (T) Short.valueOf((short) jsonObject.getInt(key));
        } else if (targetType.equals(int.class) || targetType.equals(Integer.class)) {
            // Both the primitive and the boxed Class are accepted. The result is always boxed,
            // which is what T is for int.class.
            return (T) Integer.valueOf(jsonObject.getInt(key));
        } else if (targetType.equals(float.class) || targetType.equals(Float.class)) {
            return (T) Float.valueOf(jsonObject.getFloat(key));
        } else if (targetType.equals(double.class) || targetType.equals(Double.class)) {
            return (T) Double.valueOf(jsonObject.getDouble(key));
        } else if (targetType.equals(long.class) || targetType.equals(Long.class)) {
            return (T) Long.valueOf(jsonObject.getLong(key));
        } else if (targetType.equals(boolean.class) || targetType.equals(Boolean.class)) {
            return (T) Boolean.valueOf(jsonObject.getBoolean(key));
        } else if (targetType.equals(String.class)) {
            return (T) jsonObject.getString(key);
        } else if (targetType.equals(JSONObject.class)) {
            return (T) jsonObject.getJSONObject(key);
        } else if (targetType.equals(List.class)) {
            // A Class holds no element type, so the elements are left as org.json reads them.
            return (T) jsonObject.getJSONArray(key).toList();
        } else if (targetType.equals(Map.class)) {
            // toMap yields plain Java maps, lists and scalars, not the converted types.
            return (T) jsonObject.getJSONObject(key).toMap();
        } else if (converters.containsKey(targetType)) {
            JSONCustomTypeConverter<?> converter = converters.get(targetType);
            // The converter reads the value itself, given the whole object and the key.
            return (T) converter.fromJSONObject(jsonObject, key);
        } else {
            // Any class with no branch and no registered converter ends here.
            throw new ClassCastException("Unable to cast json value to " + targetType);
        }
    }

    /**
     * Cast string to java object with target type
     *
     * @param key        string
     * @param targetType target type
     * @return result
     * @throws ClassCastException if something wrong
     */
    @SuppressWarnings("unchecked")
    private <T> T castValueFromString(String key, Class<T> targetType) {
        // Used only for map keys in castJSONMap. The numeric parses throw NumberFormatException on
        // malformed text. Boolean.valueOf yields true only for "true" in any case, so "yes"
        // becomes false.
        if (targetType.equals(short.class) || targetType.equals(Short.class)) {
            return (T) Short.valueOf(key);
        } else if (targetType.equals(int.class) || targetType.equals(Integer.class)) {
            return (T) Integer.valueOf(key);
        } else if (targetType.equals(float.class) || targetType.equals(Float.class)) {
            return (T) Float.valueOf(key);
        } else if (targetType.equals(double.class) || targetType.equals(Double.class)) {
            return (T) Double.valueOf(key);
        } else if (targetType.equals(long.class) || targetType.equals(Long.class)) {
            return (T) Long.valueOf(key);
        } else if (targetType.equals(boolean.class) || targetType.equals(Boolean.class)) {
            return (T) Boolean.valueOf(key);
        } else if (targetType.equals(String.class)) {
            return (T) key;
        } else if (converters.containsKey(targetType)) {
            JSONCustomTypeConverter<?> converter = converters.get(targetType);
            return (T) converter.fromString(key);
        } else {
            throw new ClassCastException("Unable to cast string value to " + targetType);
        }
    }

    /**
     * Cast value from json array to java object with target type
     *
     * @param jsonArray  json array
     * @param index      index
     * @param targetType target type
     * @param <T>        return type
     * @return result
     * @throws ClassCastException if something wrong
     */
    @SuppressWarnings("unchecked")
    public <T> T castValueFromJSONArray(JSONArray jsonArray, int index, Class<T> targetType) {
        if (targetType.equals(short.class) || targetType.equals(Short.class)) {
            // Narrowed the same way as castValueFromJSONObject does, so values outside the short
            // range wrap.
            return (T) Short.valueOf((short) jsonArray.getInt(index));
        } else if (targetType.equals(int.class) || targetType.equals(Integer.class)) {
            return (T) Integer.valueOf(jsonArray.getInt(index));
        } else if (targetType.equals(float.class) || targetType.equals(Float.class)) {
            return (T) Float.valueOf(jsonArray.getFloat(index));
        } else if (targetType.equals(double.class) || targetType.equals(Double.class)) {
            return (T) Double.valueOf(jsonArray.getDouble(index));
        } else if (targetType.equals(long.class) || targetType.equals(Long.class)) {
            return (T) Long.valueOf(jsonArray.getLong(index));
        } else if (targetType.equals(boolean.class) || targetType.equals(Boolean.class)) {
            return (T) Boolean.valueOf(jsonArray.getBoolean(index));
        } else if (targetType.equals(String.class)) {
            return (T) jsonArray.getString(index);
        } else if (targetType.equals(List.class)) {
            return (T) jsonArray.getJSONArray(index).toList();
        } else if (targetType.equals(Map.class)) {
            return (T) jsonArray.getJSONObject(index).toMap();
        } else if (converters.containsKey(targetType)) {
            JSONCustomTypeConverter<?> converter = converters.get(targetType);
            return (T) converter.fromJSONArray(jsonArray, index);
        } else {
            throw new ClassCastException("Unable to cast json value to " + targetType);
        }
    }

    /**
     * Casts every element to the same type and keeps array order. An empty array gives an empty
     * list. The first element that fails to cast throws, and no partial list is returned.
     */
    public <T> List<T> castJSONList(JSONArray jsonArray, Class<T> targetType) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(castValueFromJSONArray(jsonArray, i, targetType));
        }
        return list;
    }

    /**
     * Each key string is parsed with castValueFromString, and its value is read with
     * castValueFromJSONObject. Keys that parse to the same value, such as "1" and "01" for
     * Integer, collide, and the later one wins. A HashMap keeps no order.
     */
    public <K, V> Map<K, V> castJSONMap(JSONObject jsonObject, Class<K> keyType, Class<V> valueType) {
        Map<K, V> map = new HashMap<>();
        for (String k : jsonObject.keySet()) {
            K key = castValueFromString(k, keyType);
            V value = castValueFromJSONObject(jsonObject, k, valueType);
            map.put(key, value);
        }
        return map;
    }
}
