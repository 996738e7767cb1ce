// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter): the base its callers
// extend.
package com.teamdev.jxbrowser.chromium.events;

public abstract class ScriptContextAdapter implements ScriptContextListener {
}
