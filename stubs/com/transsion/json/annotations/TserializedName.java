// Stand-in for the vendor SDK annotation com.transsion.json.annotations.TserializedName, written
// for this library. Tson reads it through Gson to name the JSON field.
package com.transsion.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TserializedName {
    String name();
}
