/*
 * Exercises RedisService against a live Redis server through one static Redisson client, then
 * checks the effects directly on that client: remaining TTLs, lock state and stored keys. Every
 * key carries one prefix, so the per-test pattern delete clears only this class's data, and the
 * client is shut down once after all tests. The lock tests look up the lock under "LOCK-" plus the
 * key.
 */
package com.af.v4.system.common.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/**
 * 对真实的Redis服务器（环境变量REDIS_ADDRESS，默认redis://127.0.0.1:6379）测试RedisService
 */
class RedisServiceTest {
    /**
     * Namespaces every key so deleteKeys cannot remove unrelated data on a shared server.
     */
    private static final String PREFIX = "RedisServiceTest:";
    /**
     * JUnit builds a new instance per test, so redisService is recreated each time but always
     * wraps this one client.
     */
    private static final RedissonClient CLIENT = createClient();
    private final RedisService redisService = new RedisService(CLIENT);

    private static RedissonClient createClient() {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getenv().getOrDefault("REDIS_ADDRESS", "redis://127.0.0.1:6379"));
        return Redisson.create(config);
    }

    /**
     * Plain value type used to check that objects round-trip through set/get and through topics.
     */
    public static class Entity {
        public String name;
        public int age;
    }

    @AfterEach
    void deleteKeys() {
        CLIENT.getKeys().deleteByPattern(PREFIX + "*");
    }

    @AfterAll
    static void shutdown() {
        CLIENT.shutdown();
    }

    @Test
    void cachesValues() {
        Entity entity = new Entity();
        entity.name = "张三";
        entity.age = 30;
        redisService.set(PREFIX + "string", "value");
        // A timeout of 0 stores the key without expiry, as the TTL of -1 checked below shows.
        redisService.set(PREFIX + "entity", entity, 0);
        redisService.set(PREFIX + "expiring", 1, 60);
        // The timeout is also accepted as text.
        redisService.set(PREFIX + "text-timeout", 2, "60");

        assertEquals("value", redisService.get(PREFIX + "string"));
        Entity read = redisService.get(PREFIX + "entity");
        assertEquals("张三", read.name);
        assertEquals(30, read.age);
        // remainTimeToLive is in milliseconds; -1 means the key exists with no expiry.
        assertEquals(-1, CLIENT.getBucket(PREFIX + "entity").remainTimeToLive());
        long ttl = CLIENT.getBucket(PREFIX + "expiring").remainTimeToLive();
        // 60 seconds gives a TTL in (0, 60000] ms.
        assertTrue(ttl > 0 && ttl <= 60_000, "ttl " + ttl);
        assertTrue(CLIENT.getBucket(PREFIX + "text-timeout").remainTimeToLive() > 0);
        assertNull(redisService.get(PREFIX + "missing"));
    }

    @Test
    void checksAndDeletesKeys() {
        for (String key : List.of("a", "b", "c", "d", "e")) {
            redisService.set(PREFIX + key, key);
        }
        assertTrue(redisService.hasKey(PREFIX + "a"));
        redisService.delete(PREFIX + "a");
        assertFalse(redisService.hasKey(PREFIX + "a"));

        // Both a List and a JSONArray are accepted; "e" is left so the test shows only the named
        // keys go.
        redisService.deleteList(List.of(PREFIX + "b", PREFIX + "c"));
        redisService.deleteList(new JSONArray().put(PREFIX + "d"));
        assertFalse(redisService.hasKey(PREFIX + "b"));
        assertFalse(redisService.hasKey(PREFIX + "c"));
        assertFalse(redisService.hasKey(PREFIX + "d"));
        assertTrue(redisService.hasKey(PREFIX + "e"));
    }

    @Test
    void cachesHashes() {
        String hashKey = PREFIX + "hash";
        redisService.setHash(hashKey, Map.of("name", "张三", "city", "西安"));
        redisService.setHash(PREFIX + "expiring-hash", Map.of("a", 1), 60);
        assertEquals(-1, CLIENT.getMap(hashKey).remainTimeToLive());
        assertTrue(CLIENT.getMap(PREFIX + "expiring-hash").remainTimeToLive() > 0);

        JSONObject hash = redisService.getHash(hashKey);
        assertEquals(2, hash.length());
        assertEquals("张三", hash.getString("name"));
        assertEquals("西安", redisService.getHash(hashKey, "city"));

        assertFalse(redisService.hasHashKey(hashKey, "age"));
        redisService.setHashKey(hashKey, "age", 30);
        assertTrue(redisService.hasHashKey(hashKey, "age"));
        // The number comes back as the Integer that was stored.
        assertEquals(30, (Integer) redisService.getHash(hashKey, "age"));
        redisService.deleteHashKey(hashKey, "age");
        assertFalse(redisService.hasHashKey(hashKey, "age"));
    }

    @Test
    void runsUnderLock() {
        String key = PREFIX + "lock";
        assertEquals("result", redisService.lock(key, () -> {
            // Inside the callback the lock is held; right after lock returns it is released.
            assertTrue(CLIENT.getLock("LOCK-" + key).isLocked());
            return "result";
        }));
        assertFalse(CLIENT.getLock("LOCK-" + key).isLocked());
        AtomicBoolean ran = new AtomicBoolean();
        // Overload taking a Runnable, with no result.
        redisService.lock(key, () -> ran.set(true));
        assertTrue(ran.get());
    }

    @Test
    void refusesWhileAnotherThreadHoldsTheLock() {
        String key = PREFIX + "held";
        RLock lock = CLIENT.getLock("LOCK-" + key);
        // The lock is taken on a pool thread, so it belongs to a thread other than the test thread
        // and cannot be re-entered by it. The 30-second lease frees it even if cleanup is skipped.
        CompletableFuture.runAsync(() -> lock.lock(30, TimeUnit.SECONDS)).join();
        try {
            AtomicBoolean ran = new AtomicBoolean();
            // Acquisition fails straight away with this message, and the callback must not run.
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> redisService.lock(key, 0, 5, () -> ran.getAndSet(true)));
            assertEquals("操作失败，该数据受锁保护中。", e.getMessage());
            assertFalse(ran.get());
        } finally {
            // forceUnlock releases the lock regardless of the owning thread, which plain unlock
            // from this thread could not do.
            lock.forceUnlock();
        }
    }

    @Test
    void findsKeysByPattern() {
        redisService.set(PREFIX + "keys:1", 1);
        redisService.set(PREFIX + "keys:2", 2);
        redisService.set(PREFIX + "other", 3);
        Set<String> keys = new HashSet<>();
        // The Iterable is copied into a set so order does not matter; "other" falls outside the
        // pattern.
        redisService.getKeys(PREFIX + "keys:*").forEach(keys::add);
        assertEquals(Set.of(PREFIX + "keys:1", PREFIX + "keys:2"), keys);
    }

    @Test
    void publishesToSubscribers() throws InterruptedException {
        CountDownLatch received = new CountDownLatch(1);
        // The listener is added before publishing, because a message published with no subscriber
        // is lost.
        redisService.getTopic(PREFIX + "topic").addListener(Entity.class, (channel, msg) -> {
            if ("张三".equals(msg.name)) {
                received.countDown();
            }
        });
        Entity message = new Entity();
        message.name = "张三";
        redisService.getTopic(PREFIX + "topic").publish(message);
        // Delivery is asynchronous, so the test waits up to 10 seconds for the latch.
        assertTrue(received.await(10, TimeUnit.SECONDS));
    }
}
