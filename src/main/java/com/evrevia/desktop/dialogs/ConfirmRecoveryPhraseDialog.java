/*
 * Asks the user to rebuild a recovery phrase by clicking its words, which are shown as buttons in
 * alphabetical order, and on success hands the phrase and optional BIP39 passphrase to the wallet
 * bridge. Each click appends a word to mConfirmedWords and hides its button. Remove pops the last
 * word and shows a matching button again, and after either action updateUI redraws the phrase pane
 * and the button states. Confirm stays disabled until as many words are picked as there are
 * buttons; then checkIfSeedAndBip39Valid compares the joined words and the typed passphrase with
 * the originals. Skip sets a flag that lets Confirm bypass that check, while Cancel and
 * handleClosing reopen CreateWalletDialog with the same seed and passphrase.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.desktop.components.AppPasswordTextField;
import com.evrevia.desktop.components.WrapLayout;
import com.evrevia.desktop.utils.UiUtils;

import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ConfirmRecoveryPhraseDialog extends AbstractSecureDialog {

    private final String mSeed;
    /**
     * Words of mSeed split on whitespace and sorted. Arrays.asList makes it a fixed-size list, so
     * it can be sorted in place but not grown or shrunk.
     */
    private List<String> mRecoveryPhrase = new ArrayList<>();
    /**
     * Set by actionSkip and cleared by actionCancel; while it is true, actionOk creates the wallet
     * without checking the picked words.
     */
    private boolean mIsSkipClicked;
    /**
     * Words in the order the user clicked them; the last entry is the one Remove takes back.
     */
    private final ArrayList<String> mConfirmedWords = new ArrayList<>();
    private final String mBip39Passphrase;
    /**
     * One button per sorted word, in the same order. Its size, duplicates included, is the pick
     * count that Confirm waits for.
     */
    private ArrayList<JButton> mWordsButtons;
    private StyledDocument mDocument;
    private AppPasswordTextField mBip39PassphraseText;
    private JTextPane mErrorLabel;
    private JButton mRemoveWord;

    /**
     * The fields are set before createDialog runs, so any override it invokes already sees the
     * seed and passphrase.
     */
    public ConfirmRecoveryPhraseDialog(String seed, String bip39passphrase) {
        super(null);
        mSeed = seed;
        mBip39Passphrase = bip39passphrase;
        createDialog();
    }


    @Override
    void setupDialog() {
        mTitle = "Confirm Recovery Phrase";
        mHeaderType = HeaderType.DISPLAY_INFORMATION;
        mActionPositiveTitle = "Confirm";
        mActionPositiveListener = e -> actionOk();
        mActionNegativeListener = e -> actionCancel();
        mActionNeutralListener = e -> actionSkip();
    }


    @Override
    void handleClosing() {
        // Closing returns to the wallet-creation step with the same seed and passphrase rather
        // than reporting a result, so the user can look at the phrase again.
        new CreateWalletDialog(mSeed, mBip39Passphrase);
    }


    @Override
    JPanel createContentPanel() {
        // hidemode 2 gives hidden components zero size and zero gaps, so picked word buttons and a
        // hidden passphrase row leave no empty space.
        JPanel content = new JPanel(new MigLayout("insets 24 24 24 24, hidemode 2"));
        JLabel label = new JLabel("Please confirm your recovery phrase by clicking the words in the right order");
        content.add(label, "wrap");

        JTextPane pane = new JTextPane();
        pane.setOpaque(false);
        pane.setFont(new Font(label.getFont().getFontName(), Font.BOLD, 20));
        pane.setForeground(UiUtils.UIColor.TEAL);
        pane.setEditable(false);
        pane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(24, 8, 24, 8)));
        mDocument = pane.getStyledDocument();
        content.add(pane, "width 500!, height 155,center, span, wrap");

        mRemoveWord = new JButton("Remove");
        // Pops the newest pick and passes false so that handleWordButton shows a hidden button
        // with that text again. With duplicate words any hidden copy may come back, which looks
        // the same because the copies share their text.
        mRemoveWord.addActionListener(e -> {
            if (mConfirmedWords.size() > 0) {
                String removedWord = mConfirmedWords.remove(mConfirmedWords.size() - 1);
                handleWordButton(removedWord, false);
                updateUI();
            }
        });
        mRemoveWord.setEnabled(false);
        content.add(mRemoveWord, "align right, wrap");

        JPanel wordLabelContainer = new JPanel(new WrapLayout(FlowLayout.CENTER, 4, 4));
        wordLabelContainer.setOpaque(false);
        content.add(wordLabelContainer, "width 500!, center, span, wrap");


        JLabel bip39PassphraseLabel = new JLabel("Confirm your BIP39");
        content.add(bip39PassphraseLabel, "wrap, gaptop 16");
        mBip39PassphraseText = new AppPasswordTextField();
        mBip39PassphraseText.setPlaceholder("BIP39 Passphrase");
        content.add(mBip39PassphraseText, "wrap, width 500!, span");

        mErrorLabel = createTextPane("Ooops! This doesn't seem right! Try again!");
        mErrorLabel.setForeground(UiUtils.UIColor.RED);
        mErrorLabel.setVisible(false);
        content.add(mErrorLabel, "width 500!, span, wrap, gaptop 12");

        // The passphrase row is shown only when a non-empty passphrase was passed in;
        // checkIfSeedAndBip39Valid likewise skips the passphrase check for null or empty.
        if (StringUtils.isEmpty(mBip39Passphrase)) {
            bip39PassphraseLabel.setVisible(false);
            mBip39PassphraseText.setVisible(false);
        }

        // Splitting on \\s+ accepts runs of whitespace, but the check later joins the picks with
        // single spaces and compares them to the raw mSeed, so only a single-space seed can match.
        // The compareTo sort is case-sensitive, e.g. "Zoo" sorts before "apple".
        mRecoveryPhrase = Arrays.asList(mSeed.split("\\s+"));
        mRecoveryPhrase.sort((o1, o2) -> o1.compareTo(o2));
        generateWordsLabels(wordLabelContainer);

        return content;
    }

    @Override
    void onCreated() {
        super.onCreated();
        // Confirm starts disabled after the base setup; only updateUI or actionSkip enables it
        // later.
        mActionPositiveButton.setEnabled(false);
    }

    /**
     * Each button's listener records its text and then hides the button. Buttons go into the
     * container and into mWordsButtons in the same sorted order.
     */
    private void generateWordsLabels(JPanel container) {
        mWordsButtons = new ArrayList<>();
        for (String word : mRecoveryPhrase) {
            JButton button = new JButton(word);
            button.setOpaque(false);
            button.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
            button.setForeground(UiUtils.UIColor.PURPLE);
            button.setFont(new Font(button.getFont().getFontName(), Font.BOLD, 16));
            button.addActionListener(e -> {
                mConfirmedWords.add(button.getText());
                handleWordButton(button.getText(), true);
                updateUI();

            });
            container.add(button);
            mWordsButtons.add(button);

        }
    }

    /**
     * Scans the buttons in order and stops at the first match: with isRemoval true it hides the
     * first visible button whose text is word, and with false it shows the first hidden one.
     * Example: for words "cat","cat" the first click hides button 0, the second hides button 1,
     * and Remove then shows button 0 again.
     */
    private void handleWordButton(String word, boolean isRemoval) {
        for (JButton button : mWordsButtons) {
            if (isRemoval && button.isVisible() && button.getText().equals(word)) {
                button.setVisible(false);
                break;
            }
            if (!isRemoval && !button.isVisible() && button.getText().equals(word)) {
                button.setVisible(true);
                break;
            }
        }
    }

    /**
     * Rebuilds the phrase pane from mConfirmedWords each time instead of appending, so removals
     * need no offset bookkeeping. It then works out the button states again and resizes the dialog
     * with pack.
     */
    private void updateUI() {
        SimpleAttributeSet attributeSet = new SimpleAttributeSet();
        StyleConstants.setAlignment(attributeSet, StyleConstants.ALIGN_CENTER);

        try {
            mDocument.remove(0, mDocument.getLength());
            // Applied to the now-empty document so that the centered paragraph style covers the
            // text inserted next.
            mDocument.setParagraphAttributes(0, mDocument.getLength(), attributeSet, false);
            mDocument.insertString(mDocument.getLength(), String.join(" ", mConfirmedWords), attributeSet);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        mRemoveWord.setEnabled(mConfirmedWords.size() > 0);
        // Confirm enables only when the pick count equals the button count, e.g. 12 of 12 words.
        // Order is not checked here; actionOk leaves that to checkIfSeedAndBip39Valid.
        mActionPositiveButton.setEnabled(mConfirmedWords.size() == mWordsButtons.size());
        pack();
    }

    /**
     * Returns false and shows a specific message at the first mismatch. The words, joined with
     * single spaces, must equal mSeed exactly; after that, a non-empty expected passphrase must
     * equal the typed one.
     */
    private boolean checkIfSeedAndBip39Valid() {
        String currentRecoveryPhrase = String.join(" ", mConfirmedWords);
        String currentBip39 = String.valueOf(mBip39PassphraseText.getPassword());

        if (!mSeed.equals(currentRecoveryPhrase)) {
            mErrorLabel.setText("Ooops! This doesn't seem right! Try again!");
            mErrorLabel.setVisible(true);
            return false;
        }

        if (mBip39Passphrase != null && !mBip39Passphrase.isEmpty()) {
            if (!mBip39Passphrase.equals(currentBip39)) {
                mErrorLabel.setText("BIP39 entered does not match your BIP39");
                mErrorLabel.setVisible(true);
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the bridge the seed wrapped in SecureString and any non-null passphrase, then reports
     * success through the createWallet callback.
     */
    private void createWallet() {
        mWalletApplicationBridge.setSeed(new SecureString(mSeed));
        if (mBip39Passphrase != null) mWalletApplicationBridge.setSeedPassphrase(mBip39Passphrase);
        mEvreviaBridge.executeCallback("createWallet", new AppResult<>(true));
    }

    /*************************************************************************
     ******************************  BUTTON  LISTENERS ***********************
     *************************************************************************/

    public void actionOk() {
        // Skip mode short-circuits, so validation runs only when the user has not chosen to skip.
        if (mIsSkipClicked || checkIfSeedAndBip39Valid()) {
            createWallet();
            dispose();
        }
    }


    public void actionCancel() {
        // In skip mode Cancel only backs out of skipping: the warning is hidden and Confirm stays
        // disabled until a later updateUI call enables it.
        if (mIsSkipClicked) {
            mIsSkipClicked = false;
            mErrorLabel.setVisible(false);
            mActionPositiveButton.setEnabled(false);
            pack();
        } else {
            // Outside skip mode Cancel goes back to CreateWalletDialog with the same seed and
            // passphrase.
            new CreateWalletDialog(mSeed, mBip39Passphrase);
            dispose();
        }
    }

    public void actionSkip() {
        // The error label doubles as the skip warning, and Confirm is enabled no matter how many
        // words were picked.
        mErrorLabel.setText("It is recommended not to skip verification, so that any misspellings could be detected.\n" +
                "If you wish to skip, click Confirm, otherwise click Cancel.");
        mErrorLabel.setVisible(true);
        mIsSkipClicked = true;
        mActionPositiveButton.setEnabled(true);
        pack();
    }

}
