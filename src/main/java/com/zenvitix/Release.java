/*
 * Describes one downloadable release read from JSON returned by Network.getJsonValue, and checks a
 * local file against it. getAll reads an array of release objects, getLatest and getVersion read a
 * single object, and getVersions reads an array of plain strings. A missing size or build time
 * becomes 0, and a missing hash becomes null.
 */
package com.zenvitix;

import com.google.common.io.BaseEncoding;
import com.zenvitix.gui.Skin;

import java.net.URI;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;

public class Release {
    private final long BUILD_TIME;
    private final long SIZE;
    private final byte[] MD5, SHA1, SHA256;
    public final String FILE, VERSION;
    /**
     * Parses build times written as year-month-day, a literal T, hour and minute, then a literal
     * Z, with no seconds. The static block sets its zone to Skin.GMT.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

    static {
        DATE_FORMAT.setTimeZone(Skin.GMT);
    }

    Release(String file, String version, long buildTime, long size, byte[] md5, byte[] sha1, byte[] sha256) {
        FILE = file;
        VERSION = version;
        BUILD_TIME = buildTime;
        SIZE = size;
        // The hashes are cloned, so later changes to the caller's arrays don't alter this release.
        MD5 = md5 == null ? null : md5.clone();
        SHA1 = sha1 == null ? null : sha1.clone();
        SHA256 = sha256 == null ? null : sha256.clone();
    }

    Release(JsonObject jsonObject) {
        this(jsonObject.getString("file"), jsonObject.getString("version"), getBuildTime(jsonObject),
                jsonObject.containsKey("size") ? jsonObject.getJsonNumber("size").longValue() : 0l,
                getHash(jsonObject, "md5"), getHash(jsonObject, "sha1"), getHash(jsonObject, "sha256")
        );
    }

    /**
     * Passes only if the size, the file name and all three hashes match, so a release that lacks
     * any one hash never passes. The && chain stops at the first mismatch, so the checksums, which
     * read the file, are computed only after the size and name tests succeed.
     */
    public boolean check(Path file) {
        return  SIZE == file.toFile().length() && FILE != null && FILE.equals(file.getFileName().toString()) &&
                (MD5 != null && Arrays.equals(MD5, Network.getChecksum("MD5", file)) &&
                (SHA1 != null && Arrays.equals(SHA1, Network.getChecksum("SHA-1", file)) &&
                (SHA256 != null && Arrays.equals(SHA256, Network.getChecksum("SHA-256", file)))));
    }

    public static List<Release> getAll(URI uri) {
        JsonArray results = (JsonArray) Network.getJsonValue(uri);
        List<Release> out = new ArrayList<>();
        results.getValuesAs(JsonObject.class).forEach(jsonObject -> {
            out.add(new Release(jsonObject));
        });
        return out;
    }

    private static long getBuildTime(JsonObject jsonObject) {
        if (jsonObject.containsKey("buildTime")) {
            try {
                return DATE_FORMAT.parse(jsonObject.getString("buildTime")).getTime();
            } catch (ParseException exception) {
                System.err.println(exception);
            }
        }
        // A missing or unparseable build time becomes 0, which toString shows as the epoch.
        return 0l;
    }

    private static byte[] getHash(JsonObject jsonObject, String name) {
        if (jsonObject.containsKey(name)) {
            // The hex text is lower-cased to suit the lower-case base16 decoder, so "AB01" and
            // "ab01" both give the bytes 0xAB 0x01.
            return BaseEncoding.base16().lowerCase().decode((jsonObject.getString(name)).toLowerCase());
        }
        return null;
    }

    public static Release getLatest(URI uri) {
        return new Release((JsonObject) Network.getJsonValue(uri));
    }

    public static Release getVersion(URI uri) {
        return getLatest(uri);
    }

    public static List<String> getVersions(URI uri) {
        JsonArray results = (JsonArray) Network.getJsonValue(uri);
        List<String> out = new ArrayList<>();
        results.getValuesAs(JsonString.class).forEach(json -> {
            out.add(json.getString());
        });
        return out;
    }

    @Override
    public String toString() {
        return String.format("%s[file: %s, version: %s, build time: %s, size: %s]", getClass().getName(), FILE,
                VERSION, new Date(BUILD_TIME), Skin.format(SIZE));
    }
}
