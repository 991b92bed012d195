// Stand-in for the vendor SDK class com.transsion.json.Tson, written for this library.
// It hands the work to Gson, naming fields by @TserializedName when present.
package com.transsion.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.transsion.json.annotations.TserializedName;

public class Tson {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(field -> {
                TserializedName name = field.getAnnotation(TserializedName.class);
                return name != null ? name.name() : field.getName();
            })
            .create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
