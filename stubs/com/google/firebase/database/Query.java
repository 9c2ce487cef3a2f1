// Stand-in for a Realtime Database query: the children of a place ordered by one child's value, kept
// where that value equals or ends at a number. Values order as null, booleans, numbers, strings, maps.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final Double equal;
    private final Double end;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Double equal, Double end) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
        this.end = end;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, null, null);
    }

    public Query equalTo(double value) {
        // No check is made here against combining equalTo with endAt, or against setting either
        // twice; the Realtime Database client rejects those combinations with an exception.
        return new Query(database, path, orderBy, value, end);
    }

    public Query endAt(double value) {
        return new Query(database, path, orderBy, equal, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(listener);
    }

    /** What this query sees of the given tree. */
    @SuppressWarnings("unchecked")
    Object valueIn(Object root) {
        Object node = FirebaseDatabase.valueAt(root, path);
        if (orderBy == null || !(node instanceof Map)) {
            return node;
        }
        List<String> byChild = FirebaseDatabase.split(orderBy);
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        children.removeIf(child -> {
            Object value = FirebaseDatabase.valueAt(child.getValue(), byChild);
            return (equal != null && compare(value, equal) != 0) || (end != null && compare(value, end) > 0);
        });
        // The sort is stable, so children with equal values keep the order of the stored map; the
        // Realtime Database instead breaks such ties by key.
        children.sort((a, b) -> compare(FirebaseDatabase.valueAt(a.getValue(), byChild),
                FirebaseDatabase.valueAt(b.getValue(), byChild)));
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private static int compare(Object a, Object b) {
        int order = Integer.compare(rank(a), rank(b));
        if (order != 0) {
            return order;
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof String ? 3 : 4;
    }
}
