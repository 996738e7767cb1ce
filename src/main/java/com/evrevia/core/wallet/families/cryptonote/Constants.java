/*
 * Holds fixed byte lengths, protocol limits, hard-fork version thresholds and fee-priority
 * multipliers for the cryptonote code, together with a lookup from an RCT type number to the name
 * of its matching constant.
 */
package com.evrevia.core.wallet.families.cryptonote;

public class Constants {
    /**
     * Every key, point, key image, hash and byte-array length here is 32 bytes.
     */
    public static final int SECRET_KEY_LEN = 32;
    public static final int PUBLIC_KEY_LEN = 32;
    public static final int KEY_LEN = 32;
    public static final int EC_POINT_LEN = 32;
    public static final int KEYIMAGE_LEN = 32;
    public static final int BORROMEAN_KEY_LEN = 32;
    public static final int HASH_LEN = 32;
    public static final int BYTES32_LEN = 32;
    /**
     * Values 0 through 5 map back to these constant names in getRCTTypeName.
     */
    public static final int RCTTypeNull = 0;
    public static final int RCTTypeFull = 1;
    public static final int RCTTypeSimple = 2;
    public static final int RCTTypeBulletproof = 3;
    public static final int RCTTypeBulletproof2 = 4;
    public static final int RCTTypeCLSAG = 5;

    public static final int CURRENT_TRANSACTION_VERSION = 2;
    public static final int DEFAULT_RING_SIZE = 11;
    public static final int FIXED_RING_SIZE = 11;
    public static final int DEFAULT_OUTPUTS_EMPTY_WALLET = 1;
    public static final int CRYPTONOTE_MAX_BLOCK_NUMBER = 500000000;
    public static final int CRYPTONOTE_LOCKED_TX_ALLOWED_DELTA_BLOCKS = 1;
    public static final int DIFFICULTY_TARGET_V1 = 60;
    public static final int DIFFICULTY_TARGET_V2 = 120;
    public static final int CRYPTONOTE_DEFAULT_TX_SPENDABLE_AGE = 10;
    /**
     * Derived as target seconds times allowed blocks: 60 × 1 = 60 seconds here, and 120 × 1 = 120
     * for V2.
     */
    public static final long CRYPTONOTE_LOCKED_TX_ALLOWED_DELTA_SECONDS_V1 = DIFFICULTY_TARGET_V1 * CRYPTONOTE_LOCKED_TX_ALLOWED_DELTA_BLOCKS;
    public static final long CRYPTONOTE_LOCKED_TX_ALLOWED_DELTA_SECONDS_V2 = DIFFICULTY_TARGET_V2 * CRYPTONOTE_LOCKED_TX_ALLOWED_DELTA_BLOCKS;
    public static final byte[] NULL_HASH = new byte[32];
    public static final int BULLETPROOF_MAX_OUTPUTS = 16;


    public static final int HF_VERSION_2 = 2;
    public static final int HF_VERSION_DYNAMIC_FEE = 4;
    public static final int HF_VERSION_MIN_MIXIN_4 = 6;
    public static final int HF_VERSION_MIN_MIXIN_6 = 7;
    public static final int HF_VERSION_MIN_MIXIN_10 = 8;
    public static final int HF_VERSION_ENFORCE_RCT = 6;
    public static final int HF_VERSION_PER_BYTE_FEE = 8;
    public static final int HF_VERSION_LONG_TERM_BLOCK_WEIGHT = 10;
    public static final int HF_VERSION_SMALLER_BP = 10;
    public static final int IGNORE_LONG_PAYMENT_ID_FROM_BLOCK_VERSION = 12;
    public static final int HF_VERSION_CLSAG = 13;

    public enum RangeProofType {
        RangeProofBorromean,
        RangeProofBulletproof,
        RangeProofMultiOutputBulletproof,
        RangeProofPaddedBulletproof
    };

    /**
     * Each constant's value is its column index into multipliers, from 0 for DEFAULT to 4 for
     * PRIORITY.
     */
    public enum Priority {
        DEFAULT("default", 0),
        UNIMPORTANT("unimportant", 1),
        NORMAL("normal", 2),
        ELEVATED("elevated", 3),
        PRIORITY("priority", 4);

        /**
         * Rows are chosen by fee algorithm 0 to 3 and columns by priority value 0 to 4; every enum
         * constant carries its own copy of this table.
         */
        int[][] multipliers = {{1, 1, 2, 3, 3}, {1, 1, 20, 166, 166}, {4, 1, 4, 20, 166}, {5, 1, 5, 25, 1000}};

        String name;
        int value;
        Priority(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        /**
         * Example: NORMAL (value 2) with fee_algo 1 gives 20. A fee_algo outside 0 to 3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public int getMultiplier(int fee_algo) {
            return multipliers[fee_algo][value];
        }

        /**
         * Reads the last row, so PRIORITY gives 1000 and DEFAULT gives 5.
         */
        public int getLatestMultiplier() {
            return multipliers[multipliers.length - 1][value];
        }
    };
    public static final Priority DEFAULT_PRIORITY = Priority.DEFAULT;
    /**
     * Matches the value of PRIORITY, the highest column index in multipliers.
     */
    public static final int MAX_PRIORITY = 4;

    /**
     * Returns null for any type outside 0 to 5.
     */
    public static String getRCTTypeName(int type) {
        if (type == 0)
            return "RCTTypeNull";
        else if (type == 1)
            return "RCTTypeFull";
        else if (type == 2)
            return "RCTTypeSimple";
        else if (type == 3)
            return "RCTTypeBulletproof";
        else if (type == 4)
            return "RCTTypeBulletproof2";
        else if (type == 5)
            return "RCTTypeCLSAG";
        else
            return null;
    }
}
