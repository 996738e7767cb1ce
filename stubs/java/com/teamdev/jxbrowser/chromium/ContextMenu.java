// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.ContextMenu): compile-only shell for the project's ContextMenuBuilder.java (the WebView stand-in shows no context menu).
package com.teamdev.jxbrowser.chromium;

import java.util.List;

public interface ContextMenu {
    List<ContextMenuItem> getItems();

    void notifyItemSelected(ContextMenuItem item);

    void notifyContextMenuOpened();

    void notifyContextMenuClosed();
}
