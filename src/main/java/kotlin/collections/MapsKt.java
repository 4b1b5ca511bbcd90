package kotlin.collections;

import java.util.Map;

/**
 * Static entry point that only forwards each call to MapsKt__MapsKt or MapsKt__MapsJVMKt and adds
 * no logic of its own.
 */
public final class MapsKt extends MapsKt___MapsKt {
    public static Map build(Map builder) {
        return MapsKt__MapsJVMKt.build(builder);
    }

    public static Map createMapBuilder() {
        return MapsKt__MapsJVMKt.createMapBuilder();
    }

    public static Map emptyMap() {
        return MapsKt__MapsKt.emptyMap();
    }

    public static Object getValue(Map getValue, Object key) {
        return MapsKt__MapsKt.getValue(getValue, key);
    }

    public static int mapCapacity(int expectedSize) {
        return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
    }

    public static Map toMap(Iterable toMap) {
        return MapsKt__MapsKt.toMap(toMap);
    }

    public static Map toMap(Map toMap) {
        return MapsKt__MapsKt.toMap(toMap);
    }

    public static Map toMutableMap(Map toMutableMap) {
        return MapsKt__MapsKt.toMutableMap(toMutableMap);
    }
}
