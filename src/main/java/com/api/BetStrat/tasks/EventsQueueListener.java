/*
 * Consumes JSON string messages from four RabbitMQ queues. Two queues announce upcoming matches:
 * each message becomes an unsaved Match tagged with a fixed bet type and is passed to
 * NextMatchTask. The other two deliver final scores: the stored match is looked up by its URL, and
 * the score is rewritten to colon form before MatchService records it. @SneakyThrows lets parse
 * and lookup exceptions escape the listener unchecked.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.service.MatchService;

import java.text.SimpleDateFormat;

import lombok.SneakyThrows;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventsQueueListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(EventsQueueListener.class);
	
	@Autowired
	private NextMatchTask nextMatchTask;
	
	@Autowired
	private MatchRepository matchRepository;
	
	@Autowired
	private MatchService matchService;
	
	@SneakyThrows
	@RabbitListener(queues = "Over25")
	public void consumeOver25Matches(String message) {
		
		LOGGER.info(" [x] Received from Over25 queue: " + message);
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
		// parses in the JVM default time zone.
		SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONObject matchObj = new JSONObject(message);
		final Match match = new Match();
		
		// A missing key throws JSONException, and a date not in the pattern throws ParseException.
		match.setDate(originalFormat.parse(matchObj.getString("date")));
		match.setHomeTeam(matchObj.getString("home_team"));
		match.setAwayTeam(matchObj.getString("away_team"));
		// The bet type comes from the queue, not from the message.
		match.setBetType("OVER_25");
		match.setSeason(matchObj.getString("season"));
		match.setCompetition(matchObj.getString("competition"));
		match.setUrl(matchObj.getString("match_url"));
		
		// The match handed over here has no odd, stake or result set.
		this.nextMatchTask.addMatchToList(match);
	}
	
	@SneakyThrows
	@RabbitListener(queues = "BTTSOneHalf")
	public void consumeBTTSOneHalfMatches(String message) {
		
		LOGGER.info(" [x] Received from BTTSOneHalf queue: " + message);
		SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONObject matchObj = new JSONObject(message);
		final Match match = new Match();
		
		match.setDate(originalFormat.parse(matchObj.getString("date")));
		match.setHomeTeam(matchObj.getString("home_team"));
		match.setAwayTeam(matchObj.getString("away_team"));
		match.setBetType("BTTS_ONE_HALF");
		match.setSeason(matchObj.getString("season"));
		match.setCompetition(matchObj.getString("competition"));
		match.setUrl(matchObj.getString("match_url"));
		
		this.nextMatchTask.addMatchToList(match);
	}
	
	@SneakyThrows
	@RabbitListener(queues = "over25-results")
	public void consumeOver25MatchesResults(String message) {
		
		LOGGER.info(" [x] Received from over25-results queue: " + message);
		
		JSONObject matchObj = new JSONObject(message);
		
		// Only match_url links this result to the stored match.
		Match matchByUrl = this.matchRepository.getMatchByUrl(matchObj.getString("match_url"));
		
		// The replacement turns "2-1" into "2:1", the home:away form that computeMatchBalance
		// splits on ":".
		this.matchService.updateOver25KellyMatchFTResult(matchByUrl.getId(), matchObj.getString("ft_result").replaceAll("-", ":"));
		
	}
	
	@SneakyThrows
	@RabbitListener(queues = "btts-one-half-results")
	public void consumeBttsOneHalfMatchesResults(String message) {
		
		LOGGER.info(" [x] Received from btts-one-half-results queue: " + message);
		
		JSONObject matchObj = new JSONObject(message);
		
		Match matchByUrl = this.matchRepository.getMatchByUrl(matchObj.getString("match_url"));
		
		// For example, ft "2-1" and ht "1-0" give "2-1 (1-0)", which the next line turns into "2:1
		// (1:0)".
		String result = matchObj.getString("ft_result") + " (" + matchObj.getString("ht_result") + ")";
		
		this.matchService.updateBttsOneHalfKellyMatchFTResult(matchByUrl.getId(), result.replaceAll("-", ":"));
		
	}

}
