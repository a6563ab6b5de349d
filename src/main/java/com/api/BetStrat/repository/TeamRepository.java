/*
 * Spring Data repository for Team: a strategy's teams, one team by name within a strategy, and a
 * save wrapper.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface TeamRepository extends JpaRepository<Team, Long> {

    @Query("SELECT t FROM Team t WHERE t.strategyId = ?1")
    List<Team> getTeamsByStrategy(Strategy strategy);

    /**
     * Null when no team matches; more than one match makes the call fail.
     */
    @Query("SELECT t FROM Team t WHERE t.name = ?1 AND t.strategyId = ?2")
    Team getTeamByNameAndStrat(String name, Strategy strategy);

    /**
     * Only forwards to save; callers should keep the returned instance.
     */
    default Team saveTeam(final Team team) {
        return save(team);
    }
}
