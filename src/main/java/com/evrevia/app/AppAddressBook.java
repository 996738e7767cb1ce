/*
 * Keeps a local address book of named crypto addresses in an embedded Nitrite database. It uses
 * three stores: an entries collection keyed by coin id, address and address type; a collection of
 * lowercase tags; and a config namespace holding a schema version. Writes go through
 * setAddressName, which finds or builds the entry document, stores the trimmed name, the extra
 * query and a space-joined tag string, then upserts it and posts an AppAddressEvent. Reads look
 * entries up by coin id and address, search names through a full-text index, or list them by tag.
 * searchWithDomains also resolves domain names through FIO or the domain service and saves the
 * result as an entry with a domain type, and entries can be exported to and imported from JSON.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.network.RetrofitClient;
import com.evrevia.core.services.zilliqa.Domain;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.ethereum.EthContract;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.events.AppAddressEvent;
import com.google.common.collect.Lists;

import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetPublicAddressError;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.Cursor;
import org.dizitart.no2.Document;
import org.dizitart.no2.Filter;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.IndexOptions;
import org.dizitart.no2.IndexType;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.WriteResult;
import org.dizitart.no2.exceptions.UniqueConstraintException;
import org.dizitart.no2.filters.Filters;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Lazily created singleton whose instance owns the collection handles opened in the constructor.
 */
public class AppAddressBook {
    /**
     * Shared instance, built by getInstance and dropped by deinit.
     */
    private static AppAddressBook mInstance;
    private final Nitrite mDb;

    /**
     * Address entries: one document per coin id, address and type, holding a name, an extra query
     * and a space-separated tag string.
     */
    private final NitriteCollection mCollection;
    /**
     * One document per known tag; the unique index built in the constructor keeps tag names
     * distinct.
     */
    private final NitriteCollection mTags;
    /**
     * Holds the stored schema version that isMigrationNeeded compares with VERSION.
     */
    private final AppConfigNamespace mConfig;

    private final String ADDRESS_BOOK_COLLECTION = "AddressBook";
    private final String TAGS_COLLECTION = "Tags";
    private final String CONFIG_COLLECTION = "Config";

    private static final String KEY_COIN_ID = "coin_id";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_NAME= "name";
    private static final String KEY_ADDRESS_TYPE= "type";
    private static final String KEY_EXTRA_QUERY = "query";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_TAG = "tag";
    /**
     * An entry's tags are stored as one string joined with this space, which is why checkValidTag
     * allows letters only.
     */
    private static final char TAG_SEPERATOR = ' ';
    private static final String KEY_VERSION = "version";
    /**
     * Values stored in the type field for entries saved from a resolved domain; entries saved
     * through the plain name setters keep a null type, which the list and search queries filter
     * on.
     */
    private static final String TYPE_DOMAIN_UNSTOPPABLE = "ud";
    private static final String TYPE_DOMAIN_ENS = "ens";

    private static final String TYPE_DOMAIN_FIO = "fio";
    /**
     * Schema version written to the config on every construction.
     */
    private static final int VERSION = 1;

    /**
     * Synchronized so that two threads cannot each build an instance and open the collections
     * twice.
     */
    public synchronized static AppAddressBook getInstance() {
        if(mInstance == null){
            mInstance = new AppAddressBook();
        }
        return mInstance;
    }

    /**
     * Clears the shared reference so the next getInstance builds a new instance that reopens the
     * collections.
     */
    public static void deinit() {
        if (mInstance != null) {

        }

        mInstance = null;
    }

    private AppAddressBook() {
        synchronized (this) {
            mDb = CoreDatabase.getInstance().getDatabaseForAddressBook();

            mCollection = mDb.getCollection(ADDRESS_BOOK_COLLECTION);
            mTags = mDb.getCollection(TAGS_COLLECTION);
            mConfig = new AppConfigNamespace(mDb.getCollection(CONFIG_COLLECTION));

            // The check runs before the version is written below; after that write, the stored
            // value would always equal VERSION.
            if(isMigrationNeeded()){

            }

            // An index is created only when it neither exists nor is still being built; the false
            // option asks for a synchronous build. The unique tag index is what can make
            // createTag's insert throw UniqueConstraintException.
            if(!mTags.hasIndex(KEY_TAG) && !mTags.isIndexing(KEY_TAG)) mTags.createIndex(KEY_TAG, IndexOptions.indexOptions(IndexType.Unique, false));
            if(!mCollection.hasIndex(KEY_TAGS) && !mCollection.isIndexing(KEY_TAGS)) mCollection.createIndex(KEY_TAGS, IndexOptions.indexOptions(IndexType.NonUnique, false));
            if(!mCollection.hasIndex(KEY_COIN_ID) && !mCollection.isIndexing(KEY_COIN_ID)) mCollection.createIndex(KEY_COIN_ID, IndexOptions.indexOptions(IndexType.NonUnique, false));
            if(!mCollection.hasIndex(KEY_ADDRESS) && !mCollection.isIndexing(KEY_ADDRESS)) mCollection.createIndex(KEY_ADDRESS, IndexOptions.indexOptions(IndexType.NonUnique, false));
            // The name field gets a full-text index, which the text filter in searchWithCursor
            // needs.
            if(!mCollection.hasIndex(KEY_NAME) && !mCollection.isIndexing(KEY_NAME)) mCollection.createIndex(KEY_NAME, IndexOptions.indexOptions(IndexType.Fulltext, false));
            if(!mCollection.hasIndex(KEY_ADDRESS_TYPE) && !mCollection.isIndexing(KEY_ADDRESS_TYPE)) mCollection.createIndex(KEY_ADDRESS_TYPE, IndexOptions.indexOptions(IndexType.NonUnique, false));


            mConfig.putInt(KEY_VERSION, VERSION);
        }
    }



    /**
     * Removes the documents of every collection in this database, including Tags and Config, so
     * the stored version is gone too until the next construction writes it.
     */
    public void removeAll()
    {
        //clear everything
        for(String name: mDb.listCollectionNames())
        {
            mDb.getCollection(name).remove(Filters.ALL);
        }
    }

    /**
     * The true argument requests asynchronous rebuilds, so this can return while they are still
     * running; the constructor's isIndexing checks allow for that. The type index and the Tags
     * index are not rebuilt here.
     */
    public void rebuildIndexes()
    {
        mCollection.rebuildIndex(KEY_TAGS, true);
        mCollection.rebuildIndex(KEY_COIN_ID, true);
        mCollection.rebuildIndex(KEY_ADDRESS, true);
        mCollection.rebuildIndex(KEY_NAME, true);


    }


    /**
     * Accepts only a non-empty run of ASCII letters: "Friends" passes, while "my tag" and "tag1"
     * fail.
     */
    public boolean checkValidTag(String tag)
    {
        return tag != null && tag.matches("^[a-zA-Z]+$");
    }


    /**
     * Returns the lowercased tag when it is valid, whether it was just inserted or already
     * existed. Returns null for an invalid tag, or when a concurrent insert hits the unique index
     * first.
     */
    public String createTag(String tag)
    {
        try {
            if(!checkValidTag(tag))
                return null;

            tag = tag.toLowerCase();
            // The lookup uses the lowercased form, so "Work" and "work" map to one tag document.
            if (mTags.find(Filters.eq(KEY_TAG, tag)).totalCount() == 0) {
                Document tagDocument = Document.createDocument(KEY_TAG,tag);
                mTags.insert(tagDocument);
            }
            return tag;
        }
        catch(UniqueConstraintException ignored)
        {

        }

        return null;
    }

    /**
     * Removes the tag document, then strips the tag from the entries that carry it. Entries are
     * rewritten only when a tag document was actually removed.
     */
    public void deleteTag(String tag)
    {
        if(!StringUtils.isEmpty(tag)) {
            tag = tag.toLowerCase();

            WriteResult result = mTags.remove(Filters.eq(KEY_TAG, tag));
            if(result.getAffectedCount() > 0) {
                // Filters.eq compares the whole stored tag string, so this finds entries whose
                // tags field is exactly this tag, which is the one-tag form that setAddressName
                // writes.
                for (Document doc : mCollection.find(Filters.eq(KEY_TAGS, tag))) {
                    String tagsRaw = doc.get(KEY_TAGS, String.class);
                    String[] t = StringUtils.split(tagsRaw,TAG_SEPERATOR);
                    ArrayList<String> newTags = Lists.newArrayList(t);
                    newTags.remove(tag);
                    // An entry left with no tags gets an empty string here, not null.
                    doc.put(KEY_TAGS, StringUtils.join(newTags, TAG_SEPERATOR));
                    // Plain update without upsert, since the document came from the collection; no
                    // AppAddressEvent is posted for these edits.
                    mCollection.update(doc, false);
                }
            }

        }
    }

    /**
     * Lists every stored tag in cursor order. A document whose tag cannot be read as a String is
     * reported to the crash reporter and skipped.
     */
    public ArrayList<String> getTags()
    {
        ArrayList<String> list = new ArrayList<>();

        Cursor cursor = mTags.find();
        for (Document doc : cursor) {
            try {
                list.add(doc.get(KEY_TAG, String.class));
            }
            catch (Exception throwable)
            {
                CrashReporter.getInstance().logException(throwable);
            }
        }

        return list;
    }


    /**
     * Returns the existing entry with the same coin id, address and type, or a new unsaved
     * document holding only those three keys; the caller fills in the rest and upserts it.
     */
    private Document createDocument(String coinId,String address,String addressType)
    {
        Document doc = findDocument(coinId,address, addressType);
        return doc != null ? doc :
                Document.createDocument(KEY_COIN_ID, coinId)
                .put(KEY_ADDRESS, address)
                .put(KEY_ADDRESS_TYPE, addressType);
    }

    /**
     * Matches coin id and address with no condition on type, so for an address stored both plain
     * and as a domain entry it returns whichever the cursor yields first.
     */
    private Document findDocument(AbstractAddress address)
    {
        return mCollection.find(Filters.and(
                Filters.eq(KEY_COIN_ID, address.getCoinType().getId()),
                Filters.eq(KEY_ADDRESS, address.getAddress()))
        ).firstOrDefault();
    }



    /**
     * Matches all three keys; a null addressType selects entries stored with a null type.
     */
    private Document findDocument(String coinId, String address, String addressType)
    {
        return mCollection.find(Filters.and(
                Filters.eq(KEY_COIN_ID, coinId),
                Filters.eq(KEY_ADDRESS, address),
                Filters.eq(KEY_ADDRESS_TYPE, addressType
                ))
        ).firstOrDefault();
    }


    private void updateDocument(Document doc)
    {
        // Upsert, so a new document from createDocument is inserted and an existing one is
        // replaced; subscribers are notified afterwards.
        mCollection.update(doc, true);
        EventBus.getDefault().post(new AppAddressEvent());
    }


    /**
     * Picks a label in this order: the stored name of a matching entry of any type, then for
     * Ethereum-family wallets the name of a known contract at that address, then the description
     * of another account in the same wallet that owns the address. Returns null if none match.
     */
    public String getAddressDescription(WalletAccount walletAccount,AbstractAddress address) {
        if(address != null) {
            Document document = findDocument(address);
            if (document != null) {
                return document.get(KEY_NAME, String.class);
            } else if(walletAccount != null) {
                //try to find an address of our own wallet
                if(walletAccount instanceof EthFamilyWallet) {
                    EthContract contract = ((EthFamilyWallet) walletAccount).getContract(address);
                    if(contract != null)
                        return contract.getName();
                }
                List<WalletAccount> accs = walletAccount.getWallet().getAccounts(address.getCoinType());
                for (WalletAccount account : accs) {
                    // The passed account itself is skipped, so only the wallet's other accounts of
                    // the same coin type can supply a label.
                    if (!account.equals(walletAccount)) {
                        if (account.isAddressMine(address))
                            return account.getDescriptionOrCoinName();
                    }
                }
            }
        }

        return null;
    }


    /**
     * Returns the query part stored with a domain-resolved entry, or null when there is no entry
     * or no query.
     */
    public String getAddressExtraQuery(AbstractAddress address)
    {
        if(address != null) {
            Document document = findDocument(address);
            if (document != null) {
                return document.get(KEY_EXTRA_QUERY, String.class);
            }
        }

        return null;
    }

    public String getAddressName(AbstractAddress address)
    {
        if(address != null) {
            return getAddressName(address.getCoinType().getId(), address.toString());
        }

        return null;
    }

    public String getAddressName(String coinId, String address)
    {
        // Only null-type entries are searched, so names saved for domain entries are not returned
        // here.
        Document document = findDocument(coinId,address,null);
        if(document!=null)
        {
            return document.get(KEY_NAME, String.class);
        }

        return null;
    }

    public void setAddressName(AbstractAddress address,String name)
    {
        setAddressName(address.getCoinType().getId(),address.toString(),name);
    }

    /**
     * Stores the name and tags with a null type and a null extra query.
     */
    public void setAddressName(AbstractAddress address,String name,List<String> tags)
    {
        setAddressName(address.getCoinType().getId(),address.toString(),name, null, null, tags);
    }

    /**
     * Used for domain entries, where the type and query come from the resolved domain.
     */
    public void setAddressName(AbstractAddress address,String name,String addressType,String extraQuery)
    {
        setAddressName(address.getCoinType().getId(),address.toString(),name, addressType, extraQuery);
    }

    public void setAddressName(String coinId,String address,String name)
    {
        setAddressName(coinId,address,name,null, null);
    }

    public void setAddressName(String coinId,String address,String name,String addressType, String extraQuery)
    {
        setAddressName(coinId,address,name,addressType,extraQuery, null);
    }

    /**
     * Upserts the entry for this coin id, address and type. The name must be non-null because it
     * is trimmed, and a null or empty tag list clears the tags field.
     */
    public void setAddressName(String coinId,String address,String name,String addressType, String extraQuery, List<String> tags)
    {
        Document doc = createDocument(coinId,address,addressType);
        doc.put(KEY_NAME, name.trim());
        doc.put(KEY_EXTRA_QUERY, extraQuery);
        // Only the first tag is kept, and the caller's list is shortened in place: ["home","work"]
        // becomes ["home"] and is stored as "home".
        if(tags != null && tags.size() > 0) {
            while(tags.size() > 1){
                tags.remove(tags.get(1));
            }

            for(String tag : tags)
            {
                // An invalid tag such as "a1" is not registered in Tags but is still written to
                // the entry below.
                createTag(tag);
            }
            // Lowercased after joining, matching the lowercase form that createTag stores and that
            // the tag filters query.
            doc.put(KEY_TAGS, StringUtils.join(tags, TAG_SEPERATOR).toLowerCase());
        }
        else
        {
            // The explicit null clears tags left from an earlier save of the same document.
            doc.put(KEY_TAGS, null);
        }
        updateDocument(doc);
    }

    public void removeAddressName(AbstractAddress address)
    {
        if(address != null) {
            removeAddressName(address.getCoinType().getId(), address.toString());
        }
    }

    /**
     * Removes only the null-type entry for this coin id and address; the event is posted only when
     * such an entry existed.
     */
    public void removeAddressName(String coinId,String address)
    {
        Document doc = findDocument(coinId,address,null);
        if(doc!=null)
        {
            mCollection.remove(doc);
            EventBus.getDefault().post(new AppAddressEvent());
        }
    }



    public List<String> getAddressTags(AbstractAddress address)
    {
        // A null address gives an empty immutable list.
        List<String> list = Collections.emptyList();
        if(address != null) {
            list = getAddressTags(address.getCoinType().getId(), address.toString());
        }

        return list;
    }

    public List<String> getAddressTags(String coinId,String address)
    {

        Document doc = findDocument(coinId,address,null);
        if(doc!=null)
        {
            String walletsRaw = doc.get(KEY_TAGS, String.class);
            if(walletsRaw != null) {
                // StringUtils.split drops empty pieces, so an empty tags string yields an empty
                // list; only null-type entries are read.
                String[] walletsIds = StringUtils.split(walletsRaw, TAG_SEPERATOR);
                return Lists.newArrayList(walletsIds);
            }
        }

        return Collections.emptyList();
    }

    public ArrayList<AppAddress> getAllAddresses(String tag)
    {
        // A null tag becomes an empty list, which the overload below treats as no filter.
        return getAllAddresses(tag != null ? Lists.newArrayList(tag) : Collections.<String>emptyList());
    }

    /**
     * Builds an OR of equality filters, one per lowercased tag. With null or no tags, every entry
     * of every type is returned, unsorted.
     */
    public ArrayList<AppAddress> getAllAddresses(List<String> tags)
    {
        ArrayList<AppAddress> list = new ArrayList<>();

        Filter filter = Filters.ALL;
        if(tags != null && tags.size() > 0)
        {

            Filter[] filters = new Filter[tags.size()];

            for(int i=0;i<tags.size();++i)
            {
                filters[i] = Filters.eq(KEY_TAGS,tags.get(i).toLowerCase());
            }

            filter = Filters.or(filters);
        }

        Cursor cursor = mCollection.find(filter);
        for (Document document : cursor) {
            list.add(new AppAddress(document));
        }

        return list;
    }

    public ArrayList<AppAddress> getAllAddresses()
    {
        ArrayList<AppAddress> list = new ArrayList<>();

        // Returns only null-type entries, sorted by name in ascending order.
        Cursor cursor = mCollection.find(Filters.eq(KEY_ADDRESS_TYPE,null), FindOptions.sort(KEY_NAME, SortOrder.Ascending));
        for (Document document : cursor) {
            list.add(new AppAddress(document));
        }

        return list;
    }

    public void clearAddressBook()
    {
        // Removes all entries but keeps the tag documents and the config.
        mCollection.remove(Filters.ALL);
    }

    public void clearTags()
    {
        // Removes tag documents only; entries keep their tag strings.
        mTags.remove(Filters.ALL);
    }

    /**
     * True only when the stored version differs from VERSION and at least one null-type entry
     * exists. Once the constructor has stored VERSION, later calls return false unless the config
     * changes.
     */
    public boolean isMigrationNeeded()
    {
        if(mConfig.getInt(KEY_VERSION) != VERSION)
        {
            Cursor cursor = mCollection.find(Filters.eq(KEY_ADDRESS_TYPE,null));
            return cursor.totalCount() > 0;
        }

        return false;
    }


    public ArrayList<AppAddress> search(CoinType coinType, String search)
    {
        return search(coinType.getId(),search);
    }

    /**
     * Copies each document from searchWithCursor's cursor into an AppAddress.
     */
    public ArrayList<AppAddress> search(String coinId, String search)
    {
        ArrayList<AppAddress> list = new ArrayList<>();

        Cursor cursor = searchWithCursor(coinId,search);
        for (Document document : cursor) {
            list.add(new AppAddress(document));
        }

        return list;
    }

    /**
     * Runs the local name search, then, if the text looks like a domain, resolves it, saves the
     * result as a typed entry and appends it. A resolution error is returned in place of the list
     * only when no address was found.
     */
    public AppResult<ArrayList<AppAddress>> searchWithDomains(CoinType coinType, String search)
    {
        ArrayList<AppAddress> list = search(coinType,search);
        // Lowercased after the local search, so the domain checks and lookups see lowercase text
        // while the local search used the text as given.
        search = search.toLowerCase();
        String type = null;
        // For example, "alice.crypto" selects the Unstoppable type, "alice.eth" selects ENS, and
        // "alice@fio" selects FIO because it contains "@" other than at the end.
        if(search.endsWith(".zil") || search.endsWith(".crypto")) {
            type = TYPE_DOMAIN_UNSTOPPABLE;
        }
        else if(search.endsWith(".eth") || search.endsWith(".xyz") || search.endsWith(".kred")) {
            type = TYPE_DOMAIN_ENS;
        }
        else if (search.contains("@") && !search.endsWith("@")){
            type = TYPE_DOMAIN_FIO;
        }

        if(type != null) {

            AbstractAddress domainAddress = null;
            try {
                String redirectUrl = null;
                AppResult<ArrayList<AppAddress>> appResult = null;

                if (TYPE_DOMAIN_FIO.equals(type)){
                    try {
                        // The root coin type's symbol is passed to the FIO lookup twice.
                        String symbol = coinType.getRootType().getSymbol();
                        redirectUrl = FIOProtocol.getInstance().getPublicAddress(search, symbol, symbol);
                    } catch (GetPublicAddressError e) {
                        e.printStackTrace();
                        // The error's message becomes the returned error, with code
                        // ERR_FIO_NO_PUBLIC_ADDRESS.
                        appResult = new AppResult(new AppException(e.getResponseError().getMessage(), "ERR_FIO_NO_PUBLIC_ADDRESS"));
                    }
                } else {
                    // ENS and Unstoppable names both go to the same domain service, through a
                    // synchronous call that blocks the calling thread.
                    Response<Domain> response = RetrofitClient.getUnstoppableDomainService().getDomain(search).execute();

                    if (response.isSuccessful()) {
                        Domain domain = response.body();

                        // The address is looked up by the parent type's symbol when the coin is a
                        // sub-type; see getCoinType.
                        redirectUrl = domain.addresses != null ? domain.addresses.getAddress(getCoinType(coinType).getSymbol()) : null;
                        // With no address for the coin, the error separates a domain that has an
                        // owner from one that has none.
                        if (StringUtils.isEmpty(redirectUrl)) {
                            if (domain.meta != null && domain.meta.owner != null)
                                appResult = new AppResult(new AppException("No address for this currency", "ERR_UD_NO_ADDRESS"));
                            else
                                appResult = new AppResult(new AppException("No owner for this domain", "ERR_UD_NO_OWNER"));
                        }
                    }
                }

                // The resolved value is parsed as a URI: its path becomes the address and its
                // query becomes the extra query, so "addr?amount=1" gives address "addr" and query
                // "amount=1".
                if (StringUtils.isNotEmpty(redirectUrl)) {
                    URI uri = new URI(redirectUrl);
                    domainAddress = coinType.newAddress(uri.getPath());
                    // Saved with the domain type, so it stays out of the null-type lists and
                    // searches.
                    setAddressName(domainAddress, search, type, uri.getQuery());
                    list.add(new AppAddress(domainAddress, search, type, uri.getQuery()));
                } else {
                    // An unsuccessful HTTP response leaves both values null, so the local list is
                    // returned.
                    return appResult != null ? appResult : new AppResult<>(list);
                }
            }
            catch (Exception e)
            {
                // Any exception, such as a malformed URI or a failed request, is logged, and the
                // local list is returned below.
                CrashReporter.getInstance().logException(e);
            }

        }

        return new AppResult<>(list);
    }


    /**
     * With a coin id and search text, matches null-type entries of that coin whose name contains
     * the text. Otherwise, or if that query throws, it falls back to all null-type entries of
     * every coin.
     */
    private Cursor searchWithCursor(String coinId, String search)
    {
        Filter filter = null;
        if(coinId != null && search != null) {
            // Whitespace is removed before wrapping, so "my wallet" becomes the pattern
            // "*mywallet*".
            search = search.replaceAll("\\s+", "");
            filter = Filters.and(Filters.eq(KEY_COIN_ID, coinId),
                    Filters.eq(KEY_ADDRESS_TYPE,null),
                    Filters.text(KEY_NAME, '*' + search + '*'));
        }

        Cursor cursor;
        try {
            cursor = filter == null
                    ? mCollection.find(Filters.eq(KEY_ADDRESS_TYPE,null))
                    : mCollection.find(filter);

        }
        catch(Exception e)
        {
            CrashReporter.getInstance().logException(e);
            cursor = mCollection.find(Filters.eq(KEY_ADDRESS_TYPE,null));
        }

        return cursor;
    }


    /**
     * One JSON object per entry that has any of the given tags; a null or empty list exports every
     * entry of every type.
     */
    public JSONArray export(List<String> list)
    {
        JSONArray jsonArray = new JSONArray();
        for(AppAddress appAddress : getAllAddresses(list))
        {
            jsonArray.put(appAddressToJSON(appAddress));
        }

        return jsonArray;
    }

    /**
     * Uses the stored field keys so importDataFromJSONArray can read the output back; org.json
     * drops keys put with a null value, so null fields such as type are omitted.
     */
    private JSONObject appAddressToJSON(AppAddress appAddress)
    {
        JSONObject obj = new JSONObject();
        try{
            obj.put(KEY_COIN_ID, appAddress.coinId);
            obj.put(KEY_ADDRESS, appAddress.address);
            obj.put(KEY_NAME, appAddress.name);
            obj.put(KEY_ADDRESS_TYPE,appAddress.type);
            obj.put(KEY_EXTRA_QUERY, appAddress.extraQuery);
            obj.put(KEY_TAGS, StringUtils.join(appAddress.tags, AppAddressBook.TAG_SEPERATOR));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }


    /**
     * Optionally clears the entries first, leaving tags and config in place. The result is false
     * only if importing throws outside the per-row handling.
     */
    public AppResult importFromJsonV1(JSONArray jsonArray,boolean clearCurrent)
    {
        if(clearCurrent)
            clearAddressBook();


        try {
            importDataFromJSONArray(jsonArray);
        }
        catch(Exception e)
        {
            CrashReporter.getInstance().logException(e);
            return new AppResult(false);
        }

        return new AppResult(true);
    }


    /**
     * A row missing coin id, address or name throws and is skipped, as does any other failing row.
     * Valid rows go through setAddressName, which merges them into an existing entry with the same
     * coin id, address and type.
     */
    private void importDataFromJSONArray(JSONArray jsonArray) {
        if (jsonArray != null) {


            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject row = jsonArray.getJSONObject(i);

                    String coinId = row.getString(KEY_COIN_ID);
                    String address = row.getString(KEY_ADDRESS);
                    String name = row.getString(KEY_NAME);
                    String extraQuery = row.optString(KEY_EXTRA_QUERY, null);
                    String type = row.optString(KEY_ADDRESS_TYPE,null);

                    // An exported empty tag string splits into an empty list, which setAddressName
                    // stores as null tags.
                    String tagsRaw = row.optString(KEY_TAGS,null);

                    List<String> tags = null;
                    if(tagsRaw != null) {
                        String[] t = StringUtils.split(tagsRaw,TAG_SEPERATOR);
                        tags = Lists.newArrayList(t);
                        // Every tag in the row is registered, although setAddressName keeps only
                        // the first one on the entry.
                        for (String s : tags) {
                            createTag(s);
                        }
                    }

                    setAddressName(coinId,address,name,type,extraQuery,tags);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Plain copy of one entry's fields; both constructors leave tags non-null.
     */
    public static class AppAddress{


        public String coinId;
        public String address;
        public String name;
        public String type;
        public String extraQuery;
        public List<String> tags;

        /**
         * Builds an untagged entry for a resolved domain, using the address object's string form.
         */
        public AppAddress (AbstractAddress cryptoAddress,String name,String type,String extraQuery)
        {
            this.coinId = cryptoAddress.getCoinType().getId();
            this.address = cryptoAddress.toString();
            this.name = name;
            this.type = type;
            this.extraQuery = extraQuery;
            tags = Collections.emptyList();
        }

        /**
         * A missing tags field gives an empty immutable list; a present one gives a mutable list
         * of its space-separated parts.
         */
        AppAddress(Document document)
        {
            coinId = document.get(KEY_COIN_ID, String.class);
            address = document.get(KEY_ADDRESS, String.class);
            name = document.get(KEY_NAME, String.class);
            type = document.get(KEY_ADDRESS_TYPE, String.class);
            extraQuery = document.get(KEY_EXTRA_QUERY, String.class);
            tags = Collections.emptyList();

            String tagsRaw = document.get(KEY_TAGS, String.class);
            if(tagsRaw != null) {
                String[] t = StringUtils.split(tagsRaw,TAG_SEPERATOR);
                tags = Lists.newArrayList(t);
            }
        }

        @Override
        public String toString() {
            // Returns the address alone, not the name.
            return address;
        }
    }



    /**
     * Maps a sub-type to its parent, so domain addresses are looked up with the parent's symbol.
     */
    CoinType getCoinType(CoinType coinType) {
        return coinType.isSubType() ? coinType.getParentType() : coinType;
    }

    CoinType getCoinType(AbstractAddress address) {
        return getCoinType(address.getCoinType());
    }

}
