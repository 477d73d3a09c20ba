/*
 * Part of the JavaScriptCore stand-in (see JSContext): a script error.
 */
package org.liquidplayer.webkit.javascriptcore;

public class JSException extends RuntimeException {

    public JSException(String message, Throwable cause) {
        super(message, cause);
    }
}
