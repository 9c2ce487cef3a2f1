// Stand-in for the Firebase Realtime Database server and client: one tree per process, in memory, that
// starts from seed.json beside this class; listeners hear of changes on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    /** What a listener has seen before it is attached: unlike any value. */
    private static final Object UNSEEN = new Object();
    private static final Gson GSON = new Gson();
    private static FirebaseDatabase instance;

    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private long pushCount;

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private FirebaseDatabase() {
        try (Reader seed = new InputStreamReader(
                FirebaseDatabase.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            root = fromJson(JsonParser.parseReader(seed));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The tree lives in memory only. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    synchronized void listen(Query query, Object listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        if (!once) {
            registrations.add(registration);
        }
        raise(registration, UNSEEN, query.valueIn(root));
    }

    synchronized void unlisten(Object listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    synchronized void write(Map<List<String>, Object> writes) {
        Object before = root;
        writes.forEach((path, value) -> root = with(root, path, 0, toTree(value)));
        for (Registration registration : new ArrayList<>(registrations)) {
            raise(registration, registration.query.valueIn(before), registration.query.valueIn(root));
        }
    }

    synchronized String pushKey() {
        long time = System.currentTimeMillis();
        StringBuilder key = new StringBuilder();
        for (int shift = 42; shift >= 0; shift -= 6) {
            key.append(PUSH_CHARS.charAt((int) (time >>> shift) & 63));
        }
        // Four counter characters end the key, where the Realtime Database adds twelve random
        // ones, so keys pushed in the same millisecond differ only by this process's push count.
        for (int shift = 18; shift >= 0; shift -= 6) {
            key.append(PUSH_CHARS.charAt((int) (pushCount >>> shift) & 63));
        }
        pushCount++;
        return key.toString();
    }

    /** Tells the listener, on the main thread, how what its query sees went from before to now. */
    @SuppressWarnings("unchecked")
    private void raise(Registration registration, Object before, Object now) {
        if (Objects.equals(before, now)) {
            return;
        }
        DatabaseReference ref = new DatabaseReference(this, registration.query.path);
        if (registration.listener instanceof ValueEventListener) {
            ValueEventListener listener = (ValueEventListener) registration.listener;
            deliver(registration, () -> listener.onDataChange(new DataSnapshot(ref, now)));
            return;
        }
        ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<String, Object> was = before instanceof Map ? (Map<String, Object>) before : Collections.emptyMap();
        Map<String, Object> is = now instanceof Map ? (Map<String, Object>) now : Collections.emptyMap();
        was.forEach((key, value) -> {
            if (!is.containsKey(key)) {
                deliver(registration, () -> listener.onChildRemoved(new DataSnapshot(ref.child(key), value)));
            }
        });
        // raise never calls onChildMoved, unlike the Realtime Database, which calls it when a
        // child's place in the order changes.
        String previous = null;
        for (Map.Entry<String, Object> child : is.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
            String previousKey = previous;
            if (!was.containsKey(child.getKey())) {
                deliver(registration, () -> listener.onChildAdded(snapshot, previousKey));
            } else if (!Objects.equals(was.get(child.getKey()), child.getValue())) {
                deliver(registration, () -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = child.getKey();
        }
    }

    /** Runs the event unless its listener was removed in the meantime. */
    private void deliver(Registration registration, Runnable event) {
        onMainThread(() -> {
            synchronized (this) {
                if (!registration.once && !registrations.contains(registration)) {
                    return;
                }
            }
            event.run();
        });
    }

    static void onMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static List<String> split(String path) {
        return Arrays.stream(path.split("/")).filter(part -> !part.isEmpty()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        return node;
    }

    /** A copy of the tree with the value at the path; maps left empty go. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        // Keys sort as plain strings, so "10" comes before "9", unlike the Realtime Database,
        // which puts integer keys first in numeric order.
        Map<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = with(copy.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            copy.remove(path.get(depth));
        } else {
            copy.put(path.get(depth), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** A written value as stored: plain objects and maps by their properties, whole numbers as Long. */
    private static Object toTree(Object value) {
        // Gson maps objects by their fields, private ones included, while the Realtime Database
        // uses public getters and public fields.
        return fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new TreeMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> {
                Object value = fromJson(entry.getValue());
                if (value != null) {
                    map.put(entry.getKey(), value);
                }
            });
            return map.isEmpty() ? null : map;
        }
        // Arrays and lists come out null, so they are dropped, unlike the Realtime Database, which
        // stores them as children keyed 0, 1, 2.
        if (!json.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (!primitive.isNumber()) {
            return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
        }
        Number number = primitive.getAsNumber();
        // a Double or Float always prints with a point or an exponent; whole numbers never do
        return number.toString().matches(".*[.eE].*") ? (Object) number.doubleValue() : (Object) number.longValue();
    }
}
