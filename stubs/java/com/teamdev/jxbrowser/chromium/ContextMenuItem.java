// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.ContextMenuItem): compile-only shell for the project's ContextMenuBuilder.java (the WebView stand-in shows no context menu).
package com.teamdev.jxbrowser.chromium;

import java.util.List;

public interface ContextMenuItem {
    ContextMenuItemType getType();

    String getText();

    boolean isEnabled();

    boolean isChecked();

    List<ContextMenuItem> getItems();
}
