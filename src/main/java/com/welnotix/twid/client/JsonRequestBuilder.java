/*
 * Collects named request fields in a map and renders them as a JSON object string through
 * toString. A family of nested builders adds typed setters over the shared fields map, and each
 * setter returns the builder's own type so calls chain; the static new... methods and of are the
 * entry points. Certificate-style builders store numbers and dates as strings, while
 * CertListBuilder nests a list of maps. On Android API 19 and up the map goes straight to
 * JSONObject; on older versions toJsonValue converts it recursively.
 */
package com.welnotix.twid.client;

import android.os.Build;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welnotix.twid.ui.DateFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * B is the concrete builder type that chained setters return, and V is the type of every value in
 * fields.
 */
public class JsonRequestBuilder<B extends JsonRequestBuilder,V> {

    /**
     * Every setter writes here and toString reads it; a later put with the same key replaces the
     * earlier value.
     */
    Map<String,V> fields;
    JsonRequestBuilder() {
        fields = new HashMap<>();
    }
    private JsonRequestBuilder(Map<String,V> fields) {
        this.fields = fields;
    }
    /**
     * Wraps the caller's map without copying it, so fields added later through this builder land
     * in that same map, and the caller's own later changes show up in toString.
     */
    public static <V> JsonRequestBuilder<JsonRequestBuilder,V> of(Map<String,V> fields) {
        return new JsonRequestBuilder<>(fields);
    }
    static final class DataBuilder extends JsonRequestBuilder<DataBuilder,String> {
        private DataBuilder() {}
        public DataBuilder setData(String data) {
            fields.put("data", data);
            return this;
        }
    }
    static final class DeviceInfoBuilder extends JsonRequestBuilder<DeviceInfoBuilder,String> {
        private DeviceInfoBuilder() {}
        public DeviceInfoBuilder setDeviceType(String deviceType) {
            fields.put("deviceType", deviceType);
            return this;
        }
        public DeviceInfoBuilder setVendor(String vendor) {
            fields.put("vendor", vendor);
            return this;
        }
        public DeviceInfoBuilder setDeviceId(String deviceId) {
            fields.put("deviceId", deviceId);
            return this;
        }
        public DeviceInfoBuilder setAppVersion(String appVersion) {
            fields.put("appVersion", appVersion);
            return this;
        }
        public DeviceInfoBuilder setOsVersion(String osVersion) {
            fields.put("osVersion", osVersion);
            return this;
        }
        public DeviceInfoBuilder setBrdId(String brdId) {
            fields.put("brdId", brdId);
            return this;
        }
        public DeviceInfoBuilder setBundleId(String bundleId) {
            fields.put("bundleId", bundleId);
            return this;
        }
        public DeviceInfoBuilder setComponentVersion(String componentVersion) {
            fields.put("componentVersion", componentVersion);
            return this;
        }
        public DeviceInfoBuilder setDeviceModel(String deviceModel) {
            fields.put("deviceModel", deviceModel);
            return this;
        }
    }
    static final class CsrBuilder extends JsonRequestBuilder<CsrBuilder,String> {
        private CsrBuilder() {}
        public CsrBuilder setCsr(String csr) {
            fields.put("csr", csr);
            return this;
        }
    }
    /**
     * Gets all certificate setters from CertificateBuilder and adds the signature field.
     */
    static final class SignatureBuilder extends CertificateBuilder<SignatureBuilder> {
        private SignatureBuilder() {}
        public SignatureBuilder setSignature(String data) {
            fields.put("signature", data);
            return this;
        }
    }
    static final class LongValueBuilder<B extends LongValueBuilder> extends JsonRequestBuilder<B,Long> {
        LongValueBuilder() {}
    }
    static final class AnyValueBuilder<C extends AnyValueBuilder> extends JsonRequestBuilder<C,Object> {
        private AnyValueBuilder() {}
    }
    /**
     * The certs list is put into fields at construction, so maps added to certs later still appear
     * under the "certs" key when toString runs.
     */
    static final class CertListBuilder<V> extends JsonRequestBuilder<CertListBuilder<V>,List<Map<String,V>>> {
        List<Map<String,V>> certs;
        CertListBuilder() {
            certs = new ArrayList<>();
            fields.put("certs", certs);
        }
    }
    /**
     * It has no explicit constructor; the implicit one calls CertificateBuilder's private
     * constructor, which nesting permits.
     */
    static final class CommandBuilder extends CertificateBuilder<CommandBuilder> {
        public CommandBuilder setCom(String data) {
            fields.put("com", data);
            return this;
        }
    }
    /**
     * Each setter casts this to C, so a subclass such as SignatureBuilder keeps its own type
     * through a chain, as in newSignatureBuilder().setSn(x).setSignature(y). The cast is unchecked
     * and holds only when C is the subclass itself.
     */
    static class CertificateBuilder<C extends CertificateBuilder> extends JsonRequestBuilder<C,String> {
        private CertificateBuilder() {}
        /**
         * Stored as a decimal string, so setState(2) puts "2", not a number, into the JSON.
         */
        public final C setState(int val) {
            fields.put("state", String.valueOf(val));
            return (C)this;
        }
        public final C setSn(String sn) {
            fields.put("sn", sn);
            return (C)this;
        }
        /**
         * Dates pass through DateFormatter.format, and the two bounds use the short JSON keys
         * "ntb" and "nta".
         */
        public final C setNotBefore(Date notBefore) {
            fields.put("ntb", DateFormatter.format(notBefore));
            return (C)this;
        }
        public final C setErrTry(int errTry) {
            fields.put("errTry", String.valueOf(errTry));
            return (C)this;
        }
        public final C setCn(String cn) {
            fields.put("cn", cn);
            return (C)this;
        }
        public final C setNotAfter(Date notAfter) {
            fields.put("nta", DateFormatter.format(notAfter));
            return (C)this;
        }
        public final C setIssdn(String issdn) {
            fields.put("issdn", issdn);
            return (C)this;
        }
        public final C setSubdn(String subdn) {
            fields.put("subdn", subdn);
            return (C)this;
        }
        public final C setCertFinger(String certFinger) {
            fields.put("certfinger", certFinger);
            return (C)this;
        }
        public final C setCertB64(String certB64) {
            fields.put("certb64", certB64);
            return (C)this;
        }
        public final C setCertName(String certName) {
            fields.put("certname", certName);
            return (C)this;
        }
    }
    static final class QueryBuilder extends JsonRequestBuilder<QueryBuilder,String> {
        private QueryBuilder() {}
    }
    static final class ValidateBuilder extends JsonRequestBuilder<ValidateBuilder,String> {
        private ValidateBuilder() {}
    }
    static final class EnrollBuilder extends JsonRequestBuilder<EnrollBuilder,String> {
        EnrollBuilder() {}
    }
    static final class ListBuilder extends JsonRequestBuilder<ListBuilder,String> {
        private ListBuilder() {}
    }
    static final class RevokeBuilder extends JsonRequestBuilder<RevokeBuilder,String> {
        RevokeBuilder() {}
    }
    static final class CertInfoBuilder extends CertificateBuilder<CertInfoBuilder> {
        private CertInfoBuilder() {}
    }

    /**
     * Each factory method returns a fresh builder with its own empty HashMap.
     */
    public static CertificateBuilder<CertificateBuilder> newCertificateBuilder() {
        return new CertificateBuilder<>();
    }
    public static SignatureBuilder newSignatureBuilder() {
        return new SignatureBuilder();
    }
    public static CsrBuilder newCsrBuilder() {
        return new CsrBuilder();
    }
    public static DeviceInfoBuilder newDeviceBuilder() {
        return new DeviceInfoBuilder();
    }
    public static DataBuilder newDataBuilder() {
        return new DataBuilder();
    }
    @Override
    public String toString() {
        JSONObject obj;
        // From KITKAT on, JSONObject's Map constructor does the conversion itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            obj = new JSONObject(fields);
        } else { // below API 19 the map is converted by hand
            obj = (JSONObject) toJsonValue(fields);
        }
        return obj.toString();
    }

    /**
     * Recursively maps a Java value to something JSONObject accepts. Null becomes JSONObject.NULL,
     * JSON types pass through, collections and arrays become JSONArray, and maps become
     * JSONObject. Boxed primitives and strings pass through, any other java.* type becomes its
     * toString text, and everything else becomes NULL.
     */
    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        }
        if (value.equals(JSONObject.NULL)) {
            return value;
        }
        try {
            if (value instanceof Collection) {
                JSONArray result = new JSONArray();
                for (Object o : (Collection<?>) value) {
                    result.put(toJsonValue(o));
                }
                return result;
            }
            // Arrays are read through reflection, so primitive arrays work too: an int[] {1, 2}
            // becomes [1,2].
            if (value.getClass().isArray()) {
                JSONArray result = new JSONArray();
                int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    result.put(toJsonValue(Array.get(value, i)));
                }
                return result;
            }
            if (value instanceof Map) {
                JSONObject result = new JSONObject();
                for (Map.Entry entry : ((Map<?,?>) value).entrySet()) {
                    String key = (String) entry.getKey();
                    // A null key throws here and a non-String key fails the cast above; both land
                    // in the catch, so this whole map converts to JSONObject.NULL.
                    if (key == null) throw new NullPointerException("key == null");
                    result.put(key, toJsonValue(entry.getValue()));
                }
                return result;
            }
            if (value instanceof Boolean || value instanceof Byte || value instanceof Character
                    || value instanceof Double || value instanceof Float || value instanceof Integer
                    || value instanceof Long || value instanceof Short || value instanceof String) {
                return value;
            }
            // For example, a java.math.BigDecimal or a java.util.Date becomes its toString text,
            // while an instance of a class from another package falls through to NULL.
            if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception e) {
            // values that cannot be converted become NULL
        }
        return JSONObject.NULL;
    }
}
