/*
 * Builds and signs ring-confidential transactions for a CryptoNote-family coin from JSON
 * construction data. signTransactions parses each pending transaction into source entries,
 * destinations, a change address and an extra-field list, then calls construct_tx_and_get_tx_key,
 * which draws a random transaction key and any per-output keys and hands everything to
 * construct_tx_with_tx_key. That method derives each input's one-time secret key and key image,
 * sorts the inputs, builds stealth outputs and the extra-field public keys, hides amounts, and
 * produces the ring signature via Crypto.genRctSimple or Crypto.genRct. The helpers in between do
 * the point and scalar maths for key derivation, subaddress recognition and payment-id encryption,
 * and report failure by logging and returning null.
 */
package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import mjson.Json;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whispersystems.curve25519.java.ge_cached;
import org.whispersystems.curve25519.java.ge_p1p1;
import org.whispersystems.curve25519.java.ge_p1p1_to_p2;
import org.whispersystems.curve25519.java.ge_p2;
import org.whispersystems.curve25519.java.ge_p3;
import org.whispersystems.curve25519.java.ge_p3_to_cached;
import org.whispersystems.curve25519.java.ge_scalarmult_base;
import org.whispersystems.curve25519.java.ge_sub;
import org.whispersystems.curve25519.java.ge_tobytes;

public class TxSigner {

    private static final Logger log = LoggerFactory.getLogger(TxSigner.class);
    /**
     * Domain prefix written ahead of the secret key and serialized index in
     * get_subaddress_secret_key before hashing to a scalar.
     */
    private static byte[] SUB_ADDR_STR_BYTES = {'S', 'u', 'b', 'A', 'd', 'd', 'r'};

    public static final boolean DEBUG_TX_EXTRA = true;
    /**
     * Written as the 33rd byte after the 32-byte derivation in encrypt_payment_id, so that hash
     * differs from a plain hash of the derivation.
     */
    public static final int ENCRYPTED_PAYMENT_ID_TAIL = 0x8d;

    static class TxSourceEntry {
        /**
         * One ring member: e1 is its global output index, which becomes a key offset on the input,
         * and e2 holds its one-time public key in dest and its commitment data.
         */
        public static class OutputEntry {
            public OutputEntry(long e1, Ctkey e2) {
                this.e1 = e1;
                this.e2 = e2;
            }

            long e1;
            Ctkey e2;
        }

        void pushOutput( long idx, PublicKey k, long amount) {
            Ctkey ck = new Ctkey();
            ck.dest = Crypto.zeroCommit(amount);
            ck.mask = k.toByteArray();
            outputs.add( new OutputEntry(idx, ck));
        }

        List<OutputEntry> outputs;	//index + key + optional ringct commitment
        int realOutput;							//index in outputs vector of real output that is being spent
        PublicKey realOutTxKey;						//incoming real tx public key
        List<PublicKey> realOutAdditionalTxKeys;		//incoming additional tx public keys
        int realOutputInTxIndex;					//index in transaction outputs vector
        long amount;									//money
        boolean rct;										//true if the output is rct
        byte[] mask; 								//ringct amount mask
    }

    static class TxDestinationEntry {
        public long amount;										//money
        public CnAddress addr;						//destination address
    }

    /**
     * Counts made by classify_addresses. They choose between R = s*G and R = s*D for the
     * transaction public key and decide whether per-output additional keys are needed.
     */
    static class AddressClassification {
        int num_stdaddresses;			//number of non-subaddresses in the set
        int num_subaddresses;			//number of     subaddresses in the set
        CnAddress single_dest_subaddress;	//valid iff num_stdaddresses == 0 && num_subaddresses == 1
    }

    /**
     * Walks the destinations once and counts each distinct non-change address as standard or
     * subaddress. For example, destinations [A(std), S1(sub), S1, change] give num_stdaddresses 1
     * and num_subaddresses 1, because change is skipped and the repeated S1 is ignored. When more
     * than one subaddress is seen, single_dest_subaddress ends up as the last distinct one
     * encountered.
     */
    public static AddressClassification classify_addresses(List<TxDestinationEntry> destinations, CnAddress change_addr)
    {
        AddressClassification ac = new AddressClassification();
        Set<CnAddress> unique_dst_addresses = new HashSet<CnAddress>();


        for(TxDestinationEntry dst_entr: destinations)
        {
            // change_addr is dereferenced here, so this method needs a non-null change address
            // even though get_destination_view_key_pub accepts null.
            if (change_addr.equals(dst_entr.addr))
                continue; // sending change to yourself; not really a destination

            if (unique_dst_addresses.contains(dst_entr.addr) )
                continue; // already have an output to this address so no need to count it

            unique_dst_addresses.add( dst_entr.addr );
            if (dst_entr.addr.isSubaddress())
            {
                ac.num_subaddresses++;
                ac.single_dest_subaddress = dst_entr.addr;
            }
            else
            {
                ac.num_stdaddresses++;
            }
        }
        return ac;
    }

    public static void LOG_ERROR(String st)
    {
        log.error(st);
    }

    /**
     * Writes to standard output with a "2:" prefix instead of going through the slf4j logger used
     * by LOG_ERROR.
     */
    public static void LOG_PRINT_L2(String st)
    {
        System.out.printf("2: %s\n", st);
    }

    /**
     * Finds the view public key used to encrypt the payment id. It skips zero-amount and change
     * entries and ignores repeats of the first address found, but returns null as soon as a second
     * distinct address appears. For example, [A:5, change:3] yields A's key, [A:5, B:2] yields
     * null, and [change:3] falls back to the change address's view key. It also returns null when
     * there are no usable destinations and change_addr is null.
     */
    static PublicKey get_destination_view_key_pub(List<TxDestinationEntry> destinations, CnAddress change_addr)
    {
        CnAddress addr = null;
        int count = 0;
        for(TxDestinationEntry d : destinations)
        {
            if (d.amount == 0)
                continue;
            if (change_addr != null && d.addr.compareTo(change_addr) == 0)
                continue;
            if (addr != null && d.addr.compareTo(addr) == 0)
                continue;
            // Reached only with a destination that differs from the one already held, so the set
            // has more than one real recipient.
            if (count > 0)
                return null;
            addr = d.addr;
            count++;
        }
        if (count == 0 && change_addr != null) {
            return new PublicKey(change_addr.public_view_key);
        }
        if (addr == null)
            return null;
        return new PublicKey(addr.public_view_key);
    }

    /**
     * Returns null when the id is missing, is not exactly 8 bytes, or the key derivation fails.
     * Otherwise it hashes derivation||tail (33 bytes) with cn_fast_hash and XORs the first 8 hash
     * bytes into the id. The receiver can undo this because the same derivation is reachable from
     * the view secret key and the transaction public key.
     */
    public static byte[] encrypt_payment_id(byte[] payment_id, PublicKey public_key, SecretKey secret_key)
    {
        if (payment_id == null)
        {
            LOG_ERROR("Payment id is null");
            return null;
        }
        if (payment_id.length != 8)
        {
            LOG_ERROR(String.format("Payment id should be %d bytes, found %d bytes", 8, payment_id.length));
            return null;
        }
        // 32 bytes for the derivation plus 1 for the tail byte.
        byte[] data = new byte[32+1];
        byte[] derivation = Crypto.generate_key_derivation(public_key,  secret_key);
        if (derivation == null)
        {
            LOG_ERROR("Derivation is null");
            return null;
        }

        System.arraycopy(derivation, 0, data, 0, 32);
        data[32] = (byte) ENCRYPTED_PAYMENT_ID_TAIL;
        byte[] hash = Crypto.cn_fast_hash(new byte[][] {data});
        // Only the first 8 bytes of the hash are mixed in and copied out; the remaining hash bytes
        // are discarded.
        for (int b = 0; b < 8; ++b) {
            hash[b] ^= payment_id[b];
        }
        byte[] hash_subset = new byte[8];
        System.arraycopy(hash, 0, hash_subset, 0, 8);
        return hash_subset;
    }

    public static class KeyPair {
        PublicKey pub;
        SecretKey sec;
    }

    /**
     * Result of a successful ownership match: which subaddress index the output was sent to, and
     * which derivation (main or additional) produced the match.
     */
    public static class SubaddressReceiveInfo {
        SubaddressIndex index;
        byte[] derivation;
    }

    /**
     * For index zero this is the account's main spend key. For any other index it is D = B + M,
     * where B is the main public spend key and M is the public key of the scalar from
     * get_subaddress_secret_key.
     */
    static PublicKey get_subaddress_spend_public_key(AccountKeys keys, SubaddressIndex index) {
        if (index.isZero()){
            return new PublicKey(keys.address.public_spend_key);
        }

        // M = m*G
        SecretKey m = get_subaddress_secret_key(keys.spendSecretKey, index);
        PublicKey M = new PublicKey(Crypto.secret_key_to_public_key(m.toByteArray()));

        byte[] D2 = Crypto.addKeys(keys.address.public_spend_key, M.toByteArray());
        return new PublicKey(D2);
    }

    /**
     * Computes P - Hs(derivation, output_index)*G in Edwards coordinates. If the output belongs to
     * the account, the result is the spend public key of the receiving (sub)address, which is then
     * looked up in the subaddress map. Returns null when out_key does not decode to a curve point.
     */
    static PublicKey derive_subaddress_public_key(PublicKey out_key, byte[] derivation, int output_index) {
        byte[] derived_key = new byte[32];

        ge_p3 point1 = new ge_p3();
        ge_p3 point2 = new ge_p3();
        ge_cached point3 = new ge_cached();
        ge_p1p1 point4 = new ge_p1p1();
        ge_p2 point5 = new ge_p2();

        if (sc_ops.ge_frombytes_vartime(point1, out_key.toByteArray()) !=0)
            return null;

        byte[] scalar = Crypto.derivation_to_scalar(derivation, output_index);
        // Turns the scalar into the point scalar*G, then converts it to cached form because ge_sub
        // takes its subtrahend that way.
        ge_scalarmult_base.ge_scalarmult_base(point2, scalar);
        ge_p3_to_cached.ge_p3_to_cached(point3, point2);
        ge_sub.ge_sub(point4, point1, point3);
        // Projects the p1p1 difference to p2 so ge_tobytes can encode it as the 32-byte result.
        ge_p1p1_to_p2.ge_p1p1_to_p2(point5, point4);
        ge_tobytes.ge_tobytes(derived_key, point5);

        return new PublicKey(derived_key);
    }

    /**
     * Tries the main derivation first and then, only if additional derivations exist, the one at
     * output_index. A null result means no key in the subaddress map matched. With an empty
     * additional list only the main derivation is tried.
     */
    static SubaddressReceiveInfo is_out_to_acc_precomp(Map<PublicKey, SubaddressIndex> subaddresses,
                                                       PublicKey out_key, byte[] derivation, List<byte[]> additional_derivations, int output_index) {
        PublicKey subaddress_spendkey = derive_subaddress_public_key(out_key, derivation, output_index);
        SubaddressIndex si = subaddresses.get(subaddress_spendkey);
        if (si!=null)
        {
            SubaddressReceiveInfo sri = new SubaddressReceiveInfo();
            sri.derivation = derivation;
            sri.index = si;
            return sri;
        }
        if (!additional_derivations.isEmpty())
        {
            // Additional derivations are indexed by output position, so a list shorter than
            // output_index+1 cannot contain this output's entry.
            if (output_index >= additional_derivations.size())
            {
                LOG_ERROR("wrong number of additional derivations");
                return null;
            }

            subaddress_spendkey = derive_subaddress_public_key(out_key, additional_derivations.get(output_index), output_index);
            si = subaddresses.get(subaddress_spendkey);
            if (si!=null)
            {
                SubaddressReceiveInfo sri = new SubaddressReceiveInfo();
                sri.derivation = additional_derivations.get(output_index);
                sri.index = si;
                return sri;
            }
        }
        return null;
    }

    /**
     * in_ephemeral holds the one-time secret and public key of the spent output; key_image is the
     * value that goes into the transaction input.
     */
    static class KeyImageHelperRes {

        public KeyImageHelperRes() {
            in_ephemeral = new KeyPair();
        }

        byte[] key_image;
        KeyPair in_ephemeral;
    }

    /**
     * Computes a*R for the main transaction public key and for every additional one, with a being
     * the view secret key. It then asks is_out_to_acc_precomp which subaddress received the output
     * and derives the spending keys and key image from that match. Any failed derivation or a
     * failed match makes the whole call return null.
     */
    static KeyImageHelperRes generate_key_image_helper(AccountKeys ack, Map<PublicKey, SubaddressIndex> subaddresses, PublicKey out_key, PublicKey tx_public_key, List<PublicKey> additional_tx_public_keys, int real_output_index) {
        byte[] recv_dervation = Crypto.generate_key_derivation(tx_public_key, ack.viewSecretKey);
        if (recv_dervation == null)
        {
            LOG_ERROR(String.format("key image helper: failed to generate_key_derivation (%s)", tx_public_key.toHex()));
            return null;
        }
        List<byte[]> additional_recv_derivations = new ArrayList<byte[]>(additional_tx_public_keys.size());
        for (int i = 0; i < additional_tx_public_keys.size(); ++i)
        {
            byte[] additional_recv_derivation = Crypto.generate_key_derivation(additional_tx_public_keys.get(i), ack.viewSecretKey);
            if (additional_recv_derivation == null)
            {
                LOG_ERROR(String.format("key image helper: failed to generate_key_derivation (%s)", additional_tx_public_keys.get(i).toHex()));
                return null;
            }
            additional_recv_derivations.add(additional_recv_derivation);
        }
        // Returns the receiving subaddress index and derivation, or null if the output isn't ours
        SubaddressReceiveInfo subaddr_recv_info = is_out_to_acc_precomp(subaddresses, out_key, recv_dervation, additional_recv_derivations, real_output_index);
        if (subaddr_recv_info==null)
        {
            LOG_ERROR("key image helper: given output pubkey doesn't seem to belong to this address");
            return null;
        }
        return generate_key_image_helper_precomp(ack, out_key, subaddr_recv_info.derivation, real_output_index, subaddr_recv_info.index);
    }

    /**
     * Returns base + Hs(derivation, output_index) reduced modulo the group order. It returns null
     * if base fails sc_check, that is, if it is not a reduced scalar.
     */
    static SecretKey derive_secret_key(byte[] derivation, int output_index, SecretKey base) {
        if (sc_ops.sc_check(base.toByteArray())!=0) {
            LOG_ERROR("base is not a valid secret key");
            return null;
        }
        byte[] scalar = Crypto.derivation_to_scalar(derivation, output_index);
        byte[] derived_key = new byte[32];
        sc_ops.sc_add(derived_key, base.toByteArray(), scalar);
        return new SecretKey(derived_key);
    }

    /**
     * Hashes prefix || secret key || serialized index to a scalar. Different indexes give
     * independent offsets, and the same inputs always give the same offset. The IOException branch
     * only returns null after logging.
     */
    static SecretKey get_subaddress_secret_key(SecretKey a, SubaddressIndex index) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(SUB_ADDR_STR_BYTES);
            bos.write(a.toByteArray());
            bos.write(index.serialize());
        } catch (IOException e) {
            LOG_ERROR("FATAL: Failure serializing get_subaddress_secret_key");
            return null;
        }
        byte[] m = Crypto.hash_to_scalar(bos.toByteArray());
        return new SecretKey(m);
    }

    /**
     * Builds the one-time secret x for the spent output: scalar_step1 plus, for a non-zero
     * subaddress index, that subaddress's scalar offset. It checks that x*G reproduces the output
     * key and then computes the key image from x and that public key. It returns null on any
     * mismatch or derivation failure.
     */
    static KeyImageHelperRes generate_key_image_helper_precomp(
            AccountKeys ack, PublicKey out_key, byte[] recv_derivation, int real_output_index, SubaddressIndex received_index) {

        class Res {
            KeyPair in_ephemeral;
            byte[] key_image;
        };
        SecretKey scalar_step1 = derive_secret_key(recv_derivation, real_output_index, ack.spendSecretKey); // computes Hs(a*R) + b
        SecretKey scalar_step2;
        // If the receiving subaddress index is not the main address, computes Hs(a*R) + b + m_i where m_i is the subaddress offset
        if (received_index.isZero())
        {
            scalar_step2 = scalar_step1;
        }
        else
        {
            byte[] seck = new byte[32];
            SecretKey subaddr_sk = get_subaddress_secret_key(ack.viewSecretKey, received_index);
            sc_ops.sc_add(seck, scalar_step1.toByteArray(), subaddr_sk.toByteArray());
            scalar_step2 = new SecretKey(seck);
        }

        // The constructor has already created in_ephemeral, so its fields can be assigned directly
        // here.
        KeyImageHelperRes res = new KeyImageHelperRes();
        res.in_ephemeral.sec = scalar_step2;
        byte[] pubk = Crypto.secret_key_to_public_key(scalar_step2.toByteArray());
        if (pubk == null){
            LOG_ERROR("Failed to derive public key");
            return null;
        }
        if (!out_key.equals(pubk))
        {
            LOG_ERROR("key image helper precomp: given output pubkey doesn't match the derived one");
            return null;
        }
        res.in_ephemeral.pub = new PublicKey(pubk);
        res.key_image = Crypto.generate_key_image( pubk, scalar_step2.toByteArray() );

        return res;
    }

    /**
     * Sorts a copy of the absolute global indexes and replaces every element after the first with
     * its difference from the previous one. For example, [10, 3, 7] sorts to [3, 7, 10] and
     * becomes [3, 4, 3]. The loop runs from the end so that each subtraction still reads the
     * absolute value of the previous element. The caller's list is left unchanged, and an empty
     * list is returned as is.
     */
    static List<Long> absolute_output_offsets_to_relative(List<Long> off)
    {
        List<Long> res = new ArrayList<Long>(off);
        if(res.size() == 0)
            return res;

        Collections.sort(res);
        for(int i=res.size()-1; i!=0; i--) {
            res.set(i, res.get(i) - res.get(i-1));
        }
        return res;
    }

    /**
     * Attaches a random int to each position, sorts by it, and reads the entries back in that
     * order. The result is a new list holding the same entries. Collections.sort is stable, so
     * equal random values keep their original relative order.
     */
    static List<TxDestinationEntry> shuffle(List<TxDestinationEntry> in)
    {
        class Pair {
            int t1;
            int t2;

            public Pair(int t1, int t2) {
                this.t1 = t1;
                this.t2 = t2;
            }
        };

        List<Pair> shuffeIdx = new ArrayList<Pair>(in.size());

        for(int i=0; i<in.size(); i++)
            shuffeIdx.add( new Pair(i, Random.generate_random_int_not_thread_safe()) );

        Collections.sort(shuffeIdx, new Comparator<Pair>() {
            @Override
            public int compare(Pair p1, Pair p2) {
                return Integer.compare(p1.t2, p2.t2);
            }
        });
        List<TxDestinationEntry> res = new ArrayList<TxDestinationEntry>(in.size());

        for(int i=0; i<in.size(); i++)
            res.add(in.get(shuffeIdx.get(i).t1));
        return res;
    }

    /**
     * Removes every field that is an instance of type, subclasses included, using the iterator so
     * removal during traversal is allowed. It returns true on every path.
     */
    public static boolean remove_field_from_tx_extra(List<TxExtraField> tx_extra, Class type) {

        if (tx_extra.isEmpty())
            return true;

        ListIterator<TxExtraField> iter = tx_extra.listIterator();
        while (iter.hasNext()) {
            TxExtraField field = iter.next();
            if (type.isInstance(field))
                iter.remove();
        }

        return true;
    }

    static boolean add_tx_pub_key_to_extra(List<TxExtraField> extra, PublicKey tx_pub_key) {
        TxExtraPubKey ex = new TxExtraPubKey();
        ex.pub_key = tx_pub_key;
        extra.add(ex);
        return true;
    }

    /**
     * Appends one field holding all the given keys in order, so position j in the field matches
     * output j.
     */
    static boolean add_additional_tx_pub_keys_to_extra(List<TxExtraField> extra, List<PublicKey> tx_pub_keys) {
        TxExtraAdditionalPubKeys ex = new TxExtraAdditionalPubKeys();
        for (PublicKey pk: tx_pub_keys)
            ex.pub_keys.add(pk);
        extra.add(ex);
        return true;
    }

    /**
     * Signs a transaction with a caller-supplied transaction key. The steps run in a fixed order:
     * payment-id encryption, inputs and key images, input sorting, tx public key, outputs,
     * additional keys, money check, amount hiding, then the ring signature. On validation failure
     * it logs and returns null. When need_additional_txkeys is true, additionalTxKeys must have
     * one key per destination in post-shuffle order. When it is false, the list must be empty, or
     * the check after the output loop fails.
     */
    public static Transaction construct_tx_with_tx_key(
            AccountKeys senderAccountKeys, Map<PublicKey, SubaddressIndex> subaddresses,
            List<TxSourceEntry> sources, List<TxDestinationEntry> destinations, CnAddress changeAddr,
            List<TxExtraField> extra, long unlockTime, SecretKey txKey, List<SecretKey> additionalTxKeys,
            boolean rct, RCTConfig rct_config, boolean shuffle_outs) throws IOException, Error.SerializationError
    {
        if(sources.size() == 0) {
            LOG_ERROR("Empty sources");
            return null;
        }
        Transaction tx = new Transaction();
        KeyV amount_keys = new KeyV();
        amount_keys.m = new ArrayList<byte[]>();

        tx.setNull();
        // Version 2 marks a ringct transaction; version 1 is built this far but rejected further
        // down.
        tx.version = (rct) ? 2 : 1;
        tx.unlock_time = unlockTime;
        // The caller's extra list is used directly, so the removals and additions below also
        // change that list.
        tx.extra = extra;

        // Search for payment id in the transaction extra
        TxExtraNonce extra_nonce = (TxExtraNonce) TxExtraField.findByType(tx.extra, TxExtraNonce.class);
        if (extra_nonce != null) {

            byte[] payment_id = extra_nonce.get_payment_id();
            if (payment_id != null && payment_id.length == 8) {
                LOG_PRINT_L2("Encrypting payment id " + Utils.toHex(payment_id));
                PublicKey view_key_pub = get_destination_view_key_pub(destinations, changeAddr);

                if (view_key_pub == null) {
                    LOG_ERROR("Destinations have to have exactly one output to support encrypted payment ids");
                    return null;
                }

                // The payment id is encrypted against the single recipient's view key with the
                // secret transaction key, matching what the receiver derives from its view secret
                // and R.
                byte[] enc_payment_id = encrypt_payment_id(payment_id, view_key_pub, txKey);
                if (enc_payment_id == null) {
                    LOG_ERROR("Failed to encrypt payment id");
                    return null;
                }
                extra_nonce.replace(enc_payment_id);
            }
        }

        List<KeyPair> in_contexts = new ArrayList<KeyPair>();
        long summary_inputs_money = 0;
        //fill inputs
        int idx = -1;
        for(TxSourceEntry src_entr : sources)
        {
            ++idx;
            // Only the upper bound is checked: realOutput must name an existing ring member.
            if(src_entr.realOutput >= src_entr.outputs.size())
            {
                LOG_ERROR(String.format("real_output index (%d) bigger than output_keys.size()=%d", src_entr.realOutput, src_entr.outputs.size()));
                return null;
            }
            summary_inputs_money += src_entr.amount;

            KeyImageHelperRes kihr;

            // The real output's one-time public key is the dest of its ring entry.
            PublicKey out_key = new PublicKey(src_entr.outputs.get(src_entr.realOutput).e2.dest);
            kihr = generate_key_image_helper(senderAccountKeys, subaddresses, out_key, src_entr.realOutTxKey, src_entr.realOutAdditionalTxKeys, src_entr.realOutputInTxIndex);
            if (kihr == null)
            {
                LOG_ERROR("Key image generation failed!");
                return null;
            }

            //check that derivated key is equal with real output key
            if( !(kihr.in_ephemeral.pub.equals(src_entr.outputs.get(src_entr.realOutput).e2.dest)) )
            {
                LOG_ERROR(String.format("derived public key mismatch with output public key at index %d, real out %d:\nderived_key: %s\nreal output_public_key: %s",
                        idx, src_entr.realOutput, kihr.in_ephemeral.pub.toHex(), Utils.toHex(src_entr.outputs.get(src_entr.realOutput).e2.dest)));
                LOG_ERROR(String.format("amount %d, rct %b", src_entr.amount, src_entr.rct));
                LOG_ERROR(String.format("tx pubkey %s, real_output_in_tx_index %d", src_entr.realOutTxKey.toHex(), src_entr.realOutputInTxIndex));
                return null;
            }

            //put key image into tx input
            in_contexts.add(kihr.in_ephemeral);
            TxInToKey input_to_key = new TxInToKey();
            input_to_key.amount = src_entr.amount;
            input_to_key.k_image = kihr.key_image;

            //fill outputs array and use relative offsets
            for(TxSourceEntry.OutputEntry out_entry: src_entr.outputs)
                input_to_key.key_offsets.add(out_entry.e1);

            input_to_key.key_offsets = absolute_output_offsets_to_relative(input_to_key.key_offsets);
            tx.vin.add(input_to_key);
        }

        // Shuffling must happen before outputs are built, because output_index and the additional
        // keys follow the shuffled order.
        if (shuffle_outs) {
            destinations = shuffle(destinations);
        }

        // sort ins by their key image
        int size = tx.vin.size();
        // Inputs are reordered by key image in descending lexicographic order of their hex form.
        // in_contexts and sources are permuted with the same index list so that position j in vin,
        // inSk, inamounts and the mix ring all describe the same input.
        class Pair {
            int i;
            String keyImage;

            Pair(int i, String keyImage) {
                this.i = i;
                this.keyImage = keyImage;
            }
        }
        List<Pair> insIdxs = new ArrayList<Pair>(size);
        for (int i = 0; i < size; i++) {
            insIdxs.add(new Pair(i, Utils.toHex(((TxInToKey) tx.vin.get(i)).k_image)));
        }
        Collections.sort(insIdxs, new Comparator<Pair>() {
            @Override
            public int compare(Pair p1, Pair p2) {
                return -p1.keyImage.compareTo(p2.keyImage);
            }
        });

        List<TxIn> new_vin = new ArrayList<TxIn>(size);
        List<KeyPair> new_in_contexts = new ArrayList<KeyPair>(size);
        List<TxSourceEntry> new_sources = new ArrayList<TxSourceEntry>(size);
        for (int j = 0; j < size; j++) {
            new_vin.add(tx.vin.get(insIdxs.get(j).i));
            new_in_contexts.add(in_contexts.get(insIdxs.get(j).i));
            new_sources.add(sources.get(insIdxs.get(j).i));
        }

        tx.vin = new_vin;
        in_contexts = new_in_contexts;
        sources = new_sources;

        // figure out if we need to make additional tx pubkeys
        AddressClassification ac = classify_addresses(destinations, changeAddr);

        // if this is a single-destination transfer to a subaddress, we set the tx pubkey to R=s*D
        PublicKey txkey_pub;
        // Single subaddress recipient: R = s*D, so the recipient can compute the derivation from
        // its view key. Any other mix uses the ordinary R = s*G.
        if (0 == ac.num_stdaddresses && 1 == ac.num_subaddresses)
        {
            txkey_pub = new PublicKey(Crypto.scalarmultKey( ac.single_dest_subaddress.public_spend_key, txKey.toByteArray() ));
        }
        else
        {
            txkey_pub = new PublicKey(Crypto.scalarmultBase( txKey.toByteArray() ));
        }

        // Any transaction public key already present in extra is dropped first, so the list ends
        // up with exactly one.
        remove_field_from_tx_extra(tx.extra, TxExtraPubKey.class);
        add_tx_pub_key_to_extra(tx.extra, txkey_pub);

        List<PublicKey> additional_tx_public_keys = new ArrayList<PublicKey>(destinations.size());

        // additional tx keys are needed if and only if either of the following holds:
        //   - there are two or more different subaddresses
        //   - there is a subaddress together with at least one standard address
        boolean need_additional_txkeys = ac.num_subaddresses > 0 && (ac.num_stdaddresses > 0 || ac.num_subaddresses > 1);
        // Per-output keys are indexed by output position, so their count has to equal the
        // destination count.
        if (need_additional_txkeys && destinations.size() != additionalTxKeys.size())
        {
            LOG_ERROR("Wrong amount of additional tx keys");
            return null;
        }

        long summary_outs_money = 0;
        //fill outputs
        int output_index = 0;
        for(TxDestinationEntry dst_entr : destinations)
        {
            // Non-positive amounts are rejected only for version 1; ringct outputs are checked by
            // the range proof instead.
            if (dst_entr.amount <= 0 && tx.version <= 1) {
                LOG_ERROR("Destination with wrong amount: " + dst_entr.amount);
                return null;
            }
            KeyPair additional_txkey = new KeyPair();
            if (need_additional_txkeys)
            {
                // Each output gets its own key r_j. Its public form is r_j*D for a subaddress
                // recipient and r_j*G for a standard one, mirroring the choice made for the main
                // key.
                additional_txkey.sec = additionalTxKeys.get(output_index);
                if (dst_entr.addr.isSubaddress())
                {
                    additional_txkey.pub = new PublicKey(Crypto.scalarmultKey(dst_entr.addr.public_spend_key, additional_txkey.sec.toByteArray()));
                }
                else
                {
                    additional_txkey.pub = new PublicKey(Crypto.scalarmultBase( additional_txkey.sec.toByteArray() ));
                }
            }

            byte[] derivation;
            // For change the derivation is a*R from the sender's own view secret, which by
            // Diffie-Hellman equals the value the recipient side would compute from the same R.
            if (changeAddr != null && dst_entr.addr.equals(changeAddr)) {
                ////change to self
                derivation = Crypto.generate_key_derivation(txkey_pub, senderAccountKeys.viewSecretKey);
                if (derivation == null) {
                    LOG_ERROR(String.format("at creation outs: failed to generate_key_derivation(%s)", txkey_pub.toHex()));
                    return null;
                }
            } else {
                // A subaddress recipient uses its own per-output key only when additional keys are
                // in use; every other recipient uses the main transaction key.
                SecretKey sk = dst_entr.addr.isSubaddress() && need_additional_txkeys ? additional_txkey.sec : txKey;
                derivation = Crypto.generate_key_derivation(new PublicKey(dst_entr.addr.public_view_key), sk);
                if (derivation == null) {
                    LOG_ERROR(String.format("at creation outs: failed to generate_key_derivation(%s)", Hex.toHexString(dst_entr.addr.public_view_key)));
                    return null;
                }
            }

            // Added for every destination, change included, so the list stays aligned with outputs
            // by index.
            if (need_additional_txkeys) {
                additional_tx_public_keys.add(additional_txkey.pub);
            }

            if (tx.version > 1)
            {
                // The per-output amount key Hs(derivation, output_index) is what the ringct code
                // uses to encode that output's amount and mask.
                SecretKey scalar1 = new SecretKey(Crypto.derivation_to_scalar(derivation, output_index));
                amount_keys.m.add(scalar1.toByteArray());
            }

            // The one-time output key is Hs(derivation, output_index)*G + the recipient's public
            // spend key.
            PublicKey out_eph_public_key = new PublicKey(Crypto.derive_public_key(derivation, output_index, new PublicKey(dst_entr.addr.public_spend_key)));
            if (out_eph_public_key == null)
            {
                LOG_ERROR(String.format("at creation outs: failed to derive_public_key(%s,%d,%s)", Utils.toHex(derivation), output_index, Hex.toHexString(dst_entr.addr.public_spend_key)));
                return null;
            }

            TxOut out = new TxOut();
            out.amount = dst_entr.amount;
            TxOutToKey tk = new TxOutToKey();
            tk.key = new PublicKey(out_eph_public_key.toByteArray());
            out.target = tk;
            tx.vout.add(out);
            output_index++;
            summary_outs_money += dst_entr.amount;
        }

        // When no additional keys are needed this list is empty, so the caller must pass an empty
        // additionalTxKeys as well.
        if(additional_tx_public_keys.size() != additionalTxKeys.size()) {
            LOG_ERROR("Internal error creating additional public keys");
            return null;
        }

        remove_field_from_tx_extra(tx.extra, TxExtraAdditionalPubKeys.class);
        LOG_PRINT_L2("tx pubkey: " + txkey_pub.toHex());
        if (need_additional_txkeys)
        {
            LOG_PRINT_L2("additional tx pubkeys: ");
            for(int j = 0; j < additional_tx_public_keys.size(); j++)
                LOG_PRINT_L2(additional_tx_public_keys.get(j).toHex());
            add_additional_tx_pub_keys_to_extra(tx.extra, additional_tx_public_keys);
        }

        //check money
        if(summary_outs_money > summary_inputs_money )
        {
            LOG_ERROR(String.format("Transaction inputs money (%d) less than outputs money (%d)", summary_inputs_money, summary_outs_money));
            return null;
        }

        if (tx.version == 1) {
            LOG_ERROR("Non ringct transaction not supported");
            return null;
        }

        // Taken after the inputs were reordered; this ring size is only used by the non-simple
        // path.
        int n_total_outs = sources.get(0).outputs.size(); // only for non-simple rct
        // the non-simple version is slightly smaller, but assumes all real inputs
        // are on the same index, so can only be used if there just one ring.
        boolean use_simple_rct = sources.size() > 1 || rct_config.range_proof_type != Constants.RangeProofType.RangeProofBorromean;

        if (!use_simple_rct) {
            // non simple ringct requires all real inputs to be at the same index for all inputs
            for (TxSourceEntry src_entr : sources) {
                if (src_entr.realOutput != sources.get(0).realOutput) {
                    LOG_ERROR("All inputs must have the same index for non-simple ringct");
                    return null;
                }
            }

            // enforce same mixin for all outputs
            for (int j = 1; j < sources.size(); j++) {
                if (n_total_outs != sources.get(j).outputs.size()) {
                    LOG_ERROR("Non-simple ringct transaction has varying ring size");
                    return null;
                }
            }
        }

        long amount_in = 0, amount_out = 0;
        CtkeyV inSk = new CtkeyV();
        inSk.m = new ArrayList<Ctkey>();
        // mixRing indexing is done the other way round for simple
        CtkeyM mixRing = new CtkeyM();
        mixRing.m = new ArrayList<CtkeyV>();
        KeyV destinations2 = new KeyV();
        destinations2.m = new ArrayList<byte[]>(tx.vout.size());
        List<Long> inamounts = new ArrayList<Long>();
        List<Long> outamounts = new ArrayList<Long>();
        List<Integer> index = new ArrayList<Integer>();

        // Builds, per sorted input, the amount, the real member's position in its ring, and the
        // (one-time secret, mask) pair used to sign.
        for (int j = 0; j < sources.size(); j++) {
            Ctkey ctkey = new Ctkey();
            amount_in += sources.get(j).amount;
            inamounts.add(sources.get(j).amount);
            index.add( sources.get(j).realOutput );
            // inSk: (secret key, mask)
            ctkey.dest = in_contexts.get(j).sec.toByteArray();
            ctkey.mask = sources.get(j).mask;
            inSk.m.add(ctkey);
        }
        for (int j = 0; j < tx.vout.size(); ++j) {
            destinations2.m.add(((TxOutToKey)tx.vout.get(j).target).key.toByteArray());
            outamounts.add(tx.vout.get(j).amount);
            amount_out += tx.vout.get(j).amount;
        }

        // Simple layout: one row per input holding that input's ring members. Non-simple layout:
        // one row per ring position holding that position's member from every input, so realOutput
        // of the first source selects the signing row.
        if (use_simple_rct) {
            // m_sources -> list of list of rct pubkeys
            for (int j = 0; j < sources.size(); j++) {
                CtkeyV ctkv = new CtkeyV();
                ctkv.m = new ArrayList<Ctkey>( sources.get(j).outputs.size() );
                mixRing.m.add(ctkv);
                for (int n = 0; n < sources.get(j).outputs.size(); n++) {
                    ctkv.m.add( sources.get(j).outputs.get(n).e2 );
                }
            }
        } else {
            for (int j = 0; j < n_total_outs; j++) {
                CtkeyV ctkv = new CtkeyV();
                ctkv.m = new ArrayList<Ctkey>( sources.size() );
                mixRing.m.add(ctkv);
                // same index assumption
                for (int n = 0; n < sources.size(); n++) {
                    ctkv.m.add( sources.get(n).outputs.get(j).e2 );
                }
            }
        }

        if (!use_simple_rct && amount_in > amount_out)
        {
            outamounts.add(amount_in - amount_out);
        }

        // zero out all amounts to mask rct outputs, real amounts are now encrypted
        for (int j = 0; j < tx.vin.size(); ++j) {
            if (sources.get(j).rct)
                ((TxInToKey)tx.vin.get(j)).amount = 0;
        }
        for (int j = 0; j < tx.vout.size(); ++j) {
            tx.vout.get(j).amount = 0;
        }

        byte[] tx_prefix_hash = tx.calcPrefixHash();
        CtkeyV outSk = new CtkeyV();
        outSk.m = new ArrayList<Ctkey>();
        if (use_simple_rct) {
            // The fee argument is amount_in - amount_out; genRctSimple fills outSk with one entry
            // per output.
            tx.rctSig = Crypto.genRctSimple(tx_prefix_hash, inSk, destinations2, inamounts, outamounts, amount_in - amount_out, mixRing, amount_keys, index, outSk, rct_config);
        } else {
            tx.rctSig = Crypto.genRct(tx_prefix_hash, inSk, destinations2, outamounts, mixRing, amount_keys, sources.get(0).realOutput, outSk, rct_config);
        }

        // A size mismatch means the signer did not produce one output secret per output.
        if (tx.vout.size() != outSk.size()) {
            LOG_ERROR("outSk size does not match vout");
            return null;
        }

        return tx;
    }

    /**
     * Bundles the signed transaction with the secret transaction key and the per-output keys used
     * to build it, so callers can keep them after signing.
     */
    public static class SignedTxWithTxKeys {
        public Transaction tx;
        public SecretKey txKey;
        public List<SecretKey> additionalTxKeys;

    }

    /**
     * Draws a fresh random transaction key and, when classify_addresses shows mixed or multiple
     * subaddress recipients, one random key per destination. It then signs with output shuffling
     * enabled. tx in the result is null if construct_tx_with_tx_key rejects the input, but the
     * generated keys are still returned.
     */
    public static SignedTxWithTxKeys construct_tx_and_get_tx_key(
            AccountKeys senderAccountKeys, Map<PublicKey, SubaddressIndex> subaddresses,
            List<TxSourceEntry> sources, List<TxDestinationEntry> destinations, CnAddress changeAddr,
            List<TxExtraField> extra, long unlockTime, boolean rct, RCTConfig rct_config)
            throws IOException, Error.SerializationError {
        SignedTxWithTxKeys res = new SignedTxWithTxKeys();
        // figure out if we need to make additional tx pubkeys
        res.txKey = new SecretKey( Crypto.random_scalar() );
        res.additionalTxKeys = new ArrayList<SecretKey>();
        AddressClassification ac = classify_addresses(destinations, changeAddr);
        boolean need_additional_txkeys = ac.num_subaddresses > 0 && (ac.num_stdaddresses > 0 || ac.num_subaddresses > 1);
        if (need_additional_txkeys) {
            // One key per destination entry, change included, to satisfy the count check in
            // construct_tx_with_tx_key.
            for (TxDestinationEntry d : destinations) {
                res.additionalTxKeys.add(new SecretKey(Crypto.random_scalar()));
            }
        }
        res.tx = construct_tx_with_tx_key(senderAccountKeys, subaddresses, sources, destinations, changeAddr, extra, unlockTime, res.txKey, res.additionalTxKeys, rct, rct_config, true);
        return res;
    }

    /**
     * Processes each element of data as one pending transaction and returns one result per
     * element, in order. Keys and key material are hex strings decoded with Utils.toByteArray.
     * Destinations and change are rebuilt as CnAddress values without an encoded address string,
     * from their spend and view public keys. Only subaddress index (0,0) is registered, so only
     * outputs to the main address are recognised as spendable.
     */
    public static List<SignedTxWithTxKeys> signTransactions(CoinType type,String  acc_address,
                                                            String secret_view_key, String secret_spend_key, Json data, int hard_fork_version)
            throws Error.VarIntException, IOException, Error.SerializationError, AddressMalformedException
    {
        List<SignedTxWithTxKeys> res = new ArrayList<SignedTxWithTxKeys>();
        for (Json ptxj : data.asJsonList()) {

            Json cdj = ptxj.at("construction_data");

            List<TxSourceEntry> sources = new ArrayList<TxSourceEntry>();

            for (Json sourcej : cdj.at("sources").asJsonList()) {
                TxSourceEntry src= new TxSourceEntry();
                sources.add(src);

                List<TxSourceEntry.OutputEntry> outputs = new ArrayList<TxSourceEntry.OutputEntry>();
                src.outputs = outputs;
                // Each output is a two-element array: the global index at position 0 and an object
                // with dest and mask at position 1.
                for (Json outputj : sourcej.at("outputs").asJsonList()) {
                    Ctkey e2 = new Ctkey();
                    e2.dest = Utils.toByteArray( outputj.at(1).at("dest").asString() );
                    e2.mask = Utils.toByteArray( outputj.at(1).at("mask").asString() );
                    TxSourceEntry.OutputEntry output = new TxSourceEntry.OutputEntry(outputj.at(0).asLong(), e2);
                    outputs.add(output);
                }

                src.realOutput = sourcej.at("real_output").asInteger();

                src.realOutTxKey = new PublicKey( Utils.toByteArray(sourcej.at("real_out_tx_key").asString()) );

                List<PublicKey> realOutAdditionalTxKeys = new ArrayList<PublicKey>();
                for (Json raatkj : sourcej.at("real_out_additional_tx_keys").asJsonList()) {
                    realOutAdditionalTxKeys.add( new PublicKey(Utils.toByteArray(raatkj.asString())));
                }
                src.realOutAdditionalTxKeys = realOutAdditionalTxKeys;

                src.realOutputInTxIndex = sourcej.at("real_output_in_tx_index").asInteger();

                src.amount = sourcej.at("amount").asLong();
                // rct arrives as an integer flag, and any non-zero value means the input's amount
                // is hidden.
                src.rct = sourcej.at("rct").asInteger() != 0;
                src.mask = Utils.toByteArray( sourcej.at("mask").asString() );
            }

            AccountKeys keys = new AccountKeys();
            keys.address = new CnAddress(type, acc_address );

            List<TxDestinationEntry> destinations = new ArrayList<TxDestinationEntry>();
            for (Json destj : cdj.at("splitted_dsts").asJsonList()) {
                TxDestinationEntry de = new TxDestinationEntry();
                de.amount = destj.at("amount").asLong();
                de.addr = new CnAddress( keys.address.getCoinType(), destj.at("is_subaddress").asInteger()!=0,
                        null,
                        PublicKey.fromJson(destj.at("addr").at("m_spend_public_key")).get(),
                        PublicKey.fromJson(destj.at("addr").at("m_view_public_key")).get()
                );
                destinations.add(de);
            }

            CnAddress changeDst = new CnAddress(keys.address.getCoinType(), cdj.at("change_dts").at("is_subaddress").asInteger()!=0,
                    null,
                    PublicKey.fromJson(cdj.at("change_dts").at("addr").at("m_spend_public_key")).get(),
                    PublicKey.fromJson(cdj.at("change_dts").at("addr").at("m_view_public_key")).get()
            );

            String ext = cdj.at("extra").asString();
            List<TxExtraField> extra = TxExtraField.deserialize_extra(Utils.toByteArray(ext));

            keys.viewSecretKey = new SecretKey(Utils.toByteArray(secret_view_key));
            keys.spendSecretKey = new SecretKey(Utils.toByteArray(secret_spend_key));

            SubaddressIndex si = new SubaddressIndex(0, 0);
            Map<PublicKey, SubaddressIndex> subaddresses = new HashMap<>();

            // For index (0,0) get_subaddress_spend_public_key returns the main public spend key,
            // so this single entry maps that key to index zero.
            subaddresses.put(get_subaddress_spend_public_key(keys, si), si);

            RCTConfig rct_config = new RCTConfig();
            // Padded bulletproofs are never Borromean, so every transaction signed here takes the
            // simple ringct path.
            rct_config.range_proof_type = Constants.RangeProofType.RangeProofPaddedBulletproof;
            rct_config.bp_version = 1;

            // The bulletproof version steps with the fork: below 10 it stays 1, from 10 to 12 it
            // is 2, and from 13 on it is 3.
            if (hard_fork_version >= 10)
                rct_config.bp_version = 2;
            if (hard_fork_version >= 13)
                rct_config.bp_version = 3;

            // Unlock time 0 and rct true are fixed for every transaction signed through this path.
            SignedTxWithTxKeys txc = construct_tx_and_get_tx_key(keys, subaddresses, sources, destinations, changeDst, extra, 0, true, rct_config);
            res.add(txc);
        }
        return res;
    }

}
