/*
 * Part of the JavaScriptCore stand-in (see JSContext): a script array read from Java.
 */
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSBaseArray<T> extends JSObject {

    JSBaseArray(JSContext context, Scriptable array, Class<T> elementType) {
        super(context, array);
    }

    public int size() {
        return (int) Context.toNumber(ScriptableObject.getProperty((Scriptable) value, "length"));
    }

    /**
     * The element as a JSValue.
     */
    @SuppressWarnings("unchecked")
    public T get(final int index) {
        return context.run(new ContextAction<T>() {
            @Override
            public T run(Context cx) {
                return (T) new JSValue(context, ScriptableObject.getProperty((Scriptable) value, index));
            }
        });
    }
}
