package com.api.BetStrat.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A betting strategy. Ids are assigned, since the code refers to strategies by fixed numbers.
 */
@Entity
@Getter
@Setter
@ToString
public class Strategy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is not generated, so it must be set before saving, as with strategy(2) and
     * strategy(9) in the tests.
     */
    @Id
    private Long id;

    private double balance;

    private double initialStake;
}
