/*
 * Binds at class-load time to a Zstandard decompressor that is already present in the runtime,
 * reached only through reflection and method handles so that there is no compile-time dependency.
 * resolveInvoker tries zstd-jni through several class loaders first, then an airlift decompressor,
 * and wraps whichever it finds in a DecompressorInvoker. The static initializer proves that
 * invoker by decompressing a fixed canary frame and keeps it only if the output matches. The
 * outcome is frozen into INVOKER, PBIT_RESULT, HEALTH and HOST_ENGINE_MISSING. Every later
 * decompress call goes through that single invoker and reports problems as IOExceptions.
 */
package io.github.garmerio.anvil;

import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BuiltInTestable;
import io.github.garmerio.bit.PbitResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public final class DynamicZstdBinding implements BuiltInTestable {
    private static final Logger LOG = Logger.getLogger(DynamicZstdBinding.class.getName());
    /**
     * All state is static; the instance exists only so the BuiltInTestable methods can be called
     * on an object.
     */
    public static final DynamicZstdBinding INSTANCE = new DynamicZstdBinding();

    // Zstd frame whose decompressed content must equal CANARY_EXPECTED.
    private static final byte[] CANARY_FRAME = {
            0x28, (byte) 0xB5, 0x2F, (byte) 0xFD, 0x00, 0x50, (byte) 0x81, 0x00, 0x00,
            0x52, 0x54, 0x50, 0x5F, 0x43, 0x41, 0x4E, 0x41, 0x52, 0x59, 0x5F, 0x54, 0x45, 0x53, 0x54, 0x0A
    };
    /**
     * Compared with String.equals after UTF-8 decoding, so the trailing newline must be present in
     * the output too.
     */
    private static final String CANARY_EXPECTED = "RTP_CANARY_TEST\n";

    /**
     * Gives both backends one signature; maxDecompressedBytes caps how large the returned array
     * may be.
     */
    private interface DecompressorInvoker {
        byte[] decompress(byte[] src, int srcOff, int srcLen, int maxDecompressedBytes) throws IOException;
    }

    /**
     * Passes a CorruptRegionEntryException through unchanged and wraps anything else in one,
     * keeping the original as its cause.
     */
    private static IOException invocationFailure(Throwable t) {
        if (t instanceof CorruptRegionEntryException cre) {
            return cre;
        }
        CorruptRegionEntryException ex = new CorruptRegionEntryException("Zstandard decompression failed: " + t.getMessage());
        ex.initCause(t);
        return ex;
    }

    private static final DecompressorInvoker INVOKER;
    private static final PbitResult PBIT_RESULT;
    private static final BitHealth HEALTH;
    /**
     * True only when no library class was found at all; a library that loads but fails the canary
     * leaves this false.
     */
    private static final boolean HOST_ENGINE_MISSING;
    /**
     * Holds the zstd-jni class as soon as it loads, before its method handles are looked up, so it
     * can be set even when that loader is then abandoned.
     */
    static volatile Class<?> resolvedZstdClass;

    static {
        DecompressorInvoker resolvedInvoker = null;
        boolean hostEngineMissing = false;
        long start = System.nanoTime();
        PbitResult result;
        try {
            resolvedInvoker = resolveInvoker();
            if (resolvedInvoker != null) {
                // The 1024-byte limit is ample for the canary, so exceeding it counts as a
                // failure.
                byte[] decompressed = resolvedInvoker.decompress(CANARY_FRAME, 0, CANARY_FRAME.length, 1024);
                String text = new String(decompressed, StandardCharsets.UTF_8);
                if (CANARY_EXPECTED.equals(text)) {
                    long duration = System.nanoTime() - start;
                    result = PbitResult.ok("DynamicZstdBinding", duration, "Host Zstd runtime operational");
                } else {
                    long duration = System.nanoTime() - start;
                    // A wrong canary output discards the invoker, so isAvailable turns false and
                    // HEALTH becomes DEGRADED.
                    resolvedInvoker = null;
                    result = PbitResult.failed("DynamicZstdBinding", duration,
                            "Canary output mismatch: expected '" + CANARY_EXPECTED + "', got '" + text + "'", null);
                }
            } else {
                long duration = System.nanoTime() - start;
                hostEngineMissing = true;
                result = PbitResult.failed("DynamicZstdBinding", duration,
                        "Host Zstandard engine not present on classpath", null);
            }
        } catch (Throwable t) {
            // Catches any Throwable, not just exceptions, so errors thrown while resolving or
            // running the canary also end in a failed result instead of failing class
            // initialization.
            long duration = System.nanoTime() - start;
            resolvedInvoker = null;
            result = PbitResult.failed("DynamicZstdBinding", duration,
                    "Host Zstd failed PBIT canary: " + t.getMessage(), t);
        }
        INVOKER = resolvedInvoker;
        PBIT_RESULT = result;
        // Derived from the final invoker alone, so every failure path above yields DEGRADED.
        HEALTH = (resolvedInvoker != null) ? BitHealth.HEALTHY : BitHealth.DEGRADED;
        HOST_ENGINE_MISSING = hostEngineMissing;
        if (resolvedInvoker != null) {
            LOG.fine("[RTP] DynamicZstdBinding passed PBIT in " + (PBIT_RESULT.durationNanos() / 1e6) + " ms");
        } else {
            LOG.log(Level.INFO, "[RTP] Host Zstandard runtime not active ({0}). Safe live-load fallback active.", PBIT_RESULT.diagnosticMessage());
        }
    }

    private DynamicZstdBinding() {}

    public static boolean isAvailable() {
        return INVOKER != null;
    }

    public static boolean hostEngineMissing() {
        return HOST_ENGINE_MISSING;
    }

    public static PbitResult pbitResult() {
        return PBIT_RESULT;
    }

    public static BitHealth health() {
        return HEALTH;
    }

    @Override
    public PbitResult executePbit() {
        return PBIT_RESULT;
    }

    @Override
    public BitHealth getHealthStatus() {
        return HEALTH;
    }

    /**
     * Requires the invoker proven at class load; with none, every call fails with the stored
     * diagnostic message. Output is limited to maxDecompressedBytes.
     */
    public static byte[] decompress(byte[] src, int srcOff, int srcLen, int maxDecompressedBytes) throws IOException {
        DecompressorInvoker invoker = INVOKER;
        if (invoker == null) {
            throw new UnsupportedAnvilFormatException(
                    "Zstandard decompression requested but host runtime is unavailable: " +
                            PBIT_RESULT.diagnosticMessage());
        }
        try {
            return invoker.decompress(src, srcOff, srcLen, maxDecompressedBytes);
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            CorruptRegionEntryException ex = new CorruptRegionEntryException("Zstandard decompression failed: " + t.getMessage());
            ex.initCause(t);
            throw ex;
        }
    }

    /**
     * Looks for zstd-jni first (optionally from a jar under the server's libraries directory),
     * then for an airlift ZstdDecompressor; returns null if neither is found.
     */
    private static DecompressorInvoker resolveInvoker() {
        ClassLoader cl = DynamicZstdBinding.class.getClassLoader();
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();

        // Search order is this class's loader, the thread context loader, the system loader, then
        // slot 3, which stays null unless a jar is found below.
        ClassLoader[] loaders = new ClassLoader[] {
            cl,
            Thread.currentThread().getContextClassLoader(),
            ClassLoader.getSystemClassLoader(),
            null
        };

        // Any failure while locating a jar is swallowed, leaving slot 3 null and the search
        // limited to the first three loaders.
        try {
            Path foundJar = null;
            // An explicit jar path in this system property wins over the directory search, but
            // only if it names a regular file.
            String prop = System.getProperty("leafanvil.zstdJar");
            if (prop != null && !prop.isBlank()) {
                Path p = Path.of(prop.trim());
                if (Files.isRegularFile(p)) foundJar = p;
            }
            if (foundJar == null) {
                // This relative path resolves against the working directory; the walk descends at
                // most three levels and takes the first regular .jar it meets.
                Path libsDir = Path.of("libraries", "com", "github", "luben", "zstd-jni");
                if (Files.isDirectory(libsDir)) {
                    try (Stream<Path> s = Files.walk(libsDir, 3)) {
                        foundJar = s
                            .filter(file -> file.getFileName().toString().endsWith(".jar") && Files.isRegularFile(file))
                            .findFirst()
                            .orElse(null);
                    }
                }
            }
            if (foundJar != null) {
                // The jar's loader is parented by the system loader, so classes it defines can see
                // only the system classpath besides the jar.
                loaders[3] = new URLClassLoader(new URL[]{foundJar.toUri().toURL()}, ClassLoader.getSystemClassLoader());
            }
        } catch (Throwable ignored) {}

        for (ClassLoader candidateLoader : loaders) {
            if (candidateLoader == null) continue;
            try {
                // Initializes the class on load, so any failure in its static setup is thrown here
                // and caught below, moving on to the next loader.
                Class<?> zstdClass = Class.forName("com.github.luben.zstd.Zstd", true, candidateLoader);
                resolvedZstdClass = zstdClass;

                // publicLookup finds only public static methods with these exact signatures; if
                // any of the four is missing, the lookup throws and this loader is skipped.
                MethodHandle decompressByteArray = lookup.findStatic(zstdClass, "decompressByteArray",
                        MethodType.methodType(long.class, byte[].class, int.class, int.class, byte[].class, int.class, int.class));
                MethodHandle decompressedSize = lookup.findStatic(zstdClass, "decompressedSize",
                        MethodType.methodType(long.class, byte[].class, int.class, int.class));
                MethodHandle isError = lookup.findStatic(zstdClass, "isError",
                        MethodType.methodType(boolean.class, long.class));
                MethodHandle getErrorName = lookup.findStatic(zstdClass, "getErrorName",
                        MethodType.methodType(String.class, long.class));

                // The stream class is optional; without it, only the one-shot paths are available.
                Class<?> zstdInClass = null;
                try {
                    zstdInClass = Class.forName("com.github.luben.zstd.ZstdInputStream", true, candidateLoader);
                } catch (Throwable ignored) {}

                final Class<?> streamClass = zstdInClass;

                return (src, srcOff, srcLen, maxDecompressedBytes) -> {
                    try {
                        // invokeExact requires the call-site types to match exactly, so the long,
                        // boolean and String casts here must stay as they are.
                        long expectedSize = (long) decompressedSize.invokeExact(src, srcOff, srcLen);
                        // A declared size above the limit is rejected before any allocation, e.g.
                        // a declared 2,000,000 bytes against a limit of 1,048,576 throws at once.
                        if (expectedSize > maxDecompressedBytes) {
                            throw new CorruptRegionEntryException(
                                    "Declared Zstd uncompressed size " + expectedSize +
                                            " exceeds limit " + maxDecompressedBytes);
                        }
                        // Frame declares its size: decompress in one shot.
                        if (expectedSize > 0) {
                            int targetSize = (int) expectedSize;
                            byte[] dst = new byte[targetSize];
                            long written = (long) decompressByteArray.invokeExact(dst, 0, targetSize, src, srcOff, srcLen);
                            if (!(boolean) isError.invokeExact(written)) {
                                // Trims the buffer when fewer bytes were written than declared, so
                                // the caller gets exactly the decoded length.
                                if (written < dst.length) {
                                    byte[] exact = new byte[(int) written];
                                    System.arraycopy(dst, 0, exact, 0, (int) written);
                                    return exact;
                                }
                                return dst;
                            }
                            // One-shot decoding reported an error and there is no streaming
                            // fallback, so the error name is raised; with a stream class, control
                            // falls through and retries by streaming.
                            if (streamClass == null) {
                                String err = (String) getErrorName.invokeExact(written);
                                throw new IOException("Zstd error: " + err);
                            }
                        }
                        // Size unknown or one-shot failed: stream with a running limit check.
                        if (streamClass != null) {
                            // The constructor is looked up reflectively on every call and wraps
                            // only the srcOff..srcLen slice.
                            try (InputStream in = (InputStream) streamClass.getConstructor(InputStream.class)
                                    .newInstance(new java.io.ByteArrayInputStream(src, srcOff, srcLen))) {
                                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(
                                        Math.min(maxDecompressedBytes, Math.max(8192, srcLen * 4)));
                                byte[] buf = new byte[16 * 1024];
                                int total = 0;
                                int r;
                                while ((r = in.read(buf)) != -1) {
                                    total += r;
                                    // The running total enforces the limit for frames that did not
                                    // declare a size, stopping the read as soon as it is exceeded.
                                    if (total > maxDecompressedBytes) {
                                        throw new CorruptRegionEntryException(
                                                "Zstd stream uncompressed size exceeds limit " + maxDecompressedBytes);
                                    }
                                    bos.write(buf, 0, r);
                                }
                                return bos.toByteArray();
                            }
                        }
                        // No stream class: guess a buffer size.
                        int targetSize = Math.min(maxDecompressedBytes, Math.max(8192, srcLen * 8));
                        byte[] dst = new byte[targetSize];
                        long written = (long) decompressByteArray.invokeExact(dst, 0, targetSize, src, srcOff, srcLen);
                        if ((boolean) isError.invokeExact(written)) {
                            String err = (String) getErrorName.invokeExact(written);
                            throw new IOException("Zstd error: " + err);
                        }
                        if (written < dst.length) {
                            byte[] exact = new byte[(int) written];
                            System.arraycopy(dst, 0, exact, 0, (int) written);
                            return exact;
                        }
                        return dst;
                    } catch (Throwable t) {
                        // Every failure leaves through invocationFailure, so a plain IOException
                        // raised above reaches the caller as a CorruptRegionEntryException whose
                        // cause is that IOException.
                        throw invocationFailure(t);
                    }
                };
            } catch (Throwable ignored) {}
        }

        // Tried only after every loader failed to yield a zstd-jni invoker; the unshaded name
        // comes first, then the shaded copy.
        String[] airliftCandidates = {
            "io.airlift.compress.zstd.ZstdDecompressor",
            "net.leaf.anvil.shaded.io.airlift.compress.zstd.ZstdDecompressor"
        };

        // Each class name is tried through all loaders before moving on to the next name.
        for (String className : airliftCandidates) {
            for (ClassLoader candidateLoader : loaders) {
                if (candidateLoader == null) continue;
                try {
                    Class<?> decompressorClass = Class.forName(className, true, candidateLoader);
                    // One decompressor instance is created here and shared by every call made
                    // through the returned invoker.
                    Object decompressorInstance = decompressorClass.getConstructor().newInstance();

                    MethodHandle decompressMethod = lookup.findVirtual(decompressorClass, "decompress",
                            MethodType.methodType(int.class, byte[].class, int.class, int.class, byte[].class, int.class, int.class));

                    return (src, srcOff, srcLen, maxDecompressedBytes) -> {
                        // Allocates a buffer of the full limit on every call, since this path has
                        // no size probe.
                        byte[] dst = new byte[maxDecompressedBytes];
                        int written;
                        try {
                            // invoke rather than invokeExact, because the receiver is held as
                            // Object and the return value must be adapted to int.
                            written = (int) decompressMethod.invoke(decompressorInstance, src, srcOff, srcLen, dst, 0, maxDecompressedBytes);
                        } catch (Throwable t) {
                            throw invocationFailure(t);
                        }
                        // Trims to the count the decompressor reports; a result that exactly fills
                        // the limit is returned without copying.
                        if (written < dst.length) {
                            byte[] exact = new byte[written];
                            System.arraycopy(dst, 0, exact, 0, written);
                            return exact;
                        }
                        return dst;
                    };
                } catch (Throwable ignored) {}
            }
        }

        // Reaching here means no backend loaded, which the static initializer records as a missing
        // host engine.
        return null;
    }
}
