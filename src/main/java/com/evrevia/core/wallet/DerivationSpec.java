/*
 * Describes, for one coin type, which key schemes an account uses and the derivation path for
 * each, with an empty list marking a path not yet chosen. The of() factories build an immutable
 * map from scheme to path. complete() fills each unset path with the coin type's standard path for
 * a given account index, and isComplete, isStandard and getAccountIndex inspect the result.
 * getMissingSpec recovers the account index and builds a completed spec for the supported schemes
 * this one lacks, which is what canBeUpgraded looks for. Instances never change and are compared
 * by coin type and map.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.ChildNumber;

public class DerivationSpec {
    /**
     * Shared empty list used to mark a scheme whose path is unset; every check tests isEmpty, so
     * any empty list counts as unset.
     */
    private static List<ChildNumber> UNSET_PATH = ImmutableList.<ChildNumber>of();

    private final CoinType type;
    /**
     * ImmutableMap keeps the iteration order of its source or builder, and getAccountIndex() reads
     * whichever path comes first in that order.
     */
    private final ImmutableMap<KeyScheme, List<ChildNumber>> derivation;

    private DerivationSpec(CoinType type, Map<KeyScheme, List<ChildNumber>> derivation) {
        this.type = Preconditions.checkNotNull(type);
        // ImmutableMap.copyOf throws on a null key or value, so an unset scheme must map to an
        // empty list, never to null.
        this.derivation = ImmutableMap.copyOf(derivation);
    }

    /**
     * Builds a new spec in which each empty path becomes the coin type's path for that scheme at
     * accountIndex; paths that are already set are kept even if they name another account.
     */
    public DerivationSpec complete(int accountIndex) {
        if (isComplete()) {
            return this;
        }
        ImmutableMap.Builder<KeyScheme, List<ChildNumber>> builder = ImmutableMap.builder();
        for (KeyScheme scheme : derivation.keySet()) {
            List<ChildNumber> path = derivation.get(scheme);
            if (path.isEmpty()) {
                path = type.getDerivationPath(scheme, accountIndex);
            }
            builder.put(scheme, path);
        }
        return new DerivationSpec(type, builder.build());
    }

    /**
     * Have all the schemes all defined derivation paths.
     */
    public boolean isComplete() {
        // A spec with no schemes at all counts as complete, since the loop never runs.
        for (List<ChildNumber> path : derivation.values()) {
            if (path.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Are all defined paths the standard paths of their scheme for their account index?
     */
    public boolean isStandard() {
        // Each set path is compared with the standard path rebuilt from its own last element, so
        // schemes set to different account indexes can still all pass.
        for (Map.Entry<KeyScheme, List<ChildNumber>> entry : derivation.entrySet()) {
            List<ChildNumber> path = entry.getValue();
            if (path.isEmpty()) {
                continue; // This is okay
            }
            // The last child is taken as the account index, e.g. a path ending in 3' gives 3,
            // because num() drops the hardened bit.
            int index = getAccountIndex(path);
            List<ChildNumber> stdPath = type.getDerivationPath(entry.getKey(), index);
            if (!path.equals(stdPath)) {
                return false;
            }
        }
        return true;
    }

    public boolean isMissingKeys() {
        // Schemes with unset paths still count as present; only schemes absent from the map make
        // this true.
        return !derivation.keySet().containsAll(type.getKeySchemes());
    }

    List<KeyScheme> getMissingSchemes() {
        ImmutableSet<KeyScheme> availableSchemes = derivation.keySet();
        ImmutableList.Builder<KeyScheme> builder = ImmutableList.builder();
        // The result follows the order of type.getKeySchemes().
        for (KeyScheme scheme : type.getKeySchemes()) {
            if (!availableSchemes.contains(scheme)) {
                builder.add(scheme);
            }
        }
        return builder.build();
    }

    public Optional<DerivationSpec> getMissingSpec() {
        Optional<Integer> index = getAccountIndex();
        // An index exists only for a standard, complete spec; the missing schemes are then
        // completed at that index, e.g. a spec holding only DEFAULT at account 2 yields the other
        // supported schemes at account 2.
        return index.isPresent() ?
                Optional.of(DerivationSpec.of(type, getMissingSchemes()).complete(index.get())) :
                Optional.<DerivationSpec>absent();
    }

    public Optional<Integer> getAccountIndex() {
        if (isStandard() && isComplete()) {
            // Only the first path is read; isStandard has already matched each path to the
            // standard path for its own index.
            List<ChildNumber> aPath = derivation.values().asList().get(0);
            return Optional.of(getAccountIndex(aPath));
        } else {
            return Optional.absent();
        }
    }

    private static int getAccountIndex(List<ChildNumber> path) {
        return path.get(path.size()-1).num();
    }

    private static Map<KeyScheme, List<ChildNumber>> unset(KeyScheme scheme) {
        return ImmutableMap.of(scheme, UNSET_PATH);
    }

    private static Map<KeyScheme, List<ChildNumber>> unset(CoinType type) {
        ImmutableMap.Builder<KeyScheme, List<ChildNumber>> builder = ImmutableMap.builder();
        for (KeyScheme scheme : type.getKeySchemes()) {
            builder.put(scheme, UNSET_PATH);
        }
        return builder.build();
    }

    private static Map<KeyScheme, List<ChildNumber>> unset(List<KeyScheme> schemes) {
        ImmutableMap.Builder<KeyScheme, List<ChildNumber>> builder = ImmutableMap.builder();
        for (KeyScheme scheme : schemes) {
            builder.put(scheme, UNSET_PATH);
        }
        return builder.build();
    }

    private static List<ChildNumber> pathOrUnset(@Nullable List<ChildNumber> path) {
        // Null means unset; a given path is copied into an immutable list, so later changes to the
        // caller's list do not reach the spec.
        return path == null ? UNSET_PATH : ImmutableList.copyOf(path);
    }

    public CoinType getType() {
        return type;
    }

    public Map<KeyScheme, List<ChildNumber>> getDerivation() {
        // Callers must complete() first, because the state check rejects any spec that still has
        // an unset path.
        Preconditions.checkState(isComplete(), "Spec is not complete");
        return derivation;
    }

    public static DerivationSpec of(CoinType type) {
        return new DerivationSpec(type, unset(type));
    }

    public static DerivationSpec of(CoinType type, KeyScheme scheme) {
        return new DerivationSpec(type, unset(scheme));
    }

    public static DerivationSpec of(CoinType type, KeyScheme scheme,
                                    @Nullable List<ChildNumber> path) {
        return new DerivationSpec(type, ImmutableMap.of(scheme, pathOrUnset(path)));
    }

    public static DerivationSpec of(CoinType type,
                                    KeyScheme scheme1, @Nullable List<ChildNumber> path1,
                                    KeyScheme scheme2, @Nullable List<ChildNumber> path2) {
        // ImmutableMap.of throws IllegalArgumentException if two schemes are equal, so each scheme
        // must be distinct.
        return new DerivationSpec(type, ImmutableMap.of(
                scheme1, pathOrUnset(path1),
                scheme2, pathOrUnset(path2)
        ));
    }

    public static DerivationSpec of(CoinType type,
                                    KeyScheme scheme1, @Nullable List<ChildNumber> path1,
                                    KeyScheme scheme2, @Nullable List<ChildNumber> path2,
                                    KeyScheme scheme3, @Nullable List<ChildNumber> path3) {
        return new DerivationSpec(type, ImmutableMap.of(
                scheme1, pathOrUnset(path1),
                scheme2, pathOrUnset(path2),
                scheme3, pathOrUnset(path3)
        ));
    }

    public static DerivationSpec of(CoinType type, List<KeyScheme> schemes) {
        return new DerivationSpec(type, unset(schemes));
    }

    /**
     * The map is used as given, so unset paths must be empty lists; the constructor rejects null
     * entries.
     */
    public static DerivationSpec of(CoinType type, Map<KeyScheme, List<ChildNumber>> derivation) {
        return new DerivationSpec(type, derivation);
    }

    public boolean canBeUpgraded() {
        // An upgrade needs both a standard layout, so that an account index can be recovered, and
        // at least one supported scheme missing from the map.
        return isStandard() && isMissingKeys();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DerivationSpec that = (DerivationSpec) o;
        return Objects.equals(type, that.type) &&
                Objects.equals(derivation, that.derivation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, derivation);
    }
}
