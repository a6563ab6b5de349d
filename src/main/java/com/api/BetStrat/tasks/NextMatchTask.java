package com.api.BetStrat.tasks;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.NoNextMatchException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.ScrappingService;
import com.api.BetStrat.util.TelegramBotNotifications;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class NextMatchTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(NextMatchTask.class);

    public List<Match> nextMatches = new ArrayList<>();
    public List<Match> nextKellyMatches = new ArrayList<>();
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private MatchRepository matchRepository;
    @Autowired
    private TeamRepository teamRepository;
    @Autowired
    private StrategyRepository strategyRepository;

    /**
     * Scheduler -> MarginWins
     * execCronn() -> Check and update 'marginWinsNextMatches' list with  Next Matches in DB
     */
    @Scheduled(cron = "0 0 22 * * *",zone = "Europe/Lisbon")
    public void execCronn() {

        // if 'marginWinsNextMatchesListTimestamp' object does not exist, then call method, ELSE -> check object timestamp (23h since being created)
        Long cacheEntryTimestamp = ((Long) redisTemplate.opsForValue().get("marginWinsNextMatchesListTimestamp"));
        // 82,800,000 ms is 23 hours, so the cron firing every 24 hours always passes this check
        // unless another path has refreshed the timestamp within the last 23 hours.
        if(cacheEntryTimestamp ==  null || (System.currentTimeMillis() - cacheEntryTimestamp) >= 82_800_000) {

            // This repopulates nextMatches, which the two lines below write to Redis; the method
            // has already stored the same list under the same key, and here the timestamp is also
            // written.
            triggerMarginWinsNextMatches(teamRepository, matchRepository);

            // creating/updating Redis Object
            redisTemplate.delete("marginWinsNextMatches");
            redisTemplate.opsForValue().set("marginWinsNextMatches", nextMatches);
            // The timestamp is only written on this scheduled path, so calling
            // triggerMarginWinsNextMatches directly does not reset the 23 hour window.
            redisTemplate.opsForValue().set("marginWinsNextMatchesListTimestamp", System.currentTimeMillis()); //add timestamp object to redis database
        }
        else{
            LOGGER.info("marginWinsNextMatches is updated! Cache entry has less than 23h in cache");
        }

    }

    /**
     * Scheduler -> KellyStrategies (OVER25 & BTTSONEHALF)
     * updateOver25KellyMatchesResults() -> Check and Update next OVER 25 Kelly Matches results in DB
     */
    @SneakyThrows
    @EventListener(ApplicationReadyEvent.class)
    @Scheduled(cron = "0 0 4 * * *",zone = "Europe/Lisbon")
    private void updateOver25KellyMatchesResults(){

        // Only matches whose date is already before now are sent, so matches still to be played
        // are never asked for a result.
        Date today = new Date();
        List<String> openMatches = matchRepository
                .getOpenMatches()
                .stream()
                .filter(m -> m.getBetType().equals("OVER_25") && m.getDate().before(today))
                .map(Match::getUrl)
                .collect(Collectors.toList());

        // The path keeps the double slash as written.
        final HttpPost request = new HttpPost("http://scrapper:8000//kelly-strats/matches-results-over25");

        // Array to JSON object
        JSONArray matchesArray = new JSONArray(openMatches);
        // Add the JSON payload to the request
        StringEntity requestEntity = new StringEntity(matchesArray.toString(), StandardCharsets.UTF_8);
        request.setEntity(requestEntity);
        // Set content type header for JSON
        request.setHeader("Content-Type", "application/json");

        // The response body is never read or stored, so any result updates must happen on the
        // scrapper's side; this method only logs the status line.
        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());

        } catch (Exception e) {
            // Failures are only logged and are not retried until the next scheduled run or
            // restart.
            LOGGER.error(e.getMessage());
        }

    }

    /**
     * Scheduler -> KellyStrategies (OVER25 & BTTSONEHALF)
     * updateBttsOneHalfKellyMatchesResults() -> Check and Update next BTTS One Half Kelly Matches results in DB
     */
    @SneakyThrows
    @EventListener(ApplicationReadyEvent.class)
    @Scheduled(cron = "0 0 5 * * *",zone = "Europe/Lisbon")
    private void updateBttsOneHalfKellyMatchesResults(){

        // The same flow as the OVER_25 update, filtered to BTTS_ONE_HALF and sent to its own
        // endpoint.
        Date today = new Date();
        List<String> openMatches = matchRepository
                .getOpenMatches()
                .stream()
                .filter(m -> m.getBetType().equals("BTTS_ONE_HALF") && m.getDate().before(today))
                .map(Match::getUrl)
                .collect(Collectors.toList());

        final HttpPost request = new HttpPost("http://scrapper:8000//kelly-strats/matches-results-btts-one-half");

        // Array to JSON object
        JSONArray matchesArray = new JSONArray(openMatches);
        // Add the JSON payload to the request
        StringEntity requestEntity = new StringEntity(matchesArray.toString(), StandardCharsets.UTF_8);
        request.setEntity(requestEntity);
        // Set content type header for JSON
        request.setHeader("Content-Type", "application/json");

        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

    }

    /**
     * Load the Kelly matches list from the Redis cache, before the queue listeners start adding to it
     */
    @PostConstruct
    private void initializeKellyMatchesList() {
        // adding matches from redis
        List<Match> cachedMatches = (List<Match>) redisTemplate.opsForValue().get("kellyNextMatches");
        // When the key is missing, the empty list created at construction is kept, so
        // addMatchToList can still append to it.
        if (cachedMatches != null) {
            nextKellyMatches = cachedMatches;
        }
    }

    /**
     * Every addition rewrites the whole list to Redis, so the cache always mirrors the in-memory
     * list after each call.
     */
    public synchronized void addMatchToList(Match match) {
        // Modify the list in-memory
        nextKellyMatches.add(match);

        // Update the Redis cache immediately
        redisTemplate.opsForValue().set("kellyNextMatches", nextKellyMatches);
    }

    /**
     * Scheduler -> KellyStrategies (OVER25 & BTTSONEHALF)
     * cleanupKellyMatchesList() - Remove Matches from Kelly Matches List, in which date has passed already
     */
    @SneakyThrows
    @EventListener(ApplicationReadyEvent.class)
    @Scheduled(cron = "0 0 22 * * *", zone = "Europe/Lisbon")
    public void cleanupKellyMatchesList() {
        LOGGER.info("Updating/Cleaning kelly matches");

        // Redis is read here, not the in-memory list, so this rebuild starts from the last stored
        // state.
        List<Match> cachedMatches = (List<Match>) redisTemplate.opsForValue().get("kellyNextMatches");
        if (cachedMatches == null) {
            cachedMatches = new ArrayList<>();
        }

        // Clearing happens after the Redis read, so the cached copy is the only source for the
        // rebuild; bet types other than OVER_25 and BTTS_ONE_HALF are dropped by the filters
        // below.
        nextKellyMatches.clear();

        Date today = new Date();

        List<Match> over25Matches = cachedMatches.stream().filter(m -> m.getBetType().equals("OVER_25")).collect(Collectors.toList());
        for (Match e : over25Matches) {
            // Only strictly future matches are kept; a match dated exactly now is removed.
            if (e.getDate().after(today)) {
                nextKellyMatches.add(e);
            }
        }
        List<Match> bttsMatches = cachedMatches.stream().filter(m -> m.getBetType().equals("BTTS_ONE_HALF")).collect(Collectors.toList());
        for (Match e : bttsMatches) {
            if (e.getDate().after(today)) {
                nextKellyMatches.add(e);
            }
        }


        // The text uses HTML tags, so team and competition names are inserted into markup without
        // escaping.
        String telegramMessage = "●●● <b>" + "BTTS One Half" + "</b> ●●● " + "\n" + "-------------" + "\n\n";
        for (Match e : nextKellyMatches.stream().filter(m -> m.getBetType().equals("BTTS_ONE_HALF")).collect(Collectors.toList())) {

            telegramMessage += "\uD83D\uDCC5 " + e.getDate() + "\n" +
                    "\uD83C\uDFC6 " + e.getCompetition() + "\n" +
                    "⚽ <b>" + e.getHomeTeam() + " - " + e.getAwayTeam() + "</b>" + "\n" + "\n\n";

        }

        telegramMessage += "\n\n" + "●●● <b>" + "OVER 2,5" + "</b> ●●● " + "\n" + "-------------" + "\n\n";
        for (Match e : nextKellyMatches.stream().filter(m -> m.getBetType().equals("OVER_25")).collect(Collectors.toList())) {

            telegramMessage += "\uD83D\uDCC5 " + e.getDate() + "\n" +
                    "\uD83C\uDFC6 " + e.getCompetition() + "\n" +
                    "⚽ <b>" + e.getHomeTeam() + " - " + e.getAwayTeam() + "</b>" + "\n" + "\n\n";

        }

        // A message with both headers is sent even when no matches remain.
        TelegramBotNotifications.sendToTelegram(telegramMessage);
        // The pruned list overwrites the cache, so past matches are dropped from Redis as well.
        redisTemplate.opsForValue().set("kellyNextMatches", nextKellyMatches);

    }

    /**
     * Scheduler -> KellyStrategies (OVER25 & BTTSONEHALF)
     * updateKellyMatchesLinks() - Update Cache-miss Kelly Matches Links to be checked
     */
    @SneakyThrows
    @EventListener(ApplicationReadyEvent.class)
    @Scheduled(cron = "0 0 18 * * *", zone = "Europe/Lisbon")
    public void updateKellyMatchesLinks() {
        LOGGER.info("Updating kelly matches links");

        Long cacheEntryTimestamp = ((Long) redisTemplate.opsForValue().get("kellyNextMatchesLinksTimestamp"));
        // This is the same 23 hour window as the MarginWins cache, so both the startup run and the
        // 18:00 run fetch only when the stored links are stale.
        if(cacheEntryTimestamp ==  null || (System.currentTimeMillis() - cacheEntryTimestamp) >= 82_800_000) {

            final HttpGet request = new HttpGet("http://scrapper:8000//kelly-strats/next-matches-links");

            try (final CloseableHttpResponse response = httpClient.execute(request)) {

                HttpEntity entity = response.getEntity();
                LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());
                // If the response has no body, the old links and their timestamp are left
                // unchanged.
                if (entity != null) {
                    // Assuming the string is returned as plain text
                    String result = EntityUtils.toString(entity);

                    redisTemplate.delete("kellyNextMatchesLinks");
                    // The body is stored as a raw string, and triggerKellyStrategiesNextMatch
                    // later sends it as JSON without parsing it.
                    redisTemplate.opsForValue().set("kellyNextMatchesLinks", result);
                    redisTemplate.opsForValue().set("kellyNextMatchesLinksTimestamp", System.currentTimeMillis()); //add timestamp object to redis database
                    LOGGER.info("Updated kelly matches links in cache!");
                }

            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
        else{
            LOGGER.info("kellyNextMatchesLinks is updated! Cache entry has less than 23h in cache");
        }
    }

    /**
     * Scheduler -> KellyStrategies (OVER25 & BTTSONEHALF)
     * triggerKellyStrategiesNextMatch() - Send the cached Kelly Matches Links to the scrapper to get the next matches
     */
    @SneakyThrows
    @Scheduled(cron = "0 0 20 * * *", zone = "Europe/Lisbon")
    public String triggerKellyStrategiesNextMatch() {
        LOGGER.info("Triggering kelly strategies next match");

        // If the key is missing, the cast below yields null, and building the StringEntity from it
        // throws before any request is sent; SneakyThrows lets that exception escape.
        Object cachedString = redisTemplate.opsForValue().get("kellyNextMatchesLinks");

        final HttpPost request = new HttpPost("http://scrapper:8000//kelly-strats/next-matches");

        StringEntity requestEntity = new StringEntity((String) cachedString, StandardCharsets.UTF_8);
        request.setEntity(requestEntity);
        request.setHeader("Content-Type", "application/json");

        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        // This method always returns null.
        return null;
    }

    /**
     * triggerMarginWinsNextMatches() -> get the next home matches of the MarginWins teams within the next days, notify them on Telegram and cache them in Redis
     * @param teamRepository
     * @param matchRepository
     * @return the Telegram message sent
     */
    @SneakyThrows
    public String triggerMarginWinsNextMatches(TeamRepository teamRepository, MatchRepository matchRepository) throws NoNextMatchException {
        LOGGER.info("NextMatchTask() at " + Instant.now().toString());

        // clear so we start on clean state
        nextMatches.clear();

        // get actual date
        Date today = new Date();
        // The calendar uses the JVM default time zone, while match dates below are parsed as UTC,
        // so a date near midnight can land on a different day.
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(today);

        // first -> get teams from DB -> feed ScrappingService with the team list
        List<Team> teams = teamRepository.findAll()
                .stream()
                .filter(t -> t.isAdmin() && t.getStrategyId().getId() == 2)
                .collect(Collectors.toList());

        ScrappingService scrappingService = new ScrappingService();

        List<Match> matches = new ArrayList<>(); // to be used on telegram bot

        JSONObject nextMatchesScrappedObj = scrappingService.getNextMatchScrappingService(teams);

        Calendar nextMatchCal = Calendar.getInstance();

        // Each key is a team name returned by the scrapper, visited in sorted order.
        for (Iterator it = nextMatchesScrappedObj.sortedKeys(); it.hasNext(); ) {

            String key = it.next().toString();
            // get() throws when no team with this name was sent, and that exception is outside the
            // per-match try, so it stops the whole loop.
            Team team = teams.stream().filter(t -> t.getName().equals(key)).findFirst().get();

            JSONObject scrappedMatch = (JSONObject) ((JSONObject) nextMatchesScrappedObj.get(key)).get("nextMatches");

            Match nextMatch = new Match();
            try {
                // creating Match object, to feed DB
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Non-breaking hyphens (U+2011) are replaced with ASCII hyphens so the yyyy-MM-dd
                // pattern can parse the date.
                nextMatch.setDate(formatter.parse(scrappedMatch.getString("date").replaceAll("\u2011","-")));
                nextMatch.setHomeTeam(scrappedMatch.getString("homeTeam"));
                nextMatch.setAwayTeam(scrappedMatch.getString("awayTeam"));
                nextMatch.setCompetition(scrappedMatch.getString("competition"));
                nextMatch.setTeamId(team);
                nextMatch.setBetType("MARGIN_WINS");
                nextMatch.setBankrollPercentage(0.00);

                // put in list as a Match
                //continue only if it's match with home games
                if (!nextMatch.getHomeTeam().equals(team.getName()))
                    continue;

                // get Home Match Date as calendar
                nextMatchCal.setTime(nextMatch.getDate());

                // save updated team in DB
                teamRepository.saveTeam(team);

                // check if match date and today are the same day, or if its diff just by one, two or three days (GAP CASE), counted across the turn of the year
                final long daysToMatch = ChronoUnit.DAYS.between(LocalDate.ofInstant(todayCal.toInstant(), ZoneId.systemDefault()),
                        LocalDate.ofInstant(nextMatchCal.toInstant(), ZoneId.systemDefault()));
                if(daysToMatch >= 0 && daysToMatch <= 3) {

                    //get last match with this selection in db
                    List<Match> matchesByTeam = matchRepository.getMatchesByTeam(team);

                    //Sort by date
                    Collections.sort(matchesByTeam, new SortByDate());

                    Match lastMatch = null;

                    // The level counts consecutive non-green matches; for example, a last match at
                    // level 3 with balance 0 or less gives 4, while a positive balance resets it
                    // to 1.
                    if (matchesByTeam.size() != 0) {
                        try {
                            lastMatch = matchesByTeam.get(matchesByTeam.size() - 1);
                            //check if the last match went green then we start again from 1
                            if (lastMatch.getBalance() > 0) {
                                nextMatch.setSeqLevel(1);
                            } else {
                                //else we go to the next level by adding to the current level +1
                                nextMatch.setSeqLevel(lastMatch.getSeqLevel() + 1);
                            }
                        } catch (NullPointerException e) {
                            // If the last match has a null balance or seqLevel, the level is left
                            // unset and the match is still added.
                            LOGGER.debug(e.getMessage());
                        }
                    } else {
                        nextMatch.setSeqLevel(1);
                    }

                    // Check if team name is repeated.
                    if (team.getName().equals(nextMatch.getHomeTeam())) {
                        //search this name in dataBase to find duplicated names try
                        if (teamRepository.getTeamByNameAndStrat(nextMatch.getAwayTeam(), team.getStrategyId()) != null) {
                            //repeat the last character of the name to make it distinct
                            nextMatch.setAwayTeam(nextMatch.getAwayTeam() + nextMatch.getAwayTeam().substring(nextMatch.getAwayTeam().length() - 1));
                        }
                    } else if (team.getName().equals(nextMatch.getAwayTeam())) {
                        //search this name in dataBase to find duplicated names try
                        if (teamRepository.getTeamByNameAndStrat(nextMatch.getHomeTeam(), team.getStrategyId()) != null) {
                            //repeat the last character of the name to make it distinct
                            nextMatch.setHomeTeam(nextMatch.getHomeTeam() + nextMatch.getHomeTeam().substring(nextMatch.getHomeTeam().length() - 1));
                        }
                    }

                    // matches and nextMatches receive the same entries; matches is only used to
                    // build the message.
                    matches.add(nextMatch);
                    nextMatches.add(nextMatch);
                }

            }
            catch(Exception e) {
                LOGGER.error("match:  " + nextMatch.toString() + "\n" + "error:  " + e.toString());
            }

        }

        String telegramMessage = "●●● <b>" + "MARGIN WINS" + "</b> ●●● " + "\n" + "-------------" + "\n\n";
        for(Match match: matches){
            // telegram message to inform on game to bet
            telegramMessage += "\uD83D\uDCC5 <b>Datetime:</b> " + match.getDate() + "\n" +
                    "⚽ <b>Match: " + match.getHomeTeam() + " - " + match.getAwayTeam() + "</b>\n" +
                    "\uD83D\uDCCA <b>Seq Level:</b> " + match.getSeqLevel() + "\n" + "\n\n";
        }
        TelegramBotNotifications.sendToTelegram(telegramMessage);

        // creating/updating Redis Object
        redisTemplate.delete("marginWinsNextMatches");
        // Writing here does not update the timestamp, which only the scheduled execCronn writes.
        redisTemplate.opsForValue().set("marginWinsNextMatches", nextMatches);

        return telegramMessage;
    }

    public HashMap<String, List<Object>> getDataFromRedis(){
        HashMap<String, List<Object>> hashMap = new HashMap<>();
        // Missing keys are stored as null values in the map rather than being left out.
        hashMap.put("marginWinsNextMatches", (List<Object>) redisTemplate.opsForValue().get("marginWinsNextMatches"));
        hashMap.put("kellyNextMatches", (List<Object>) redisTemplate.opsForValue().get("kellyNextMatches"));
        return hashMap;
    }

    static class SortByDate implements Comparator<Match> {
        @Override
        public int compare(Match a, Match b) {
            // Sorting is ascending, so the last element is the latest match; a null date throws.
            return a.getDate().compareTo(b.getDate());
        }
    }

}
