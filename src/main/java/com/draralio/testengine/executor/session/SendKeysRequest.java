/*
 * Request body for the send_keys endpoint, pairing the target element with the text to type. Both
 * values go unchanged to the command and the recorder.
 */
package com.draralio.testengine.executor.session;

import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

public class SendKeysRequest {
    private MobileElement mobileElement;
    private String keys;

    public MobileElement getMobileElement() {
        return mobileElement;
    }

    public void setMobileElement(MobileElement mobileElement) {
        this.mobileElement = mobileElement;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }
}
