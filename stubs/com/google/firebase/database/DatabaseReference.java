// Stand-in for a place in the Realtime Database's tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A new child with a unique key that sorts after every key pushed before; nothing is written. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Writes every value at once, each key a path under this place; null removes. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        update.forEach((key, value) -> writes.put(child(key).path, value));
        database.write(writes);
        if (listener != null) {
            FirebaseDatabase.onMainThread(() -> listener.onComplete(null, this));
        }
    }

    public void removeValue() {
        database.write(Collections.singletonMap(path, null));
    }
}
