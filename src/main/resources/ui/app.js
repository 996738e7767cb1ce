// The wallet's page. It calls the Java bridges set on window (App, WalletApplication, WalletAccount, AppTransaction,
// AppExchange, Bidali) and gets their asynchronous answers in window.evreviaCallback, under the method's name.
// Recovery phrases and passwords never enter the page: the bridges open the Swing secure dialogs for them.
var Evrevia = {
    walletId: null,        // the wallet on screen
    account: null,         // the account on screen: {id, coinType}
    afterUnlock: null,     // what the password of the open UnlockWalletDialog is for
    isChangingPassword: false,
    historyFilter: '',

    start: function () {
        document.getElementById('app-version').textContent = WalletApplication.getAppVersion();
        Evrevia.showWallets();
        // the account on screen also follows its state between the wallet's events
        setInterval(function () {
            if (!Evrevia.$('screen-account').hidden && Evrevia.account) {
                Evrevia.updateAccount(Evrevia.json(WalletApplication.getAccount(Evrevia.account.id)));
            }
        }, 2000);
    },

    $: function (id) {
        return document.getElementById(id);
    },

    json: function (text) {
        return text ? JSON.parse(text) : null;
    },

    show: function (screenId) {
        var screens = document.querySelectorAll('.screen');
        for (var i = 0; i < screens.length; i++) {
            screens[i].hidden = screens[i].id !== screenId;
        }
        // a DApp or services transaction left on the confirmation screen is rejected
        if (screenId !== 'screen-confirm') Evrevia.dappCancel();
        Evrevia.$('nav').hidden = Evrevia.walletId === null;
    },

    say: function (text, isError) {
        var message = Evrevia.$('message');
        message.textContent = text || '';
        message.hidden = !text;
        message.className = isError ? 'message error' : 'message';
    },

    sayResult: function (result, success) {
        if (result.isSuccess) Evrevia.say(success);
        else Evrevia.say(result.errorMessage || 'Something went wrong.', true);
        return result.isSuccess;
    },

    item: function (list, text, buttons) {
        var item = document.createElement('li');
        var label = document.createElement('span');
        label.textContent = text;
        item.appendChild(label);
        (buttons || []).forEach(function (button) {
            var element = document.createElement('button');
            element.textContent = button[0];
            element.className = button[2] || '';
            element.onclick = button[1];
            item.appendChild(element);
        });
        list.appendChild(item);
        return item;
    },

    // asks for the wallet's password in UnlockWalletDialog, then does then()
    unlock: function (then) {
        Evrevia.afterUnlock = then;
        WalletApplication.walletAuthentication(Evrevia.walletId, false);
    },

    /*************************************************************************** wallets */

    showWallets: function () {
        var wallets = Evrevia.json(WalletApplication.getWallets());
        if (wallets.length === 0) {
            Evrevia.walletId = null;
            Evrevia.show('screen-welcome');
            return;
        }
        var list = Evrevia.$('wallet-list');
        list.textContent = '';
        wallets.forEach(function (wallet) {
            if (wallet.isActive && Evrevia.walletId === null) Evrevia.walletId = wallet.id;
            var item = Evrevia.item(list, wallet.name, [['Unlock', function () {
                Evrevia.walletId = wallet.id;
                Evrevia.unlock(function () {
                    Evrevia.account = null;
                    WalletApplication.selectWallet(wallet.id);
                    Evrevia.showWallet();
                });
            }, 'unlock-wallet']]);
            item.className = wallet.isActive ? 'active' : '';
            item.setAttribute('data-wallet-id', wallet.id);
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

    activeWallet: function () {
        return Evrevia.json(WalletApplication.getWallets()).filter(function (wallet) {
            return wallet.isActive;
        })[0];
    },

    showWallet: function () {
        var wallet = Evrevia.activeWallet();
        if (!wallet) {
            Evrevia.showWallets();
            return;
        }
        Evrevia.walletId = wallet.id;
        Evrevia.$('wallet-name').textContent = wallet.name;
        Evrevia.$('seed-not-confirmed').hidden = WalletApplication.isSeedConfirmed();
        Evrevia.$('upgrade-wallet').hidden = !WalletApplication.walletNeedsUpgrade();
        Evrevia.showAccounts();
        var coins = Evrevia.json(WalletApplication.getApplicationCoins());
        var select = Evrevia.$('add-coin-type');
        select.textContent = '';
        coins.forEach(function (coin) {
            select.add(new Option(coin.name + ' (' + coin.symbol + ')', coin.id));
        });
        Evrevia.showDefaultPath();
        Evrevia.showBanner();
        Evrevia.dappAccounts();
        Evrevia.show('screen-wallet');
    },

    showAccounts: function () {
        var list = Evrevia.$('account-list');
        list.textContent = '';
        var accounts = Evrevia.json(WalletApplication.getCoinAccounts());
        accounts.forEach(function (account, index) {
            var text = account.name + ': ' + account.balance.value + ' ' + account.symbol + ' '
                + WalletApplication.getFiatBalance(account.id, account.coinType);
            var item = Evrevia.item(list, text, [
                ['Open', function () { Evrevia.showAccount(account.id, account.coinType); }, 'open-account'],
                ['↑', function () { Evrevia.moveAccount(accounts, index, -1); }],
                ['↓', function () { Evrevia.moveAccount(accounts, index, 1); }]
            ]);
            item.setAttribute('data-account-id', account.id);
            item.setAttribute('data-coin-type', account.coinType);
        });
    },

    moveAccount: function (accounts, index, step) {
        var ids = accounts.filter(function (account) {
            return !account.isSubType;
        }).map(function (account) {
            return account.id;
        });
        var from = ids.indexOf(accounts[index].id);
        var to = from + step;
        if (from < 0 || to < 0 || to >= ids.length) return;
        ids.splice(to, 0, ids.splice(from, 1)[0]);
        WalletApplication.sortAccounts(JSON.stringify(ids));
        Evrevia.showAccounts();
    },

    showDefaultPath: function () {
        var path = Evrevia.$('add-coin-path');
        path.value = '';
        path.placeholder = App.defaultDerivationPath(Evrevia.$('add-coin-type').value) || 'Derivation path';
    },

    addCoin: function () {
        Evrevia.say('');
        var coin = {
            coinType: Evrevia.$('add-coin-type').value,
            description: Evrevia.$('add-coin-description').value,
            path: Evrevia.$('add-coin-path').value
        };
        Evrevia.unlock(function () {
            Evrevia.say('Adding the account…');
            WalletApplication.addCoins(JSON.stringify([coin]));
        });
    },

    renameWallet: function () {
        var name = Evrevia.$('wallet-new-name').value.trim();
        if (!name) return;
        WalletApplication.setWalletName(Evrevia.walletId, name);
        Evrevia.$('wallet-new-name').value = '';
        Evrevia.showWallet();
    },

    changePassword: function () {
        Evrevia.say('');
        Evrevia.afterUnlock = null;
        Evrevia.isChangingPassword = true;
        WalletApplication.walletAuthentication(Evrevia.walletId, true);
    },

    showSeed: function () {
        Evrevia.unlock(function () {
            WalletApplication.showSeed(Evrevia.walletId);
        });
    },

    upgradeWallet: function () {
        Evrevia.unlock(function () {
            WalletApplication.upgradeWallet();
        });
    },

    deleteWallet: function () {
        if (!confirm('Delete this wallet? Only its recovery phrase can bring it back.')) return;
        if (Evrevia.sayResult(Evrevia.json(WalletApplication.deleteWallet(Evrevia.walletId)), 'The wallet is deleted.')) {
            Evrevia.walletId = null;
            Evrevia.showWallets();
        }
    },

    wipeAllData: function () {
        if (!confirm('Delete every wallet and all settings?')) return;
        Evrevia.sayResult(Evrevia.json(WalletApplication.wipeAllData()), 'All data is wiped.');
        Evrevia.walletId = null;
        Evrevia.showWallets();
    },

    /*************************************************************************** accounts */

    showAccount: function (accountId, coinType) {
        if (!Evrevia.account || Evrevia.account.id !== accountId || Evrevia.account.coinType !== coinType) {
            WalletAccount.resetTransactionCursor();
            WalletAccount.resetCursorPosition();
            WalletAccount.resetTransactionStats();
            Evrevia.historyFilter = '';
        }
        var account = Evrevia.json(WalletApplication.getAccount(accountId));
        // subType: null on the account's own coin, as the bridges take it
        Evrevia.account = {id: accountId, coinType: coinType, subType: coinType === account.coinType ? null : coinType};
        Evrevia.$('account-name').textContent = account.name;
        Evrevia.updateAccount(account);
        var favorite = Evrevia.$('account-favorite');
        favorite.hidden = coinType === account.coinType;
        favorite.textContent = WalletAccount.isFavorite(accountId, coinType) ? 'Remove from favourites'
            : 'Add to favourites';
        var schemes = Evrevia.$('receive-scheme');
        schemes.textContent = '';
        var receive = WalletAccount.getReceiveAddress(accountId);
        for (var i = 0; i < account.availableKeySchemes; i++) schemes.add(new Option('Address type ' + (i + 1), i, false,
            WalletAccount.getReceiveAddressForScheme(accountId, i) === receive));
        schemes.hidden = account.availableKeySchemes < 2;
        var flags = Object.assign({}, Evrevia.coinType(coinType), account);
        Evrevia.$('payment-id').hidden = !flags.hasPaymentId;
        document.querySelectorAll('[data-if]').forEach(function (field) {
            field.hidden = !flags[field.getAttribute('data-if')];
        });
        Evrevia.$('sweep').hidden = !account.isSweepSupported;
        Evrevia.$('sweep-status').textContent = '';
        Evrevia.showReceive();
        Evrevia.showSubTypes(account, coinType);
        Evrevia.showHistory();
        Evrevia.show('screen-account');
    },

    // on an account's own screen, its tokens (or properties), each opening its own screen
    showSubTypes: function (account, coinType) {
        var list = Evrevia.$('subtype-list');
        list.textContent = '';
        var subTypes = coinType === account.coinType ? Evrevia.json(WalletAccount.getAvailableSubTypes(account.id)) : [];
        subTypes.forEach(function (subType) {
            Evrevia.item(list, subType.name + ' (' + subType.symbol + ')', [['Open', function () {
                Evrevia.showAccount(account.id, subType.id);
            }, 'open-subtype']]).setAttribute('data-coin-type', subType.id);
        });
        Evrevia.$('account-subtypes').hidden = subTypes.length === 0;
    },

    coinType: function (coinTypeId) {
        return Evrevia.json(WalletApplication.getApplicationCoins()).filter(function (coin) {
            return coin.id === coinTypeId;
        })[0] || {};
    },

    updateAccount: function (account) {
        var coinType = Evrevia.account.coinType;
        var balance = Evrevia.json(WalletApplication.getBalance(account.id, coinType));
        Evrevia.$('account-balance').textContent = balance ? balance.value + ' ' + balance.symbol : '';
        Evrevia.$('account-fiat').textContent = WalletApplication.getFiatBalance(account.id, coinType);
        Evrevia.$('account-status').textContent = account.isLoading ? 'loading…'
            : account.isConnected ? 'connected' : 'not connected';
    },

    // address: the one to show (New Payment ID's integrated address), else the account's receive address
    showReceive: function (address) {
        var id = Evrevia.account.id;
        var scheme = Number(Evrevia.$('receive-scheme').value || 0);
        address = address || Evrevia.json(WalletAccount.getReceiveAddressForScheme(id, scheme));
        if (!address) return;
        var message = Evrevia.$('receive-message').value;
        var uri = message ? WalletAccount.getCoinURIForAddressAndMessage(id, address.address, message)
            : WalletAccount.getCoinURIForAddress(id, address.address);
        Evrevia.$('receive-address').textContent = address.address;
        Evrevia.$('receive-uri').textContent = uri;
        Evrevia.$('receive-qr').src = WalletApplication.getQRCode(uri, 200);
        Evrevia.$('receive-payment-id').hidden = !address.paymentId;
        Evrevia.$('receive-payment-id').querySelector('code').textContent = address.paymentId || '';
        Evrevia.$('account-public-key').textContent = WalletAccount.getPublicKeySerializedWithSchemeIndex(id, scheme);
        Evrevia.$('account-path').textContent = WalletAccount.getDerivationPathWithSchemeIndex(id, scheme);
    },

    newPaymentId: function () {
        Evrevia.showReceive(Evrevia.json(WalletAccount.generateAddressPaymentId(Evrevia.account.id)));
    },

    renameAccount: function () {
        var name = Evrevia.$('account-new-name').value.trim();
        if (!name) return;
        WalletAccount.setDescription(Evrevia.account.id, name);
        Evrevia.$('account-new-name').value = '';
        Evrevia.showAccount(Evrevia.account.id, Evrevia.account.coinType);
    },

    refreshAccount: function () {
        WalletApplication.refreshAccount(Evrevia.account.id);
    },

    resetAccount: function () {
        WalletApplication.resetAccount(Evrevia.account.id);
        Evrevia.showAccount(Evrevia.account.id, Evrevia.account.coinType);
    },

    toggleFavorite: function () {
        var a = Evrevia.account;
        if (WalletAccount.isFavorite(a.id, a.coinType)) WalletAccount.removeFromFavorites(a.id, a.coinType);
        else WalletAccount.addToFavorites(a.id, a.coinType);
        Evrevia.showAccount(a.id, a.coinType);
    },

    removeAccount: function () {
        if (!confirm('Remove this account from the wallet?')) return;
        WalletApplication.deleteCoinAccount(Evrevia.account.id, Evrevia.account.coinType);
        Evrevia.account = null;
        Evrevia.showWallet();
    },

    openExportTool: function () {
        WalletApplication.openExportPrivateKeysTool(Evrevia.account.coinType);
    },

    /*************************************************************************** send */

    value: function (id) {
        return Evrevia.$(id).value.trim();
    },

    // a new transfer from the account on screen, with the form's fields; false where a field is refused
    sendReview: function () {
        AppTransaction.createAppTransactionWithCoinType(Evrevia.account.id, Evrevia.account.subType);
        AppTransaction.setReceiveAddress(Evrevia.value('send-address'));
        if (Evrevia.$('send-empty-wallet').checked) AppTransaction.setEmptyWallet();
        else AppTransaction.setSendValue(Evrevia.value('send-amount'));
        var refused = [['send-message', 'setMessage', 'The message is too long.'],
            ['send-destination-tag', 'setDestinationTag'], ['send-payment-id', 'setPaymentId'],
            ['send-invoice-id', 'setInvoiceId']].filter(function (field) {
            var input = Evrevia.$(field[0]);
            return !input.parentNode.hidden && input.value.trim() && !AppTransaction[field[1]](input.value.trim());
        });
        if (refused.length > 0) {
            Evrevia.fieldError(refused[0][0], refused[0][2] || 'This value is not valid.');
            return;
        }
        if (!Evrevia.$('send-fio-address').parentNode.hidden) {
            if (Evrevia.value('send-fio-address')) AppTransaction.setReceiverFioAddress(Evrevia.value('send-fio-address'));
            if (Evrevia.value('send-fio-memo')) AppTransaction.setFioMemo(Evrevia.value('send-fio-memo'));
        }
        if (!Evrevia.$('send-gas-limit').parentNode.hidden) {
            AppTransaction.setGasLimit(Evrevia.value('send-gas-limit'));
            AppTransaction.setNonce(Evrevia.value('send-nonce'));
            if (Evrevia.value('send-contract-data')) AppTransaction.setContractData(Evrevia.value('send-contract-data'));
        }
        var check = Evrevia.json(AppTransaction.check());
        if (!check.isSuccess) {
            Evrevia.fieldError(/^ERR_ADDRESS/.test(check.errorCode) ? 'send-address' : 'send-amount',
                check.errorMessage);
            return;
        }
        Evrevia.prepare();
    },

    prepare: function () {
        Evrevia.say('Preparing the transaction…');
        AppTransaction.prepareTransaction();
    },

    fieldError: function (fieldId, text) {
        Evrevia.say(text, true);
        document.querySelectorAll('.field-error').forEach(function (field) {
            field.classList.remove('field-error');
        });
        Evrevia.$(fieldId).classList.add('field-error');
    },

    // the prepared transaction gets the fee the form asks for, then the confirmation
    setFee: function () {
        var priority = Evrevia.$('send-fee-priority');
        var tx = Evrevia.json(AppTransaction.getTransaction());
        if (Evrevia.account && Evrevia.value('send-custom-fee')) {
            AppTransaction.setCustomFee(Evrevia.value('send-custom-fee'));
        } else if (Evrevia.account && !priority.parentNode.hidden && priority.value) {
            AppTransaction.updateFee(Number(priority.value));
        } else if (tx.coinTypeFrom.hasDynamicFees && !tx.coinTypeFrom.hasSelectableFees && tx.totalFee
            && !Number(tx.totalFee.value)) {
            // network fees that are not chosen (LTC, ALGO): the request is completed once it has the fee
            AppTransaction.updateFee(1);
        } else {
            Evrevia.showConfirm();
        }
    },

    showConfirm: function () {
        var tx = Evrevia.json(AppTransaction.getTransaction());
        var amount = function (value) {
            return value ? value.value + ' ' + value.symbol : '';
        };
        Evrevia.$('confirm-address').textContent = tx.addressTo || '';
        Evrevia.$('confirm-amount').textContent = amount(tx.sendValue);
        Evrevia.$('confirm-fee').textContent = amount(tx.totalFee);
        Evrevia.$('confirm-total').textContent = amount(tx.totalValue);
        Evrevia.$('confirm-low-fee').hidden = !tx.hasLowFeeWarning;
        Evrevia.confirming = tx;
        Evrevia.say('');
        Evrevia.show('screen-confirm');
    },

    confirmSend: function () {
        Evrevia.say('Sending…');
        // a sweep is signed with the paper wallet's key: it needs no password
        if (Evrevia.confirming.isSweep) AppTransaction.broadcastTransaction(false, false);
        else Evrevia.unlock(function () {
            AppTransaction.broadcastTransaction(Evrevia.dappPending === 'dapp', Evrevia.dappPending === 'services');
        });
    },

    cancelSend: function () {
        Evrevia.say('');
        Evrevia.backFromConfirm();
    },

    backFromConfirm: function () {
        if (Evrevia.account) Evrevia.showAccount(Evrevia.account.id, Evrevia.account.coinType);
        else Evrevia.showWallet();
    },

    sweep: function () {
        Evrevia.$('sweep-status').textContent = '';
        WalletApplication.sweepPaperWallet(Evrevia.account.id, Evrevia.value('sweep-key'), Evrevia.$('sweep-password').value);
    },

    /*************************************************************************** banners */

    showBanner: function () {
        var banner = Evrevia.json(WalletApplication.getRandomBanner('home'));
        Evrevia.banner = banner;
        Evrevia.$('banner').hidden = !banner;
        Evrevia.$('token-sale').hidden = true;
        if (!banner) return;
        Evrevia.$('banner-primary').textContent = banner.primary || '';
        Evrevia.$('banner-secondary').textContent = banner.secondary || '';
        Evrevia.$('banner-buy').hidden = !banner.tokenSale;
    },

    hideBanner: function () {
        WalletApplication.disableBanner(Evrevia.banner.id);
        Evrevia.showBanner();
    },

    showTokenSale: function () {
        var sale = Evrevia.banner.tokenSale;
        Evrevia.$('token-sale-name').textContent = sale.name;
        var accounts = Evrevia.json(WalletApplication.getCoinAccounts()).filter(function (account) {
            return !account.isSubType;
        });
        ['token-sale-from', 'token-sale-to'].forEach(function (id) {
            var select = Evrevia.$(id);
            select.textContent = '';
            accounts.forEach(function (account) {
                select.add(new Option(account.name + ' (' + account.symbol + ')', account.id));
            });
        });
        Evrevia.$('token-sale-to-label').hidden = sale.email;
        Evrevia.$('token-sale-email-label').hidden = !sale.email;
        Evrevia.$('token-sale').hidden = false;
    },

    tokenSaleReview: function () {
        var sale = Evrevia.banner.tokenSale;
        var result = Evrevia.json(WalletApplication.createTokenSaleTransaction(Evrevia.banner.id,
            Evrevia.value('token-sale-from'), sale.email ? null : Evrevia.value('token-sale-to')));
        if (!Evrevia.sayResult(result, '')) return;
        Evrevia.account = null;
        if (sale.email) AppTransaction.setEmail(Evrevia.value('token-sale-email'));
        AppTransaction.setSendValue(Evrevia.value('token-sale-amount'));
        var check = Evrevia.json(AppTransaction.check());
        if (!Evrevia.sayResult(check, '')) return;
        Evrevia.prepare();
    },

    /*************************************************************************** history */

    searchFilter: function (text) {
        var year = /^year:(\d{4})$/.exec(text.trim());
        return year ? 'filter:year:' + year[1] : text.trim();
    },

    filterHistory: function (filter) {
        Evrevia.historyFilter = filter;
        WalletAccount.resetCursorPosition();
        Evrevia.showHistory();
    },

    moreHistory: function () {
        WalletAccount.loadMoreTransactions();
        Evrevia.showHistory();
    },

    showHistory: function () {
        var a = Evrevia.account;
        var transactions;
        if (Evrevia.historyFilter) {
            transactions = Evrevia.json(WalletAccount.getTransactionsFiltered(a.id, a.coinType, Evrevia.historyFilter));
        } else {
            WalletAccount.resetTransactionCursor();
            transactions = Evrevia.json(WalletAccount.getTransactionsRange(a.id, a.subType));
        }
        var count = WalletAccount.getAllTransactionsLength(a.id, a.subType);
        Evrevia.$('history-count').textContent = '(' + count + ')';
        Evrevia.$('history-more').hidden = transactions.length >= count;
        var stats = Evrevia.json(WalletAccount.getTransactionStats());
        Evrevia.$('history-stats').textContent = stats ? 'Received ' + stats.totalReceived + ', sent '
            + stats.totalSend + ', total ' + stats.total : '';
        var body = Evrevia.$('history').querySelector('tbody');
        body.textContent = '';
        transactions.forEach(function (tx) {
            var row = body.insertRow();
            row.setAttribute('data-hash', tx.hash);
            [new Date(tx.timestamp * 1000).toLocaleString(),
                (tx.isSending ? '−' : '+') + tx.value.value.replace(/^-/, '') + ' ' + tx.value.symbol,
                tx.address && tx.address.address ? (tx.address.name || tx.address.address) : '',
                tx.confirmations].forEach(function (text) {
                row.insertCell().textContent = text;
            });
            var explorer = document.createElement('button');
            explorer.textContent = 'Explorer';
            explorer.hidden = !App.hasBlockExplorer(a.coinType);
            explorer.onclick = function () { App.openBlockExplorer(a.coinType, tx.hash); };
            row.insertCell().appendChild(explorer);
        });
    },

    /*************************************************************************** settings */

    showSettings: function () {
        var currencies = Evrevia.json(WalletApplication.getFiatCurrencies());
        var current = WalletApplication.getFiatCurrency();
        if (currencies.indexOf(current) < 0) currencies.unshift(current);
        var select = Evrevia.$('fiat-currency');
        select.textContent = '';
        currencies.forEach(function (code) {
            select.add(new Option(code, code, false, code === current));
        });
        var settings = Evrevia.json(WalletApplication.getSettings());
        Evrevia.$('segwit').checked = settings.segwit;
        Evrevia.$('sort').value = settings.sort;
        var coins = Evrevia.$('node-coin');
        coins.textContent = '';
        Evrevia.json(WalletApplication.getApplicationCoins()).forEach(function (coin) {
            coins.add(new Option(coin.name, coin.id));
        });
        var nodes = Evrevia.$('node-list');
        nodes.textContent = '';
        Object.keys(settings.trustedNodes).forEach(function (coinId) {
            Evrevia.item(nodes, coinId + ': ' + settings.trustedNodes[coinId]);
        });
        Evrevia.show('screen-settings');
    },

    setFiatCurrency: function (code) {
        WalletApplication.setFiatCurrency(code);
    },

    setTrustedNode: function () {
        WalletApplication.setTrustedNode(Evrevia.$('node-coin').value, Evrevia.$('node-host').value.trim(),
            Number(Evrevia.$('node-port').value || 0));
        Evrevia.showSettings();
    },

    /* exchange */

    exchangeId: null,
    exchangeFromSide: true,   // which amount the user typed last
    exchangeCalls: {updateSupportedCoins: [], updateMarketInfo: []},

    // asks the exchange on screen; the bridge answers in order, and only the answer to the last call counts
    exchangeCall: function (method) {
        Evrevia.exchangeCalls[method].push(Evrevia.exchangeId);
        AppExchange[method](Evrevia.exchangeId);
    },

    isExchangeAnswer: function (method) {
        var calls = Evrevia.exchangeCalls[method];
        var id = calls.shift();
        return id === Evrevia.exchangeId && calls.indexOf(id) < 0;
    },

    showExchange: function () {
        var exchanges = Evrevia.json(AppExchange.getExchanges());
        Evrevia.exchanges = exchanges;
        var select = Evrevia.$('exchange-id');
        select.textContent = '';
        Object.keys(exchanges).forEach(function (key) {
            select.add(new Option(exchanges[key].name, key, false, key === Evrevia.exchangeId));
        });
        Evrevia.say('');
        Evrevia.show('screen-exchange');
        Evrevia.selectExchange();
        Evrevia.showExchangeHistory();
    },

    // a new exchange with the exchange chosen: its coins, then its market info
    selectExchange: function () {
        var id = Evrevia.exchangeId = Evrevia.$('exchange-id').value;
        var exchange = Evrevia.exchanges[id];
        var signedIn = !exchange.authRequired || AppExchange.isAuthenticated(id);
        Evrevia.$('exchange-login').hidden = signedIn;
        Evrevia.$('exchange-logout').hidden = !exchange.authRequired || !signedIn;
        Evrevia.$('exchange-amount-to-label').hidden = !exchange.supportsFixedAmount;
        Evrevia.$('exchange-airdrop-coin').textContent = exchange.airdropCoin;
        Evrevia.$('exchange-airdrop-label').hidden = !AppExchange.hasAirdropAccountInWallet(id);
        ['exchange-from', 'exchange-to'].forEach(function (select) { Evrevia.$(select).textContent = ''; });
        ['exchange-amount-from', 'exchange-amount-to'].forEach(function (input) { Evrevia.$(input).value = ''; });
        Evrevia.$('exchange-empty-wallet').checked = false;
        Evrevia.$('exchange-market').textContent = '';
        AppExchange.resetExchange(id);
        if (!signedIn) {
            Evrevia.say('Sign in to ' + exchange.name + ' first.');
            return;
        }
        Evrevia.say('Loading the coins of ' + exchange.name + '…');
        Evrevia.exchangeCall('updateSupportedCoins');
    },

    exchangeLogout: function () {
        AppExchange.removeAccessToken(Evrevia.exchangeId);
        Evrevia.selectExchange();
    },

    showExchangePairs: function () {
        var id = Evrevia.exchangeId;
        [['exchange-from', AppExchange.getAccountsToExchangeFrom(id), AppExchange.getFromIndex(id)],
            ['exchange-to', AppExchange.getAccountsOrCoinTypesToExchangeTo(id), AppExchange.getToIndex(id)]]
            .forEach(function (pairs) {
                var select = Evrevia.$(pairs[0]);
                select.textContent = '';
                Evrevia.json(pairs[1]).forEach(function (pair, index) {
                    // an account (of a token, its symbol) or a coin the wallet has no account of
                    var text = pair.name + ' (' + pair.symbol + ')' + (pair._type === 'CoinType' ? ', no account' : '');
                    select.add(new Option(text, index, false, index === pairs[2]));
                    if (index === pairs[2] && pairs[0] === 'exchange-from') Evrevia.exchangeFromSymbol = pair.symbol;
                });
            });
    },

    exchangePair: function (setter, index) {
        AppExchange[setter](Evrevia.exchangeId, Number(index));
        Evrevia.showExchangePairs();
        Evrevia.$('exchange-market').textContent = '';
        Evrevia.exchangeCall('updateMarketInfo');
    },

    exchangeAmount: function (fromSide) {
        var id = Evrevia.exchangeId;
        Evrevia.exchangeFromSide = fromSide;
        var typed = Evrevia.value(fromSide ? 'exchange-amount-from' : 'exchange-amount-to');
        var other = Evrevia.$(fromSide ? 'exchange-amount-to' : 'exchange-amount-from');
        try {
            if (fromSide) AppExchange.setExchangeValueFrom(id, typed || '0');
            else AppExchange.setExchangeValueTo(id, typed || '0');
            other.value = fromSide ? AppExchange.getExchangeValueTo(id) : AppExchange.getExchangeValueFrom(id);
        } catch (e) {
            other.value = ''; // no market info yet, or no amount
        }
    },

    exchangeReview: function () {
        var id = Evrevia.exchangeId;
        if (!Evrevia.$('exchange-airdrop-label').hidden && Evrevia.$('exchange-airdrop').checked) {
            AppExchange.setAirdropAccount(id);
        }
        AppExchange.updateCoinTypeToAccount(id);
        if (!Evrevia.sayResult(Evrevia.json(AppExchange.check(id)), '')) return;
        AppTransaction.createAppTransactionFromExchanger(id);
        Evrevia.account = null;
        Evrevia.prepare();
    },

    exchangeStatus: {'0': 'waiting for the deposit', '1': 'processing', '2': 'complete', '-1': 'failed',
        '-2': 'unknown'},

    showExchangeHistory: function () {
        var list = Evrevia.$('exchange-history');
        list.textContent = '';
        Evrevia.json(AppExchange.getAllExchangeTransactions()).forEach(function (tx) {
            var symbol = function (coinType) { return coinType ? ' ' + coinType.symbol : ''; };
            var text = tx.exchange + ': ' + tx.depositAmount + symbol(tx.depositCoinType) + ' → '
                + (tx.withdrawAmount || '') + symbol(tx.withdrawCoinType) + ', '
                + (tx.error || Evrevia.exchangeStatus[tx.status]);
            var item = Evrevia.item(list, text, [['Update', function () {
                AppExchange.updateExchangeTransactionStatus(tx.depositCoinType.id, tx.depositAddress, tx.depositTx);
            }, 'exchange-update']]);
            item.setAttribute('data-status', tx.status);
        });
    },

    /* address book */

    showAddressBook: function () {
        var coins = Evrevia.$('book-coin');
        if (!coins.options.length) {
            Evrevia.json(WalletApplication.getApplicationCoins()).forEach(function (coin) {
                coins.add(new Option(coin.name, coin.id));
            });
        }
        var tags = Evrevia.$('book-tags');
        var tag = tags.value;
        tags.textContent = '';
        tags.add(new Option('All tags', ''));
        Evrevia.json(WalletApplication.getAddressBookTags()).forEach(function (name) {
            tags.add(new Option(name, name, false, name === tag));
        });
        Evrevia.showAddresses(Evrevia.json(WalletApplication.getAddressBook(tags.value)));
        Evrevia.show('screen-address-book');
    },

    showAddresses: function (entries) {
        var list = Evrevia.$('book-list');
        list.textContent = '';
        entries.forEach(function (entry) {
            var tags = (entry.tags || []).length ? ' [' + entry.tags.join(', ') + ']' : '';
            var item = Evrevia.item(list, entry.name + ' (' + entry.id + '): ' + entry.address + tags, [
                ['Pay', function () { Evrevia.payAddress(entry); }, 'book-pay'],
                ['Edit', function () { Evrevia.editAddress(entry); }, 'book-edit'],
                ['Remove', function () {
                    WalletApplication.removeAddressName(entry.id, entry.address);
                    Evrevia.showAddressBook();
                }, 'book-remove']]);
            item.setAttribute('data-address', entry.address);
        });
    },

    // add, rename or tag: the entry of the coin and address gets the form's name and tag
    saveAddress: function () {
        if (!Evrevia.value('book-address') || !Evrevia.value('book-name')) {
            Evrevia.say('An entry needs an address and a name.', true);
            return;
        }
        if (!Evrevia.sayResult(Evrevia.json(WalletApplication.setAddressName(Evrevia.value('book-coin'),
            Evrevia.value('book-address'), Evrevia.value('book-name'), Evrevia.value('book-tag'))), '')) return;
        ['book-address', 'book-name', 'book-tag'].forEach(function (id) { Evrevia.$(id).value = ''; });
        Evrevia.showAddressBook();
    },

    editAddress: function (entry) {
        Evrevia.$('book-coin').value = entry.id;
        Evrevia.$('book-address').value = entry.address;
        Evrevia.$('book-name').value = entry.name;
        Evrevia.$('book-tag').value = (entry.tags || [])[0] || '';
    },

    searchAddressBook: function () {
        Evrevia.say('Searching…');
        WalletApplication.searchAddressBook(Evrevia.value('book-coin'), Evrevia.value('book-search'));
    },

    // picking an entry: the send form of an account of its coin, with its address
    payAddress: function (entry) {
        var account = Evrevia.json(WalletApplication.getCoinAccounts()).filter(function (coinAccount) {
            return coinAccount.coinType === entry.id;
        })[0];
        if (!account) {
            Evrevia.say('The wallet has no ' + entry.id + ' account.', true);
            return;
        }
        Evrevia.showAccount(account.id, account.coinType);
        Evrevia.$('send-address').value = entry.address;
    },

    /*************************************************************************** answers */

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
            if (!result.isSuccess) {
                Evrevia.isChangingPassword = false;
            } else if (Evrevia.isChangingPassword) {
                Evrevia.say('Changing the password…');
                WalletApplication.changeWalletPassword(Evrevia.walletId);
            } else {
                Evrevia.say('Creating the wallet…');
                WalletApplication.createWalletFromVault();
            }
        },
        createWalletFromVault: function (result) {
            if (Evrevia.sayResult(result, 'The wallet is ready.')) Evrevia.showWallets();
        },
        // UnlockWalletDialog (and RestoreWalletDialog after "Forgot Password?")
        walletAuthentication: function (result) {
            var then = Evrevia.afterUnlock;
            Evrevia.afterUnlock = null;
            if (!result.isSuccess) {
                Evrevia.isChangingPassword = false;
            } else if (Evrevia.isChangingPassword) {
                WalletApplication.setWalletAuthentication(true);
            } else if (then) {
                then();
            }
        },
        changeWalletPassword: function (result) {
            Evrevia.isChangingPassword = false;
            Evrevia.sayResult(result, 'The password is changed.');
            Evrevia.showWallet();
        },
        upgradeWallet: function (result) {
            Evrevia.sayResult(result, 'The wallet is upgraded.');
            Evrevia.showWallet();
        },
        addCoins: function (result) {
            if (Evrevia.sayResult(result, 'The account is added.')) Evrevia.showWallet();
        },
        setCustomFee: function (result) {
            Evrevia.callbacks.updateFee(result);
        },
        updateFee: function (result) {
            // too much once the fee is added: refused next to the amount, at Review
            if (result.errorCode === 'ERR_FEE_INSUFFICIENT_BALANCE') {
                Evrevia.fieldError('send-amount', result.errorMessage);
            } else if (Evrevia.sayResult(result, '')) {
                Evrevia.showConfirm();
            }
        },
        prepareTransaction: function (result) {
            if (Evrevia.sayResult(result, '')) Evrevia.setFee();
        },
        hasLowFeeWarning: function (result) {
            Evrevia.$('confirm-low-fee').hidden = !result.isSuccess;
        },
        broadcastTransaction: function (result) {
            Evrevia.dappBroadcastDone(result);
            if (Evrevia.sayResult(result, 'The transaction is sent.')) {
                ['send-address', 'send-amount', 'send-custom-fee', 'sweep-key', 'sweep-password'].forEach(function (id) {
                    Evrevia.$(id).value = '';
                });
            }
            Evrevia.backFromConfirm();
        },
        sweepStatus: function (data) {
            Evrevia.$('sweep-status').textContent = data.result.toLowerCase() + '…';
        },
        sweepPaperWallet: function (result) {
            Evrevia.$('sweep-status').textContent = '';
            if (Evrevia.sayResult(result, '')) Evrevia.showConfirm();
        },
        bannersUpdate: function () {
            if (!Evrevia.$('screen-wallet').hidden) Evrevia.showBanner();
        },
        walletUpdate: function () {
            if (!Evrevia.$('screen-wallet').hidden) Evrevia.showAccounts();
        },
        accountUpdate: function (data) {
            if (!Evrevia.$('screen-wallet').hidden) Evrevia.showAccounts();
            if (!Evrevia.$('screen-account').hidden && Evrevia.account && data.result.id === Evrevia.account.id) {
                Evrevia.updateAccount(Evrevia.json(WalletApplication.getAccount(Evrevia.account.id)));
                Evrevia.showHistory();
            }
        },
        /* exchange */
        updateSupportedCoins: function (result) {
            if (!Evrevia.isExchangeAnswer('updateSupportedCoins') || !Evrevia.sayResult(result, '')) return;
            Evrevia.showExchangePairs();
            Evrevia.exchangeCall('updateMarketInfo');
        },
        updateMarketInfo: function (result) {
            if (!Evrevia.isExchangeAnswer('updateMarketInfo') || !Evrevia.sayResult(result, '')) return;
            var info = result.result;
            Evrevia.$('exchange-market').textContent = '1 ' + Evrevia.exchangeFromSymbol + ' = ' + info.rate + ', at least ' + info.minimumAmount
                + ', at most ' + info.maximumAmount;
            if (Evrevia.value(Evrevia.exchangeFromSide ? 'exchange-amount-from' : 'exchange-amount-to')) {
                Evrevia.exchangeAmount(Evrevia.exchangeFromSide);
            }
        },
        updateExchangeTransactionStatus: function (result) {
            Evrevia.sayResult(result, '');
            if (!Evrevia.$('screen-exchange').hidden) Evrevia.showExchangeHistory();
        },
        ExchangeOAuthResponse: function (result) {
            if (Evrevia.sayResult(result, 'Signed in.')) Evrevia.selectExchange();
        },
        updateAccessTokenFromCode: function (result) {
            Evrevia.callbacks.ExchangeOAuthResponse(result);
        },
        /* address book */
        searchAddressBook: function (result) {
            if (Evrevia.sayResult(result, '')) Evrevia.showAddresses(result.result);
        },
        exportAddressBook: function (result) {
            Evrevia.sayResult(result, 'The address book is exported.');
        },
        importAddressBook: function (result) {
            if (Evrevia.sayResult(result, 'The address book is imported.')) Evrevia.showAddressBook();
        },
        addressBookUpdate: function () {
            if (!Evrevia.$('screen-address-book').hidden && !Evrevia.value('book-search')) Evrevia.showAddressBook();
        },
        /* Bidali */
        goToBidaliScreen: function () {
            Evrevia.account = null;
            Evrevia.$('bidali-product').textContent = '';
            Evrevia.$('bidali-accounts').textContent = '';
            Evrevia.say('');
            Evrevia.show('screen-bidali');
        },
        bidaliProduct: function (result) {
            Evrevia.$('bidali-product').textContent = result.result;
        },
        // more than one account of the request's coin: the user picks the one that pays
        bidaliSelectAccounts: function (result) {
            var list = Evrevia.$('bidali-accounts');
            list.textContent = '';
            result.result.forEach(function (account) {
                Evrevia.item(list, account.name + ': ' + account.balance.value + ' ' + account.symbol, [['Pay', function () {
                    Bidali.onSelectAccount(account.id, account.coinType);
                }, 'bidali-account']]);
            });
        },
        exchangeRateUpdate: function () {
            if (!Evrevia.$('screen-wallet').hidden) Evrevia.showAccounts();
            if (!Evrevia.$('screen-account').hidden && Evrevia.account) {
                Evrevia.updateAccount(Evrevia.json(WalletApplication.getAccount(Evrevia.account.id)));
            }
        }
    }
};

/* DApp and services browser */
// Their transactions are confirmed on the confirmation screen: Send broadcasts with the flag of the browser whose
// transaction it is (which then hears the hash), Cancel makes that browser reject the request.
Object.assign(Evrevia, {
    dappPending: null, // 'dapp' or 'services' while a transaction of that browser is on the confirmation screen

    // the wallet's Ethereum accounts, one of which DApps see (its first unless another is chosen)
    dappAccounts: function () {
        var select = Evrevia.$('dapp-account'), chosen = select.value;
        select.textContent = '';
        Evrevia.json(WalletApplication.getCoinAccounts()).forEach(function (account) {
            if (account.coinType === 'ethereum.main' && !account.isSubType) {
                select.add(new Option(account.name, account.id));
            }
        });
        if (chosen) select.value = chosen;
    },

    openDApp: function () {
        if (Evrevia.value('dapp-url')) WalletApplication.openDAppBrowser(Evrevia.value('dapp-url'));
    },

    dappConfirm: function (browser) {
        Evrevia.dappCancel();
        Evrevia.dappPending = browser;
        Evrevia.showConfirm();
    },

    dappCancel: function () {
        if (Evrevia.dappPending === 'dapp') AppTransaction.cancelDAppTransaction();
        if (Evrevia.dappPending === 'services') AppTransaction.cancelServiceTransaction();
        Evrevia.dappPending = null;
    },

    // a DApp hears only of a sent transaction: one that failed is rejected (the services browser hears of both)
    dappBroadcastDone: function (result) {
        if (!result.isSuccess && Evrevia.dappPending === 'dapp') AppTransaction.cancelDAppTransaction();
        Evrevia.dappPending = null;
    }
});

Object.assign(Evrevia.callbacks, {
    confirmDAppTransaction: function () {
        Evrevia.dappConfirm('dapp');
    },
    confirmServiceTransaction: function () {
        Evrevia.dappConfirm('services');
    }
});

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
