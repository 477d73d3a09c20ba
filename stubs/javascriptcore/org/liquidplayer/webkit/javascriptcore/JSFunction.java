/*
 * Part of the JavaScriptCore stand-in (see JSContext): a script function, either a script's own
 * or one that calls the subclass's public Java method of the given name.
 */
package org.liquidplayer.webkit.javascriptcore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JSFunction extends JSObject {

    JSFunction(JSContext context, Function function) {
        super(context, function);
    }

    public JSFunction(JSContext context, String methodName) {
        super(context, (Scriptable) null);
        List<Method> methods = new ArrayList<>();
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(methodName)) {
                methods.add(method);
            }
        }
        value = new JavaMethod(context, this, methods);
    }

    public JSValue call(final JSObject thisObject, final Object... args) {
        Object result = context.run(new ContextAction<Object>() {
            @Override
            public Object run(Context cx) {
                Object[] jsArgs = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    jsArgs[i] = toJS(context, args[i]);
                }
                Scriptable thisScriptable = thisObject == null ? context.scope : (Scriptable) thisObject.value;
                // A script error thrown here escapes as Rhino's own exception; the library's call
                // instead reports it as a JSException.
                return ((Function) value).call(cx, context.scope, thisScriptable, jsArgs);
            }
        });
        return new JSValue(context, result);
    }
}
