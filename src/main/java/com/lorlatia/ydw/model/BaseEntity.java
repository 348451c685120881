/*
 * Base for the persisted entities; toString renders the object as pretty-printed JSON through
 * Gson, leaving out final, transient and static fields.
 */
package com.lorlatia.ydw.model;

import com.activeandroid.Model;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

public class BaseEntity extends Model {

    @Override
    public String toString() {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
        builder.setPrettyPrinting();
        return builder.create().toJson(this);
    }
}
