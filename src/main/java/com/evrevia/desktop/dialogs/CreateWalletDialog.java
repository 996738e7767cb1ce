/*
 * Shows a newly generated or carried-over recovery phrase, with optional BIP39 passphrase entry,
 * and passes both on to ConfirmRecoveryPhraseDialog. The phrase lives only in the styled document
 * mSeedDoc: setSeed fills it at build time and on Regenerate, and actionOk reads it back from
 * there. Next stays disabled until the user ticks the stored-phrase checkbox. Cancel and
 * handleClosing report failure through the createWallet callback, while the confirm dialog
 * rebuilds this dialog with the same seed and passphrase when the user goes back.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.desktop.components.AppPasswordTextField;
import com.evrevia.desktop.utils.UiUtils;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CreateWalletDialog extends AbstractSecureDialog {

    private String mBip39passphrase;
    private String mSeed;
    private JCheckBox mAdvancedSettingsCheckbox;
    private JCheckBox mUseBip39PassphraseCheckbox;
    private AppPasswordTextField mBip39PassphraseText;
    private JTextPane mBip39HelperPane;
    private JCheckBox mSafelyStoredSeedCheckbox;
    private StyledDocument mSeedDoc;

    /**
     * Starts fresh: mSeed stays null, so createContentPanel asks the bridge for a new phrase.
     */
    public CreateWalletDialog() {
        super(null);
        createDialog();
    }

    /**
     * Used when coming back from ConfirmRecoveryPhraseDialog. The fields are set before
     * createDialog so that the panel shows this seed and passphrase.
     */
    public CreateWalletDialog(String seed, String bip39passphrase) {
        super(null);
        mSeed = seed;
        mBip39passphrase = bip39passphrase;
        createDialog();
    }

    /**
     * Writes the phrase into mSeedDoc, centered. With isRegenerate the old text is cleared first;
     * otherwise the text is appended, which suits only the empty document at build time. Document
     * errors are printed, and the pane keeps whatever text it had.
     */
    private void setSeed(String seed, boolean isRegenerate) {
        try {
            if (isRegenerate) mSeedDoc.remove(0, mSeedDoc.getLength());
            SimpleAttributeSet attributeSet = new SimpleAttributeSet();
            StyleConstants.setAlignment(attributeSet, StyleConstants.ALIGN_CENTER);
            mSeedDoc.insertString(mSeedDoc.getLength(), seed, attributeSet);
            // Alignment is applied after insertion so that it covers the whole inserted range.
            mSeedDoc.setParagraphAttributes(0, mSeedDoc.getLength(), attributeSet, false);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    @Override
    void setupDialog() {
        mTitle = "Create Wallet";
        mHeaderType = HeaderType.DISPLAY_INFORMATION;
        mActionPositiveTitle = "Next";
        mActionPositiveListener = e -> actionOk();
        mActionNegativeListener = e -> actionCancel();
    }

    @Override
    void handleClosing() {
        // Reports that no wallet was created; actionCancel calls this directly.
        mEvreviaBridge.executeCallback("createWallet", new AppResult<>(false));
    }

    @Override
    JPanel createContentPanel() {
        JPanel content = new JPanel(new MigLayout("insets 24 24 24 24, hidemode 2"));

        JTextPane pane = createTextPane(
                "Please write it down on paper and keep it in a safe, offline place.\n" +
                "Never share your recovery phrase with anyone, and never enter it in any online website or service.");
        content.add(pane, "width 500!, span, wrap");

        JLabel label = new JLabel("If you lose your recovery phrase, your wallet cannot be recovered!");
        styleBold(label);
        label.setForeground(UiUtils.UIColor.ORANGE);
        content.add(label, "span, wrap, span, gaptop 12");

        pane = new JTextPane();
        pane.setOpaque(false);
        pane.setFont(new Font(label.getFont().getFontName(), Font.BOLD, 20));
        pane.setForeground(UiUtils.UIColor.TEAL);
        pane.setEditable(false);
        pane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(24, 8, 24, 8)));
        mSeedDoc = pane.getStyledDocument();
        content.add(pane, "width 500!,center, span, wrap");

        mAdvancedSettingsCheckbox = new JCheckBox("Advanced Settings");
        mAdvancedSettingsCheckbox.setSelected(false);
        // Unticking Advanced Settings unticks and hides the BIP39 controls and clears the typed
        // passphrase, so no passphrase stays behind in hidden fields.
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
        content.add(mAdvancedSettingsCheckbox, "pushx");

        JButton button = new JButton("Regenerate");
        // Regenerate replaces the shown phrase with a new one from the bridge and leaves the BIP39
        // fields and the checkboxes as they are.
        button.addActionListener(e -> setSeed(mWalletApplicationBridge.createRecoveryPhrase(), true));
        content.add(button, "wrap");

        mUseBip39PassphraseCheckbox = new JCheckBox("Use BIP39");
        mUseBip39PassphraseCheckbox.setSelected(false);
        mUseBip39PassphraseCheckbox.setVisible(false);
        // Changes visibility only. Text typed in the passphrase field stays, but actionOk ignores
        // it while this box is unticked.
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
        content.add(mUseBip39PassphraseCheckbox, "span, wrap");

        mBip39PassphraseText = new AppPasswordTextField();
        mBip39PassphraseText.setPlaceholder("BIP39 Passphrase");
        mBip39PassphraseText.setVisible(false);
        content.add(mBip39PassphraseText, "wrap, width 500!, span");

        mBip39HelperPane = createTextPane("This will be required along with your Recovery phrase every time you restore on a different device.");
        mBip39HelperPane.setVisible(false);
        mBip39HelperPane.setForeground(UiUtils.UIColor.ORANGE);
        content.add(mBip39HelperPane, "width 500!,span, wrap");

        mSafelyStoredSeedCheckbox = new JCheckBox("I have safely stored my recovery phrase.");
        mSafelyStoredSeedCheckbox.setSelected(false);
        styleBold(mSafelyStoredSeedCheckbox);
        mSafelyStoredSeedCheckbox.addActionListener(event -> {
            // Next follows this checkbox both ways and is disabled again when it is unticked.
            mActionPositiveButton.setEnabled(mSafelyStoredSeedCheckbox.isSelected());
            pack();
        });
        content.add(mSafelyStoredSeedCheckbox, "wrap, span, gaptop 12");

        // A null or empty seed means a fresh start; a non-empty one comes back from the confirm
        // dialog and is shown unchanged.
        if(StringUtils.isEmpty(mSeed)) {
            setSeed(mWalletApplicationBridge.createRecoveryPhrase(), false);
        }
        else {
            setSeed(mSeed, false);
            if(!StringUtils.isEmpty(mBip39passphrase)) {
                // setSelected does not fire ActionListeners, so the visibility the checkbox
                // listeners would set is applied here by hand. The stored-phrase box is not
                // restored, so Next starts disabled again.
                mAdvancedSettingsCheckbox.setSelected(true);
                mUseBip39PassphraseCheckbox.setVisible(true);
                mUseBip39PassphraseCheckbox.setSelected(true);
                mBip39HelperPane.setVisible(true);
                mBip39PassphraseText.setVisible(true);
                mBip39PassphraseText.setText(mBip39passphrase);
            }
        }

        return content;
    }

    @Override
    void onCreated() {
        // Next starts disabled until the stored-phrase checkbox is ticked.
        mActionPositiveButton.setEnabled(false);
    }

    /*************************************************************************
     ******************************  BUTTON  LISTENERS ***********************
     *************************************************************************/

    public void actionOk() {
        try {
            // A passphrase is passed on only when Use BIP39 is ticked and the field is non-empty;
            // otherwise null is passed. For example, ticked with an empty field gives null, and
            // the confirm dialog then hides its passphrase row.
            String bip39 = String.valueOf(mBip39PassphraseText.getPassword());
            boolean hasBip39 = mUseBip39PassphraseCheckbox.isSelected() && !bip39.isEmpty();
            // The phrase is read back from mSeedDoc, so a regenerated phrase is the one confirmed.
            // This dialog is disposed only after the next one has been constructed.
            new ConfirmRecoveryPhraseDialog(mSeedDoc.getText(0, mSeedDoc.getLength()), hasBip39 ? bip39 : null);
            dispose();
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    public void actionCancel() {
        // Sends the failure callback before disposing.
        handleClosing();
        dispose();
    }

}
