/*
 * Contract of a betting strategy: a played match's balance, the stake for a new match, cumulative
 * balance series for graphs overall or for one month, and success rate.
 */
package com.api.BetStrat.strategies;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;

import java.util.List;
import java.util.Map;

public interface StrategyInterface {

    double computeMatchBalance(Match match);

    double computeStake(Team team, Match newMatch);

    Map<String, List> strategyGraphEvolution();

    Map<String, List> strategyGraphEvolutionBySeason(String month);

    double strategySuccessRate();
}
