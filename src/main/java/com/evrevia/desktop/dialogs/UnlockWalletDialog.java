/*
 * Asks for the wallet password and checks it against the wallet's own decrypter element before
 * unlocking. A correct password makes that element the bridge's active one and reports
 * "walletAuthentication" as true. A wrong one shows an error that goes away once the user edits
 * the field. Leaving without success reports false, and the optional forgot-password link hands
 * over to RestoreWalletDialog in verify mode for the same wallet.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.desktop.components.AppPasswordTextField;
import com.evrevia.desktop.utils.UiUtils;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class UnlockWalletDialog extends AbstractSecureDialog {
    /**
     * createContentPanel reads this to decide whether the forgot-password link is visible; it is
     * assigned ahead of createDialog().
     */
    private final Boolean mIsChangeAuthentication;
    private JLabel mErrorLabel;
    private AppPasswordTextField mPassword;
    private boolean mRequestHandled;

    public UnlockWalletDialog(String walletId, Boolean isChangeAuthentication) {
        super(walletId);

        mIsChangeAuthentication = isChangeAuthentication;

        createDialog();
    }

    @Override
    void setupDialog() {
        mRequestHandled = false;
        mTitle = "Unlock Wallet";
        mHeaderType = HeaderType.REQUIRE_SECURE_ACTION;
        mActionPositiveTitle = "Unlock";
        mActionPositiveListener = e -> actionOk();
        mActionNegativeListener = e -> actionCancel();
    }

    @Override
    JPanel createContentPanel() {
        JPanel content = new JPanel(new MigLayout("insets 24 96 24 96, hidemode 2"));

        JLabel label = new JLabel("Enter your password to unlock your wallet");
        styleContentTitle(label);
        content.add(label, "span, wrap, center, gapbottom 16");

        mPassword = new AppPasswordTextField();
        mPassword.setPlaceholder("Password");
        // Typing hides the error through setError, which repacks only if the error was showing;
        // deleting characters hides it without repacking.
        mPassword.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                setError(null);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                mErrorLabel.setVisible(false);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {}
        });
        // Pressing Enter in the field submits just like the Unlock button.
        mPassword.addActionListener(e -> actionOk());
        content.add(mPassword, "wrap, pushx, growx");

        JLabel forgotPasswordLabel = new JLabel("Forgot Password?");
        forgotPasswordLabel.setForeground(UiUtils.UIColor.GRAY);
        forgotPasswordLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        forgotPasswordLabel.setFont(new Font(label.getFont().getFontName(), Font.BOLD, 12));
        forgotPasswordLabel.setVisible(mIsChangeAuthentication);
        forgotPasswordLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Replaces this dialog with phrase verification for the same wallet id.
                new RestoreWalletDialog(mWalletId);
                dispose();
            }

            @Override
            public void mouseEntered(MouseEvent e) {}

            @Override
            public void mouseExited(MouseEvent e) {}
        });
        content.add(forgotPasswordLabel, "wrap");

        mErrorLabel = new JLabel("Wrong password");
        mErrorLabel.setForeground(UiUtils.UIColor.RED);
        mErrorLabel.setVisible(false);
        content.add(mErrorLabel, "center, gaptop 12");

        return content;
    }

    @Override
    void handleClosing() {
        if (!mRequestHandled) {
            mEvreviaBridge.executeCallback("walletAuthentication", new AppResult<Boolean>(false));
        }
    }

    private void setError(String error) {
        // Clearing an error that is already hidden returns early, so keystrokes do not repack the
        // window each time; the first keystroke after "Wrong Password" hides the error and repacks
        // once.
        if (error == null && !mErrorLabel.isVisible()) {
            return;
        }

        mErrorLabel.setText(error);
        mErrorLabel.setVisible(error != null);
        pack();
    }

    public void actionOk() {
        // The password is set on the element returned by getDECrypterElement, and that element is
        // checked; only a successful check makes it the active element.
        Wallet wallet = WalletApplication.factory().getWallet(mWalletId);
        DECrypterElement deCrypterElement = wallet.getDECrypterElement()
                .setPassword(new SecureString(mPassword.getPassword()));
        if (wallet.checkDecrypter(deCrypterElement).isSuccess()) {
            mWalletApplicationBridge.setActiveDecrypterElement(deCrypterElement);
            mEvreviaBridge.executeCallback("walletAuthentication", new AppResult<Boolean>(true));
            // Marked handled so handleClosing does not follow the true result with a false one.
            mRequestHandled = true;
            dispose();
        } else {
            setError("Wrong Password");
        }
    }

    public void actionCancel() {
        // handleClosing runs first, so cancelling before any success reports false.
        handleClosing();
        dispose();
    }
}
