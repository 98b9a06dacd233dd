/*
 * Starts a Spring context that scans the redis package and supplies the RedissonClient bean the
 * scanned components need, then takes RedisService from that context. Through RedisService it
 * stores and reads a string, stores and reads a hash, and runs a callback under a lock. The string
 * and the hash both use a timeout of 60.
 */
import java.util.Map;

import com.af.v4.system.common.redis.RedisService;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * 以Spring宿主的方式使用RedisService：扫描组件，提供RedissonClient，取得RedisService并使用。
 * Redis地址取环境变量REDIS_ADDRESS，未设置时为redis://127.0.0.1:6379
 */
@ComponentScan("com.af.v4.system.common.redis")
public class RedisServiceExample {

    @Bean
    public RedissonClient redissonClient() {
        String address = System.getenv().getOrDefault("REDIS_ADDRESS", "redis://127.0.0.1:6379");
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    public static void main(String[] args) {
        // Try-with-resources closes the context when main ends, including when a Redis call
        // throws.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RedisServiceExample.class)) {
            RedisService redisService = context.getBean(RedisService.class);
            redisService.set("example:value", "hello", 60);
            System.out.println("get: " + redisService.get("example:value"));
            redisService.setHash("example:hash", Map.of("name", "Redis", "port", 6379), 60);
            System.out.println("getHash: " + redisService.getHash("example:hash"));
            // lock returns whatever the supplier returns, so the result is printed after the lock
            // is released.
            String result = redisService.lock("example:lock", () -> "ran under lock");
            System.out.println("lock: " + result);
        }
    }
}
