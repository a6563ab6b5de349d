/*
 * Base of the integration tests: it boots the whole application context and captures standard
 * output for each test. A static block starts the scrapper and Telegram stubs once per JVM, the
 * scrapper reading its pages from a temporary JSON file that pages() rewrites. Before each test
 * the match and team tables are emptied, while strategies and Redis keys are left for tests to
 * set. Helpers build strategies, teams and matches, read back stored rows and the cached Kelly
 * list, and poll for asynchronous outcomes.
 */
package com.api.BetStrat;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.tasks.NextMatchTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.RedisTemplate;

import stubs.ScrapperStub;
import stubs.TelegramStub;

/**
 * The service as it runs, against this machine's PostgreSQL, Redis and RabbitMQ, with the stand-ins of
 * stubs/ started once for all tests and their scrapped pages written by each test.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
public abstract class ServiceTest {

    /**
     * The link every page is filed under; the Kelly tests also put it in the cached links list.
     */
    static final String LINK = "https://example.org/fixtures";
    static final Path PAGES;

    static {
        try {
            // Starts as an empty array so the scrapper has readable pages before any test writes
            // its own.
            PAGES = Files.createTempFile("scrapped-pages", ".json");
            Files.writeString(PAGES, "[]");
            ScrapperStub.main(new String[] {PAGES.toString()});
            TelegramStub.main(new String[0]);
        } catch (Exception e) {
            // Rethrown unchecked, so the class fails to initialize and none of its tests run.
            throw new IllegalStateException(e);
        }
    }

    @Autowired NextMatchTask nextMatchTask;
    @Autowired MatchRepository matchRepository;
    @Autowired TeamRepository teamRepository;
    @Autowired StrategyRepository strategyRepository;
    @Autowired MatchService matchService;
    @Autowired RedisTemplate<String, Object> redis;

    @BeforeEach
    void emptyTables() {
        // Matches go first, since each may refer to a team through team_id.
        matchRepository.deleteAll();
        teamRepository.deleteAll();
    }

    /** The scrapper's pages: matches made by {@link #page}. */
    static void pages(final String... matches) throws Exception {
        // Replaces the whole file, dropping the previous test's pages; no arguments give an empty
        // array.
        Files.writeString(PAGES, "[" + String.join(",", matches) + "]");
    }

    /** A match on the pages at LINK; queue, ft and ht may be null. */
    static String page(final String queue, final String date, final String home, final String away, final String url,
            final String ft, final String ht) {
        // Values are spliced in unescaped, so they must not contain quotes or backslashes; a null
        // queue, ft or ht leaves its key out.
        return "{\"link\":\"" + LINK + "\",\"date\":\"" + date + "\",\"home_team\":\"" + home + "\",\"away_team\":\"" + away
                + "\",\"season\":\"2026/2027\",\"competition\":\"Liga\",\"match_url\":\"" + url + "\""
                + (queue == null ? "" : ",\"queue\":\"" + queue + "\"") + (ft == null ? "" : ",\"ft_result\":\"" + ft + "\"")
                + (ht == null ? "" : ",\"ht_result\":\"" + ht + "\"") + "}";
    }

    /** "yyyy-MM-dd HH:mm:ss", days from today. */
    static String inDays(final int days, final String time) {
        // LocalDate prints as yyyy-MM-dd, so inDays(2, "20:00:00") gives the date two days on
        // followed by 20:00:00.
        return LocalDate.now().plusDays(days) + " " + time;
    }

    static Date day(final int days) {
        // A SQL date for the DATE column; negative days lie in the past.
        return Date.valueOf(LocalDate.now().plusDays(days));
    }

    Strategy strategy(final long id) {
        final Strategy strategy = new Strategy();
        strategy.setId(id);
        // The id is assigned, so saving an id already stored updates that row, resetting balance
        // and initial stake to zero, instead of adding one.
        return strategyRepository.save(strategy);
    }

    Team team(final String name, final boolean admin, final Strategy strategy) {
        final Team team = new Team();
        team.setName(name);
        team.setAdmin(admin);
        team.setStrategyId(strategy);
        return teamRepository.save(team);
    }

    /**
     * Not saved; callers set stake, odd or balance and save it themselves.
     */
    Match match(final Team team, final Date date, final String home, final String away, final String betType, final String url) {
        final Match match = new Match();
        match.setTeamId(team);
        match.setDate(date);
        match.setHomeTeam(home);
        match.setAwayTeam(away);
        match.setBetType(betType);
        match.setUrl(url);
        return match;
    }

    Match stored(final Match match) {
        // Reloads by id, so the match must have been saved; it throws once the row is gone.
        return matchRepository.findById(match.getId()).orElseThrow();
    }

    @SuppressWarnings("unchecked")
    List<Match> kellyList() {
        // Null when the key is missing.
        return (List<Match>) redis.opsForValue().get("kellyNextMatches");
    }

    static void await(final BooleanSupplier done) throws InterruptedException {
        // Up to 100 polls 200 ms apart, about 20 seconds; on timeout it returns quietly and the
        // assertions after it report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
    }
}
