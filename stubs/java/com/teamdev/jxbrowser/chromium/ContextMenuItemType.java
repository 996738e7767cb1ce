// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.ContextMenuItemType): compile-only shell for the project's ContextMenuBuilder.java (the WebView stand-in shows no context menu).
package com.teamdev.jxbrowser.chromium;

public enum ContextMenuItemType {
    ITEM, CHECKABLE_ITEM, MENU, SEPARATOR
}
