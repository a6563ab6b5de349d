package com.api.BetStrat;

import org.springframework.amqp.core.Queue;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class BetStratApplication {

    public static void main(String[] args) {
        SpringApplication.run(BetStratApplication.class, args);
    }

    /**
     * String keys; values in Java serialization, so they come back as the Long, String and List they were.
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(final RedisConnectionFactory connectionFactory) {
        final RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        // Keys stay plain strings such as "kellyNextMatches". Values keep the template's default
        // serializer, which is why every cached entity implements Serializable.
        template.setKeySerializer(new StringRedisSerializer());
        return template;
    }

    // the queues the scrapper answers on, declared so the listeners start on a new broker
    @Bean
    public Queue over25Queue() { return new Queue("Over25"); }

    @Bean
    public Queue bttsOneHalfQueue() { return new Queue("BTTSOneHalf"); }

    /**
     * The queue names here must match the ones the scrapper uses, or the result listeners sit on
     * queues that nothing fills.
     */
    @Bean
    public Queue over25ResultsQueue() { return new Queue("over25-results"); }

    @Bean
    public Queue bttsOneHalfResultsQueue() { return new Queue("btts-one-half-results"); }
}
