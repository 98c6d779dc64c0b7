/*
 * Answers calls on a dynamically proxied economy interface by matching the method name and reading
 * arguments by their parameter types, then forwarding them to a Backend ledger that counts in
 * cents. Each call goes through invoke, which handles the Object methods itself and passes the
 * rest to dispatch. Dispatch uses the Call record to find the account UUID, source name, currency
 * and amount. Results are fitted to the declared return type, and response objects are built
 * through a public constructor that is cached per type. Calls that dispatch does not handle run
 * their default body if they have one, and otherwise get a neutral value that is logged once per
 * name and parameter count.
 */
package com.draterel.core.kronen;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * One dynamic proxy answering economy interface calls by method name and
 * parameter shape, building response objects reflectively. Shared-account
 * calls answer a neutral "not supported"; everything unknown answers a
 * neutral value and is reported once per signature.
 */
final class EconomyCallHandler implements InvocationHandler {

    /** The ledger operations behind the proxy. */
    interface Backend {
        boolean enabled();
        String providerName();
        String currencyId();
        /**
         * Receives null when a call names no currency, because Call.currency yields null then;
         * balance, has and booking all go by its answer for null.
         */
        boolean isOwnCurrency(String currency);
        int fractionalDigits();
        /**
         * Receives signed cents from signedCents, so negative values can arrive, and 0 arrives
         * when the amount could not be converted.
         */
        String format(long cents);
        String singular();
        String plural();
        /** Balance in cents. */
        long balance(UUID account);
        boolean hasAccount(UUID account);
        boolean createAccount(UUID account, String name);
        String accountName(UUID account);
        Map<UUID, String> accountNames();
        boolean renameAccount(UUID account, String name);
        /** Converts a decimal in the own currency to cents. */
        long toCents(BigDecimal amount);
        /** Whether bookings are possible; {@code has} answers false otherwise. */
        default boolean books() {
            return true;
        }

        /** Cents an account needs to cover a withdrawal of the given amount; the amount itself by default. */
        default long withdrawalCents(long netCents) {
            return netCents;
        }

        /**
         * These three only ever receive a non-negative cents value, because booking rejects
         * negatives first. Source is the plugin name and may be null.
         */
        BookingResult deposit(UUID account, long cents, String source);
        BookingResult withdraw(UUID account, long cents, String source);
        BookingResult set(UUID account, long cents, String source);
    }

    /**
     * Checked in dispatch before any argument is decomposed, so these names never reach the
     * backend.
     */
    private static final Set<String> SHARED_ACCOUNT_METHODS = Set.of(
            "createSharedAccount", "isAccountOwner", "setOwner", "isAccountMember",
            "addAccountMember", "removeAccountMember", "hasAccountPermission", "updateAccountPermission");

    private final Backend backend;
    private final Logger logger;
    /**
     * Keys join the name and the parameter count, so overloads with equal arity share one log
     * line. Set.add on a concurrent key set is atomic, which makes its true result a reliable
     * first-report signal.
     */
    private final Set<String> reportedUnknown = ConcurrentHashMap.newKeySet();
    /**
     * Holds NO_CONSTRUCTOR for types without a matching constructor, because computeIfAbsent
     * stores nothing for a null result and would search again on every call.
     */
    private final Map<Class<?>, Constructor<?>> responseConstructors = new ConcurrentHashMap<>();

    EconomyCallHandler(Backend backend, Logger logger) {
        this.backend = backend;
        this.logger = logger;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] rawArgs) throws Throwable {
        // A proxy passes null for a method without parameters, so an empty array keeps the
        // index-based checks below simple.
        Object[] args = rawArgs == null ? new Object[0] : rawArgs;
        String name = method.getName();
        // The Object methods use proxy identity and never touch dispatch or the backend.
        if (name.equals("equals") && args.length == 1) {
            return proxy == args[0];
        }
        if (name.equals("hashCode") && args.length == 0) {
            return System.identityHashCode(proxy);
        }
        if (name.equals("toString") && args.length == 0) {
            return backend.providerName();
        }
        // Only runtime exceptions from dispatch become a neutral answer carrying the error text.
        // Checked throwables pass through to the caller.
        try {
            Object answer = dispatch(method, name, args);
            if (answer != UNHANDLED) {
                return answer;
            }
        } catch (RuntimeException e) {
            logger.warning("[Kronen] Economy call " + name + " failed: " + e);
            return neutral(method.getReturnType(), "error: " + e.getMessage());
        }
        // An unhandled default method runs its own body and receives the original, possibly null,
        // arguments.
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, rawArgs);
        }
        if (reportedUnknown.add(name + method.getParameterCount())) {
            logger.fine("[Kronen] Economy call " + name + " is not supported, answered with a neutral value");
        }
        return neutral(method.getReturnType(), "not supported");
    }

    /**
     * Needed because null is a legitimate answer, for example from accountName, so null cannot
     * mean that nothing matched.
     */
    private static final Object UNHANDLED = new Object();

    /**
     * A call decomposed by parameter type. The currency is the second String
     * after the account UUID, read only when at least two such Strings exist.
     */
    private record Call(Class<?>[] types, Object[] args) {

        /**
         * The first UUID argument wins if there are several.
         */
        UUID uuid() {
            for (Object arg : args) {
                if (arg instanceof UUID found) {
                    return found;
                }
            }
            return null;
        }

        /** The first non-blank String before any UUID; null when a UUID comes first or none is given. */
        String pluginName() {
            // For (String plugin, UUID id, BigDecimal amount) this gives the plugin string, and
            // for (UUID id, String name) it gives null.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UUID.class) {
                    return null;
                }
                if (types[i] == String.class
                        && args[i] instanceof String text && !text.isBlank()) {
                    return text;
                }
            }
            return null;
        }

        /** The n-th String after the UUID. */
        String afterAccount(int index) {
            // Strings before the UUID are skipped. For (String s, UUID id, String a, BigDecimal x,
            // String b), index 0 gives a, index 1 gives b, and index 2 gives null.
            boolean afterUuid = false;
            int seen = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UUID.class) {
                    afterUuid = true;
                } else if (afterUuid && types[i] == String.class) {
                    if (seen == index) {
                        return (String) args[i];
                    }
                    seen++;
                }
            }
            return null;
        }

        int stringsAfterAccount() {
            boolean afterUuid = false;
            int count = 0;
            for (Class<?> type : types) {
                if (type == UUID.class) {
                    afterUuid = true;
                } else if (afterUuid && type == String.class) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Ignores where the UUID sits; the rightmost String argument is taken.
         */
        String lastString() {
            for (int i = types.length - 1; i >= 0; i--) {
                if (types[i] == String.class) {
                    return (String) args[i];
                }
            }
            return null;
        }

        /** The amount — the rightmost numeric slot. */
        Object amount() {
            // int and long slots are not counted, so a call whose amount is integral has a null
            // amount, which cents turns into -1.
            for (int i = types.length - 1; i >= 0; i--) {
                if (types[i] == BigDecimal.class || types[i] == double.class
                        || types[i] == Double.class || types[i] == float.class) {
                    return args[i];
                }
            }
            return null;
        }

        String currency() {
            // A single String after the UUID is not read as a currency, so such a call counts as
            // naming none and passes null to isOwnCurrency.
            return stringsAfterAccount() >= 2 ? afterAccount(1) : null;
        }
    }

    private Object dispatch(Method method, String name, Object[] args) {
        Class<?> returns = method.getReturnType();
        if (SHARED_ACCOUNT_METHODS.contains(name)) {
            return neutral(returns, "shared accounts are not supported");
        }
        // Built per call from the method's declared parameter types, not from the runtime classes
        // of the arguments, so null arguments still keep their slot.
        Call call = new Call(method.getParameterTypes(), args);
        UUID id = call.uuid();
        return switch (name) {
            case "isEnabled" -> backend.enabled();
            case "getName" -> backend.providerName();
            case "hasSharedAccountSupport", "hasMultiCurrencySupport" -> false;
            // Fits the digit count to an int or long return type.
            case "fractionalDigits" -> adaptNumber(returns, backend.fractionalDigits());
            case "format" -> backend.format(signedCents(call.amount()));
            case "hasCurrency" -> backend.isOwnCurrency(call.lastString());
            case "getDefaultCurrency" -> backend.currencyId();
            case "defaultCurrencyNamePlural" -> backend.plural();
            case "defaultCurrencyNameSingular" -> backend.singular();
            case "currencies" -> collection(returns, List.of(backend.currencyId()));

            // The account name is the first String after the UUID and is null when there is none.
            case "createAccount" -> id != null && backend.createAccount(id, call.afterAccount(0));
            case "getUUIDNameMap" -> backend.accountNames();
            case "getAccountName" -> accountName(returns, id);
            case "hasAccount" -> id != null && backend.hasAccount(id);
            case "renameAccount" -> id != null && backend.renameAccount(id, call.lastString());
            case "deleteAccount" -> false; // not supported
            case "accountSupportsCurrency" -> supportsCurrency(call);

            case "getBalance", "balance" -> balance(call);
            case "has" -> has(call);
            case "deposit", "withdraw", "set" -> booking(name, returns, call);

            default -> UNHANDLED;
        };
    }

    /**
     * Zero when there is no UUID or the currency is foreign. Otherwise the cent balance is
     * converted to a decimal through Money.
     */
    private BigDecimal balance(Call call) {
        UUID id = call.uuid();
        return id != null && backend.isOwnCurrency(call.currency())
                ? Money.toDecimal(backend.balance(id)) : BigDecimal.ZERO;
    }

    private boolean has(Call call) {
        UUID id = call.uuid();
        long cents = cents(call.amount());
        // Negative cents is the marker cents uses for a missing or unreadable amount, so such
        // calls answer false instead of comparing a balance.
        if (id == null || cents < 0 || !backend.isOwnCurrency(call.currency()) || !backend.books()) {
            return false;
        }
        // A withdrawal may need more than the amount itself.
        long need = backend.withdrawalCents(cents);
        // With a balance of 410, if withdrawalCents(400) returns 420 the answer is false. A
        // negative need is treated as unbookable.
        return need >= 0 && backend.balance(id) >= need;
    }

    private Object booking(String name, Class<?> returns, Call call) {
        UUID id = call.uuid();
        String source = call.pluginName();
        long cents = cents(call.amount());
        // The proxy caller gets either false or a failed response with zero amount and balance.
        if (id == null || cents < 0) {
            return response(returns, false, BigDecimal.ZERO, BigDecimal.ZERO, "invalid account or amount");
        }
        // A foreign currency fails without booking, but the reply still reports the account's
        // current balance.
        if (!backend.isOwnCurrency(call.currency())) {
            return response(returns, false, Money.toDecimal(cents), Money.toDecimal(backend.balance(id)), "unknown currency");
        }
        BookingResult result;
        if (cents == 0 && !name.equals("set")) {
            // A zero deposit or withdrawal moves nothing and is answered without
            // calling the backend.
            result = BookingResult.nothingToBook(backend.balance(id));
        } else {
            result = switch (name) {
                case "deposit" -> backend.deposit(id, cents, source);
                case "withdraw" -> backend.withdraw(id, cents, source);
                default -> backend.set(id, cents, source);
            };
        }
        // The message is empty on success and otherwise holds the name of the backend's outcome
        // constant.
        return response(returns, result.ok(), Money.toDecimal(cents), Money.toDecimal(result.balanceAfter()),
                result.ok() ? "" : result.outcome().name());
    }

    /**
     * With no String after the UUID, any currency is supported. Otherwise either of the first two
     * trailing Strings has to be the own currency.
     */
    private boolean supportsCurrency(Call call) {
        String first = call.afterAccount(0);
        String second = call.afterAccount(1);
        if (first == null) {
            return true;
        }
        return backend.isOwnCurrency(first) || (second != null && backend.isOwnCurrency(second));
    }

    private Object accountName(Class<?> returns, UUID id) {
        String value = id == null ? null : backend.accountName(id);
        // Wraps the name when the interface declares Optional, so a missing name becomes
        // Optional.empty rather than null.
        if (Optional.class.isAssignableFrom(returns)) {
            return Optional.ofNullable(value);
        }
        return value;
    }

    // --- amounts -------------------------------------------------------

    private long cents(Object amount) {
        // Doubles and floats go through BigDecimal.valueOf, which uses the shortest decimal
        // string, so 0.1 stays 0.1 instead of its binary expansion. NaN, infinities, null and
        // non-numbers give the -1 marker.
        if (amount instanceof BigDecimal decimal) {
            return backend.toCents(decimal);
        }
        if (amount instanceof Number number && Double.isFinite(number.doubleValue())) {
            return backend.toCents(BigDecimal.valueOf(number.doubleValue()));
        }
        return -1;
    }

    /**
     * Unlike cents, this converts through Money and keeps the sign. A conversion exception turns
     * into 0 instead of failing the format call.
     */
    private static long signedCents(Object amount) {
        try {
            if (amount instanceof BigDecimal decimal) {
                return Money.fromDecimal(decimal);
            }
            if (amount instanceof Number number) {
                return Money.fromUnits(number.doubleValue());
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            return 0;
        }
        return 0;
    }

    // --- response / return values --------------------------------------

    /** Boolean return types get the success flag, others a reflectively built response object. */
    Object response(Class<?> type, boolean ok, BigDecimal amount, BigDecimal balance, String message) {
        // The kind string picks the enum constant by name for the response object.
        return response(type, ok ? "SUCCESS" : "FAILURE", amount, balance, message, ok);
    }

    private Object response(Class<?> type, String kind, BigDecimal amount, BigDecimal balance, String message, boolean ok) {
        // Boolean-returning interfaces get only the flag, and no constructor is looked up.
        if (type == boolean.class || type == Boolean.class) {
            return ok;
        }
        Constructor<?> ctor = responseConstructors.computeIfAbsent(type, EconomyCallHandler::findResponseConstructor);
        if (ctor == NO_CONSTRUCTOR) {
            return null;
        }
        Class<?>[] p = ctor.getParameterTypes();
        Object[] values = new Object[p.length];
        int numbers = 0;
        // For a constructor (BigDecimal, BigDecimal, Enum, String) the values become amount,
        // balance, the matching constant and message. For (double, double, Enum, String) the two
        // numbers are passed as doubles.
        for (int i = 0; i < p.length; i++) {
            if (p[i].isEnum()) {
                values[i] = enumConstant(p[i], kind);
            } else if (p[i] == String.class) {
                values[i] = message;
            } else {
                // First number is the amount, second the balance; BigDecimal
                // params keep precision, double params get the double.
                BigDecimal value = numbers++ == 0 ? amount : balance;
                values[i] = p[i] == BigDecimal.class ? value : Double.valueOf(value.doubleValue());
            }
        }
        try {
            return ctor.newInstance(values);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Object's only public constructor takes no parameters, so it can never be a real
     * four-parameter match and serves as a marker for no constructor.
     */
    private static final Constructor<?> NO_CONSTRUCTOR = Object.class.getConstructors()[0];

    private static Constructor<?> findResponseConstructor(Class<?> type) {
        // The first public constructor with the shape (amount, amount, enum, String) is used, and
        // its order is fixed.
        for (Constructor<?> c : type.getConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            // (amount, balance, response enum, message string)
            if (p.length == 4 && isAmount(p[0]) && isAmount(p[1])
                    && p[2].isEnum() && p[3] == String.class) {
                return c;
            }
        }
        return NO_CONSTRUCTOR;
    }

    private static boolean isAmount(Class<?> c) {
        return c == BigDecimal.class || c == double.class;
    }

    private static Object enumConstant(Class<?> enumType, String wanted) {
        Object[] constants = enumType.getEnumConstants();
        // For the wanted name NOT_IMPLEMENTED on an enum that has only SUCCESS and FAILURE, the
        // result is FAILURE. If FAILURE is missing too, the recursive call falls back to the last
        // constant, and an enum without constants gives null.
        for (Object c : constants) {
            if (((Enum<?>) c).name().equals(wanted)) {
                return c;
            }
        }
        // A missing NOT_IMPLEMENTED falls back to FAILURE; anything else to the last constant.
        return wanted.equals("NOT_IMPLEMENTED") ? enumConstant(enumType, "FAILURE")
                : (constants.length > 0 ? constants[constants.length - 1] : null);
    }

    private static Object collection(Class<?> type, List<String> values) {
        // Set.copyOf is used for Set return types and the list for everything else.
        return Set.class.isAssignableFrom(type) ? Set.copyOf(values) : values;
    }

    private static Object adaptNumber(Class<?> type, int value) {
        if (type == long.class || type == Long.class) {
            return (long) value;
        }
        return value;
    }

    /** Neutral answer for the given return type. */
    Object neutral(Class<?> type, String message) {
        // Set is tested before List and Collection, because a Set type would otherwise match
        // Collection and get a List.
        if (type == void.class) {
            return null;
        }
        if (type == boolean.class || type == Boolean.class) {
            return false;
        }
        if (type == int.class || type == Integer.class) {
            return 0;
        }
        if (type == long.class || type == Long.class) {
            return 0L;
        }
        if (type == double.class || type == Double.class) {
            return 0D;
        }
        if (type == float.class || type == Float.class) {
            return 0F;
        }
        if (type == short.class || type == Short.class) {
            return (short) 0;
        }
        if (type == byte.class || type == Byte.class) {
            return (byte) 0;
        }
        if (type == char.class || type == Character.class) {
            return (char) 0;
        }
        if (type == String.class) {
            return "";
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (Optional.class.isAssignableFrom(type)) {
            return Optional.empty();
        }
        if (Set.class.isAssignableFrom(type)) {
            return Set.of();
        }
        if (List.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            return List.of();
        }
        if (Map.class.isAssignableFrom(type)) {
            return Map.of();
        }
        // Response-shaped types get a NOT_IMPLEMENTED response, which becomes FAILURE or the last
        // constant through enumConstant. Any other reference type gets null.
        if (findResponseConstructor(type) != NO_CONSTRUCTOR) {
            return response(type, "NOT_IMPLEMENTED", BigDecimal.ZERO, BigDecimal.ZERO, message, false);
        }
        return null;
    }
}
