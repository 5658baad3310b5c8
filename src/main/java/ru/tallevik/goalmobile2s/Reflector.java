/*
 * Calls a method by name on an object through reflection and swallows every failure. TypedObject
 * pairs each argument with the type used for lookup, so null arguments and primitive parameters
 * such as int.class still match exactly. A null receiver returns at once, and a null args array
 * means no arguments.
 */
package ru.tallevik.goalmobile2s;

import java.lang.reflect.Method;

public class Reflector {

    public static final class TypedObject {

        private final Object object;
        private final Class type;

        public TypedObject(Object object, Class type) {
            this.object = object;
            this.type = type;
        }

        Object getObject() {
            return object;
        }

        Class getType() {
            return type;
        }
    }

    public static void invokeMethodExceptionSafe(Object receiver, String methodName, TypedObject... args) {
        if (receiver == null) {
            return;
        }

        try {
            Class[] parameterTypes = (args == null ? new Class[0] : new Class[args.length]);
            Object[] argsc = (args == null ? new Object[0] : new Object[args.length]);

            if (args != null) {
                for (int i = 0, n = parameterTypes.length; i < n; i++) {
                    parameterTypes[i] = args[i].getType();
                    argsc[i] = args[i].getObject();
                }
            }

            // getDeclaredMethod finds only methods declared on the receiver's own runtime class,
            // including private ones, and does not find inherited ones.
            Method method = receiver.getClass().getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);

            method.invoke(receiver, argsc);
        } catch (Throwable e) {
            // ignored
        }
    }
}
