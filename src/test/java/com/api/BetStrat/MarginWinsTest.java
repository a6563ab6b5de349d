/*
 * End-to-end tests of the Margin Wins side. NextMatchTask's run lists, within three days, the next
 * home matches of admin teams of strategy 2, sends them to Telegram and stores them in Redis
 * without touching the Kelly list. UpdateFinalResultTask fills in the final score of that
 * strategy's played open matches and leaves other strategies alone.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.tasks.UpdateFinalResultTask;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;

/** The Margin Wins next matches, the cached lists and the final results. */
class MarginWinsTest extends ServiceTest {

    @Autowired UpdateFinalResultTask updateFinalResultTask;

    @Test
    @SuppressWarnings("unchecked")
    void nextHomeMatchesOfTheAdminTeamsWithinThreeDaysGoToTelegramAndRedis(final CapturedOutput output) throws Exception {
        final Strategy marginWins = strategy(2);
        final Team green = team("Green FC", true, marginWins);
        // A past win at level 2 and a past loss at level 3 set the levels the next matches are
        // expected to get.
        final Match won = match(green, day(-7), "Green FC", "Old", "MARGIN_WINS", null);
        won.setBalance(5);
        won.setSeqLevel(2);
        matchRepository.save(won);
        final Team red = team("Red FC", true, marginWins);
        final Match lost = match(red, day(-7), "Red FC", "Old", "MARGIN_WINS", null);
        lost.setBalance(-3);
        lost.setSeqLevel(3);
        matchRepository.save(lost);
        // Away FC only plays away, Later FC plays in ten days and Next Year FC in 366, and Bench
        // FC is not an admin team; none of them may be listed.
        team("Away FC", true, marginWins);
        team("Later FC", true, marginWins);
        team("Next Year FC", true, marginWins);
        team("Rival", false, marginWins);
        team("Bench FC", false, marginWins);
        // Only the matches dated today at 23:59:59 fall inside the window.
        pages(page(null, inDays(0, "23:59:59"), "Green FC", "Rival", "url-1", null, null),
                page(null, inDays(0, "23:59:59"), "Red FC", "Other", "url-2", null, null),
                page(null, inDays(0, "23:59:59"), "Somebody", "Away FC", "url-3", null, null),
                page(null, inDays(10, "20:00:00"), "Later FC", "Other", "url-4", null, null),
                page(null, inDays(366, "20:00:00"), "Next Year FC", "Other", "url-6", null, null),
                page(null, inDays(0, "23:59:59"), "Bench FC", "Other", "url-5", null, null));
        // A Kelly entry in Redis checks that the Margin Wins run leaves that key as it was.
        final Match kelly = match(null, day(1), "Kelly Home", "Away", "OVER_25", "url-kelly");
        redis.opsForValue().set("kellyNextMatches", new ArrayList<>(List.of(kelly)));
        redis.delete("marginWinsNextMatchesListTimestamp");

        nextMatchTask.execCronn();

        // getDataFromRedis gives lists not typed as Match, hence the cast through List<?>.
        final List<Match> listed = (List<Match>) (List<?>) nextMatchTask.getDataFromRedis().get("marginWinsNextMatches");
        // Levels follow the previous result: after the win at level 2 the next match is at 1,
        // after the loss at level 3 it is at 4.
        assertEquals(List.of("Green FC - Rivall 1", "Red FC - Other 4"),
                listed.stream().map(m -> m.getHomeTeam() + " - " + m.getAwayTeam() + " " + m.getSeqLevel()).sorted().collect(Collectors.toList()));
        // The message text is read back from the captured standard output.
        assertTrue(output.getOut().contains("Match: Green FC - Rivall</b>"), output.getOut());
        assertEquals("url-kelly", ((Match) nextMatchTask.getDataFromRedis().get("kellyNextMatches").get(0)).getUrl());
    }

    @Test
    void openPlayedMatchesOfStrategy2GetTheirFinalScore() throws Exception {
        // An open match of strategy 2 played yesterday, and one of strategy 1 with the same teams
        // and day.
        final Match open = matchRepository.save(match(team("Green FC", true, strategy(2)), day(-1), "Green FC", "Rival", "MARGIN_WINS", null));
        final Match otherStrategy = matchRepository.save(match(team("Draws", false, strategy(1)), day(-1), "Green FC", "Rival", "DRAW", null));
        // The page's 3-1 is stored as 3:1, without the half-time score.
        pages(page(null, inDays(-1, "20:00:00"), "Green FC", "Rival", "url", "3-1", "1-0"));

        updateFinalResultTask.execCronn();

        assertEquals("3:1", stored(open).getFTresult());
        // Strategy 1's match stays open though the page fits it too.
        assertNull(stored(otherStrategy).getFTresult());
    }
}
