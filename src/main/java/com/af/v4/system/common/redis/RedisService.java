package com.af.v4.system.common.redis;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RBucket;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RedisService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedisService.class);

    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * 缓存基本的对象，Integer、String、实体类等（不过期）
     *
     * @param key   缓存的键值
     * @param value 缓存的值
     */
    public <T> void set(String key, T value) {
        set(key, value, -1);
    }

    /**
     * 缓存基本的对象，Integer、String、实体类等（指定时间后过期，不大于0时不过期）
     *
     * @param key        缓存的键值
     * @param value      缓存的值
     * @param timeoutSec 过期时间（单位：秒）
     */
    public <T> void set(String key, T value, Object timeoutSec) {
        // Any value whose toString is a whole number is accepted, for example 30, 30L or "30".
        // Zero or less stores with no expiry, null throws, and non-numeric text throws
        // NumberFormatException.
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());
        RBucket<T> rBucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        if (timeoutSecValue > 0) {
            rBucket.set(value, Duration.ofSeconds(timeoutSecValue));
        } else {
            rBucket.set(value);
        }
    }

    /**
     * 缓存Hash键值对MAP（不过期）
     *
     * @param hashKey Hash键值
     * @param value   Map数据
     */
    public <T> void setHash(String hashKey, Map<String, T> value) {
        setHash(hashKey, value, -1);
    }

    /**
     * 缓存Hash键值对MAP（指定时间后过期）
     *
     * @param hashKey    Hash键值
     * @param value      Map数据
     * @param timeoutSec 过期时间（单位：秒）
     */
    public <T> void setHash(String hashKey, Map<String, T> value, Object timeoutSec) {
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());
        // Hash methods use the client's default codec, while bucket and topic methods use
        // JsonJacksonCodec. Data must be read with the same codec it was written with.
        RMap<String, T> rMap = redissonClient.getMap(hashKey);
        // putAll merges into any existing hash, so fields not in value are kept.
        rMap.putAll(value);
        // At zero or less, no expire is set, so any TTL already on the hash stays.
        if (timeoutSecValue > 0) {
            rMap.expire(Duration.ofSeconds(timeoutSecValue));
        }
    }

    /**
     * 获取Hash键值对MAP
     *
     * @param hashKey Hash的键值
     */
    public JSONObject getHash(String hashKey) {
        // This reads every field of the hash into the JSONObject in one go.
        return new JSONObject(redissonClient.getMap(hashKey));
    }

    /**
     * 获取缓存的HASH对象
     *
     * @param hashKey Hash的键值
     */
    public <T> T getHash(String hashKey, String key) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        return map.get(key);
    }

    /**
     * 往Hash中存入数据
     *
     * @param hashKey 对象的键值
     * @param key     哈希键值
     * @param value   值
     */
    public <T> void setHashKey(String hashKey, String key, T value) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        map.put(key, value);
    }

    /**
     * 删除Hash中的数据
     *
     * @param hashKey 对象的键值
     * @param key     Hash健值
     */
    public void deleteHashKey(String hashKey, String key) {
        redissonClient.getMap(hashKey).remove(key);
    }

    /**
     * 获取缓存的HASH中的key是否存在
     */
    public Boolean hasHashKey(String hashKey, String key) {
        return redissonClient.getMap(hashKey).containsKey(key);
    }

    /**
     * 使用{@link RLock}进行上锁，底层使用可重入互斥锁，可以在并发量高时保证操作方法的原子性。<br>
     * 该方法等待10秒没有获取锁，则直接抛出异常，锁默认设置20秒后会自动解锁。
     *
     * @param key      锁的键值
     * @param runnable 加锁的方法无返回
     */
    public void lock(final String key, final Runnable runnable) {
        lock(key, 10, 20, runnable);
    }

    /**
     * 使用{@link RLock}进行上锁，底层使用可重入互斥锁，可以在并发量高时保证操作方法的原子性。<br>
     * 锁会在waitTime的时间内一直尝试获取锁，若未获取到则抛出获取锁失败的异常。<br>
     * 锁的自动解锁时间默认设置leaseTime时间后解锁。
     *
     * @param key       锁的键值。该键值会自动拼接“LOCK-”防止锁与其他普通数据的key重复。
     * @param waitTime  等待尝试获取锁的时间，时间单位：秒。
     * @param leaseTime 自动解锁的时间，时间单位：秒。
     * @param runnable  加锁的方法
     */
    public void lock(final String key, Integer waitTime, Integer leaseTime, Runnable runnable) {
        this.lock(key, waitTime, leaseTime, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * 使用{@link RLock}进行上锁，底层使用可重入互斥锁，可以在并发量高时保证方法的原子性。<br>
     * 该方法等待10秒没有获取锁，则直接抛出异常，锁默认设置20秒后会自动解锁。<br>
     * 当需要对getBy到的数据进行赋值、修改等操作时，可以使用加锁方法，保证数据的原子性。
     *
     * @param key      锁的键值。该键值会自动拼接“LOCK-”防止锁与其他普通数据的key重复。
     * @param supplier 加锁的方法,包含方法返回值
     * @return supplier 加锁方法的执行后的返回值
     */
    public <T> T lock(final String key, final Supplier<T> supplier) {
        return lock(key, 10, 20, supplier);
    }

    /**
     * 使用{@link RLock}进行上锁，底层使用可重入互斥锁，可以在并发量高时保证方法的原子性。<br>
     * 锁会在waitTime的时间内一直尝试获取锁，若未获取到则抛出获取锁失败的异常。<br>
     * 锁的自动解锁时间默认设置leaseTime时间后解锁。
     * 当需要对getBy到的数据进行赋值、修改等操作时，可以使用加锁方法，保证数据的原子性。
     *
     * @param key       锁的键值。该键值会自动拼接“LOCK-”防止锁与其他普通数据的key重复。
     * @param waitTime  等待尝试获取锁的时间，时间单位：秒。
     * @param leaseTime 自动解锁的时间，时间单位：秒。
     * @param supplier  加锁的方法,包含方法返回值
     * @return supplier 加锁方法的执行后的返回值
     */
    public <T> T lock(final String key, Integer waitTime, Integer leaseTime, Supplier<T> supplier) {
        // The "LOCK-" prefix keeps lock keys apart from data keys, so the same key can name both a
        // value and its lock.
        RLock lock = redissonClient.getLock("LOCK-" + key);
        try {
            // With an explicit leaseTime, Redisson does not renew the lock, so a supplier running
            // longer than leaseTime seconds loses it while still running.
            boolean isLock = lock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS);
            if (!isLock) {
                throw new RuntimeException("操作失败，该数据受锁保护中。");
            }
            return supplier.get();
        } catch (InterruptedException e) {
            throw new RuntimeException("锁" + lock.getName() + "获取失败", e);
        }
        finally {
            // Unlock only if this thread still holds the lock. It may never have been acquired, or
            // its lease may have expired, and unlocking a lock not held throws.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * 获得缓存的基本对象。
     *
     * @param key 缓存键值
     */
    public <T> T get(final String key) {
        RBucket<T> bucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        return bucket.get();
    }

    /**
     * 判断key是否存在
     *
     * @param key 键值
     * @return true 存在 false不存在
     */
    public boolean hasKey(String key) {
        return redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).isExists();
    }

    /**
     * 删除单个对象
     *
     * @param key 缓存键值
     */
    public void delete(String key) {
        redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).delete();
    }

    /**
     * 删除集合对象
     *
     * @param keys 多个对象
     */
    public void deleteList(Iterable<String> keys) {
        keys.forEach(this::delete);
    }

    public void deleteList(JSONArray keys) {
        List<String> deleteIds = new ArrayList<>(keys.length());
        // Each item becomes a key through toString, and each key is then deleted with its own
        // call.
        keys.forEach(item -> deleteIds.add(item.toString()));
        this.deleteList(deleteIds);
    }

    /**
     * 按模式获取key
     */
    public Iterable<String> getKeys(String pattern) {
        return redissonClient.getKeys().getKeysByPattern(pattern);
    }

    /**
     * 获得一个主题 发布/订阅
     *
     * @param topicName 主题名称
     */
    public RTopic getTopic(String topicName) {


        // Publishers and subscribers of a topic must use this same JSON codec.
        return redissonClient.getTopic(topicName, JsonJacksonCodec.INSTANCE);
    }

}
