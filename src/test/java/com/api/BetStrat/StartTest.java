package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.context.ConfigurableApplicationContext;

/** Job 1: the service started from its application class runs its startup tasks once ready. */
class StartTest extends ServiceTest {

    @Test
    void onceReadyTheServiceCachesTheLinksAndSendsTheKellyDigest(final CapturedOutput output) throws Exception {
        pages(page("Over25", inDays(1, "20:00:00"), "Home", "Away", "url", null, null));
        redis.delete(List.of("kellyNextMatchesLinks", "kellyNextMatchesLinksTimestamp"));
        final int before = output.getOut().length();

        try (ConfigurableApplicationContext service = SpringApplication.run(BetStratApplication.class)) {
            assertTrue(service.isRunning());
            assertEquals("[\"" + LINK + "\"]", redis.opsForValue().get("kellyNextMatchesLinks"));
            assertTrue(output.getOut().substring(before).contains("OVER 2,5"));
        }
    }
}
