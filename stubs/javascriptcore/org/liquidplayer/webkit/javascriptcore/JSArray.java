/*
 * Part of the JavaScriptCore stand-in (see JSContext): a script array made from Java values.
 */
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Scriptable;

public class JSArray<T> extends JSBaseArray<T> {

    public JSArray(final JSContext context, final JSValue[] items, Class<T> elementType) {
        super(context, context.run(new ContextAction<Scriptable>() {
            @Override
            public Scriptable run(Context cx) {
                Object[] values = new Object[items.length];
                for (int i = 0; i < items.length; i++) {
                    values[i] = toJS(context, items[i]);
                }
                return cx.newArray(context.scope, values);
            }
        }), elementType);
    }
}
