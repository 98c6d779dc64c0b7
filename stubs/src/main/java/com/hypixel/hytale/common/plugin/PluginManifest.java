// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.common.plugin;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A plugin's {@code manifest.json}. */
public class PluginManifest {

    @SerializedName("Group")
    private String group;
    @SerializedName("Name")
    private String name;
    @SerializedName("Version")
    private String version;
    @SerializedName("Description")
    private String description;
    @SerializedName("Authors")
    private List<AuthorInfo> authors;
    @SerializedName("Main")
    private String main;
    @SerializedName("IncludesAssetPack")
    private boolean includesAssetPack;

    /** Reads a manifest from its JSON text. */
    public static PluginManifest fromJson(String json) {
        return new Gson().fromJson(json, PluginManifest.class);
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public List<AuthorInfo> getAuthors() {
        return authors == null ? List.of() : authors;
    }

    public String getMain() {
        return main;
    }

    public boolean isIncludesAssetPack() {
        return includesAssetPack;
    }
}
