/*
 * Stand-in for the Mono for Android host runtime, which loads this app's peer classes and can't be had here.
 * It keeps each activation so it can be read back; it creates no managed object. See README.md.
 */
package mono.android;

import java.util.ArrayList;
import java.util.List;

public final class TypeManager {
    /** One activation of a Java peer: the managed type, its constructor signature, the instance, the arguments. */
    public static final class Activation {
        public final String managedType;
        public final String signature;
        public final Object instance;
        public final Object[] arguments;

        Activation(String managedType, String signature, Object instance, Object[] arguments) {
            this.managedType = managedType;
            this.signature = signature;
            this.instance = instance;
            this.arguments = arguments;
        }
    }

    public static final List<Activation> activations = new ArrayList<>();

    public static synchronized void Activate(String managedType, String signature, Object instance, Object[] arguments) {
        activations.add(new Activation(managedType, signature, instance, arguments));
    }
}
