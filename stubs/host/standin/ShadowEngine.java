/*
 * Stand-in for the native tunnel engine behind mobile.Engine, a gomobile binding whose library, and the account and
 * billing portal that it talks to, are not in the project. A Robolectric shadow, registered for every run by
 * robolectric.properties, that computes its answers from a JSON data file and from its callers' input: accounts,
 * exits, plans and top-up amounts are read from stubs/engine-data.json, or from the file that the system property
 * h76.engine.data names. Wallets (balance, orders, purchases) live in memory for the run, shared by every engine.
 * Billing answers unpaid: no payment ever arrives, so balances stay 0 and orders stay pending until they expire.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import mobile.Engine;
import mobile.Protector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers each Engine call from the data file, which is read anew on every call. It also uses
 * state kept per engine (account, checked exit, connected) and per account across all engines
 * (tunnel counts, wallets). Calls must come in order: login first, then checkExit with an exit
 * that is in the file, then start with that same exit and an open descriptor. Logout stops a
 * running tunnel before it clears the account.
 */
@Implements(value = Engine.class, isInAndroidSdk = false)
public class ShadowEngine {
    /**
     * The portal's wallet of each account.
     */
    public static final Map<String, Wallet> wallets = new ConcurrentHashMap<>();
    private static final Map<String, Integer> tunnels = new ConcurrentHashMap<>();
    private static final AtomicInteger refnums = new AtomicInteger();
    private static final AtomicInteger serials = new AtomicInteger();

    private String account;
    private JSONObject figures;
    private long checkedExit;
    private boolean connected;

    public static final class Wallet {
        public long balanceMicro;
        final List<JSONObject> orders = new ArrayList<>();
        final List<JSONObject> purchases = new ArrayList<>();
        final Map<String, JSONObject> requests = new HashMap<>();
    }

    @Implementation
    protected static int __NewEngine(String listen, Protector protector) {
        // A plain counter takes the place of the reference number that gomobile's native side
        // would return, and no native object stands behind it.
        return refnums.incrementAndGet();
    }

    @Implementation
    protected synchronized void login(String user, String password) throws JSONException {
        JSONObject entry = find(data().getJSONArray("accounts"), "user", user);
        if (entry == null) {
            throw new IllegalStateException("unknown account: " + user);
        }
        if (!entry.getString("password").equals(password)) {
            throw new IllegalStateException("wrong password");
        }
        account = user;
        figures = entry;
    }

    @Implementation
    protected synchronized void refreshAccount() throws JSONException {
        JSONObject entry = find(data().getJSONArray("accounts"), "user", loggedIn());
        if (entry == null) {
            throw new IllegalStateException("account no longer exists");
        }
        figures = entry;
    }

    @Implementation
    protected synchronized String proxies() throws JSONException {
        loggedIn();
        JSONArray exits = new JSONArray();
        JSONArray listed = data().getJSONArray("exits");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject exit = listed.getJSONObject(i);
            exits.put(new JSONObject().put("id", exit.getLong("id")).put("ip", exit.getString("ip"))
                    .put("latency_ms", exit.getLong("latency_ms")));
        }
        return exits.toString();
    }

    @Implementation
    protected synchronized void checkExit(long nodeId) throws JSONException {
        loggedIn();
        if (find(data().getJSONArray("exits"), "id", nodeId) == null) {
            throw new IllegalStateException("unknown exit " + nodeId);
        }
        checkedExit = nodeId;
    }

    @Implementation
    protected synchronized void start(long fd, long nodeId) {
        loggedIn();
        if (nodeId == 0 || nodeId != checkedExit) {
            throw new IllegalStateException("exit " + nodeId + " has not been checked");
        }
        if (fd < 0 || !new File("/proc/self/fd/" + fd).exists()) {
            throw new IllegalStateException("invalid tunnel descriptor " + fd);
        }
        if (!connected) {
            connected = true;
            tunnels.merge(account, 1, Integer::sum);
        }
    }

    @Implementation
    protected synchronized void stop() {
        loggedIn();
        if (connected) {
            connected = false;
            tunnels.merge(account, -1, Integer::sum);
        }
    }

    @Implementation
    protected synchronized String stats() throws JSONException {
        loggedIn();
        return new JSONObject()
                .put("traffic_used_bytes", figures.optLong("traffic_used_bytes"))
                .put("traffic_limit_bytes", figures.optLong("traffic_limit_bytes"))
                .put("concurrency_active", tunnels.getOrDefault(account, 0))
                .put("concurrency_limit", figures.optInt("concurrency_limit"))
                .put("vip_level", figures.optInt("vip_level"))
                .put("service_error", figures.optString("service_error"))
                .put("expired", Instant.now().isAfter(Instant.parse(figures.getString("expires_at"))))
                .put("connected", connected)
                .toString();
    }

    @Implementation
    protected synchronized String payment(boolean recreate) throws JSONException {
        Wallet wallet = wallet();
        JSONObject data = data();
        JSONArray orders = new JSONArray();
        JSONArray purchases = new JSONArray();
        synchronized (wallet) {
            for (JSONObject order : wallet.orders) {
                orders.put(new JSONObject(order.toString()).put("status", status(order)));
            }
            wallet.purchases.forEach(purchases::put);
        }
        return new JSONObject().put("balance_usdt", usdt(wallet.balanceMicro)).put("orders", orders)
                .put("purchases", purchases).put("plans", data.getJSONArray("plans"))
                .put("topup_amounts", data.getJSONArray("topup_amounts")).toString();
    }

    /**
     * Opens an order for an amount in whole USDT, payable to an address of its own for 30 minutes.
     */
    @Implementation
    protected synchronized String createOrder(long amount) throws JSONException {
        Wallet wallet = wallet();
        synchronized (wallet) {
            for (JSONObject order : wallet.orders) {
                if (status(order).equals("pending")) {
                    throw new IllegalStateException("order #" + order.getLong("id") + " is still pending");
                }
            }
            JSONObject order = new JSONObject().put("id", serials.incrementAndGet()).put("status", "pending")
                    .put("address", "T" + UUID.randomUUID().toString().replace("-", ""))
                    .put("price_usdt", String.valueOf(amount))
                    .put("expires_at", Instant.now().plus(Duration.ofMinutes(30)).toString())
                    .put("last_error", "").put("tx_hash", "");
            wallet.orders.add(order);
            return order.toString();
        }
    }

    @Implementation
    protected synchronized String purchasePlan(long planId, long priceMicro, String clientRequestId)
            throws JSONException {
        Wallet wallet = wallet();
        JSONObject plan = find(data().getJSONArray("plans"), "id", planId);
        synchronized (wallet) {
            JSONObject done = wallet.requests.get(clientRequestId);
            if (done != null) {
                return done.toString();
            }
            if (plan == null) {
                throw new IllegalStateException("unknown plan " + planId);
            }
            if (plan.getLong("price_micro") != priceMicro) {
                throw new IllegalStateException("the price of " + plan.getString("name") + " is "
                        + plan.getString("price_usdt") + " USDT");
            }
            if (wallet.balanceMicro < priceMicro) {
                throw new IllegalStateException("insufficient balance: " + usdt(wallet.balanceMicro) + " USDT");
            }
            wallet.balanceMicro -= priceMicro;
            JSONObject purchase = new JSONObject().put("id", serials.incrementAndGet())
                    .put("plan_name", plan.getString("name")).put("price_micro", priceMicro)
                    .put("created_at", Instant.now().toString());
            wallet.purchases.add(purchase);
            wallet.requests.put(clientRequestId, purchase);
            return purchase.toString();
        }
    }

    @Implementation
    protected synchronized void logout() {
        if (connected) {
            stop();
        }
        account = null;
        figures = null;
    }

    private String loggedIn() {
        if (account == null) {
            throw new IllegalStateException("not logged in");
        }
        return account;
    }

    private Wallet wallet() {
        return wallets.computeIfAbsent(loggedIn(), user -> new Wallet());
    }

    private static String status(JSONObject order) {
        String status = order.optString("status");
        return status.equals("pending") && Instant.now().isAfter(Instant.parse(order.optString("expires_at")))
                ? "expired" : status;
    }

    private static String usdt(long micro) {
        return BigDecimal.valueOf(micro, 6).stripTrailingZeros().toPlainString();
    }

    private static JSONObject find(JSONArray entries, String key, Object value) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && String.valueOf(value).equals(entry.optString(key))) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject data() {
        File file = new File(System.getProperty("h76.engine.data", "stubs/engine-data.json"));
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("engine data unreadable: " + file, e);
        }
    }
}
