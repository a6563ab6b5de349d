/*
 * Starts the full application with SpringApplication.run in each test and closes it through
 * try-with-resources. The first test clears the cached Kelly links and their timestamp, then
 * checks the links stored in Redis and the console text printed after startup. The second stops
 * the scrapper stub first and restarts it in finally. The third pauses this context's Rabbit
 * listeners, triggers a next-match request and waits for the started service to add the queued
 * match to the cached Kelly list.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.BetStrat.entity.Match;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.ScrapperStub;

/** The service started from its application class loads the Kelly list and runs its startup tasks once ready. */
class StartTest extends ServiceTest {

    @Autowired RabbitListenerEndpointRegistry listeners;

    @Test
    void onceReadyTheServiceCachesTheLinksAndSendsTheKellyDigest(final CapturedOutput output) throws Exception {
        pages(page("Over25", inDays(1, "20:00:00"), "Home", "Away", "url", null, null));
        redis.delete(List.of("kellyNextMatchesLinks", "kellyNextMatchesLinksTimestamp"));
        // Only output written after this length is searched, so text printed by earlier tests
        // cannot satisfy the check.
        final int before = output.getOut().length();

        try (ConfigurableApplicationContext service = SpringApplication.run(BetStratApplication.class)) {
            assertTrue(service.isRunning());
            assertEquals("[\"" + LINK + "\"]", redis.opsForValue().get("kellyNextMatchesLinks"));
            assertTrue(output.getOut().substring(before).contains("OVER 2,5"));
        }
    }

    @Test
    void theServiceStartsWhileTheScrapperIsUnreachable() throws Exception {
        redis.delete("kellyNextMatchesLinksTimestamp");
        ScrapperStub.stop();
        try (ConfigurableApplicationContext service = SpringApplication.run(BetStratApplication.class)) {
            assertTrue(service.isRunning());
        } finally {
            // This runs even when startup fails, so later tests can again reach the stub with the
            // same pages.
            ScrapperStub.main(new String[] {PAGES.toString()});
        }
    }

    @Test
    void matchesWaitingInTheQueuesAtStartJoinTheCachedKellyList() throws Exception {
        pages(page("Over25", inDays(2, "20:00:00"), "Queued", "Away", "url-queued", null, null));
        redis.opsForValue().set("kellyNextMatchesLinks", "[\"" + LINK + "\"]");
        redis.opsForValue().set("kellyNextMatches", new ArrayList<>(List.of(match(null, day(1), "Cached", "Away", "OVER_25", "url-cached"))));
        // With this context's consumers stopped, the published match stays queued for the newly
        // started service to read.
        listeners.stop();
        try {
            nextMatchTask.triggerKellyStrategiesNextMatch();
            try (ConfigurableApplicationContext service = SpringApplication.run(BetStratApplication.class)) {
                await(() -> kellyList().size() == 2);
                // The cached match stays first and the queued one is appended after it.
                assertEquals(List.of("url-cached", "url-queued"), kellyList().stream().map(Match::getUrl).collect(Collectors.toList()));
            }
        } finally {
            listeners.start();
        }
    }
}
