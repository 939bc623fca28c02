/* Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType (host API for building and running the plug-in without a server). */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Short, Short> SHORT = new PrimitivePersistentDataType<>(Short.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Float, Float> FLOAT = new PrimitivePersistentDataType<>(Float.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = new BooleanType();
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new PrimitivePersistentDataType<>(byte[].class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    /** Marker of the adapter context handed to the conversions. */
    interface PersistentDataAdapterContext {}

    class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        PrimitivePersistentDataType(Class<T> type) { this.type = type; }

        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
        @Override public T toPrimitive(T complex, PersistentDataAdapterContext context) { return complex; }
        @Override public T fromPrimitive(T primitive, PersistentDataAdapterContext context) { return primitive; }
    }

    final class BooleanType implements PersistentDataType<Byte, Boolean> {
        @Override public Class<Byte> getPrimitiveType() { return Byte.class; }
        @Override public Class<Boolean> getComplexType() { return Boolean.class; }
        @Override public Byte toPrimitive(Boolean complex, PersistentDataAdapterContext c) { return (byte) (complex ? 1 : 0); }
        @Override public Boolean fromPrimitive(Byte primitive, PersistentDataAdapterContext c) { return primitive != 0; }
    }
}
