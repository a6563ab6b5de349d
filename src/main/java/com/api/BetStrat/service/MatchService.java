/*
 * Reads and updates stored matches for the strategies. Listing builds a Strategy holding only the
 * id and gathers each of its teams' matches, in team order. Every result update loads the match by
 * id, failing with NoSuchElementException when it is absent, sets the result and saves. The Over
 * 2.5 Kelly update also recomputes the balance through the strategy's getInstance, handing it the
 * three repositories and this service.
 */
package com.api.BetStrat.service;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.strategies.Over25KellyStrategyImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MatchService {

    @Autowired
    private MatchRepository matchRepository;
    @Autowired
    private TeamRepository teamRepository;
    @Autowired
    private StrategyRepository strategyRepository;

    /**
     * The matches of every team of the strategy.
     */
    public List<Match> getAllMatches(final long strategyId) {
        // A transient instance with the right id is enough, since the query compares the team's
        // strategy to it; no strategy row is read.
        final Strategy strategy = new Strategy();
        strategy.setId(strategyId);
        // One query per team; a strategy id with no teams gives an empty list.
        return teamRepository.getTeamsByStrategy(strategy).stream()
                .flatMap(t -> matchRepository.getMatchesByTeam(t).stream())
                .collect(Collectors.toList());
    }

    /**
     * These six updates only store the text; the balance stays as it was.
     */
    public Match updateDrawFiboMatchFTResult(final long id, final String result) {
        return updateFTResult(id, result);
    }

    public Match updateEuroHandicapMatchFTResult(final long id, final String result) {
        return updateFTResult(id, result);
    }

    public Match updateDrawsHunterMatchFTResult(final long id, final String result) {
        return updateFTResult(id, result);
    }

    public Match updateGoalLinesMatchFTResult(final long id, final String result) {
        return updateFTResult(id, result);
    }

    public Match updateGoalsFestMatchFTResult(final long id, final String result) {
        return updateFTResult(id, result);
    }

    public Match updateBttsOneHalfKellyMatchFTResult(final long id, final String result) {
        return updateFTResult(id, result);
    }

    /**
     * Stores the result and the match's balance as the Over 2.5 Kelly strategy computes it.
     */
    public Match updateOver25KellyMatchFTResult(final long id, final String result) {
        final Match match = matchRepository.findById(id).orElseThrow();
        // Set before the balance is computed so the computation sees it: KellyTest expects 2:1 on
        // stake 10 at odd 1.9 to give 9.0, and 1:1 to give -10.0.
        match.setFTresult(result);
        match.setBalance(Over25KellyStrategyImpl
                .getInstance(matchRepository, strategyRepository, teamRepository, this)
                .computeMatchBalance(match));
        return matchRepository.save(match);
    }

    private Match updateFTResult(final long id, final String result) {
        final Match match = matchRepository.findById(id).orElseThrow();
        match.setFTresult(result);
        return matchRepository.save(match);
    }
}
