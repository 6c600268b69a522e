/*
 * Looks up resource ids by name at run time and writes them into static fields by reflection. load
 * walks the helper's public static nested classes and maps each class name to a resource type with
 * resourceType. It then sets each public, static, non-final int field to the id of prefix plus the
 * field name. Call load before reading those fields; until then they keep their initial values.
 */
package com.lanvotec.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * Fills a resource helper's nested classes of public static int fields with resource ids.
 * A field f in a nested class StringIds gets the id of the string resource prefix + f.
 */
public class ResourceLoader {
    private static final String TAG = "ResourceLoader";

    public static void load(Context context, Class<?> helper, String prefix) {
        String packageName = context.getPackageName();
        for (Class<?> nested : helper.getDeclaredClasses()) {
            int mods = nested.getModifiers();
            if (!Modifier.isPublic(mods) || !Modifier.isStatic(mods)) {
                continue;
            }
            String type = resourceType(nested.getSimpleName());
            for (Field field : nested.getDeclaredFields()) {
                int fm = field.getModifiers();
                // Final fields are skipped because a static final field cannot be set this way.
                if (field.getType() != int.class || !Modifier.isPublic(fm)
                        || !Modifier.isStatic(fm) || Modifier.isFinal(fm)) {
                    continue;
                }
                // getIdentifier gives 0 for a missing resource, so an absent name sets the field
                // to 0 without an error.
                int id = context.getResources().getIdentifier(prefix + field.getName(),
                        type, packageName);
                try {
                    field.setAccessible(true);
                    field.setInt(null, id);
                } catch (IllegalAccessException e) {
                    KTLog.e(TAG, "cannot set " + field.getName(), e);
                }
            }
        }
    }

    private static String resourceType(String simpleName) {
        String name = simpleName.toLowerCase(Locale.ROOT);
        // Tested first, so StringArray maps to array. After that, IntIds gives integer, Ids gives
        // id, and an unknown name such as Dimen is used lowercased as dimen.
        if (name.contains("array")) {
            return "array";
        } else if (name.startsWith("string")) {
            return "string";
        } else if (name.startsWith("drawable")) {
            return "drawable";
        } else if (name.startsWith("int")) {
            return "integer";
        } else if (name.startsWith("color")) {
            return "color";
        } else if (name.startsWith("layout")) {
            return "layout";
        } else if (name.startsWith("id")) {
            return "id";
        }
        return name;
    }
}
