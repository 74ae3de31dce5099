package org.quadenix.memcached.core;

public interface Serializer {
    /**
     * 序列化对象
     *
     * @param memData memData
     * @throws Exception
     */
    void serialize(MemData memData) throws Exception;

    /**
     * 反序列化对象
     *
     * @param memData memData
     * @throws Exception
     */
    void deserialize(MemData memData) throws Exception;
}
