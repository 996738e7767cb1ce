/*
 * Asks for a wallet password and reports through AuthorizeCallback: onAuthorized with the checked
 * decrypter on success, onCancel when the dialog closes without success. mRequestHandled tells the
 * two apart, so closing after authorization does not also report a cancel. A wrong password shows
 * an inline error that disappears once the field is edited.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.desktop.components.AppPasswordTextField;
import com.evrevia.desktop.utils.UiUtils;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class AuthorizeDialogSDK extends AbstractSecureDialog {
    /**
     * Set only after a successful check; handleClosing reads it.
     */
    private boolean mRequestHandled;
    private AppPasswordTextField mPassword;
    private JLabel mErrorLabel;
    private AuthorizeCallback mCallback;
    private JLabel mDescriptiveText;

    public AuthorizeDialogSDK(String walletId, AuthorizeCallback callback) {
        super(walletId);
        createDialog();
        mCallback = callback;
    }

    @Override
    void setupDialog() {
        mRequestHandled = false;
        mTitle = "Authorize Request";
        mHeaderType = AbstractSecureDialog.HeaderType.REQUIRE_SECURE_ACTION;
        mActionPositiveTitle = "Authorize";
        // Pressing Enter in the password field also calls actionOk.
        mActionPositiveListener = e -> actionOk();
        mActionNegativeListener = e -> actionCancel();
    }

    @Override
    JPanel createContentPanel() {
        final JPanel content = new JPanel(new MigLayout("insets 24 96 24 96, hidemode 2"));
        mDescriptiveText = new JLabel("Enter your password to unlock your wallet");
        styleContentTitle(mDescriptiveText);
        content.add(mDescriptiveText, "span, wrap, center, gapbottom 16");

        mPassword = new AppPasswordTextField();
        mPassword.setPlaceholder("Password");
        // Typing clears the error through setError, which repacks; deleting only hides the label.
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
            public void changedUpdate(DocumentEvent e) {
            }
        });
        mPassword.addActionListener(e -> actionOk());
        content.add(mPassword, "wrap, pushx, growx");

        mErrorLabel = new JLabel("Wrong password");
        mErrorLabel.setForeground(UiUtils.UIColor.RED);
        mErrorLabel.setVisible(false);
        content.add(mErrorLabel, "center, gaptop 12");

        return content;
    }

    @Override
    void handleClosing() {
        if (!mRequestHandled) {
            mCallback.onCancel();
        }
    }

    public void setDescriptiveText(String description) {
        mDescriptiveText.setText(description);
    }

    /**
     * null hides the label; returns early when the label is already hidden, avoiding a needless
     * repack.
     */
    private void setError(String error) {
        if (error == null && !mErrorLabel.isVisible()) return;

        mErrorLabel.setText(error);
        mErrorLabel.setVisible(error != null);
        pack(); // Resize to fit the changed error label
    }

    public static interface AuthorizeCallback {
        void onAuthorized(DECrypterElement decrypter);

        void onCancel();
    }

    /**
     * Sets the typed password on the wallet's decrypter element and calls onAuthorized only if
     * checkDecrypter succeeds, then marks the request handled before disposing.
     */
    public void actionOk() {
        Wallet wallet = WalletApplication.factory().getWallet(mWalletId);
        DECrypterElement deCrypterElement = wallet.getDECrypterElement()
                .setPassword(new SecureString(mPassword.getPassword()));
        if (wallet.checkDecrypter(deCrypterElement).isSuccess()) {
            mCallback.onAuthorized(deCrypterElement);
            mRequestHandled = true;
            dispose();
        } else {
            setError("Wrong Password");
        }
    }

    /**
     * Reports the cancel through handleClosing before disposing.
     */
    public void actionCancel(){
        handleClosing();
        dispose();
    }
}
