/*
 * Reads cross-promotion settings from an XML node and opens a store or tracking link for a target
 * app. init must run first: it fills the type, the referrer, the pid and a map of target app ids,
 * taken from the node's attributes and from its parameters. promote looks up a target by key and
 * builds a URL based on the type. It hands that URL to the tools' openURL, or it only logs an
 * error when the target, the pid or the type is unusable.
 */
package com.telvinix.promo;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CrossPromoWrapper extends TelvinixWrapper {

    private static final String TAG = "TelvinixCrossPromoWrapper";

    // XML variables
    private static final String CROSSPROMO_TYPE = "type";
    private static final String CROSSPROMO_TARGET = "target";
    private static final String CROSSPROMO_REFERER = "referer";
    private static final String CROSSPROMO_PID = "pid";

    private static final String CROSSPROMO_TYPE_APPSFLYER = "appsflyer";
    private static final String CROSSPROMO_TYPE_DEFAULT_GPLAY = "gplay";

    /**
     * Maps a key to a target app id. Any parameter whose name starts with "target" (for example
     * "target2") is stored under its full name. Because parameters are added after the attribute,
     * a parameter named exactly "target" replaces the attribute's value.
     */
    private final Map<String, String> mTargets = new HashMap<String, String>();
    /**
     * Defaults to the store-page link when the node has no type attribute.
     */
    private String mType = CROSSPROMO_TYPE_DEFAULT_GPLAY;
    private String mReferrer = "";
    private String mPID = "";

    @Override
    public void init(Node node) throws TelvinixException {
        final NamedNodeMap attrs = node.getAttributes();

        final Node type = attrs.getNamedItem(CROSSPROMO_TYPE);
        if (type != null) {
            // Any value is accepted here. Values other than "gplay" and "appsflyer" are only
            // rejected when promote runs.
            mType = type.getNodeValue();
        }
        final Node target = attrs.getNamedItem(CROSSPROMO_TARGET);
        if (target != null) {
            mTargets.put(CROSSPROMO_TARGET, target.getNodeValue());
        }
        final Map<String, String> params = Utils.parametersFromXmlNode(node);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // This is a prefix match, so "targetX" and "target_alt" are both kept, each under its
            // own key.
            if (param.getKey().startsWith(CROSSPROMO_TARGET)) {
                mTargets.put(param.getKey(), param.getValue());
            }
        }

        final Node referrer = attrs.getNamedItem(CROSSPROMO_REFERER);
        if (referrer != null) {
            mReferrer = referrer.getNodeValue();
        } else {
            // Falls back to the app's own package name. The referrer is therefore empty only if
            // the attribute itself is present and empty.
            mReferrer = getContext().getPackageName();
        }

        final Node pid = attrs.getNamedItem(CROSSPROMO_PID);
        if (pid != null) {
            mPID = pid.getNodeValue();
        }
    }

    public void promote() {
        // Uses the key filled from the node's own target attribute.
        promote(CROSSPROMO_TARGET);
    }

    public void promote(final String key) {
        // Both an unknown key and a promote call made before init end up in the error branch.
        final String target = mTargets.get(key);
        if (target == null) {
            Log.e(TAG, "Can't promote product, target is empty");
        } else {
            switch (mType) {
                case CROSSPROMO_TYPE_DEFAULT_GPLAY: {
                    // Example: a target of "com.example.game" and a referrer of "com.example.host"
                    // give
                    // ".../details?id=com.example.game&referrer=utm_source%3Dcom.example.host",
                    // where %3D is an encoded "=". The values are joined as they are, without URL
                    // encoding.
                    final String url = "https://play.google.com/store/apps/details?id=" + target +
                            (mReferrer.isEmpty() ? "" : "&referrer=utm_source%3D" + mReferrer);
                    getTelvinixTools().openURL(url);
                    break;
                }
                case CROSSPROMO_TYPE_APPSFLYER: {
                    // The tracking link needs a pid, which has no default, so a node without a pid
                    // attribute can't promote this way.
                    if (mPID.isEmpty()) {
                        Log.e(TAG, "Can't promote product via appsflyer, PID is empty");
                    } else {
                        final String url = String.format("http://app.appsflyer.com/%s?pid=%s&c=%s", target, mPID, mReferrer);
                        getTelvinixTools().openURL(url);
                    }
                    break;
                }
                default:
                    Log.e(TAG, "Unknown type");
            }
        }
    }
}
