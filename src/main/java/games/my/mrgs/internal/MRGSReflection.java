/*
 * Looks up classes by name and reaches their static methods, public instance methods and
 * constructors through Java reflection. Any exception from a lookup or a call comes back as a
 * ReflectionException whose message starts with the class and member name. isClassExists lets a
 * caller test for a class before the other calls; a created object is returned inside an Instance.
 */
package games.my.mrgs.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls into classes that may be absent from the build (other SDKs, optional MRGS modules). Each
 * failure comes as a ReflectionException.
 */
public final class MRGSReflection {
    private MRGSReflection() {
    }

    /**
     * Catches Throwable, so a class that is found but fails to link or initialize also gives
     * false. Class.forName also runs the class's static initializer the first time.
     */
    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Same lookup and call as invokeStaticMethodWithResult, with the return value dropped.
     */
    public static void invokeStaticMethod(String className, String method, Class<?>[] types, Object... args) {
        invokeStaticMethodWithResult(className, method, types, args);
    }

    public static Object invokeStaticMethodWithResult(String className, String method) {
        // An empty type array matches only a static method with no parameters.
        return invokeStaticMethodWithResult(className, method, new Class<?>[0]);
    }

    public static Object invokeStaticMethodWithResult(String className, String method, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod finds methods of any access declared by that class itself, but not
            // inherited ones; setAccessible lets private ones run, and the null target suits a
            // static method.
            Method m = Class.forName(className).getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new ReflectionException(className + "." + method, e);
        }
    }

    public static Object invokeDynamicMethod(Object target, String method, Class<?>[] types, Object... args) {
        try {
            // Unlike the static variant, getMethod searches public methods only, inherited ones
            // included, on the target's runtime class.
            Method m = target.getClass().getMethod(method, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (Exception e) {
            throw new ReflectionException(target.getClass().getName() + "." + method, e);
        }
    }

    /** A new object through the public constructor of these parameter types. */
    public static Instance createInstance(String className, Class<?>[] types, Object... args) {
        try {
            // getConstructor sees only public constructors; use createDeclaredInstance for a
            // hidden no-argument one.
            return new Instance(Class.forName(className).getConstructor(types).newInstance(args));
        } catch (Exception e) {
            throw new ReflectionException(className, e);
        }
    }

    /** A new object through the no-argument constructor, even one that isn't public. */
    public static Instance createDeclaredInstance(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return new Instance(constructor.newInstance());
        } catch (Exception e) {
            throw new ReflectionException(className, e);
        }
    }

    /** An object made by reflection. */
    public static final class Instance {
        private final Object instance;

        Instance(Object instance) {
            this.instance = instance;
        }

        public Object getOriginalInstance() {
            return instance;
        }
    }

    public static final class ReflectionException extends RuntimeException {
        ReflectionException(String what, Exception cause) {
            // An InvocationTargetException is unwrapped, so message and cause are what the called
            // code threw: a method A.m throwing IllegalStateException("x") gives "A.m:
            // java.lang.IllegalStateException: x".
            super(what + ": " + (cause instanceof InvocationTargetException ? cause.getCause() : cause),
                    cause instanceof InvocationTargetException ? cause.getCause() : cause);
        }
    }
}
