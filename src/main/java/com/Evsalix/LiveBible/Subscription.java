/*
 * Gson-exposed record of a version, an application id and a list of subscription details, with
 * subs null until it is filled.
 */
package com.Evsalix.LiveBible;

import com.Evsalix.LiveBible.iap.SubscribeInfo;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Subscription {
    @Expose
    public String version;
    @Expose
    public String application;
    @Expose
    public List<SubscribeInfo> subs = null;

    public Subscription() {
        version = "1.0";
        application = "com.evsalix.livebible";
        subs = null;
    }
}
