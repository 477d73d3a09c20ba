/*
 * Stand-in for the JavaScriptCore bindings (native, not served by any registry): a small
 * replacement with only the calls this app makes, handing the work to Mozilla Rhino.
 */
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A script context with its global object. Usable from any thread, one call at a time.
 */
public class JSContext {

    public interface IJSExceptionHandler {
        void handle(JSException exception);
    }

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected void onContextCreated(Context cx) {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            super.onContextCreated(cx);
        }
    };

    final ScriptableObject scope;
    private IJSExceptionHandler exceptionHandler;

    public JSContext() {
        scope = run(new ContextAction<ScriptableObject>() {
            @Override
            public ScriptableObject run(Context cx) {
                return cx.initStandardObjects();
            }
        });
    }

    /**
     * Runs the action with a Rhino context entered on the calling thread. A script error goes to
     * the exception handler, when one is set, and the result is then undefined.
     */
    @SuppressWarnings("unchecked")
    <T> T run(ContextAction<T> action) {
        try {
            return FACTORY.call(action);
        } catch (RhinoException e) {
            JSException exception = new JSException(e.getMessage(), e);
            if (exceptionHandler == null) {
                throw exception;
            }
            exceptionHandler.handle(exception);
            return (T) Undefined.instance;
        }
    }

    public void setExceptionHandler(IJSExceptionHandler handler) {
        exceptionHandler = handler;
    }

    public void property(String name, Object value) {
        ScriptableObject.putProperty(scope, name, JSValue.toJS(this, value));
    }

    public JSValue property(String name) {
        return new JSValue(this, ScriptableObject.getProperty(scope, name));
    }

    public JSValue evaluateScript(final String script) {
        Object result = run(new ContextAction<Object>() {
            @Override
            public Object run(Context cx) {
                return cx.evaluateString(scope, script, "script", 1, null);
            }
        });
        return new JSValue(this, result);
    }
}
