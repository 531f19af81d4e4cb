package com.dramenex.truenas.vcp.util;

import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.to.VmwareContext;
import com.dramenex.truenas.vcp.vi.VCenterConstants;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers shared by the controllers and services: JSON conversion with Jackson, the global
 * vCenter context, serial numbers and size conversion.
 */
public final class VCPUtilities {

    private static final Logger logger = LogManager.getLogger(VCPUtilities.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static final long KB = 1024L;

    private VCPUtilities() {
    }

    /**
     * Writes an object (bean, list, array) as JSON.
     * @param object the object
     * @return the JSON text, or null if the object cannot be written
     */
    public static String createJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            logger.error("Cannot write JSON for {}", object == null ? null : object.getClass().getName(), e);
            return null;
        }
    }

    /**
     * Reads an object from JSON; unknown properties are ignored.
     * @param json the JSON text
     * @param type the class of the object
     * @return the object, or null if the text is null or not valid for the class
     */
    public static <T> T createObjectFromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            logger.error("Cannot read {} from JSON: {}", type.getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * @return the global context, covering the whole vCenter inventory
     */
    public static VmwareContext createContext() {
        VmwareContext context = new VmwareContext();
        context.setType(VCenterConstants.GLOBAL);
        context.setValue(VCenterConstants.GLOBAL);
        return context;
    }

    /**
     * @return a new random serial number: a UUID as 32 hex digits
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Converts a size to bytes (1024-based units).
     * @param size the size, a decimal number
     * @param unit MB, GB or TB (any case)
     * @return the size in bytes, rounded to a whole byte
     * @throws PluginException if the size is not a number or the unit is unknown
     */
    public static long getDatastoreSizeInLong(String size, String unit) throws PluginException {
        long factor;
        String u = unit == null ? "" : unit.trim().toUpperCase();
        switch (u) {
            case "MB":
                factor = KB * KB;
                break;
            case "GB":
                factor = KB * KB * KB;
                break;
            case "TB":
                factor = KB * KB * KB * KB;
                break;
            default:
                throw new PluginException("Unsupported datastore size unit: " + unit);
        }
        try {
            return new BigDecimal(size.trim()).multiply(BigDecimal.valueOf(factor))
                    .setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (NullPointerException | ArithmeticException | NumberFormatException e) {
            throw new PluginException("Invalid datastore size: " + size + " " + unit, e);
        }
    }
}
