/*
 * Runs once a day to settle bets: it loads the open matches whose team belongs to strategy 2 and,
 * for each match dated before now, asks ScrappingService for the full-time result and records it
 * through MatchService. execCronn only passes the injected beans to the static run, which takes
 * them as arguments. An error on one match is logged and the loop moves on to the next.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.service.ScrappingService;
import com.api.BetStrat.util.Utils;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class UpdateFinalResultTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateFinalResultTask.class);

    @Autowired
    private MatchRepository matchRepository;
    @Autowired
    private MatchService matchService;

    /**
     * Fires every day at 03:00 Lisbon time.
     */
    @Scheduled(cron = "0 0 3 * * *",zone = "Europe/Lisbon")
    public void execCronn() {
        run(this.matchRepository, this.matchService);
    }

    // get ALL open Matches, update their final result on DB
    public static void run(MatchRepository matchRepository, MatchService matchService){
        LOGGER.info("UpdateFinalResultTask() at " + Instant.now().toString());

        // One ScrappingService instance is created per run and shared by every match in the loop.
        ScrappingService scrappingService = new ScrappingService();

        // first -> get open matches of strategy 2 from DB
        List<Match> outdatedMatches = matchRepository.getOpenMatches()
                .stream()
                .filter(m -> m.getTeamId().getStrategyId().getId() == 2)
                .collect(Collectors.toList());

        // The current instant is taken once, so every match in this run is compared against the
        // same moment.
        Date today = new Date();

        for (Match m : outdatedMatches) {
            LOGGER.info(m.toString());

            // The try sits inside the loop, so a failed scrape or update for one match is logged
            // at info level and the rest are still processed; matches not yet before today stay
            // open for a later run.
            try {
                // if match date has passed today's date -> search for the result on scrapper
                if (m.getDate().before(today)) {

                    // update final result according to the team's strategy - keep going next match if exception is thrown
                    if(1 == m.getTeamId().getStrategyId().getId()){
                        // Result handling depends on the strategy id. Strategies 1 and 3 turn the
                        // scraped score into a 1x2 result, and strategy 4 turns it into total
                        // goals.
                        String charResult = Utils.convertFTResultTo1x2(scrappingService.getFTResultOrchestrator(m));
                        matchService.updateDrawFiboMatchFTResult(m.getId(), charResult);
                    }
                    else if(2 == m.getTeamId().getStrategyId().getId()){
                        // The euro-handicap update gets the scraped result string unchanged, with
                        // no conversion.
                        String result = scrappingService.getFTResultOrchestrator(m);
                        matchService.updateEuroHandicapMatchFTResult(m.getId(), result);
                    }
                    else if(3 == m.getTeamId().getStrategyId().getId()){
                        String charResult = Utils.convertFTResultTo1x2(scrappingService.getFTResultOrchestrator(m));
                        matchService.updateDrawsHunterMatchFTResult(m.getId(), charResult);
                    }
                    else if(4 == m.getTeamId().getStrategyId().getId()){
                        String charResult = Utils.convertFTResultToTotalGoals(scrappingService.getFTResultOrchestrator(m));
                        matchService.updateGoalLinesMatchFTResult(m.getId(), charResult);
                    }
                    else if(5 == m.getTeamId().getStrategyId().getId()){
                        String charResult = scrappingService.getFTResultOrchestrator(m);
                        matchService.updateGoalsFestMatchFTResult(m.getId(), charResult);
                    }

                }
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace.
                LOGGER.info(e.getMessage());
            }

        }
    }

}
