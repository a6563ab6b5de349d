/*
 * Client for the scrapper's HTTP JSON API. Both public calls go through post, which sends a JSON
 * body to a path under the fixed base address and returns the reply body, throwing
 * InternalServerErrorException on any status other than 200. The next-matches call sends team
 * names and parses the reply as a JSON object; the result call sends teams and day and returns the
 * score with "-" turned into ":". @SneakyThrows lets checked I/O and JSON errors escape without
 * being declared.
 */
package com.api.BetStrat.service;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.InternalServerErrorException;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the scrapper service for what the tasks need from the web pages.
 */
public class ScrappingService {

    private static final String SCRAPPER_URL = "http://scrapper:8000";
    /**
     * One client shared by every instance and never closed; each response is closed after use, so
     * its connection is released.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * The next match of each team, keyed by team name: {"nextMatches": {"date", "homeTeam", "awayTeam", "competition"}}.
     */
    @SneakyThrows
    public JSONObject getNextMatchScrappingService(final List<Team> teams) {
        // A JSON array of the names, in the list's order; an empty list sends [].
        final JSONArray names = new JSONArray(teams.stream().map(Team::getName).collect(Collectors.toList()));
        return new JSONObject(post("/margin-wins/next-matches", names.toString()));
    }

    /**
     * The final score of a played match, as "home:away".
     */
    @SneakyThrows
    public String getFTResultOrchestrator(final Match match) {
        final JSONObject body = new JSONObject();
        body.put("homeTeam", match.getHomeTeam());
        body.put("awayTeam", match.getAwayTeam());
        // Only the day, formatted in the JVM's default time zone; a null date fails here.
        body.put("date", new SimpleDateFormat("yyyy-MM-dd").format(match.getDate()));
        // the scrapper writes scores as "2-1"
        return post("/margin-wins/ft-result", body.toString()).trim().replaceAll("-", ":");
    }

    @SneakyThrows
    private String post(final String path, final String json) {
        final HttpPost request = new HttpPost(SCRAPPER_URL + path);
        request.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
        request.setHeader("Content-Type", "application/json");

        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            // Read before the status check so the error message can carry the body.
            final String body = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new InternalServerErrorException("Scrapper answered " + response.getStatusLine() + ": " + body);
            }
            return body;
        }
    }
}
