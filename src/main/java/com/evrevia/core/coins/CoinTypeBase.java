package com.evrevia.core.coins;

import com.evrevia.core.coins.families.Families;
import com.evrevia.core.crypto.Curve;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.messages.MessageFactory;
import com.evrevia.core.specs.ServiceSpec;
import com.evrevia.core.util.MonetaryFormat;
import com.evrevia.core.util.TypeUtils;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.CoinEntity;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.params.AbstractBitcoinNetParams;
import org.json.JSONObject;

/**
 * Every member of {@link CoinType} that does not depend on its type parameters: callers hold a
 * raw CoinType, which would erase generic members declared there. Coins, families and tokens
 * describe themselves by assigning the protected fields in their constructors (the id and the
 * address headers are NetworkParameters' own fields).
 */
public abstract class CoinTypeBase extends AbstractBitcoinNetParams implements ValueType, CoinEntity {
    public enum MESSAGE_TYPE { MEMO }

    /**
     * isTestnet tests the root coin's id for this suffix.
     */
    private static final String MAIN_NET_ID_SUFFIX = ".main";
    /**
     * One formatter shared by all coins; getMoneyFormat returns this same instance for every type.
     */
    private static final MonetaryFormat MONEY_FORMAT = new MonetaryFormat();

    protected String name;
    /** The first one is the coin's symbol; the others are accepted in look-ups. */
    protected String[] symbols;
    protected String[] uriSchemes;
    protected int bip44Index;
    protected int unitExponent;
    protected Value minNonDust;
    protected String icon;
    @Nullable protected CoinType parentType;
    protected String addressPrefix;
    protected Families family;
    /**
     * Public, and secp256k1 unless a coin assigns another curve, as the ed25519 coins do.
     */
    public Curve curve = Curve.SECP256K1;
    /**
     * Only the default scheme unless a coin replaces the list. The segwit coins list three
     * schemes.
     */
    protected List<KeyScheme> keySchemes = ImmutableList.of(KeyScheme.DEFAULT);
    protected EnumSet<ServiceSpec.ServiceType> services = EnumSet.noneOf(ServiceSpec.ServiceType.class);
    protected boolean isAccountBased;
    protected boolean hasDynamicFees;
    protected boolean hasSelectableFees;
    protected boolean hasSubTypes;
    protected boolean isSegWit;
    protected boolean hasReservedBalance;
    protected boolean hasPaymentId;
    protected boolean hasDestinationTag;
    protected boolean hasLockedBalance;
    protected boolean hasLockedTransactions;
    protected boolean canSignVerifyMessages;
    /** Units of the coin per unit the UI shows fees in (e.g. 10^9 wei per gwei). */
    protected long feeMultiplier = 1;
    protected String feeUnitAbbreviation;
    protected Value feeValue;
    protected Value minFeeValue;
    protected Value reserveValue;
    protected FeePolicy feePolicy = FeePolicy.FLAT_FEE;
    protected int addressVersionLength = 1;
    protected int dumpedPrivKeyVersionLength = 1;
    /** Header of signed messages (BIP137 style); coins other than Bitcoin name themselves. */
    protected String signedMessageHeader = "Bitcoin Signed Message:\n";

    protected CoinTypeBase() {
        super();
    }

    // identity

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSymbol() {
        // symbols must be set and non-empty, or this throws.
        return symbols[0];
    }

    @Override
    public String getUriScheme() {
        // uriSchemes must be set and non-empty, or this throws.
        return uriSchemes[0];
    }

    public int getBip44Index() {
        return bip44Index;
    }

    @Override
    public int getUnitExponent() {
        return unitExponent;
    }

    @Nullable
    public String getIcon() {
        return icon;
    }

    /** Test networks are the coins (and their tokens) whose id does not end in ".main". */
    public boolean isTestnet() {
        // Uses the root coin's id, so a token follows its parent. For example, "bitcoin.main" ends
        // in ".main" and is a main net.
        return !getRootType().getId().endsWith(MAIN_NET_ID_SUFFIX);
    }

    public Families getFamily() {
        return family;
    }

    public JSONObject toJSON() {
        // org.json drops a key whose value is put as null, so "parent" is absent for coins that
        // are not sub-types.
        return new JSONObject()
                .put("id", getId())
                .put("name", getName())
                .put("symbol", getSymbol())
                .put("bip44Index", getBip44Index())
                .put("decimals", getUnitExponent())
                .put("isSubType", isSubType())
                .put("parent", isSubType() ? getParentType().getId() : null);
    }

    public String getAddressPrefix() {
        return addressPrefix;
    }

    @Override
    public CoinType getCoinType() {
        // Every concrete subclass must extend CoinType, or this cast throws ClassCastException.
        return (CoinType) this;
    }

    @Override
    public Optional<WalletAccount> getWalletAccount() {
        return Optional.absent();
    }

    @Override
    public String getPaymentProtocolId() {
        return getId();
    }

    public abstract AbstractAddress newAddress(String addressStr) throws AddressMalformedException;

    public boolean hasService(ServiceSpec.ServiceType serviceType) {
        return services.contains(serviceType);
    }

    // derivation

    public List<KeyScheme> getKeySchemes() {
        return keySchemes;
    }

    /** m / purpose' / coin' / account', the purpose being the scheme's BIP43 index. */
    public List<ChildNumber> getDerivationPath(KeyScheme scheme, int account) {
        // All three levels are hardened. bitcoinj's ChildNumber rejects an index with the hardened
        // bit already set, so account must be from 0 to 2^31-1. For example, Bitcoin Cash account
        // 2 gives m / purpose' / 145' / 2'.
        return ImmutableList.of(
                new ChildNumber(scheme.bip43Index, true),
                new ChildNumber(bip44Index, true),
                new ChildNumber(account, true));
    }

    public List<ChildNumber> getBip44Path(int account) {
        return getDerivationPath(KeyScheme.DEFAULT, account);
    }

    public boolean isSegWit() {
        return isSegWit;
    }

    // values

    public Value zeroCoin() {
        return value(BigInteger.ZERO);
    }

    @Override
    public Value oneCoin() {
        // 10^unitExponent units; for 8 decimals that is 100,000,000.
        return value(BigInteger.TEN.pow(unitExponent));
    }

    /** The largest amount of units a long holds. */
    @Override
    public Value maxCoin() {
        // The same unit count for every coin, so the amount in coins depends on decimals. At 18
        // decimals it is about 9.22 coins; at 8 decimals it is about 92 billion.
        return value(Long.MAX_VALUE);
    }

    @Override
    public Value getMinNonDust() {
        // A coin that sets no dust limit treats 1 unit as the smallest non-dust amount.
        return minNonDust != null ? minNonDust : value(1L);
    }

    public Value value(long units) {
        return value(BigInteger.valueOf(units));
    }

    @Override
    public Value value(BigInteger units) {
        return Value.valueOf(this, units);
    }

    /** A decimal amount of coins, e.g. "1.5". */
    public Value value(String decimal) {
        return Value.parse(this, decimal);
    }

    /** Units stored with {@code getBigInt().toByteArray()}. */
    public Value value(byte[] units) {
        // The bytes are big-endian two's complement, so a first byte of 0x80 or above reads as
        // negative. toByteArray adds the sign byte that keeps the round trip exact.
        return value(new BigInteger(units));
    }

    /** A fee in the unit the UI shows ({@link #getFeeUnitAbbreviation()}). */
    public Value feeValue(long uiUnits) {
        // Multiplied as BigInteger, so the result cannot overflow a long. With 10^9 wei per gwei,
        // 10 gives 10,000,000,000 units.
        return value(BigInteger.valueOf(uiUnits).multiply(BigInteger.valueOf(feeMultiplier)));
    }

    /** Units as stored by {@link Value#toUnitsString()} (or hexadecimal with 0x). */
    public Value valueFromUnit(String units) {
        return Value.valueOf(this, units);
    }

    public MonetaryFormat getMoneyFormat() {
        return MONEY_FORMAT;
    }

    // fees

    public FeePolicy getFeePolicy() {
        return feePolicy;
    }

    /** The fee to use when none was estimated or chosen. */
    public Value getFeeValue() {
        // Here this equals the default. A subclass that overrides it still leaves
        // getDefaultFeeValue as the configured value.
        return getDefaultFeeValue();
    }

    public Value getDefaultFeeValue() {
        // A coin that sets no fee gets a zero fee, not null.
        return feeValue != null ? feeValue : zeroCoin();
    }

    public Value getMinFeeValue() {
        return minFeeValue != null ? minFeeValue : zeroCoin();
    }

    public long getFeeMultiplier() {
        return feeMultiplier;
    }

    public String getFeeUnitAbbreviation() {
        return feeUnitAbbreviation;
    }

    public boolean hasDynamicFees() {
        return hasDynamicFees;
    }

    public boolean hasSelectableFees() {
        return hasSelectableFees;
    }

    public boolean hasReservedBalance() {
        return hasReservedBalance;
    }

    /** The part of the balance that must stay in the account. */
    public Value getReserveValue() {
        // A coin that sets no reserve keeps nothing back.
        return reserveValue != null ? reserveValue : zeroCoin();
    }

    // capabilities

    public boolean isAccountBased() {
        return isAccountBased;
    }

    public boolean hasPaymentId() {
        return hasPaymentId;
    }

    public boolean hasDestinationTag() {
        return hasDestinationTag;
    }

    public boolean hasLockedBalance() {
        return hasLockedBalance;
    }

    public boolean hasLockedTransactions() {
        return hasLockedTransactions;
    }

    public boolean canSignVerifyMessages() {
        return canSignVerifyMessages;
    }

    public boolean canHandleMessages() {
        return false;
    }

    @Nullable
    public MessageFactory getMessagesFactory() {
        return null;
    }

    @Nullable
    public MESSAGE_TYPE getMessageType() {
        return null;
    }

    // sub-types

    public boolean hasSubTypes() {
        return hasSubTypes;
    }

    public boolean isSubType() {
        // Being a sub-type depends only on parentType. hasSubTypes is a separate flag for coins
        // that have tokens.
        return parentType != null;
    }

    @Nullable
    public CoinType getParentType() {
        return parentType;
    }

    /** The main coin above this token (this coin itself if it is no token). */
    public CoinType getRootType() {
        CoinType type = getCoinType();
        // Follows parents up to the top. A cycle among parent types would loop forever.
        while (type.getParentType() != null) {
            type = type.getParentType();
        }
        return type;
    }

    /** The type this one stands for, e.g. a token's parent; null if none. */
    @Override
    @Nullable
    public CoinType aliasOf() {
        return null;
    }

    public boolean isAliasOf(ValueType other) {
        return TypeUtils.isAliasOf(this, other);
    }

    public static String generateSubTypeId(String assetId, CoinType parentType) {
        // Only the asset id is lower-cased. For example, asset "USDT" under "ethereum.main" gives
        // "usdt.ethereum.main", so lookups in any case find the same id.
        return assetId.toLowerCase() + "." + parentType.getId();
    }

    /** The sub-types (tokens) this coin offers; a new list the caller may sort. */
    public List<CoinType> availableSubTypes() {
        // The base type offers none. A new list is returned so callers may sort it.
        return new ArrayList<>();
    }

    /** A registered sub-type of this coin by its asset id, or null. */
    @Nullable
    public CoinType getSubType(String assetId) {
        String id = generateSubTypeId(assetId, getCoinType());
        return CoinID.hasCoinType(id) ? CoinID.typeFromId(id) : null;
    }

    @Nullable
    public String getSubTypeAssetId() {
        return null;
    }

    public boolean isVerified() {
        return false;
    }

    // hash algorithms (Bitcoin's; Decred overrides them)

    public String getBaseHashAlgorithm() {
        return "SHA256";
    }

    public String getTransactionHashAlgorithm() {
        return "SHA256D";
    }

    public String getBase58CheckHashAlgorithm() {
        return "SHA256D";
    }

    public String getPrivKeyBase58CheckHashAlgorithm() {
        return "SHA256D";
    }

    public String getSignedMessageAlgorithm() {
        return "SHA256D";
    }

    public String getSignedMessageHeader() {
        return signedMessageHeader;
    }

    /** Bytes of the version prefix of base58 addresses (1, or 2-3 for Decred, Horizen, Crown). */
    public int getAddressVersionLength() {
        return addressVersionLength;
    }

    /** Bytes of the version prefix of WIF private keys. */
    public int getDumpedPrivKeyVersionLength() {
        return dumpedPrivKeyVersionLength;
    }

    public String getPubKeyHashAlgorithm() {
        return "SHA256RIPEMD160";
    }

    @Override
    public String toString() {
        // The id, so logs and string keys show "bitcoin.main" and similar.
        return getId();
    }
}
