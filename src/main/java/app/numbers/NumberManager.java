/*
 * Keeps a local store of phone-number entries, keyed by number except for the primary number,
 * which always sits under the key "mobile_number", and persists it to a private file through
 * MapSerializer. Most public methods call ensureLoaded first, which reads the file once and
 * recovers from a bad file by starting empty. refresh discards the file and rebuilds the store
 * from the business lines and username kept in preferences. It then asks the matching accounts for
 * their owned DIDs, and each response is merged in by onDidsFetched and applyOwnedDids. The
 * entries map, the refreshing flag and the listener are shared across these paths.
 */
package app.numbers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.account.SipAccount;

import api.BaseRequest;
import api.GetOwnedDids;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts.AccountType;
import com.talradex.helpers.MapSerializer;
import com.talradex.helpers.SecurePreferences;
import com.talradex.worldphone.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import responses.OwnedDidsResponse;
import responses.Response;

import app.telephony.Identity;

public class NumberManager {
    /**
     * onRefreshed fires once per applied DID, once per fetch response, and once from refresh when
     * no account is asked.
     */
    public interface UpdateListener {
        public void onRefreshed();
    }

    public NumberManager(Context context) {
        // This file lives in the app's private "data" directory; refresh deletes it, and
        // ensureLoaded recreates it empty after a failed read.
        dataFile = new File(context.getDir("data", Context.MODE_PRIVATE), "numbers");
        // The trailing 'Z' is quoted, so it is matched as literal text; the zone it stands for,
        // UTC, is set on the format.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        this.prefs = context.getSharedPreferences("wallpaper101", Context.MODE_PRIVATE);
    }

    /**
     * Instances are the values of the persisted map; active starts true and applyOwnedDids later
     * sets it from the identity's voice flag.
     */
    public static class NumberEntry implements Serializable {
        public String number;
        public String label;
        public Calendar startDate;
        public Calendar renewDate;
        public Calendar expiryDate;
        public boolean trial;
        public double cost;
        public AccountType type;
        public boolean active = true;

        public NumberEntry() {
        }

        /**
         * The three Calendar fields are cloned, so a caller of getNumber can change dates on its
         * copy without touching the stored entry.
         */
        private NumberEntry(NumberEntry source) {
            this.number = source.number;
            this.label = source.label;
            this.startDate = source.startDate == null ? null : (Calendar) source.startDate.clone();
            this.renewDate = source.renewDate == null ? null : (Calendar) source.renewDate.clone();
            this.expiryDate = source.expiryDate == null ? null : (Calendar) source.expiryDate.clone();
            this.trial = source.trial;
            this.cost = source.cost;
            this.type = source.type;
            this.active = source.active;
        }
    }

    private final File dataFile;
    /**
     * Null until ensureLoaded runs; the primary number is stored under "mobile_number" rather than
     * under its own digits.
     */
    private Map<String, NumberEntry> entries;
    private boolean refreshing;
    private SimpleDateFormat dateFormat;
    private SharedPreferences prefs;

    private UpdateListener listener = null;

    /**
     * For each identity, the existing entry is looked up by id, or by "mobile_number" for a
     * primary identity, or else created. Its cost, type, active flag and expiry are then
     * overwritten. Because getNumber returns a copy, the changes only reach the store through
     * saveNumber.
     */
    public void applyOwnedDids(SipAccount acc, List<Identity> data) {
        List<NumberEntry> numbersToRemove = getNumbers();
        for (Identity result : data) {
            WorldPhone.getInstance().getDiagnostics().log("DIDs Got owned DID: " + result.id);
            NumberEntry entry = getNumber(result.id);
            // Example: a primary identity "123" that is not stored under "123" is found under
            // "mobile_number", and saveNumber puts it back there when it equals getPrimaryNumber.
            if (entry == null && result.idType.equals(Identity.IdType.primary)) {
                entry = getNumber("mobile_number");
            }
            if (entry == null) {
                entry = new NumberEntry();
                entry.number = result.id;
            }
            entry.cost = result.renewal;
            entry.type = acc.getAccountType();
            entry.active = result.voice;
            try {
                // The expiry is set to the current time before parsing, so on a ParseException the
                // entry keeps the current time as its expiry.
                entry.expiryDate = Calendar.getInstance();
                entry.expiryDate.setTime(dateFormat.parse(result.expiry));
            } catch (ParseException e) {

                WorldPhone.getInstance().getDiagnostics().log("NumberManager Error parsing expiry date: " + result.expiry);
            }
            saveNumber(entry);

            for (NumberEntry number : numbersToRemove) {
                if (number.number.equals(result.id)) {
                    numbersToRemove.remove(number);
                    break;
                }
            }
            // This sits inside the loop, so three DIDs give three callbacks here plus one more
            // from onDidsFetched.
            if (listener != null) {
                listener.onRefreshed();
            }
        }

    }

    /**
     * Only a Success status is applied; any other status is just logged. In both cases refreshing
     * is cleared and the callbacks run, and an exception thrown by the listener or onComplete is
     * swallowed.
     */
    private void onDidsFetched(SipAccount acc, Runnable onComplete, BaseRequest.Status status, Response r) {
        switch (status) {
            case Success:
                OwnedDidsResponse resp = (OwnedDidsResponse) r;
                applyOwnedDids(acc, resp.getDids());
                break;

            default:
                WorldPhone.getInstance().getDiagnostics().log("NumberManager Error retrieving owned DIDs.");
                break;
        }
        refreshing = false;
        try{
            if (listener != null) {
                listener.onRefreshed();
            }
            if (onComplete != null) {
                onComplete.run();
            }
        } catch (Exception e){

        }
    }

    @SuppressWarnings("unchecked")
    private void ensureLoaded() {
        try {
            if (entries == null) {
                entries = MapSerializer.readMap(dataFile);
            }

            if (entries == null) {
                entries = new HashMap<>();
            }

            boolean changed = false;
            for (Map.Entry<String, NumberEntry> entry : entries.entrySet()) {
                if (entry.getValue().type == null) {
                    entry.getValue().type = AccountType.Personal;
                    changed = true;
                }
            }
            if(changed)
                saveEntries();
        }catch(Exception e) {
            entries = new HashMap<>();
            dataFile.delete();
            try {
                dataFile.createNewFile();
                // By this point entries is non-null, so setMobileNumber does not call back into
                // ensureLoaded.
                if (!WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_username_key, "").isEmpty()) {
                    setMobileNumber(WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_username_key, ""));
                }
                // The posted pass runs on the main thread; since entries is already set, it only
                // re-checks types.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ensureLoaded();
                    }
                });

            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void saveEntries() {
        MapSerializer.writeMap(entries, dataFile);
    }

    /**
     * Any type other than Personal counts here, while hasPersonalNumbers counts any type other
     * than Business.
     */
    public boolean hasBusinessNumbers() {
        for (NumberEntry number : getNumbers()) {
            if (number.type != AccountType.Personal) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPersonalNumbers() {
        for (NumberEntry number : getNumbers()) {
            if (number.type != AccountType.Business) {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller's object itself is stored, not a copy; a number equal to the primary replaces the
     * "mobile_number" entry.
     */
    public synchronized void saveNumber(NumberEntry src) {
        ensureLoaded();
        if (src.number.equals(getPrimaryNumber())) {
            entries.put("mobile_number", src);
        } else {
            entries.put(src.number, src);
        }
        saveEntries();
    }

    /**
     * The primary entry is put first and the rest follow in HashMap order; the list holds the
     * stored objects, not copies.
     */
    public synchronized List<NumberEntry> getNumbers() {
        ensureLoaded();
        List<NumberEntry> output = new ArrayList<>();
        for (Map.Entry<String, NumberEntry> e : entries.entrySet()) {
            if (e.getKey().equals("mobile_number")) {
                output.add(0, e.getValue());
            } else {
                output.add(e.getValue());
            }
        }
        return output;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * When entries is not loaded yet, the username preference is returned without loading. A
     * missing or empty primary is reseeded from that preference when it is non-empty, and the
     * preference value, possibly "", is returned.
     */
    public synchronized String getPrimaryNumber() {
        if (entries != null) {
            NumberEntry myNum = entries.get("mobile_number");
            if (myNum == null || myNum.number.isEmpty()) {
                if (!WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_username_key, "").isEmpty()) {
                    setMobileNumber(WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_username_key, ""));
                }
                return WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_username_key, "");
            }

            return myNum.number;
        } else {
            return WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_username_key, "");
        }
    }

    /**
     * Returns null for an unknown key; the primary number is found only under "mobile_number".
     */
    public synchronized NumberEntry getNumber(String number) {
        ensureLoaded();
        NumberEntry entry = entries.get(number);
        if (entry != null) {
            return new NumberEntry(entry);
        }
        return null;
    }

    /**
     * Takes the stored key, so the primary number is removed by passing "mobile_number".
     */
    public synchronized void removeNumber(String number) {
        ensureLoaded();
        entries.remove(number);
        saveEntries();
    }

    /**
     * The preference is written with Apply, and the primary entry is replaced by a fresh Personal
     * one, so its earlier label, dates and cost are dropped.
     */
    public synchronized void setMobileNumber(String number) {
        if (entries == null) {
            ensureLoaded();
        }
        WorldPhone.getInstance().getPreferences().putStringForResource(R.string.pref_username_key, number, SecurePreferences.CommitMode.Apply);

        NumberEntry primary = new NumberEntry();
        primary.number = number;
        primary.type = AccountType.Personal;
        entries.put("mobile_number", primary);
        saveEntries();
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Each stored number is compared with the active account's display name. If none matches and
     * the account is configured, its calling id is set to the primary number. Any exception,
     * including an unloaded map, is swallowed and yields false.
     */
    public boolean hasCurrentNumber() {
        boolean hasNumber = false;
        try {
            for (Map.Entry<String, NumberEntry> number : entries.entrySet()) {
                hasNumber = number.getValue().number.equals(WorldPhone.getInstance().getActiveAccount().getDisplayName());

                if (hasNumber) {
                    break;
                }
            }
            if (!hasNumber && (WorldPhone.getInstance().getActiveAccount().isConfigured())) {
                WorldPhone.getInstance().getActiveAccount().setCallingId(getPrimaryNumber());
            }
        }catch (Exception e){
        }
        return hasNumber;
    }

    /**
     * Returns false without doing anything while a refresh is in progress, and true once one has
     * started.
     */
    public boolean refresh(Runnable onComplete) {
        if (refreshing) {
            return false;
        }
        refreshing = true;
        try {
            dataFile.delete(); // delete the old data file
        } catch (Exception e) {
        }
        List<String> addedProlines = new ArrayList<>();
        entries = new HashMap<>();
        // Business lines are stored as "number[:label]" entries separated by '|'
        String prolines = WorldPhone.getInstance().getPreferences().getString2("crn_dds", "");
        if (!prolines.isEmpty()) {
            // Example: "111:Sales|222" gives entry 111 labelled "Sales" and entry 222 with label
            // "", and the preference is rewritten as "111:Sales|222|". The trailing '|' is dropped
            // by split, so a later read still takes this branch.
            if (prolines.contains("|")) {
                for (String proline : prolines.split("\\|")) {
                    addedProlines.add(proline);
                    NumberEntry newProline = new NumberEntry();
                    String label = "";
                    if (proline.contains(":")) {
                        // Only the first two parts are used, so "a:b:c" gives number "a" and label
                        // "b".
                        String[] mapped = proline.split(":");
                        label = mapped[1];
                        proline = mapped[0];
                    }
                    newProline.number = proline;
                    newProline.type = AccountType.Business;
                    newProline.label = label;
                    newProline.cost = 0;
                    entries.put(proline, newProline);
                }
                if (addedProlines.size() > 0) {
                    prolines="";
                    for (String proline : addedProlines) {
                        prolines = prolines + proline + "|";
                    }
                    WorldPhone.getInstance().getPreferences().putString2("crn_dds", prolines, SecurePreferences.CommitMode.Apply);

                }
            } else {
                // A single line without '|' is parsed the same way, but the preference is not
                // rewritten.
                String label = "";
                String proline=prolines;
                if (proline.contains(":")) {
                    String[] mapped = proline.split(":");
                    label = mapped[1];
                    proline = mapped[0];
                }
                NumberEntry newProline = new NumberEntry();
                newProline.number = proline;
                newProline.type = AccountType.Business;
                newProline.label = label;
                newProline.cost = 0;
                entries.put(proline, newProline);
            }
        }
        // This runs after the business lines; the primary is keyed "mobile_number", so a business
        // line with the same digits stays as a separate entry.
        setMobileNumber(WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_username_key, ""));

        boolean requested = false;
        for (Map.Entry<AccountType, SipAccount> acc : WorldPhone.getInstance().getAccounts().entrySet()) {
            final SipAccount finalAcc = acc.getValue();

            // && binds tighter than ||, so every account is asked when the active account is
            // Personal. When it is Business, only non-Personal accounts are asked. Example: with
            // one Personal and one Business account and Business active, only the Business account
            // is queried.
            if(WorldPhone.getInstance().getActiveAccount().getAccountType().equals(AccountType.Business) && !finalAcc.getAccountType().equals(AccountType.Personal)  || WorldPhone.getInstance().getActiveAccount().getAccountType().equals(AccountType.Personal)) {
                // Each request reports through onDidsFetched, which clears refreshing and runs
                // onComplete for each response.
                new GetOwnedDids(finalAcc, (status, r) -> onDidsFetched(finalAcc, onComplete, status, r));
                requested = true;
            }
        }
        // With no account to ask, no response will end the refresh, so it ends here.
        if (!requested) {
            refreshing = false;
            if (listener != null) {
                listener.onRefreshed();
            }
            if (onComplete != null) {
                onComplete.run();
            }
        }
        return true;
    }
}
