// Stand-in for JACOB's com.jacob.com.Dispatch (no COM here): it holds a plain Java object of the
// stand-in component and calls its public members by name, as COM's IDispatch would.
package com.jacob.com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Dispatch {
    protected final Object object;

    public Dispatch(Object object) {
        this.object = object;
    }

    public static Variant call(Dispatch dispatchTarget, String name) {
        return invoke(dispatchTarget, name);
    }

    public static Variant call(Dispatch dispatchTarget, String name, Object attributes) {
        return invoke(dispatchTarget, name, attributes);
    }

    public static Variant call(Dispatch dispatchTarget, String name, Object attributes1, Object attributes2) {
        return invoke(dispatchTarget, name, attributes1, attributes2);
    }

    public static Variant call(Dispatch dispatchTarget, String name, Object attributes1, Object attributes2,
                               Object attributes3) {
        return invoke(dispatchTarget, name, attributes1, attributes2, attributes3);
    }

    /**
     * Unlike JACOB, whose put writes a COM property, this stub calls the public method of that
     * name with the single value.
     */
    public static void put(Dispatch dispatchTarget, String name, Object val) {
        invoke(dispatchTarget, name, val);
    }

    private static Variant invoke(Dispatch dispatchTarget, String name, Object... args) {
        for (Method m : dispatchTarget.object.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    return new Variant(m.invoke(dispatchTarget.object, args));
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw new ComFailException(cause.getMessage() != null ? cause.getMessage() : cause.toString());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new ComFailException(name + ": " + e);
                }
            }
        }
        throw new ComFailException("Can't map name to dispid: " + name);
    }
}
