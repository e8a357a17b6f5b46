package hitech.com.safetynetemergency;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Calling code of each ISO country code, as libphonenumber knows them.
 */
public class CountryDialingCodes {
    public static final Map<String, Integer> data = new HashMap<>();

    static {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String region : util.getSupportedRegions())
            data.put(region, util.getCountryCodeForRegion(region));
    }
}
