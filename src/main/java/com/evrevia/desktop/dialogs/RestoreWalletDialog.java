/*
 * Collects a recovery phrase and an optional BIP39 passphrase, and acts in one of two modes chosen
 * by whether a wallet id was passed. Without an id, setSeed validates the phrase through the
 * bridge, hands over the seed and passphrase, and reports "restoreWallet". With an id, checkSeed
 * asks that wallet whether the words and passphrase are its own and reports
 * "walletAuthentication". mRequestHandled records that a result was already sent, so handleClosing
 * sends a false result only when the dialog ends without one. mIsSeedUnsafe turns the first OK on
 * a short phrase into a warning, which a second OK accepts and Cancel withdraws.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.desktop.components.AppPasswordTextField;
import com.evrevia.desktop.utils.UiUtils;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

import org.bitcoinj.crypto.MnemonicException;

public class RestoreWalletDialog extends AbstractSecureDialog {
    private JCheckBox mAdvancedSettingsCheckbox;
    private JCheckBox mUseBip39PassphraseCheckbox;
    private AppPasswordTextField mBip39PassphraseText;
    private JTextPane mBip39HelperPane, mErrorLabel;
    private StyledDocument mSeedDoc;
    /**
     * mIsSeedUnsafe is true while the short-phrase warning is showing; mRequestHandled is set once
     * a success or failure callback has been sent.
     */
    private boolean mIsSeedUnsafe, mRequestHandled;

    public RestoreWalletDialog() {
        // A null wallet id selects restore mode in actionOk and handleClosing.
        super(null);
        createDialog();
    }

    public RestoreWalletDialog(String walletId) {
        super(walletId);
        createDialog();
    }

    @Override
    void setupDialog() {
        // Reset here so the dialog starts with no result sent.
        mRequestHandled = false;
        mTitle = "Restore Wallet";
        mActionPositiveListener = e -> actionOk();
        mActionNegativeListener = e -> actionCancel();
    }

    @Override
    void handleClosing() {
        // Skipped once a result has gone out, so closing after a sent result adds no second
        // callback.
        if (!mRequestHandled) {
            // The callback name follows the mode: verifying an existing wallet or restoring a new
            // one.
            if (mWalletId != null) {
                mEvreviaBridge.executeCallback("walletAuthentication", new AppResult<Boolean>(false));
            } else {
                mEvreviaBridge.executeCallback("restoreWallet", new AppResult<Boolean>(false));
            }
        }
    }

    @Override
    JPanel createContentPanel() {
        // hidemode 2 gives hidden components zero size, so the optional passphrase rows and the
        // error text take no room until they are shown.
        JPanel content = new JPanel(new MigLayout("insets 24 24 24 24, hidemode 2"));


        JLabel label = new JLabel("Recovery Phrase");
        styleContentTitle(label);
        content.add(label, "span, wrap");

        JTextPane pane = new JTextPane();
        pane.setFont(new Font(label.getFont().getFontName(), Font.BOLD, 20));
        pane.setForeground(UiUtils.UIColor.TEAL);
        pane.setBorder(BorderFactory.createEmptyBorder());
        mSeedDoc = pane.getStyledDocument();

        SimpleAttributeSet attributeSet = new SimpleAttributeSet();
        StyleConstants.setAlignment(attributeSet, StyleConstants.ALIGN_CENTER);
        // Centers the still-empty first paragraph so the phrase the user types appears centered.
        mSeedDoc.setParagraphAttributes(0, mSeedDoc.getLength(), attributeSet, false);

        JScrollPane scrollPane = new JScrollPane(pane);
        scrollPane.setBorder(UiUtils.getBorder());
        content.add(scrollPane, "width 500!, height 150! ,center, wrap");

        mAdvancedSettingsCheckbox = new JCheckBox("Advanced Settings");
        mAdvancedSettingsCheckbox.setSelected(false);
        // Unchecking also clears and hides the nested BIP39 controls, so a passphrase typed
        // earlier does not stay behind hidden; pack resizes the window to the changed set of
        // visible rows.
        mAdvancedSettingsCheckbox.addActionListener(e -> {
            if (mAdvancedSettingsCheckbox.isSelected()) {
                mUseBip39PassphraseCheckbox.setVisible(true);
            } else {
                mUseBip39PassphraseCheckbox.setVisible(false);
                mUseBip39PassphraseCheckbox.setSelected(false);
                mBip39PassphraseText.setVisible(false);
                mBip39PassphraseText.setText("");
                mBip39HelperPane.setVisible(false);
            }
            pack();
        });
        content.add(mAdvancedSettingsCheckbox, "wrap");

        mUseBip39PassphraseCheckbox = new JCheckBox("Use BIP39");
        mUseBip39PassphraseCheckbox.setSelected(false);
        mUseBip39PassphraseCheckbox.setVisible(false);
        mUseBip39PassphraseCheckbox.addActionListener(event -> {
            if (mUseBip39PassphraseCheckbox.isSelected()) {
                mBip39PassphraseText.setVisible(true);
                mBip39HelperPane.setVisible(true);
            } else {
                mBip39PassphraseText.setVisible(false);
                mBip39HelperPane.setVisible(false);
            }
            pack();
        });
        content.add(mUseBip39PassphraseCheckbox, "wrap");

        mBip39PassphraseText = new AppPasswordTextField();
        mBip39PassphraseText.setPlaceholder("BIP39 Passphrase");
        mBip39PassphraseText.setVisible(false);
        content.add(mBip39PassphraseText, "wrap, pushx, growx");

        mBip39HelperPane = createTextPane("To restore your wallet, please provide the same BIP39 " +
                "passphrase you used when created the protected recovery phrase.\n" +
                "\n" +
                "If you enter a different passphrase, a new empty wallet will be created.");
        mBip39HelperPane.setVisible(false);
        content.add(mBip39HelperPane, "width 500!, wrap, gaptop 12");

        // Starts with the length message; setSeed overwrites it for each recognized failure and
        // leaves it unchanged when the check fails without an exception.
        mErrorLabel = createTextPane("Word list size must be multiple of three words.");
        mErrorLabel.setForeground(UiUtils.UIColor.RED);
        mErrorLabel.setVisible(false);
        content.add(mErrorLabel, "width 500!, gaptop 12, wrap");

        return content;
    }

    /**
     * Restore path: returns true only after the "restoreWallet" success callback, and returns
     * false while a warning or error is showing, leaving the dialog open.
     */
    private boolean setSeed() {
        try {
            // Lowercased before validation and storage, so "Abandon" and "abandon" are treated
            // alike.
            String seed = mSeedDoc.getText(0, mSeedDoc.getLength()).toLowerCase();

            AppResult mnemonicValidAppResult = mWalletApplicationBridge.checkMnemonic(seed);
            if (mnemonicValidAppResult.isSuccess()) {
                SecureString secureSeed = new SecureString(seed);
                String seedPassphrase = String.valueOf(mBip39PassphraseText.getPassword());
                // The seed, and a passphrase when one is given, are handed over before the safety
                // check, so they are already set when the short-phrase warning appears.
                mWalletApplicationBridge.setSeed(secureSeed);
                // A ticked box with an empty passphrase is treated as no passphrase.
                if (mUseBip39PassphraseCheckbox.isSelected() && !seedPassphrase.isEmpty()) {
                    mWalletApplicationBridge.setSeedPassphrase(String.valueOf(mBip39PassphraseText.getPassword()));
                }
                // Ask user once about seeds with less than 12 words
                if (!mWalletApplicationBridge.checkMnemonicSafety(seed) && !mIsSeedUnsafe) {
                    mErrorLabel.setText("This recovery phrase has fewer than 12 words which is unsafe for storing " +
                            "real funds. Only use it for testing.\nIf you wish to continue, click OK again.");
                    mErrorLabel.setVisible(true);
                    mBip39PassphraseText.setEnabled(false);
                    mUseBip39PassphraseCheckbox.setEnabled(false);
                    mAdvancedSettingsCheckbox.setEnabled(false);
                    mIsSeedUnsafe = true;
                    pack();
                    return false;
                } else {
                    mEvreviaBridge.executeCallback("restoreWallet", new AppResult<Boolean>(true));
                    return true;
                }
            } else {
                // Each known mnemonic exception gets its own message, and the unrecognized-word
                // case also names the offending word.
                if (mnemonicValidAppResult.isException()) {
                    Exception exception = mnemonicValidAppResult.getException();
                    if (exception instanceof MnemonicException.MnemonicWordException) {
                        mErrorLabel.setText("Recovery phrase contains unrecognized words: " +
                                ((MnemonicException.MnemonicWordException) exception).badWord);
                    } else if (exception instanceof MnemonicException.MnemonicChecksumException){
                        mErrorLabel.setText("Recovery phrase is not valid. Check if some words are misspelled.");
                    } else if (exception instanceof MnemonicException.MnemonicLengthException){
                        mErrorLabel.setText("Word list size must be multiple of three words.");
                    }
                }
                mErrorLabel.setVisible(true);
                pack();
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Verify path: succeeds only when the wallet for mWalletId accepts the words and passphrase; a
     * mismatch shows an error and keeps the dialog open.
     */
    private boolean checkSeed() {
        try {
            SecureString seed = new SecureString(mSeedDoc.getText(0, mSeedDoc.getLength()).toLowerCase());
            // Stays null when the box is unticked, so the wallet check gets no passphrase; a
            // ticked box passes the text even when it is empty.
            String seedPassphrase = null;
            if (mUseBip39PassphraseCheckbox.isSelected()) {
                seedPassphrase = String.valueOf(mBip39PassphraseText.getPassword());
            }
            ArrayList<String> seedWords = new ArrayList<String>();
            // Splitting on single spaces leaves empty pieces where spaces repeat, and those are
            // dropped here; for "abandon  ability" the pieces "abandon", "", "ability" become two
            // words.
            for (SecureString word: seed.split(' ')) {
                if (!word.isEmpty()) {
                    seedWords.add(word.toUnsecureString());
                }
            }
            if (WalletApplication.factory().getWallet(mWalletId).isOwnSeed(seedWords, seedPassphrase)) {
                mRequestHandled = true;
                mWalletApplicationBridge.setSeed(seed);
                if (seedPassphrase != null) {
                    mWalletApplicationBridge.setSeedPassphrase(seedPassphrase);
                }
                mEvreviaBridge.executeCallback("walletAuthentication", new AppResult<Boolean>(true));
                return true;
            } else {
                mErrorLabel.setText("Wrong recovery phrase or BIP39 passphrase");
                mErrorLabel.setVisible(true);
            }
        } catch (Exception e) {
            // Any exception here is final: the dialog reports a false result, marks the request
            // handled and closes.
            e.printStackTrace();
            mRequestHandled = true;
            mEvreviaBridge.executeCallback("walletAuthentication", new AppResult<Boolean>(false));
            dispose();
        }
        return false;
    }

    public void actionOk() {
        if (mWalletId == null) {
            // The request is marked handled before dispose, so handleClosing will not report
            // failure afterward.
            if (setSeed()) {
                mRequestHandled = true;
                dispose();
            }
        } else {
            if (checkSeed()) {
                mRequestHandled = true;
                dispose();
            }
        }
    }

    public void actionCancel() {
        // While the short-phrase warning is showing, Cancel only withdraws it and re-enables the
        // BIP39 controls, leaving the dialog open; otherwise it reports failure and closes.
        if (mIsSeedUnsafe) {
            mErrorLabel.setVisible(false);
            mBip39PassphraseText.setEnabled(true);
            mUseBip39PassphraseCheckbox.setEnabled(true);
            mAdvancedSettingsCheckbox.setEnabled(true);
            mIsSeedUnsafe = false;
        } else {
            handleClosing();
            dispose();
        }
    }
}
