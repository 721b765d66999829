/*
 * Stand-in for the Mono for Android host runtime, which loads this app's peer classes and can't be had here.
 * It keeps what the peers register so it can be read back; it binds no native method. See README.md.
 */
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Runtime {
    /** A managed type as registered: its Java peer class and its method list (the __md_methods text). */
    public static final class Registration {
        public final Class<?> javaClass;
        public final String methods;

        Registration(Class<?> javaClass, String methods) {
            this.javaClass = javaClass;
            this.methods = methods;
        }
    }

    /** Registered types by managed type name, in registration order. */
    public static final Map<String, Registration> registrations = new LinkedHashMap<>();

    public static synchronized void register(String managedType, Class<?> javaClass, String methods) {
        registrations.put(managedType, new Registration(javaClass, methods));
    }
}
