// The wallet's page. It calls the Java bridges set on window (App, WalletApplication, WalletAccount, AppTransaction,
// AppExchange, Bidali) and gets their asynchronous answers in window.evreviaCallback, under the method's name.
// Recovery phrases and passwords never enter the page: the bridges open the Swing secure dialogs for them.
var Evrevia = {
    // the wallet whose password the open UnlockWalletDialog asks for
    unlockingWalletId: null,

    start: function () {
        Evrevia.showWallets();
    },

    show: function (screenId) {
        var screens = document.querySelectorAll('.screen');
        for (var i = 0; i < screens.length; i++) {
            screens[i].hidden = screens[i].id !== screenId;
        }
    },

    say: function (text, isError) {
        var message = document.getElementById('message');
        message.textContent = text || '';
        message.hidden = !text;
        message.className = isError ? 'message error' : 'message';
    },

    showWallets: function () {
        var wallets = JSON.parse(WalletApplication.getWallets());
        if (wallets.length === 0) {
            Evrevia.show('screen-welcome');
            return;
        }
        var list = document.getElementById('wallet-list');
        list.textContent = '';
        wallets.forEach(function (wallet) {
            var item = document.createElement('li');
            item.className = wallet.isActive ? 'active' : '';
            item.setAttribute('data-wallet-id', wallet.id);
            var name = document.createElement('span');
            name.className = 'wallet-name';
            name.textContent = wallet.name;
            var unlock = document.createElement('button');
            unlock.className = 'unlock-wallet';
            unlock.textContent = 'Unlock';
            unlock.onclick = function () {
                Evrevia.unlockWallet(wallet.id);
            };
            item.appendChild(name);
            item.appendChild(unlock);
            list.appendChild(item);
        });
        Evrevia.show('screen-wallets');
    },

    createWallet: function () {
        Evrevia.say('');
        WalletApplication.createWallet();
    },

    restoreWallet: function () {
        Evrevia.say('');
        WalletApplication.restoreWallet();
    },

    unlockWallet: function (walletId) {
        Evrevia.say('');
        Evrevia.unlockingWalletId = walletId;
        WalletApplication.walletAuthentication(walletId, false);
    },

    // the answers of the bridges, by method name
    callbacks: {
        // CreateWalletDialog and ConfirmRecoveryPhraseDialog, then RestoreWalletDialog: the phrase is in the vault
        createWallet: function (result) {
            if (result.isSuccess) WalletApplication.setWalletAuthentication(false);
        },
        restoreWallet: function (result) {
            if (result.isSuccess) WalletApplication.setWalletAuthentication(false);
        },
        // PasswordDialog: the password is in the vault too
        setWalletAuthentication: function (result) {
            if (result.isSuccess) {
                Evrevia.say('Creating the wallet…');
                WalletApplication.createWalletFromVault();
            }
        },
        createWalletFromVault: function (result) {
            if (result.isSuccess) {
                Evrevia.say('The wallet is ready.');
                Evrevia.showWallets();
            } else {
                Evrevia.say(result.errorMessage || 'The wallet could not be created.', true);
            }
        },
        // UnlockWalletDialog
        walletAuthentication: function (result) {
            if (result.isSuccess && Evrevia.unlockingWalletId) {
                WalletApplication.selectWallet(Evrevia.unlockingWalletId);
                Evrevia.say('The wallet is unlocked.');
                Evrevia.showWallets();
            }
            Evrevia.unlockingWalletId = null;
        },
        walletUpdate: function () {
            Evrevia.showWallets();
        }
    }
};

window.evreviaCallback = function (json) {
    var data = JSON.parse(json);
    if (data._type === 'Error') {
        Evrevia.say(data.error, true);
        return;
    }
    var callback = Evrevia.callbacks[data.method];
    if (callback) callback(data);
};

document.addEventListener('DOMContentLoaded', Evrevia.start);
