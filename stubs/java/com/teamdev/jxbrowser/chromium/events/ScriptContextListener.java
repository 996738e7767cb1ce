// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.events.ScriptContextListener): told when a page's
// JavaScript context is created, before the page's own scripts run (on the JavaFX thread).
package com.teamdev.jxbrowser.chromium.events;

public interface ScriptContextListener {
    void onScriptContextCreated(ScriptContextEvent event);
}
