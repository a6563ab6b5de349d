/*
 * End-to-end tests of NextMatchTask's Kelly work, driven by the pages each test writes for the
 * scrapper and the Redis keys it sets. They check that the cached links lead, through the Over25
 * and BTTSOneHalf queues, to the future matches in the kellyNextMatches list; that played open
 * matches get their results and Over 2.5 balances; that cleanup keeps future matches and sends
 * them grouped by bet type; and that links are fetched again only once 23 hours have passed.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.test.util.ReflectionTestUtils;

/** The Kelly strategies' lists, links and results. */
class KellyTest extends ServiceTest {

    @Test
    void cachedLinksBringTheirNextMatchesThroughBothQueuesIntoTheKellyList() throws Exception {
        // Each page names the queue that carries it; the third was played two days ago and has a
        // score, so it must stay out of the list.
        pages(page("Over25", inDays(2, "20:00:00"), "Over Home", "Over Away", "url-over", null, null),
                page("BTTSOneHalf", inDays(3, "18:00:00"), "Btts Home", "Btts Away", "url-btts", null, null),
                page("Over25", inDays(-2, "20:00:00"), "Past Home", "Past Away", "url-past", "2-1", "1-0"));
        // A JSON array holding LINK, the link every page is written under.
        redis.opsForValue().set("kellyNextMatchesLinks", "[\"" + LINK + "\"]");
        // Both the in-memory list and its Redis copy are emptied so leftovers from earlier tests
        // cannot satisfy the assertions.
        nextMatchTask.nextKellyMatches.clear();
        redis.delete("kellyNextMatches");

        nextMatchTask.triggerKellyStrategiesNextMatch();

        // Answers come back asynchronously through the queues, so the test polls for at least two
        // entries.
        await(() -> kellyList() != null && kellyList().size() >= 2);
        final List<String> listed = kellyList().stream().map(m -> m.getUrl() + " " + m.getBetType()).collect(Collectors.toList());
        // URL plus bet type shows which queue each entry came through: Over25 gives OVER_25,
        // BTTSOneHalf gives BTTS_ONE_HALF.
        assertTrue(listed.containsAll(List.of("url-over OVER_25", "url-btts BTTS_ONE_HALF")), listed.toString());
        assertFalse(listed.contains("url-past OVER_25"));
    }

    @Test
    void playedOpenMatchesGetTheirResultsAndOver25BalanceThroughTheQueues() throws Exception {
        // Strategy 9 is also the one whose matches Over25KellyStrategyTest reads for its graphs.
        final Team team = team("Kelly", false, strategy(9));
        final Match future = matchRepository.save(match(team, day(1), "Future", "Away", "OVER_25", "url-future"));
        final Match over = match(team, day(-1), "Over", "Away", "OVER_25", "url-over");
        // Stake 10 at odd 1.9: a win gives 10 × 1.9 − 10 = 9.0, a loss −10.0.
        over.setStake(10);
        over.setOdd(1.9);
        matchRepository.save(over);
        final Match under = match(team, day(-1), "Under", "Away", "OVER_25", "url-under");
        under.setStake(10);
        under.setOdd(1.9);
        matchRepository.save(under);
        final Match btts = matchRepository.save(match(team, day(-1), "Btts", "Away", "BTTS_ONE_HALF", "url-btts"));
        // the future match comes first: were it asked for, its result would be in before the others
        pages(page("Over25", inDays(1, "20:00:00"), "Future", "Away", "url-future", "3-0", "1-0"),
                page("Over25", inDays(-1, "20:00:00"), "Over", "Away", "url-over", "2-1", "1-0"),
                page("Over25", inDays(-1, "20:00:00"), "Under", "Away", "url-under", "1-1", "0-0"),
                page("BTTSOneHalf", inDays(-1, "20:00:00"), "Btts", "Away", "url-btts", "2-1", "1-0"));

        // The private update methods are called by reflection, so renaming them breaks this test
        // only when it runs.
        ReflectionTestUtils.invokeMethod(nextMatchTask, "updateOver25KellyMatchesResults");
        ReflectionTestUtils.invokeMethod(nextMatchTask, "updateBttsOneHalfKellyMatchesResults");

        await(() -> stored(under).getFTresult() != null && stored(btts).getFTresult() != null);
        // The scrapper's 2-1 is stored as 2:1; three goals is over 2.5, so the bet wins 9.0.
        assertEquals("2:1", stored(over).getFTresult());
        assertEquals(9.0, stored(over).getBalance());
        // Two goals is under 2.5, so the whole stake of 10 is lost.
        assertEquals("1:1", stored(under).getFTresult());
        assertEquals(-10.0, stored(under).getBalance());
        // The BTTS match keeps the half-time score in brackets; no balance is asserted for it.
        assertEquals("2:1 (1:0)", stored(btts).getFTresult());
        // Dated tomorrow, so it is not asked for and stays open though its page has a score.
        assertNull(stored(future).getFTresult());
    }

    @Test
    void cleanupDropsPlayedMatchesAndSendsTheRestByBetType(final CapturedOutput output) {
        // List entries need no team or id; they are only serialized into Redis.
        final Match played = match(null, day(-1), "Played Home", "Away", "OVER_25", "url-played");
        final Match over = match(null, day(1), "Over Home", "Away", "OVER_25", "url-over");
        final Match btts = match(null, day(2), "Btts Home", "Away", "BTTS_ONE_HALF", "url-btts");
        // Put in as played, btts, over; the expected list has over (tomorrow) before btts (in two
        // days).
        redis.opsForValue().set("kellyNextMatches", new ArrayList<>(List.of(played, btts, over)));

        // Output printed before this point is ignored when reading what was sent.
        final int before = output.getOut().length();

        nextMatchTask.cleanupKellyMatchesList();

        assertEquals(List.of("url-over", "url-btts"), kellyList().stream().map(Match::getUrl).collect(Collectors.toList()));
        final String sent = output.getOut().substring(before);
        // Each bet-type heading comes before its matches, and the BTTS group before the Over 2.5
        // group.
        assertTrue(sent.indexOf("BTTS One Half") < sent.indexOf("Btts Home")
                && sent.indexOf("Btts Home") < sent.indexOf("OVER 2,5") && sent.indexOf("OVER 2,5") < sent.indexOf("Over Home"), sent);
        // Yesterday's match is neither kept nor sent.
        assertFalse(sent.contains("Played Home"));
    }

    @Test
    void linksAreRefreshedFromTheScrapperOnlyWhenOlderThan23Hours() throws Exception {
        pages(page("Over25", inDays(1, "20:00:00"), "Home", "Away", "url", null, null));
        // A marker value, so the test can see whether the links get replaced.
        redis.opsForValue().set("kellyNextMatchesLinks", "old");
        // 82,000,000 ms is about 22 h 47 min, under 23 hours, so the links stay as they are.
        redis.opsForValue().set("kellyNextMatchesLinksTimestamp", System.currentTimeMillis() - 82_000_000L);

        nextMatchTask.updateKellyMatchesLinks();
        assertEquals("old", redis.opsForValue().get("kellyNextMatchesLinks"));

        // 82,800,000 ms is exactly 23 × 3,600,000, old enough for a refresh.
        redis.opsForValue().set("kellyNextMatchesLinksTimestamp", System.currentTimeMillis() - 82_800_000L);
        nextMatchTask.updateKellyMatchesLinks();
        // The fresh value is the JSON array of the one link on the pages.
        assertEquals("[\"" + LINK + "\"]", redis.opsForValue().get("kellyNextMatchesLinks"));
    }
}
