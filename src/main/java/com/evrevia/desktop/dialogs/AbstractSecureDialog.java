/*
 * Provides the shared frame for secure dialogs: a yellow header with logo and a message chosen by
 * header type, a content panel from the subclass, and a footer with a help shield button and up to
 * three action buttons. createDialog calls the subclass's setupDialog first, so titles, header
 * type and listeners must be assigned there, because the header, title and footer read them right
 * after. A footer button appears only when its listener is non-null. ESC and the window's close
 * button both route through handleClosing, and onCreated runs just before the dialog is made
 * visible.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.WalletApplication;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;
import com.evrevia.desktop.utils.UiUtils;
import com.evrevia.desktop.windows.AppWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractSecureDialog extends JDialog {
    public enum HeaderType {
        REQUIRE_SECURE_ACTION, DISPLAY_INFORMATION
    }

    /**
     * Chooses the header message; the default asks for a secure action.
     */
    HeaderType mHeaderType = HeaderType.REQUIRE_SECURE_ACTION;
    String mTitle = null;
    String mActionPositiveTitle = null;
    /**
     * Each action button is created only when its listener is set; a null title falls back to a
     * default label such as OK, Cancel or Skip.
     */
    ActionListener mActionPositiveListener = null;
    String mActionNegativeTitle = null;
    ActionListener mActionNegativeListener = null;
    String mActionNeutralTitle = null;
    ActionListener mActionNeutralListener = null;
    /**
     * Set by createFooter only when the matching listener exists; otherwise stays null.
     */
    JButton mActionNeutralButton = null;
    JButton mActionPositiveButton = null;
    /**
     * A null wallet id leaves the title without a wallet-name suffix.
     */
    final String mWalletId;
    EvreviaBridge mEvreviaBridge;
    WalletApplicationBridge mWalletApplicationBridge;

    /**
     * Parent is the main app window; the bridges are fetched as shared instances.
     */
    public AbstractSecureDialog(String walletId) {
        super(AppWindow.getInstance());
        mWalletId = walletId;
        mEvreviaBridge = EvreviaBridge.getInstance();
        mWalletApplicationBridge = WalletApplicationBridge.getInstance(mEvreviaBridge);
    }

    abstract void setupDialog();

    /**
     * Final so the build order holds: setupDialog first, then title, layout, header, content,
     * footer, pack, key and window handlers, onCreated, and visibility last. With mTitle
     * "Authorize Request" and a wallet named Main, the title reads "Authorize Request - Main".
     */
    final void createDialog() {
        setupDialog(); 
        setTitle(mTitle + (mWalletId!=null ? " - "+getWalletName() : ""));
        setLayout(new MigLayout("wrap 1, gap 0!, ins 0"));
        createHeader();
        add(createContentPanel(), "span, push, grow");
        createFooter();

        pack();
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);

        // ESC to cancel
        getRootPane().registerKeyboardAction(e -> {
            // ESC runs handleClosing and then disposes explicitly, since a key action does not
            // pass through the window-closing event.
            handleClosing();
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),	JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Closed via X button
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                handleClosing();
            }
        });
        onCreated();
        setVisible(true);
    }

    /**
     * Hook run after layout and handlers are in place but before the dialog is shown; empty by
     * default.
     */
    void onCreated() {
    }

    abstract void handleClosing();

    void onCancel () {}
    abstract JPanel createContentPanel();

    void styleContentTitle(Component c) {
        // First sets a bold 13-point font by name, then derives one a point larger, ending at bold
        // 14.
        c.setFont(new Font(c.getFont().getFontName(), Font.BOLD, 13));
        c.setFont(c.getFont().deriveFont(Font.BOLD).deriveFont(c.getFont().getSize2D() + 1));
    }

    void styleBold(Component c) {
        c.setFont(c.getFont().deriveFont(Font.BOLD));
    }

    private void createHeader() {
        JPanel header = new JPanel(new MigLayout());
        header.setBackground(UiUtils.UIColor.YELLOW);

        JLabel logo = new JLabel();
        try {
            URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/logo.png");
            // A missing resource leaves the empty label in place; a found image is scaled to 48 by
            // 48 pixels.
            if (imageIconUrl != null) {
                ImageIcon img = new ImageIcon(imageIconUrl);
                Image dimg = img.getImage().getScaledInstance(48, 48,
                        Image.SCALE_SMOOTH);
                logo = new JLabel(new ImageIcon(dimg));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        header.add(logo);
        // Any header type other than REQUIRE_SECURE_ACTION shows the sensitive-information text.
        JLabel label = new JLabel(
                mHeaderType == HeaderType.REQUIRE_SECURE_ACTION ? "Vaultwise is requiring you to perform a secure action" : "Vaultwise is displaying sensitive information"
        );
        label.setForeground(Color.WHITE);
        label.setFont(label.getFont().deriveFont(Font.BOLD).deriveFont(17.f));
        header.add(label);

        add(header, "wrap, span, pushx, growx");

        JPanel headerLine = new JPanel();
        headerLine.setBackground(UiUtils.UIColor.TEAL);
        // A fixed 3-pixel teal strip under the header; the exclamation mark makes the height
        // exact.
        add(headerLine, "span, pushx, growx, height 3!");
    }
    private void createFooter() {
        JSeparator separator = new JSeparator();
        add(separator, "gaptop 0!, gapbottom 0!, pushx, growx, span, wrap");

        JPanel footer = new JPanel(new MigLayout("ins 12"));

        try {
            URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/shield.png");
            if (imageIconUrl != null) {
                ImageIcon img = new ImageIcon(imageIconUrl);
                Image dimg = img.getImage().getScaledInstance(18, 18,
                        Image.SCALE_SMOOTH);
                JButton button = new JButton(new ImageIcon(dimg));
                button.setToolTipText("Secure Window");
                button.setBorder(BorderFactory.createEmptyBorder());
                button.setContentAreaFilled(false);
                button.setBorderPainted(false);
                button.setOpaque(false);

                button.setCursor(new Cursor(Cursor.HAND_CURSOR));
                // Opens a help page in the system browser only when the desktop supports browsing;
                // failures are printed and otherwise ignored.
                button.addActionListener(e -> {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        try {
                            Desktop.getDesktop().browse(new URI("https://help-desk.example/support/solutions/articles/29000035272"));
                        } catch (IOException | URISyntaxException ioException) {
                            ioException.printStackTrace();
                        }
                    }
                });
                // pushx makes the shield take the spare width, pushing the action buttons to the
                // right.
                footer.add(button, "pushx, aligny center");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Buttons are added left to right as negative, neutral, positive.
        if (mActionNegativeListener != null) {
            JButton button = new JButton(mActionNegativeTitle != null ? mActionNegativeTitle : "Cancel");
            button.addActionListener(mActionNegativeListener);
            footer.add(button, "aligny center");
        }

        if (mActionNeutralListener != null) {
            mActionNeutralButton = new JButton(mActionNeutralTitle != null ? mActionNeutralTitle : "Skip");
            mActionNeutralButton.addActionListener(mActionNeutralListener);
            footer.add(mActionNeutralButton, "aligny center");
        }

        if (mActionPositiveListener != null) {
            mActionPositiveButton = new JButton(mActionPositiveTitle != null ? mActionPositiveTitle : "OK");
            mActionPositiveButton.addActionListener(mActionPositiveListener);
            footer.add(mActionPositiveButton, "aligny center, wrap");
        }


        add(footer, "wrap, span, pushx, growx, gapbottom 0!");

        JPanel line = new JPanel();
        line.setBackground(UiUtils.UIColor.TEAL);
        add(line, "gaptop 0!, span, pushx, growx, height 5!");

    }

    /**
     * Read-only, transparent pane holding the string as plain unstyled text.
     */
    JTextPane createTextPane(String string) {
        JTextPane pane = new JTextPane();
        pane.setOpaque(false);
        pane.setEditable(false);
        StyledDocument doc = pane.getStyledDocument();
        SimpleAttributeSet attributeSet = new SimpleAttributeSet();
        try {
            doc.insertString(doc.getLength(), string, attributeSet);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        return pane;
    }

    /**
     * Returns an empty string when the id is null or no wallet matches.
     */
    String getWalletName() {
        if (mWalletId != null) {
            Wallet wallet = WalletApplication.factory().getWallet(mWalletId);
            if (wallet != null) {
                return wallet.getName();
            }
        }
        return "";
    }
}
