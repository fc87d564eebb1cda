/*
 * serialize wraps the value with its runtime class name. deserialize loads that class by name and
 * has the context read DATA as an instance of it, so the declared type plays no part in reading.
 */
package pt.sapo.android.pay.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for a field typed as an interface: the value is written as
 * {"CLASSNAME": its class, "DATA": its fields}, and read back as that class.
 */
public class InterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private static final String CLASSNAME = "CLASSNAME";
    private static final String DATA = "DATA";

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty(CLASSNAME, src.getClass().getName());
        // The fields go under DATA, serialized by the context, while the class name sits beside
        // them.
        wrapper.add(DATA, context.serialize(src));
        return wrapper;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject wrapper = json.getAsJsonObject();
        try {
            // An unknown class name becomes a JsonParseException; a wrapper with no CLASSNAME key
            // makes get return null and fails on getAsString instead.
            Class<?> klass = Class.forName(wrapper.get(CLASSNAME).getAsString());
            return context.deserialize(wrapper.get(DATA), klass);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }
}
