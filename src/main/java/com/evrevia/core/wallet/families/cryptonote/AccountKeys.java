/*
 * Groups an account's address with its spend and view secret keys.
 */
package com.evrevia.core.wallet.families.cryptonote;

public class AccountKeys {
    CnAddress address;
    SecretKey spendSecretKey;
    SecretKey viewSecretKey;
}
