/*
 * Shows a wallet's recovery phrase as centered text and as a QR code, with a note that appears
 * only when the phrase has a BIP39 passphrase. createContentPanel builds the text pane, a
 * placeholder shield image in the QR slot and the note. updateSeed then fills all three from the
 * SeedInfo returned for mWalletId. Confirming reports "showSeed" as true and disposes the dialog.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.app.SeedInfo;
import com.evrevia.desktop.utils.QrUtils;
import com.evrevia.desktop.utils.UiUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

public class RecoveryPhraseDialog extends AbstractSecureDialog {

    /**
     * Document of the read-only phrase pane; updateSeed appends the phrase to it, so it must be
     * assigned before updateSeed runs.
     */
    private StyledDocument mSeedDoc;
    /**
     * Holds a 280x280 scaled shield image when that resource loads, or is an empty label
     * otherwise; updateSeed swaps its icon for the QR code, so the placeholder remains only when
     * QR creation returns null.
     */
    private JLabel mQrCode;
    private JLabel mBip39PassphraseLabel;

    public RecoveryPhraseDialog(String walletId) {
        super(walletId);

        createDialog();
    }

    @Override
    void setupDialog() {
        mTitle = "Recovery Phrase";
        mHeaderType = HeaderType.DISPLAY_INFORMATION;
        mActionPositiveListener = e -> actionOk();
        mActionNegativeListener = null;
    }

    @Override
    JPanel createContentPanel() {
        JPanel content = new JPanel(new MigLayout("insets 24 24 48 24"));

        JLabel label = new JLabel("Your Recovery Phrase");
        styleContentTitle(label);
        content.add(label, "span, wrap");

        JTextPane pane = new JTextPane();
        pane.setOpaque(false);
        pane.setFont(new Font(label.getFont().getFontName(), Font.BOLD, 20));
        pane.setForeground(UiUtils.UIColor.TEAL);
        pane.setEditable(false);
        mSeedDoc = pane.getStyledDocument();

        content.add(pane, "width 500!,center, wrap");

        mQrCode = new JLabel();
        try {
            final URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/shield.png");
            if (imageIconUrl != null) {
                final ImageIcon img = new ImageIcon(imageIconUrl);
                Image dimg = img.getImage().getScaledInstance(280, 280, Image.SCALE_SMOOTH);
                mQrCode = new JLabel(new ImageIcon(dimg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JPanel qrContainer = new JPanel(new MigLayout());
        qrContainer.setBorder(BorderFactory.createLineBorder(UiUtils.UIColor.GRAY));
        qrContainer.setBackground(Color.WHITE);
        qrContainer.add(mQrCode, "center");
        content.add(qrContainer, "center, gaptop 24, gap, wrap");

        mBip39PassphraseLabel = new JLabel("This recovery phrase is protected with a BIP39 passphrase");
        styleBold(mBip39PassphraseLabel);
        content.add(mBip39PassphraseLabel, "span, center, gaptop24");

        // Called last because it writes into mSeedDoc, mQrCode and mBip39PassphraseLabel, all of
        // which are created above.
        updateSeed();

        return content;
    }

    @Override
    void handleClosing() {
        // Reports to the bridge, with a true result, that the phrase was shown.
        mEvreviaBridge.executeCallback("showSeed", new AppResult<Boolean>(true));
    }

    public void actionOk() {
        handleClosing();
        dispose();
    }

    private void updateSeed() {
        SeedInfo seedInfo = mWalletApplicationBridge.getRecoveryPhraseInfo(mWalletId);
        SimpleAttributeSet attributeSet = new SimpleAttributeSet();
        StyleConstants.setAlignment(attributeSet, StyleConstants.ALIGN_CENTER);
        try {
            mSeedDoc.insertString(mSeedDoc.getLength(), seedInfo.seed, attributeSet);
            // Alignment is a paragraph attribute, so it is applied over the whole inserted text
            // after insertString; passing the set to insertString only applies it as character
            // attributes, which do not center.
            mSeedDoc.setParagraphAttributes(0, mSeedDoc.getLength(), attributeSet, false);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }

        // The passphrase note stays hidden for phrases without BIP39 protection.
        mBip39PassphraseLabel.setVisible(seedInfo.isBIP39);

        // Create QR image
        final BufferedImage bufferedImage = QrUtils.createQRImage(seedInfo.seed, 220);
        // A null image leaves the shield placeholder in place.
        if (bufferedImage != null) {
            ImageIcon icon = new ImageIcon(bufferedImage);
            mQrCode.setIcon(icon);
        }
    }
}
