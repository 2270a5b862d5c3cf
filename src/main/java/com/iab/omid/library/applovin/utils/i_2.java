/*
 * Forwards WebView script injection to webscript.ScriptInjector through two overloads named a: one
 * sends the script alone, the other also passes callback names and a callback.
 */
package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import java.util.Set;

public class i_2 {
    public void a(WebView webView, String script) {
        webscript.ScriptInjector.injectScript(webView, script);
    }

    public void a(WebView webView, String script, Set<String> callbackNames, webscript.ScriptInjector.InjectCallback callback) {
        webscript.ScriptInjector.injectScriptWithCallback(webView, script, callbackNames, callback);
    }
}
