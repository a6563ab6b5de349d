/*
 * JPA entity for one bet on a match. Each row belongs to one team through team_id, and the
 * repository looks rows up by that team, by URL or by lack of a result. It is Serializable because
 * whole lists of it are stored in Redis with Java serialization.
 */
package com.api.BetStrat.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A match as stored in the database and cached in Redis: the fields of MatchDTO plus its team.
 */
@Entity
@Getter
@Setter
@ToString
public class Match implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Temporal(TemporalType.DATE)
    private Date date;

    private String homeTeam;

    private String awayTeam;

    /**
     * Final score as "home:away"; null or "-" counts as open, and BTTS matches keep the half-time
     * score too, as "2:1 (1:0)".
     */
    private String FTresult;

    private String competition;

    private double odd;

    private double stake;

    private double bankrollPercentage;

    private double balance;

    private int seqLevel;

    private String season;

    private String betType;

    private String url;

    @ManyToOne
    @JoinColumn(name = "team_id")
    private Team teamId;
}
