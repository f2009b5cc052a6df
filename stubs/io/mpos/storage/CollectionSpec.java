// Stand-in for the payment SDK's CollectionSpec: the database a record type is kept in, named
// after the type.
package io.mpos.storage;

import java.util.Locale;

public class CollectionSpec {
    private final String name;

    private CollectionSpec(String name) {
        this.name = name;
    }

    public static CollectionSpec forType(Class<?> type) {
        return new CollectionSpec(type.getSimpleName().toLowerCase(Locale.US));
    }

    public String getName() {
        return name;
    }
}
