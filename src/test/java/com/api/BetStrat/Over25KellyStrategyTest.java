/*
 * Tests the Over 2.5 Kelly strategy obtained through getInstance: the stake rule on an unsaved
 * team and match, and the cumulative graph series and success rate on saved matches of strategy 9.
 * The per-day sums make the worked numbers below.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.strategies.Over25KellyStrategyImpl;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Over 2.5 Kelly strategy. */
class Over25KellyStrategyTest extends ServiceTest {

    /**
     * Fetched again for each use, with the test context's repositories and service.
     */
    Over25KellyStrategyImpl over25Kelly() {
        return Over25KellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
    }

    @Test
    void stakeIsHalfKellyKeptBetween3And8PercentOfTheBankroll() {
        // Never saved; the stake rule reaches it through the team.
        final Strategy strategy = new Strategy();
        strategy.setBalance(100);
        // Balance 100 and initial stake 900 add to 1000, of which 50 is 5%, 30 is 3% and 80 is 8%.
        strategy.setInitialStake(900);
        final Team team = new Team();
        team.setStrategyId(strategy);
        final Match match = new Match();

        match.setOdd(2.0);
        assertEquals(50.0, over25Kelly().computeStake(team, match));
        // At 1.9 the expected stake sits on the 3% floor, at 3.0 on the 8% cap.
        match.setOdd(1.9);
        assertEquals(30.0, over25Kelly().computeStake(team, match));
        match.setOdd(3.0);
        assertEquals(80.0, over25Kelly().computeStake(team, match));
    }

    @Test
    void graphsAndSuccessRateComeFromTheStoredMatchesOfStrategy9() {
        final Team team = team("Kelly", false, strategy(9));
        // Two matches on 1 March (+9 and −10), one on 5 March (+5) and one on 2 April (+3).
        for (String dayAndBalance : List.of("2026-03-01 9", "2026-03-01 -10", "2026-03-05 5", "2026-04-02 3")) {
            final Match match = match(team, Date.valueOf(dayAndBalance.split(" ")[0]), "Home", "Away", "OVER_25", null);
            match.setBalance(Double.parseDouble(dayAndBalance.split(" ")[1]));
            matchRepository.save(match);
        }

        final Map<String, List> all = over25Kelly().strategyGraphEvolution();
        assertEquals(List.of("2026-03-01", "2026-03-05", "2026-04-02"), all.get("x"));
        // Balances are summed per day and accumulated: −1, then −1 + 5 = 4, then 4 + 3 = 7.
        assertEquals(List.of(-1.0, 4.0, 7.0), all.get("y"));

        final Map<String, List> march = over25Kelly().strategyGraphEvolutionBySeason("2026-03");
        assertEquals(List.of("2026-03-01", "2026-03-05"), march.get("x"));
        // Only March days: −1 and 4.
        assertEquals(List.of(-1.0, 4.0), march.get("y"));
        // A month without matches gives two empty lists, not an error.
        assertEquals(Map.of("x", List.of(), "y", List.of()), over25Kelly().strategyGraphEvolutionBySeason("2026-02"));
        // The month must be given as yyyy-MM; 03/2026 is rejected.
        assertThrows(IllegalArgumentException.class, () -> over25Kelly().strategyGraphEvolutionBySeason("03/2026"));

        // Three of the four balances are positive: 3 / 4 = 75%.
        assertEquals(75.0, over25Kelly().strategySuccessRate());
    }
}
