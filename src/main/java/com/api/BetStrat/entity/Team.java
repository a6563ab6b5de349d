/*
 * JPA entity for a team, followed under one strategy through strategy_id; in the Margin Wins tests
 * only admin teams have their next home matches listed.
 */
package com.api.BetStrat.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Getter
@Setter
@ToString
public class Team implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private boolean admin;

    @ManyToOne
    @JoinColumn(name = "strategy_id")
    private Strategy strategyId;
}
