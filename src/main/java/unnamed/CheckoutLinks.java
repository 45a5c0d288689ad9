/*
 * Turns the plan id listed under checkout_plans for this app into a checkout web address, and
 * returns an empty string when the JSON is null, the entry is missing or not a string, or the id
 * fails the pattern.
 */
package unnamed;

import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class CheckoutLinks {
    /**
     * Requires "plan_" followed by 4 to 80 letters, digits, underscores or hyphens, so "plan_abc"
     * is too short.
     */
    public static final Pattern planIdPattern = Pattern.compile("plan_[A-Za-z0-9_-]{4,80}");

    public static String buildCheckoutUrl(JSONObject json) {
        JSONObject plans;
        String planId;
        if (json != null && (plans = json.optJSONObject("checkout_plans")) != null && (plans.opt("android_messenger") instanceof String) && planIdPattern.matcher(planId = plans.optString("android_messenger")).matches()) {
            return "https://whop.com/checkout/" + planId;
        }
        return "";
    }
}
