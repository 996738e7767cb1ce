/*
 * Turns a browser-supplied ContextMenu tree into Swing popup menu entries and routes user actions
 * back to it. build walks the top-level items, and addItem and createMenu recurse into submenus.
 * Every Swing item, however deeply nested, reports selection to the single root ContextMenu passed
 * to build. A popup listener attached at the end tells that ContextMenu when the popup opens and
 * closes.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.ContextMenu;
import com.teamdev.jxbrowser.chromium.ContextMenuItem;
import com.teamdev.jxbrowser.chromium.ContextMenuItemType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Builds {@link javax.swing.JPopupMenu} from specified {@link ContextMenu}.
 */
public class ContextMenuBuilder {

    /**
     * Builds {@link javax.swing.JPopupMenu} from {@link ContextMenu}.
     *
     * @param m           popup menu to be built
     * @param contextMenu context menu to build popup menu from
     */
    public static void build(JPopupMenu m, final ContextMenu contextMenu) {
        for (ContextMenuItem item : contextMenu.getItems()) {
            addItem(m, item, contextMenu);
        }
        // Added after all items so the opened/closed notifications cover the fully built menu.
        m.addPopupMenuListener(new ContextMenuPopupListener(contextMenu));
    }

    private static void addItem(JPopupMenu m, ContextMenuItem item,
                                ContextMenu contextMenu) {
        final ContextMenuItemType type = item.getType();
        // Items whose type matches none of the four branches are skipped without adding anything.
        if (type == ContextMenuItemType.ITEM) {
            final ContextMenu l = contextMenu;
            final ContextMenuItem i = item;

            JMenuItem menuItem = new JMenuItem(i.getText());
            menuItem.setEnabled(i.isEnabled());
            // The anonymous listener copies the captured item and root menu into its own fields.
            // Clicking reports that exact ContextMenuItem, not an index, back to the menu.
            menuItem.addActionListener(new ActionListener() {
                private ContextMenu contextMenu = l;
                private ContextMenuItem contextMenuItem = i;

                @Override
                public void actionPerformed(ActionEvent e) {
                    contextMenu.notifyItemSelected(contextMenuItem);
                }
            });
            m.add(menuItem);
        } else if (type == ContextMenuItemType.CHECKABLE_ITEM) {
            final ContextMenu l = contextMenu;
            final ContextMenuItem i = item;

            // The initial check state and enabled state come from the browser item. A click
            // reports selection the same way as a plain item.
            JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(i.getText(), i.isChecked());
            checkBoxMenuItem.setEnabled(i.isEnabled());
            checkBoxMenuItem.addActionListener(new ActionListener() {
                private ContextMenu contextMenu = l;
                private ContextMenuItem contextMenuItem = i;

                @Override
                public void actionPerformed(ActionEvent e) {
                    contextMenu.notifyItemSelected(contextMenuItem);
                }
            });
            m.add(checkBoxMenuItem);
        } else if (type == ContextMenuItemType.MENU) {
            // Submenus are built recursively through createMenu, which adds children to the
            // JMenu's own popup. Nesting depth is limited only by the item tree.
            JMenu menu = createMenu(item, contextMenu);
            m.add(menu);
        } else if (type == ContextMenuItemType.SEPARATOR) {
            m.addSeparator();
        }
    }

    private static JMenu createMenu(ContextMenuItem item, ContextMenu contextMenu) {
        JMenu menu = new JMenu(item.getText());
        for (ContextMenuItem subItem : item.getItems()) {
            // The root contextMenu is passed down unchanged, so a selection in any submenu is
            // reported to the same object the top-level items use.
            addItem(menu.getPopupMenu(), subItem, contextMenu);
        }
        return menu;
    }

    /**
     * Created only by build, one per call; it holds the ContextMenu whose open and close callbacks
     * it triggers.
     */
    static final class ContextMenuPopupListener implements PopupMenuListener {

        private final ContextMenu menu;

        private ContextMenuPopupListener(ContextMenu menu) {
            this.menu = menu;
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Deferred with invokeLater so the callback runs after Swing finishes handling the
            // current popup event, not inside it.
            SwingUtilities.invokeLater(new Runnable() {
                private ContextMenuPopupListener listener;

                {
                    listener = ContextMenuPopupListener.this;
                }

                @Override
                public void run() {
                    listener.menu.notifyContextMenuOpened();
                }
            });
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            // Becoming invisible and being canceled both report a close through
            // notifyContextMenuClosed, each deferred to a later event-thread turn.
            SwingUtilities.invokeLater(new Runnable() {
                private ContextMenuPopupListener listener;

                {
                    listener = ContextMenuPopupListener.this;
                }

                @Override
                public void run() {
                    listener.menu.notifyContextMenuClosed();
                }
            });
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
                private ContextMenuPopupListener listener;

                {
                    listener = ContextMenuPopupListener.this;
                }

                @Override
                public void run() {
                    listener.menu.notifyContextMenuClosed();
                }
            });
        }
    }
}
