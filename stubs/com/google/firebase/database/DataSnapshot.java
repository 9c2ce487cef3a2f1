// Stand-in for a Realtime Database snapshot: a stored value (Map, Long, Double, String or Boolean) at a
// place in the tree.
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private static final Gson GSON = new Gson();

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return value;
    }

    /** The value as the given type; a class gets its fields filled by name. */
    public <T> T getValue(Class<T> type) {
        return GSON.fromJson(GSON.toJsonTree(value), type);
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.valueAt(value, FirebaseDatabase.split(path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(child.getKey()), child.getValue()));
            }
        }
        return children;
    }
}
