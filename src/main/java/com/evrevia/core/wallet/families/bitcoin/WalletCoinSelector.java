package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.coins.Value;
import com.google.common.annotations.VisibleForTesting;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/*
 * Greedy selection: walks the outputs (sorted by value * appearance height, unless the whole
 * balance is requested) and adds them until the requested value is reached.
 */
public class WalletCoinSelector implements CoinSelector {

    @Override
    public CoinSelection select(Value biTarget, List<UnspentOutput> candidates) {
        BigInteger target = biTarget.getBigInt();

        HashSet<UnspentOutput> selected = new HashSet<>();
        ArrayList<UnspentOutput> sortedOutputs = new ArrayList<>(candidates);

        // A target equal to the type's maxCoin skips sorting, so the outputs are walked in the
        // caller's order.
        if (!biTarget.equals(biTarget.type.maxCoin())) {
            sortOutputs(sortedOutputs);
        }
        BigInteger total = BigInteger.ZERO;
        for (UnspentOutput output : sortedOutputs) {
            // The check runs before each add, so selection stops at the first output that reaches
            // the target. The total can therefore exceed the target, and a target of zero or less
            // selects nothing.
            if (total.compareTo(target) >= 0) break;
            if (!shouldSelect(output))
                continue;
            selected.add(output);
            total = total.add(BigInteger.valueOf(output.getValueLong()));
        }

        // If the candidates never reach the target, the returned value is below it, so callers
        // must compare it with the target themselves.
        return new CoinSelection(biTarget.type.value(total), selected);
    }

    @VisibleForTesting
    protected static void sortOutputs(ArrayList<UnspentOutput> output) {
        Collections.sort(output, OUT_POINT_OUTPUT_COMPARATOR);
    }

    static class OutPointOutputComparator implements Comparator<UnspentOutput> {
        @Override
        public int compare(UnspentOutput a, UnspentOutput b) {
            long depth1 = a.getAppearedAtChainHeight();
            long depth2 = b.getAppearedAtChainHeight();
            long aValue = a.getValueLong();
            long bValue = b.getValueLong();
            BigInteger aCoinDepth = BigInteger.valueOf(aValue).multiply(BigInteger.valueOf(depth1));
            BigInteger bCoinDepth = BigInteger.valueOf(bValue).multiply(BigInteger.valueOf(depth2));
            // Sorts by value times appearance height, largest first, using BigInteger so the
            // product cannot overflow a long. For example, value 5 at height 100 (500) sorts
            // before value 10 at height 40 (400).
            int c1 = bCoinDepth.compareTo(aCoinDepth);
            if (c1 != 0) return c1;

            // Equal value * height, sort by value alone.
            if (aValue != bValue) {
                // On equal products, the larger value comes first.
                return aValue > bValue ? -1 : 1;
            }

            // Otherwise fall back to the transaction hash.
            BigInteger aHash = a.getTxHash().toBigInteger();
            BigInteger bHash = b.getTxHash().toBigInteger();
            // The final tie-break is the ascending transaction hash. Outputs of one transaction
            // with equal value and height compare as 0.
            return aHash.compareTo(bHash);
        }
    }

    public static final OutPointOutputComparator OUT_POINT_OUTPUT_COMPARATOR = new OutPointOutputComparator();

    /**
     * Sub-classes can override this to just customize whether outputs are usable, but keep the sorting.
     */
    protected boolean shouldSelect(UnspentOutput utxo) {
        return true;
    }
}
