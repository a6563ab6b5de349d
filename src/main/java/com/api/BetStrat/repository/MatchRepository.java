/*
 * Spring Data repository for Match: a team's matches, the ones still without a final result, and
 * one match by URL.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MatchRepository extends JpaRepository<Match, Long> {

    @Query("SELECT m FROM Match m WHERE m.teamId = ?1")
    List<Match> getMatchesByTeam(Team team);

    // open: no final result yet, "-" being the placeholder that the balance code refuses
    @Query("SELECT m FROM Match m WHERE m.FTresult IS NULL OR m.FTresult = '-'")
    List<Match> getOpenMatches();

    /**
     * Derived query on url; it returns null when no row matches and fails when more than one does.
     */
    Match getMatchByUrl(String url);
}
