/*
 * Loads every YAML file in one directory into RtpYamlConfig objects and keeps them in memory keyed
 * by file name, along with each file's last-modified time. connect walks the directory, serves
 * unchanged files from that cache, re-parses changed or new ones, and records per-file parse
 * failures in lastParseErrors. disconnect takes a map returned by connect and writes each
 * configuration back to disk. The cache maps sit behind AtomicReference so the whole map can be
 * swapped, while individual entries are updated in place by connect.
 */
package io.github.garmerio.rtp.common.configuration.yaml;

import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.server.api.ServerAccessors;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YamlFileCache implements ConfigParser.FileCacheProvider {
    /**
     * File name to the last successfully parsed configuration; an entry is replaced only when a
     * newer parse succeeds.
     */
    public final AtomicReference<Map<String, RtpYamlConfig>> cachedLookup = new AtomicReference<>(new ConcurrentHashMap<>());
    /**
     * File name to the modification time seen at the last successful parse; connect compares
     * against this to decide whether to re-parse.
     */
    public final AtomicReference<Map<String, Long>> cachedLookupLastModified = new AtomicReference<>(new ConcurrentHashMap<>());

    /**
     * files that failed to parse/load on the last attempt, mapped to the error message.
     * Cleared per-file once that file parses cleanly again.
     */
    public final Map<String, String> lastParseErrors = new ConcurrentHashMap<>();
    private final File directory;

    public YamlFileCache(File directory) {
        this.directory = directory;
    }

    @Override public YamlFileCache yamlFileCache() {
        return this;
    }

    public File directory() {
        return directory;
    }

    /**
     * Same as connect(onFreshLoad) with no callback.
     */
    @NotNull
    public Map<String, RtpYamlConfig> connect() {
        return connect(null);
    }

    /**
     * Loads the yaml files in the directory, reusing cached entries whose modification time is unchanged.
     *
     * @return a map associating file names to their loaded configuration files
     * @param onFreshLoad invoked once per file that was freshly (re)parsed this pass -- not for
     *                    files served straight from the last modified-timestamp cache
     */
    @NotNull
    public Map<String, RtpYamlConfig> connect(@Nullable BiConsumer<String, RtpYamlConfig> onFreshLoad) {
        //ensure directory can be written
        if (!directory.exists() && !directory.mkdirs()) {
            // Fails hard rather than returning an empty map, since a missing directory that cannot
            // be created means nothing can be loaded or saved.
            throw new IllegalStateException("unable to create directory " + directory.getAbsolutePath());
        }

        //get files in the directory
        File[] files = directory.listFiles();

        //allocate and build return value
        Map<String, RtpYamlConfig> res = new HashMap<>();

        // listFiles returns null on an I/O error or if the path is not a directory; an empty map
        // is returned then.
        if (files == null) return res;

        for (File file : files) {
            // Subdirectories and language.yml (any letter case) are never loaded here.
            if (!file.isFile() || "language.yml".equalsIgnoreCase(file.getName())) continue;

            long lastModified = file.lastModified();
            // An unseen file defaults to -1, so dt is nonzero and it is parsed; e.g. lastModified
            // 5000 gives dt 5001. Any change, including an older timestamp, gives a nonzero dt and
            // forces a re-parse.
            long dt = lastModified - cachedLookupLastModified.get().getOrDefault(file.getName(), -1L);

            //...check cache for lookup
            if (dt == 0) {
                res.put(file.getName(), cachedLookup.get().get(file.getName()));
                continue;
            }

            //no luck - parse the file from disk
            RtpYamlConfig yamlFile;
            try {
                yamlFile = new RtpYamlConfig(file);
                yamlFile.loadWithComments();
                // The timestamp and config are cached only after loadWithComments succeeds, so a
                // file that fails keeps being retried on every pass.
                cachedLookupLastModified.get().put(file.getName(), lastModified);
                cachedLookup.get().put(file.getName(), yamlFile);
                lastParseErrors.remove(file.getName());
            } catch (Exception exception) {
                String msg = exception.getMessage();
                // Falls back to the exception's class name when the message is null or blank, so
                // every failure has a non-empty entry.
                lastParseErrors.put(file.getName(), (msg == null || msg.isBlank()) ? exception.getClass().getSimpleName() : msg);
                // A failed file is left out of this pass's result even if an older parse of it is
                // still in cachedLookup.
                continue;
            }
            res.put(file.getName(), yamlFile);
            // Called only for files parsed in this pass, never for cache hits.
            if (onFreshLoad != null) onFreshLoad.accept(file.getName(), yamlFile);
        }

        return res;
    }

    /**
     * Saves each file in the map, creating it first if missing.
     *
     * @param database the result of connect
     */
    public void disconnect(Map<String, RtpYamlConfig> database) {
        // A null map is ignored instead of throwing.
        if(database==null) return;
        for (RtpYamlConfig file : database.values()) {
            try {
                // Creates a missing file before saving.
                if (!file.exists()) file.createNewFile(true);
                file.save();
            } catch (IOException e) {
                // An I/O failure on one file is logged and the loop continues with the rest.
                ServerAccessors.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    public void processQueries(long availableTime) {

    }

    public void close() {


    }
}
