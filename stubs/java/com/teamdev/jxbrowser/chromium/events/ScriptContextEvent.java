// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.events.ScriptContextEvent): its source is the Browser.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

import java.util.EventObject;

public class ScriptContextEvent extends EventObject {
    public ScriptContextEvent(Browser browser) {
        super(browser);
    }
}
