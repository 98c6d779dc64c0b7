// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.common.plugin;

import com.google.gson.annotations.SerializedName;

/** A plugin author from the manifest. */
public class AuthorInfo {

    @SerializedName("Name")
    private String name;
    @SerializedName("Email")
    private String email;
    @SerializedName("Url")
    private String url;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }
}
