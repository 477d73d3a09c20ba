/*
 * Part of the JavaScriptCore stand-in (see JSContext): a script object, either a plain one or one
 * whose functions are a Java interface's methods called on this Java object.
 */
package org.liquidplayer.webkit.javascriptcore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSObject extends JSValue {

    /**
     * The script side of a Java JSObject: handing it back to Java gives the same instance.
     */
    static class Host extends NativeObject {
        final JSObject owner;

        Host(JSObject owner) {
            this.owner = owner;
        }
    }

    /**
     * Calls the Java methods of one name, chosen by the number of arguments.
     */
    static class JavaMethod extends BaseFunction {
        private final JSContext context;
        private final Object target;
        private final List<Method> methods;

        JavaMethod(JSContext context, Object target, List<Method> methods) {
            super(context.scope, ScriptableObject.getFunctionPrototype(context.scope));
            this.context = context;
            this.target = target;
            this.methods = methods;
            for (Method method : methods) {
                method.setAccessible(true);
            }
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Method method = methods.get(0);
            for (Method candidate : methods) {
                if (candidate.getParameterTypes().length == args.length) {
                    method = candidate;
                }
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] javaArgs = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                javaArgs[i] = toJava(context, i < args.length ? args[i] : null, types[i]);
            }
            try {
                return toJS(context, method.invoke(target, javaArgs));
            } catch (InvocationTargetException e) {
                throw Context.throwAsScriptRuntimeEx(e.getCause());
            } catch (IllegalAccessException e) {
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }
    }

    JSObject(JSContext context, Scriptable object) {
        super(context);
        value = object;
    }

    /**
     * A script object whose functions are the interface's methods, called on this object.
     */
    public JSObject(JSContext context, Class<?> iface) {
        super(context);
        Host host = new Host(this);
        host.setParentScope(context.scope);
        host.setPrototype(ScriptableObject.getObjectPrototype(context.scope));
        Map<String, List<Method>> byName = new LinkedHashMap<>();
        for (Method method : iface.getMethods()) {
            if (!byName.containsKey(method.getName())) {
                byName.put(method.getName(), new ArrayList<Method>());
            }
            byName.get(method.getName()).add(method);
        }
        for (Map.Entry<String, List<Method>> entry : byName.entrySet()) {
            host.defineProperty(entry.getKey(), new JavaMethod(context, this, entry.getValue()), ScriptableObject.DONTENUM);
        }
        value = host;
    }

    static JSObject wrap(JSContext context, Scriptable object) {
        if (object instanceof Host) {
            return ((Host) object).owner;
        }
        if (object instanceof org.mozilla.javascript.Function) {
            return new JSFunction(context, (org.mozilla.javascript.Function) object);
        }
        return new JSObject(context, object);
    }

    public JSContext getContext() {
        return context;
    }

    public void property(final String name, final Object propertyValue) {
        context.run(new ContextAction<Object>() {
            @Override
            public Object run(Context cx) {
                ScriptableObject.putProperty((Scriptable) value, name, toJS(context, propertyValue));
                return null;
            }
        });
    }

    public JSValue property(final String name) {
        return context.run(new ContextAction<JSValue>() {
            @Override
            public JSValue run(Context cx) {
                return new JSValue(context, ScriptableObject.getProperty((Scriptable) value, name));
            }
        });
    }
}
