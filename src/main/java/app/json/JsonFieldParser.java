/*
 * Reads named fields of a JSONObject into FieldValue and FieldList wrappers and writes them back.
 * Every read follows the same pipeline: fetch the raw value, treating JSON null as absent; hand
 * any value that FieldValue.isLazy accepts to a LazyValue, which carries the converter, validator,
 * type check and logger for later; otherwise convert, reject null, type-check and validate on the
 * spot. Required reads throw the errors built by ParsingErrors, while optional and list reads log
 * them through errors.getLogger() and return null or skip the element. The many overloads only
 * fill in ParsingDefaults and funnel into parseRequiredValidated, parseOptionalFull or parseList.
 * The write helpers reverse this: constant values go through a converter, and lazy values write
 * their raw value.
 */
package app.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import environment.ParsingEnvironment;

import functions.Converter;

import parsing.ParsingErrorLogger;
import parsing.ParsingErrors;

import values.ConstantFieldList;
import values.FieldList;
import values.FieldValue;
import values.LazyFieldList;
import values.ValueResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that read typed fields from JSON objects and write them back,
 * reporting problems through the environment's logger.
 */
public class JsonFieldParser {

    /**
     * Shared by every empty array result whatever its element type; emptyResult's unchecked cast
     * cannot yield a wrongly typed element because the list holds none.
     */
    private static final FieldList<?> EMPTY_LIST_RESULT = new ConstantFieldList<>(Collections.EMPTY_LIST);

    /**
     * Hands out the single shared empty list, so two empty results are the same instance.
     */
    @SuppressWarnings("unchecked")
    private static <V> FieldList<V> emptyResult() {
        return (FieldList<V>) EMPTY_LIST_RESULT;
    }

    /**
     * org.json's opt returns null for an index out of range, and the JSONObject.NULL sentinel is
     * also mapped to null, so callers see absent and JSON-null elements alike; the cast is
     * unchecked and verifies nothing.
     */
    @SuppressWarnings("unchecked")
    private static <T> T optArrayItem(JSONArray array, int index) {
        Object val = array.opt(index);
        return val == JSONObject.NULL ? null : (T) val;
    }

    /**
     * A missing key and an explicit JSON null both come back as null here, which is why the
     * parsers below treat "key": null as absent.
     */
    @SuppressWarnings("unchecked")
    private static <T> T optObjectValue(JSONObject obj, String field) {
        Object val = obj.opt(field);
        return val == JSONObject.NULL ? null : (T) val;
    }

    // ---- Required scalar parsing ----

    /**
     * Parses a required scalar field.
     * <ol>
     *   <li>Absent / JSON null → throws the exception built by {@link ParsingErrors}</li>
     *   <li>Value accepted by {@link FieldValue#isLazy} → lazy value</li>
     *   <li>Other non-null value → eagerly converted and validated</li>
     * </ol>
     *
     * @param errors     environment whose logger receives errors
     * @param obj        the JSON object to read from
     * @param field      field key name
     * @param type       checks the type of the converted value
     * @param <V>        the value type
     * @return eagerly-typed or lazy value
     */
    public static <V> FieldValue<V> parseRequired(
            ParsingEnvironment errors, JSONObject obj, String field, TypeCheck<V> type) {
        // Only the type check and the ParsingDefaults converter and validator decide acceptance
        // here.
        return parseRequiredValidated(errors, obj, field, type, ParsingDefaults.identityConverter(), ParsingDefaults.alwaysValid());
    }

    /**
     * Parses a required scalar field with a converter.
     *
     * @param converter a transform converting the raw JSON type R to V
     * @param <R>       the raw JSON type (e.g. Long, String, Boolean)
     * @param <V>       the final value type
     */
    public static <R, V> FieldValue<V> parseRequiredConverted(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            Converter<R, V> converter) {
        return parseRequiredValidated(errors, obj, field, type, converter, ParsingDefaults.alwaysValid());
    }

    /**
     * Parses a required scalar field with converter and per-value validator.
     * Missing, unconvertible, mistyped or rejected values throw.
     *
     * @param validator     applied to the converted value after the type check
     */
    @SuppressWarnings("unchecked")
    public static <R, V> FieldValue<V> parseRequiredValidated(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            Converter<R, V> converter,
            ValueValidator<V> validator) {
        // An explicit JSON null counts as missing and throws, the same as an absent key.
        Object raw = optObjectValue(obj, field);
        if (raw == null) {
            throw ParsingErrors.missingValue(obj, field);
        }

        // The lazy check comes before any conversion, so a lazy raw value is kept as its
        // toString() text and is never converted or validated here; null is passed where the
        // optional path passes its fallback.
        if (FieldValue.isLazy(raw)) {
            return new FieldValue.LazyValue<>(
                    field, raw.toString(), converter, validator,
                    errors.getLogger(), type, null);
        }

        V value;
        try {
            // The (R) cast is unchecked under erasure, so a raw value of the wrong JSON type fails
            // with ClassCastException only when the converter uses it, for example a String handed
            // to a converter that expects Long; that maps to invalidType, and any other exception
            // maps to conversionFailed with the cause.
            value = converter.invoke((R) raw);
        } catch (ClassCastException e) {
            throw ParsingErrors.invalidType(obj, field, raw);
        } catch (Exception e) {
            throw ParsingErrors.conversionFailed(obj, field, raw, e);
        }
        // A converter returning null is reported as a bad value, not a bad type.
        if (value == null) {
            throw ParsingErrors.invalidValue(obj, field, raw);
        }
        // The type check sees the converted value, so the converter's output type decides it, not
        // the raw JSON type.
        if (!type.isTypeValid(value)) {
            throw ParsingErrors.invalidType(obj, field, raw);
        }
        // Validate the converted value
        try {
            // The validator runs last, only on a non-null value of the right type; a
            // ClassCastException thrown from inside it is reported as a type error.
            if (!validator.isValid(value)) {
                throw ParsingErrors.invalidValue(obj, field, raw);
            }
        } catch (ClassCastException e) {
            // Validator can't handle convertedValue type — treat as type mismatch.
            throw ParsingErrors.invalidType(obj, field, raw);
        }
        // Only values that passed every step are wrapped as constants.
        return FieldValue.constant(value);
    }

    /** Parses a required scalar field with custom validator but no converter. */
    public static <V> FieldValue<V> parseRequiredWithValidator(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            ValueValidator<V> validator) {
        return parseRequiredValidated(errors, obj, field, type, ParsingDefaults.identityConverter(), validator);
    }

    // ---- Optional scalar parsing ----

    /**
     * Parses an optional scalar field.
     *
     * @return null if the field is absent, JSON null or invalid;
     * otherwise an eagerly-typed or lazy value
     */
    public static <V> FieldValue<V> parseOptional(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type) {
        return parseOptionalFull(errors, obj, field, type, ParsingDefaults.identityConverter(), ParsingDefaults.alwaysValid(), null);
    }

    /** Optional field with converter. */
    public static <R, V> FieldValue<V> parseOptionalConverted(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            Converter<R, V> converter) {
        return parseOptionalFull(errors, obj, field, type, converter, ParsingDefaults.alwaysValid(), null);
    }

    /** Optional field with converter and a fallback for lazily resolved values. */
    public static <R, V> FieldValue<V> parseOptionalWithFallback(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            Converter<R, V> converter,
            FieldValue<V> fallback) {
        // The fallback reaches only lazily resolved values; an eager value that fails still makes
        // this return null.
        return parseOptionalFull(errors, obj, field, type, converter, ParsingDefaults.alwaysValid(), fallback);
    }

    /** Optional field with converter and custom validator. */
    public static <R, V> FieldValue<V> parseOptionalValidated(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            Converter<R, V> converter,
            ValueValidator<V> validator) {
        return parseOptionalFull(errors, obj, field, type, converter, validator, null);
    }

    /**
     * Core optional-field implementation with full parameter support.
     *
     * <ul>
     *   <li>Absent or JSON null → null</li>
     *   <li>Value accepted by {@link FieldValue#isLazy} → lazy value</li>
     *   <li>Wrong runtime type, converter failure or rejected value
     *       → report error &amp; return null</li>
     * </ul>
     *
     * @param fallback  handed to lazily resolved values
     */
    @SuppressWarnings("unchecked")
    public static <R, V> FieldValue<V> parseOptionalFull(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            Converter<R, V> converter,
            ValueValidator<V> validator,
            FieldValue<V> fallback) {
        // Same steps as parseRequiredValidated, but every failure is logged and null is returned,
        // so the caller gets the same null for an absent field and an invalid one and must rely on
        // the logger to tell them apart.
        Object raw = optObjectValue(obj, field);
        if (raw == null) {
            return null;
        }

        // This is the only place the fallback is used.
        if (FieldValue.isLazy(raw)) {
            return new FieldValue.LazyValue<>(
                    field, raw.toString(), converter, validator,
                    errors.getLogger(), type, fallback);
        }

        // Converter returns null → report and return null
        V value;
        try {
            value = converter.invoke((R) raw);
        } catch (ClassCastException e) {
            // Each failure is logged with the raw JSON value, so the report shows what was in the
            // document rather than the converted form.
            errors.getLogger().logError(ParsingErrors.invalidType(obj, field, raw));
            return null;
        } catch (Exception e) {
            errors.getLogger().logError(ParsingErrors.conversionFailed(obj, field, raw, e));
            return null;
        }
        if (value == null) {
            errors.getLogger().logError(ParsingErrors.invalidValue(obj, field, raw));
            return null;
        }
        if (!type.isTypeValid(value)) {
            errors.getLogger().logError(ParsingErrors.invalidType(obj, field, raw));
            return null;
        }
        // Ensure the converted non-null value passes the validator.
        try {
            if (!validator.isValid(value)) {
                errors.getLogger().logError(ParsingErrors.invalidValue(obj, field, raw));
                return null;
            }
        } catch (ClassCastException e) {
            errors.getLogger().logError(ParsingErrors.invalidType(obj, field, raw));
            return null;
        }
        return FieldValue.constant(value);
    }

    /** Optional field with validator but no converter (R equals V). */
    public static <V> FieldValue<V> parseOptionalWithValidatorAndFallback(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            ValueValidator<V> validator,
            FieldValue<V> fallback) {
        return parseOptionalFull(errors, obj, field, type, ParsingDefaults.identityConverter(), validator, fallback);
    }

    // ---- Array parsing ----

    /** Array field with the default element validator. */
    public static <R, V> FieldList<V> parseListRequired(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            Converter<R, V> converter,
            ListValidator<V> listValidator) {
        return parseList(errors, obj, field, type, converter, listValidator, ParsingDefaults.alwaysValid());
    }

    /**
     * Parses a JSON array into a {@link FieldList}.
     *
     * <ul>
     *   <li>Missing field or not an array → null</li>
     *   <li>Empty array → the shared empty list, reporting a rejected list</li>
     *   <li>Non-empty with a lazy element → {@link LazyFieldList}</li>
     *   <li>Non-empty all-eager → {@link ConstantFieldList} after list validation</li>
     *   <li>Non-empty all-eager list rejected → null, errors logged</li>
     * </ul>
     * Invalid elements are logged and skipped.
     *
     * @param validator      per-element validation
     * @param listValidator  global list -level validation
     * @param <R>            raw JSON element type
     * @param <V>            final element type
     */
    @SuppressWarnings("unchecked")
    public static <R, V> FieldList<V> parseList(
            ParsingEnvironment errors, JSONObject obj, String field,
            TypeCheck<V> type,
            Converter<R, V> converter,
            ListValidator<V> listValidator,
            ValueValidator<V> validator) {
        // org.json's optJSONArray returns null both for a missing key and for a non-array value,
        // so a scalar where an array belongs yields null and nothing is logged.
        JSONArray arr = obj.optJSONArray(field);
        if (arr == null) {
            return null;
        }
        int len = arr.length();
        // The list validator still sees an empty array, so a rule such as "non-empty" logs an
        // error, but the shared empty list is returned on every branch, unlike a rejected
        // non-empty list, which gives null.
        if (len == 0) {
            List<V> empty = Collections.emptyList();
            try {
                if (!listValidator.isValid(empty)) {
                    errors.getLogger().logError(
                            ParsingErrors.invalidValue(obj, field, empty));
                    return emptyResult();
                }
            } catch (ClassCastException e) {
                errors.getLogger().logError(ParsingErrors.invalidType(obj, field, empty));
                return emptyResult();
            }
            return emptyResult();
        }

        // Scan all elements once: accumulate valid values into a list,
        // classify each element, and detect whether any lazy element is present.
        List valid = new ArrayList<>(len);
        // Fetched once, on the first lazy element, and shared by every LazyValue in this list.
        ParsingErrorLogger logger = null;
        // Set when any element passes isLazy; it decides between a LazyFieldList and a
        // ConstantFieldList.
        boolean hasAnyString = false;
        for (int i = 0; i < len; i++) {
            Object raw = optArrayItem(arr, i);
            // Null and JSON-null elements are dropped silently, without a log entry.
            if (raw == null) continue;
            if (FieldValue.isLazy(raw)) {
                hasAnyString = true;
                if (logger == null) {
                    logger = errors.getLogger();
                }
                // The name carries the element's index in the original array, so a lazy element at
                // index 2 of "tags" reports as "tags[2]" even if earlier elements were skipped.
                valid.add(new FieldValue.LazyValue<>(
                        field + "[" + i + "]",
                        raw.toString(),
                        converter, validator, logger, type, null));
            } else {
                Object coerced;
                try {
                    R typed = (R) raw;
                    coerced = converter.invoke(typed);
                    // A converter returning null drops the element silently, whereas the scalar
                    // parsers log invalidValue for the same case.
                    if (coerced == null) continue;
                } catch (ClassCastException e) {
                    errors.getLogger().logError(ParsingErrors.invalidArrayItemType(arr, field, i, raw));
                    continue;
                } catch (Exception e) {
                    errors.getLogger().logError(ParsingErrors.arrayItemConversionFailed(arr, field, i, raw, e));
                    continue;
                }
                // A type mismatch logs and adds nothing; no continue is needed because the add
                // sits in the else branch.
                if (!type.isTypeValid(coerced)) {
                    errors.getLogger().logError(ParsingErrors.invalidArrayItemType(arr, field, i, raw));
                } else {
                    // Per-element validation
                    try {
                        if (!validator.isValid((V) coerced)) {
                            // A rejected value is logged in its converted form, while the cast and
                            // type errors above log the raw element.
                            errors.getLogger().logError(ParsingErrors.invalidArrayItemValue(arr, field, i, coerced));
                            continue;
                        }
                    } catch (ClassCastException e) {
                        errors.getLogger().logError(ParsingErrors.invalidArrayItemType(arr, field, i, coerced));
                        continue;
                    }
                    // valid holds a mix of LazyValue objects and plain converted values, which is
                    // why it is a raw List.
                    valid.add(coerced);
                }
            }
        }

        // With any lazy element present, list-level validation is not run here; the LazyFieldList
        // gets the validator to apply later.
        if (hasAnyString) {
            // Wrap eager elements so every element is a FieldValue,
            // making the cast safe when building the LazyFieldList.
            List<Object> dummy = (List<Object>) (List<?>) new ArrayList<>(len);
            for (int ci = 0, cn = valid.size(); ci < cn; ci++) {
                Object v = valid.get(ci);
                dummy.add(v instanceof FieldValue
                        ? v : FieldValue.constant(v));
            }
            // The list validator is handed to the lazy list.
            return new LazyFieldList<>(
                    field, dummy, listValidator, errors.getLogger());
        }

        // All-eager list — validate it now
        try {
            // The validator sees only the surviving elements, so [1, null, 3] is checked as [1,
            // 3]; a rejection returns null rather than an empty list.
            if (!listValidator.isValid(valid)) {
                errors.getLogger().logError(ParsingErrors.invalidValue(obj, field, valid));
                return null;
            }
        } catch (ClassCastException e) {
            errors.getLogger().logError(ParsingErrors.invalidType(obj, field, valid));
            return null;
        }
        return new ConstantFieldList<>(valid);
    }

    // ---- Write helpers ----

    /**
     * Writes an optional scalar value to {@code obj} under {@code field}.
     *
     * <ul>
     *   <li>null → nothing is written</li>
     *   <li>lazy value → its raw value is written as-is</li>
     *   <li>eager value → written unchanged</li>
     * </ul>
     */
    public static <V> void writeOptional(
            ParsingEnvironment errors, JSONObject obj, String field, FieldValue<V> value) {
        // Forwards with the ParsingDefaults identity converter.
        writeConverted(errors, obj, field, value, ParsingDefaults.identityConverter());
    }

    /**
     * Writes an optional converted scalar to {@code obj} under {@code field}.
     *
     * <p>If the value is eager (has a typed Java object), converts it through
     * {@code converter}. If the value is lazy, sends the raw
     * object unchanged.</p>
     *
     * @param converter transform converting the typed object V to the JSON-native R
     * @param <R>       the JSON-native type (e.g. Long, String, Boolean)
     * @param <V>       the typed value
     */
    @SuppressWarnings("unchecked")
    public static <R, V> void writeConverted(
            ParsingEnvironment errors, JSONObject obj, String field, FieldValue<V> value,
            Converter<V, R> converter) {
        // A null value writes nothing, so any value already stored under the key in obj stays.
        if (value == null) {
            return;
        }
        Object raw = value.getRaw();
        // The lazy check decides whether getRaw is written as-is or passed through the converter;
        // the (V) cast assumes getRaw of a non-lazy value is the typed value.
        boolean lazy = value instanceof FieldValue.LazyValue;
        try {
            if (lazy) {
                obj.put(field, raw);
            } else {
                obj.put(field, converter.invoke((V) raw));
            }
        } catch (JSONException e) {
            // org.json throws JSONException from put, for example on a non-finite double; it is
            // logged and the field is left unwritten.
            errors.getLogger().logError(e);
        }
    }

    /**
     * Writes an optional list of values to {@code obj} under {@code field}.
     * Constant values are converted; lazy values are written raw. An empty
     * mixed list writes nothing.
     *
     * @param converter transform converting each typed value V to the JSON-native R
     * @param <R>       the JSON-native type for each element
     * @param <V>       the typed element
     */
    @SuppressWarnings("unchecked")
    public static <R, V> void writeList(
            ParsingEnvironment errors, JSONObject obj, String field, FieldList<V> value,
            Converter<V, R> converter) {
        // A null list writes nothing.
        if (value == null) {
            return;
        }

        // Eager list: convert every element.
        if (value instanceof ConstantFieldList) {
            // Elements come from evaluating with ValueResolver.DEFAULT; only the final put is
            // inside the try, so an exception from the converter propagates to the caller. An
            // empty constant list still writes [].
            List<V> list = value.evaluate(ValueResolver.DEFAULT);
            int len = list.size();
            JSONArray arr = new JSONArray();
            for (int i = 0; i < len; i++) {
                arr.put(converter.invoke(list.get(i)));
            }
            try {
                obj.put(field, arr);
            } catch (JSONException e) {
                errors.getLogger().logError(e);
            }
            return;
        }

        // Mixed list: convert constant elements, write lazy ones raw.
        if (value instanceof LazyFieldList) {
            // The values are the FieldValue wrappers that parseList built; an empty lazy list
            // writes nothing, unlike an empty constant list.
            List elements = ((LazyFieldList) value).getValues();
            if (elements.isEmpty()) {
                return;
            }
            int len = elements.size();
            JSONArray arr = new JSONArray();
            for (int i = 0; i < len; i++) {
                FieldValue el = (FieldValue) elements.get(i);
                // Constant elements are evaluated and converted; every other element is assumed
                // lazy and its raw value is written, so the output keeps the original element
                // order.
                if (el instanceof FieldValue.ConstantValue) {
                    arr.put(converter.invoke((V) el.evaluate(ValueResolver.DEFAULT)));
                } else {
                    arr.put(el.getRaw());
                }
            }
            try {
                obj.put(field, arr);
            } catch (JSONException e) {
                errors.getLogger().logError(e);
            }
        }
    }

}
