// Stand-in for the portal host's cloud object to map utility (plain: the members the connector calls).
package com.vmops.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns cloud objects into maps of their fields' names and values as text.
 */
public class CloudDTOFieldExtractor {

    /**
     * The object's declared instance fields, its superclasses' included, name -> String.valueOf(value);
     * null fields are left out. A field of a subclass hides a field of the same name above it.
     */
    public static Map<String, String> createCloudDTO(Object object) {
        Map<String, String> dto = new HashMap<String, String>();
        if (object == null) {
            return dto;
        }
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || dto.containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Object value = field.get(object);
                    if (value != null) {
                        dto.put(field.getName(), String.valueOf(value));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return dto;
    }

    public static List<Map<String, String>> createCloudDTOList(Collection<?> objects) {
        List<Map<String, String>> dtos = new ArrayList<Map<String, String>>();
        if (objects != null) {
            for (Object object : objects) {
                dtos.add(createCloudDTO(object));
            }
        }
        return dtos;
    }
}
