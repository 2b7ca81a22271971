/*
 * Builds JSON event records for ad callbacks, classifies URLs by prefix, and finds a string value
 * inside an ad object by walking its fields. createEventObject adds an object id, ad type,
 * connector name and two version fields to a copy obtained from the agent. isAdUrl and
 * isEncodedAdUrl work as a pair: a URL counts only if its raw form has one set of prefixes and its
 * URL-decoded form has none of a second set. findFieldValue passes extractString to the agent's
 * field search as the acceptance test and runs it again on the field that is found. Every literal
 * comes from decodeString over the class's packed data and key.
 */
package com.dralatec.traceback.integrations.facebook;

import android.text.TextUtils;

import com.facebook.ads.internal.DisplayAdController;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.DralatecConnector;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseFacebookListener extends ConnectorAdListener
{
    private static char[] stringData = {};
    private static long stringKey = 2528930749969270088L;

    Map<String, JSONObject> eventCache = new HashMap<String, JSONObject>();

    BaseFacebookListener(DralatecConnector connector)
    {
        super(connector);
    }

    final JSONObject createEventObject(JSONObject baseObject, Advertising.AdType adType, String objectId)
    {
        JSONObject jsonObject = getAgent().copyJSONObject(baseObject);

        try
        {
            // When adType is null, org.json's put with a null value removes the key, so the
            // ad-type entry is left out.
            jsonObject.put(decodeString('\0', 11, 0).intern(), objectId);
            jsonObject.put(EVENT_KEY_AD_TYPE, (adType != null ? adType.getValue() : null));
            jsonObject.put(EVENT_KEY_INTEGRATION, this.getConnector().getConnectorName());
            jsonObject.put(EVENT_KEY_IV, decodeString('\0', 5, 11).intern());
            jsonObject.put(EVENT_KEY_SIV, this.getConnector().getFullSdkVersion());
        }
        catch (JSONException e)
        {
            // If a put fails, the error is logged and the object is returned with only the entries
            // written before the failure.
            LogUtils.LogError(decodeString('\0', 25, 16).intern(), decodeString('\0', 27, 41).intern() + e.getLocalizedMessage());
        }

        return jsonObject;
    }

    /**
     * Checks whether a URL starts with one of the expected prefixes and is not matched by isEncodedAdUrl.
     *
     * @param url URL to inspect
     * @return true if url has one of the expected prefixes and isEncodedAdUrl rejects it
     */
    static boolean isAdUrl(String url)
    {
        boolean result = false;

        // TextUtils.isEmpty also covers null, so a null or empty url returns false without any
        // prefix check.
        if (!TextUtils.isEmpty(url))
        {
            if (url.startsWith(decodeString('\0', 12, 68).intern()) || url.startsWith(decodeString('\u673d', 16, 80).intern()))
            {
                // A URL with a matching raw prefix is still rejected when isEncodedAdUrl finds a
                // prefix in its decoded form.
                result = !isEncodedAdUrl(url);
            }
        }

        return result;
    }

    /**
     * Checks whether the URL-decoded URL starts with one of the expected prefixes.
     *
     * @param url URL to inspect
     * @return true if the decoded url starts with one of the expected prefixes
     */
    static boolean isEncodedAdUrl(String url)
    {
        boolean result = false;

        String decoded = url;

        try
        {
            // Any decode failure, such as a malformed % escape or a null url, is caught, and the
            // raw url is checked instead; a null url stays null and returns false.
            decoded = URLDecoder.decode(url, decodeString('\uc55b', 5, 96).intern());
        }
        catch (Exception e)
        {
            // keep the undecoded url
        }

        if (!TextUtils.isEmpty(decoded) && (decoded.startsWith(decodeString('\u5da7', 58, 101).intern()) || decoded.startsWith(decodeString('\0', 59, 159).intern())))
        {
            result = true;
        }

        return result;
    }

    final String findFieldValue(Object ad)
    {
        ObjectField objectField = getAgent().getObjectField(ad, new ObjectFieldChecker()
        {
            @Override
            public final boolean check(ObjectField field)
            {
                return field.getValue() != null && extractString(field.getValue()) != null;
            }
        }, new FieldGetter()
        {
            @Override
            public final Field[] get(Object object)
            {
                // getDeclaredFields returns only the fields declared by the object's own class, so
                // inherited fields are not read at each step.
                return object.getClass().getDeclaredFields();
            }
        }, getPackagePrefixes(), 4);

        // extractString runs once in the checker and once here on the winning field, because
        // getObjectField returns the field and not the extracted string.
        return objectField != null ? extractString(objectField.getValue()) : null;
    }


    private String extractString(Object object)
    {
        String result = null;

        // The pattern is compiled again on every call; matches() below requires the whole string
        // to match it.
        String placementIdPattern = decodeString('\ud01c', 12, 231).intern();

        try
        {
            // A DisplayAdController is searched through the agent. If the class cannot be loaded
            // at runtime, NoClassDefFoundError is caught and only the plain-string test is
            // applied.
            if (DisplayAdController.class.isInstance(object))
            {
                return getAgent().getFirstString(object, placementIdPattern);
            }
        }
        catch (NoClassDefFoundError e)
        {
            // Facebook Ads classes are missing: only a plain string can match
        }

        if (String.class.isInstance(object))
        {
            String string = (String) object;

            if (Pattern.compile(placementIdPattern).matcher(string).matches())
            {
                result = string;
            }
        }

        return result;
    }

    protected static List<String> getPackagePrefixes()
    {
        return Arrays.asList(decodeString('\u1fc8', 13, 218).intern());
    }

    /**
     * Decodes an obfuscated string from the packed character data.
     */
    private static String decodeString(char mask, int length, int offset)
    {
        if (stringData.length == 0) return "";
        char[] chars = new char[length];

        for (int index = 0; index < length; index++)
        {
            // Each output char is packed[offset + i] XOR (i * stringKey) XOR mask, cut to 16 bits.
            // For i = 0 this is just packed[offset] XOR mask. offset + length must stay within
            // stringData.
            chars[index] = (char) (int) (stringData[offset + index] ^ index * stringKey ^ mask);
        }

        return new String(chars);
    }
}
