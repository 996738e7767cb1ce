/*
 * Collects a wallet password twice, checks that it is at least MINIMUM_CHARACTERS long and that
 * both entries match, then wraps it in a DECrypterElement for the wallet bridge. The constructor
 * flag decides whether the element is set as the new one or as the active one. Enter in either
 * field and the OK button both run actionOk, and typing in either field hides the error label. The
 * setWalletAuthentication callback gets true on success, and handleClosing sends false unless
 * mRequestHandled shows that success was already reported.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.desktop.components.AppPasswordTextField;
import com.evrevia.desktop.utils.UiUtils;

import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class PasswordDialog extends AbstractSecureDialog {

    /**
     * Length check in characters, applied to the first field only; the repeat field must equal it
     * anyway.
     */
    private static final int MINIMUM_CHARACTERS = 10;
    private JLabel mErrorLabel;
    private AppPasswordTextField passwordRepeat;
    private AppPasswordTextField password;
    private final boolean mIsChangeAuthentication;
    /**
     * Result of the last validation. checkPasswords writes it, and checkPasswordMatch overwrites
     * it when the length check passes.
     */
    private boolean mHasError;
    /**
     * Set to true just before dispose on success, so that handleClosing does not also send a
     * failure callback.
     */
    private boolean mRequestHandled;

    /**
     * The Boolean is unboxed into the final field, so passing null throws NullPointerException.
     */
    public PasswordDialog(Boolean isChangeAuthentication) {
        super(null);
        mIsChangeAuthentication = isChangeAuthentication;
        createDialog();
    }

    @Override
    void setupDialog() {
        mRequestHandled = false;
        mTitle = "Encrypt Password";
        mHeaderType = HeaderType.REQUIRE_SECURE_ACTION;
        mActionPositiveTitle = "OK";
        mActionPositiveListener = e -> actionOk();
        mActionNegativeListener = e -> actionCancel();
    }

    @Override
    void handleClosing() {
        if (!mRequestHandled) {
            mEvreviaBridge.executeCallback("setWalletAuthentication", new AppResult<>(false));
        }

    }

    @Override
    JPanel createContentPanel() {
        JPanel content = new JPanel(new MigLayout("insets 24 96 24 96"));
        JLabel label = new JLabel("Enter a password to secure your wallet");
        styleContentTitle(label);
        content.add(label, "span, wrap, center, gapbottom 16");

        password = new AppPasswordTextField();
        password.setPlaceholder("Password");
        password.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Any edit hides the previous error; validation runs again only in actionOk.
                mErrorLabel.setVisible(false);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                mErrorLabel.setVisible(false);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        // Pressing Enter in this field submits the dialog.
        password.addActionListener(e -> {
            actionOk();
        });
        content.add(password, "wrap, pushx, growx");

        passwordRepeat = new AppPasswordTextField();
        passwordRepeat.setPlaceholder("Repeat Password");
        passwordRepeat.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                mErrorLabel.setVisible(false);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                mErrorLabel.setVisible(false);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        passwordRepeat.addActionListener(e -> {
            actionOk();
        });
        content.add(passwordRepeat, "wrap, pushx, growx");

        mErrorLabel = new JLabel("Passwords must match");
        mErrorLabel.setForeground(UiUtils.UIColor.RED);
        mErrorLabel.setVisible(false);
        content.add(mErrorLabel, "center, gaptop 12, gapbottom 0!");
        return content;
    }

    /**
     * Validates in order and stops at the first failure. A 9-character password shows "Must be at
     * least 10 characters" without comparing the entries, while 12 characters with a different
     * repeat show "Passwords must match".
     */
    private void checkPasswords() {
        if (password.getPassword().length >= MINIMUM_CHARACTERS) {
            mHasError = false;
            mErrorLabel.setVisible(false);
        } else {
            mErrorLabel.setText("Must be at least " + MINIMUM_CHARACTERS + " characters");
            mErrorLabel.setVisible(true);
            mHasError = true;
        }
        if (!mHasError) {
            checkPasswordMatch();
        }
    }

    private void checkPasswordMatch() {
        // Arrays.equals compares the char arrays element by element, so identical entries match.
        if (Arrays.equals(password.getPassword(), passwordRepeat.getPassword())) {
            mHasError = false;
            mErrorLabel.setVisible(false);
        } else {
            mErrorLabel.setText("Passwords must match");
            mErrorLabel.setVisible(true);
            mHasError = true;
        }
    }

    /**
     * The password is wrapped in SecureString before the element is built. mIsChangeAuthentication
     * picks the bridge setter, and success is reported only after the element has been set.
     */
    private void setDecrypterElement() {
        DECrypterElement deCrypterElement = new DECrypterElement(new SecureString(password.getPassword()));
        if (mIsChangeAuthentication) mWalletApplicationBridge.setNewDecrypterElement(deCrypterElement);
        else mWalletApplicationBridge.setActiveDecrypterElement(deCrypterElement);
        mEvreviaBridge.executeCallback("setWalletAuthentication", new AppResult<>(true));
    }

    /*************************************************************************
     ******************************  BUTTON  LISTENERS ***********************
     *************************************************************************/

    public void actionOk() {
        checkPasswords();
        if (!mHasError) {
            setDecrypterElement();
            mRequestHandled = true;
            dispose();
        }
    }


    public void actionCancel() {
        // Sends the failure callback unless success was already handled, then closes the dialog.
        handleClosing();
        dispose();
    }

}
