/*
 * Part of the JavaScriptCore stand-in (see JSContext): a script value.
 */
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSValue {

    protected JSContext context;
    /**
     * The value as Rhino holds it.
     */
    protected Object value;

    JSValue(JSContext context) {
        this.context = context;
    }

    public JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = toJS(context, value);
    }

    /**
     * Java to script: numbers become doubles, a JSValue its script value, any other object a
     * wrapped Java object.
     */
    static Object toJS(JSContext context, Object value) {
        if (value == null || value == Scriptable.NOT_FOUND) {
            return value == null ? null : Undefined.instance;
        } else if (value instanceof JSValue) {
            return ((JSValue) value).value;
        } else if (value instanceof Number && !(value instanceof Double)) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Character) {
            return value.toString();
        } else if (value instanceof Double || value instanceof String || value instanceof Boolean
                || value instanceof Scriptable || value == Undefined.instance) {
            return value;
        }
        return Context.javaToJS(value, context.scope);
    }

    /**
     * Script to Java, as the parameter type asks.
     */
    static Object toJava(JSContext context, Object value, Class<?> type) {
        boolean missing = value == null || Undefined.isUndefined(value);
        if (type == JSValue.class) {
            return new JSValue(context, value);
        } else if (JSBaseArray.class.isAssignableFrom(type)) {
            return value instanceof Scriptable && !missing ? new JSBaseArray<JSValue>(context, (Scriptable) value, JSValue.class) : null;
        } else if (JSObject.class.isAssignableFrom(type)) {
            Object object = value instanceof Scriptable && !missing ? JSObject.wrap(context, (Scriptable) value) : null;
            return type.isInstance(object) ? object : null;
        } else if (type == String.class) {
            return missing ? null : Context.toString(value);
        } else if (type == Boolean.class || type == boolean.class) {
            return Context.toBoolean(value);
        } else if (missing && !type.isPrimitive()) {
            return null;
        } else if (type == Integer.class || type == int.class) {
            return (int) Context.toNumber(value);
        } else if (type == Double.class || type == double.class) {
            return Context.toNumber(value);
        } else if (type == Short.class || type == short.class) {
            return (short) Context.toNumber(value);
        } else if (type == Long.class || type == long.class) {
            return (long) Context.toNumber(value);
        } else if (type == Float.class || type == float.class) {
            return (float) Context.toNumber(value);
        }
        return Context.jsToJava(value, type);
    }

    public Double toNumber() {
        return context.run(new ContextAction<Double>() {
            @Override
            public Double run(Context cx) {
                return Context.toNumber(value);
            }
        });
    }

    @Override
    public String toString() {
        return context.run(new ContextAction<String>() {
            @Override
            public String run(Context cx) {
                return Context.toString(value);
            }
        });
    }

    public Boolean toBoolean() {
        return Context.toBoolean(value);
    }

    public JSObject toObject() {
        // A value that is not a script object gives null in this stub, whereas the library
        // converts a primitive such as a number or string to a script object.
        return isObject() ? JSObject.wrap(context, (Scriptable) value) : null;
    }

    public JSFunction toFunction() {
        return value instanceof Function ? new JSFunction(context, (Function) value) : null;
    }

    public JSBaseArray toJSArray() {
        return value instanceof NativeArray ? new JSBaseArray<JSValue>(context, (Scriptable) value, JSValue.class) : null;
    }

    public boolean isUndefined() {
        return Undefined.isUndefined(value);
    }

    public boolean isObject() {
        return value instanceof Scriptable && !Undefined.isUndefined(value);
    }
}
