package com.evrevia.desktop;

import static com.evrevia.desktop.UiDriver.awaitDialog;
import static com.evrevia.desktop.UiDriver.click;
import static com.evrevia.desktop.UiDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.app.WalletApplication;
import com.evrevia.desktop.dialogs.RestoreWalletDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.bitcoinj.crypto.MnemonicCode;
import org.junit.Test;

/**
 * The program as a person starts it (EvreviaWallet.main, under Xvfb): the page from the resources, then a wallet
 * created through the secure dialogs, which WalletApplication lists again after a restart.
 */
public class EvreviaWalletUiTest {
    /**
     * All twelve words are in the BIP39 list and twelve is a valid length, so only the checksum
     * can make the dialog refuse this phrase.
     */
    private static final String BAD_CHECKSUM = "abandon abandon abandon abandon abandon abandon abandon abandon "
            + "abandon abandon abandon abandon";

    @Test
    public void createsAWalletThroughTheSecureDialogs() throws Exception {
        UiDriver page = UiDriver.start();

        // The phrase comes back as one space-separated string, so 24 words split into 24 entries.
        List<String> phrase = Arrays.asList(page.js("WalletApplication.createRecoveryPhrase()").split(" "));
        assertEquals(24, phrase.size());
        // MnemonicCode.check throws on a wrong length, an unknown word or a bad checksum, so
        // reaching the next line proves the phrase is valid.
        MnemonicCode.INSTANCE.check(phrase); // a valid BIP39 phrase

        String walletId = page.createWallet("correct horse battery");

        // a phrase whose checksum is wrong is refused, and the dialog stays
        page.js("document.querySelector('#screen-wallets button[onclick*=restore]').click()");
        RestoreWalletDialog restore = awaitDialog(RestoreWalletDialog.class);
        // The first editable pane is the phrase input; the pane that shows the error is not
        // editable, so it is never picked here.
        SwingUtilities.invokeAndWait(() -> find(restore, JTextPane.class, JTextComponent::isEditable).get(0)
                .setText(BAD_CHECKSUM));
        click(restore, "OK");
        // Exactly one shown pane may carry the error, so a repeated or stale message fails the
        // test.
        assertEquals(1, find(restore, JTextPane.class, pane -> pane.isShowing()
                && pane.getText().startsWith("Recovery phrase is not valid")).size());
        assertTrue(restore.isShowing());
        click(restore, "Cancel");
        assertFalse(restore.isShowing());

        // after a restart the wallet is read from its file
        WalletApplication.deinit();
        // start() removed the data folder, so after deinit the factory must list only the wallet
        // created above, read back from its file.
        assertEquals(Collections.singletonList(walletId),
                Arrays.asList(WalletApplication.factory().getWallets().keySet().toArray()));
    }
}
