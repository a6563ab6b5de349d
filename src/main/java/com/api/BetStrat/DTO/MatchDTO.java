/*
 * Holds one match bet as a JSON-serializable transfer object: teams, competition, full-time
 * result, odd, stake, bankroll share, resulting balance, sequence level, season, bet type and
 * link. Jackson writes every field out. It ignores incoming values for id, balance and season
 * because they are marked read-only, so only Java code sets those three. The date travels as text
 * in day/month/year form.
 */
package com.api.BetStrat.DTO;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonProperty.Access;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

public class MatchDTO implements Serializable {
	
	/**
	 * Fixing the ID stops Java serialization from deriving one from the class shape, so adding a
	 * field does not break reading older serialized instances.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The id is sent in responses but skipped when a request body is read, so a client cannot
	 * choose it.
	 */
	@JsonProperty(access = Access.READ_ONLY)
    private long id;
	
	/**
	 * The date is written and parsed as text of two-digit day, two-digit month and four-digit
	 * year, separated by slashes; a string in any other layout fails deserialization.
	 */
	@ApiModelProperty(example = "dd/Mm/yyyy")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd/MM/yyyy")
	private Date date;
	
    private String homeTeam;
    
    private String awayTeam;
    
    /**
     * With Jackson's default naming, the getter getFTresult exposes this field as the JSON
     * property "ftresult".
     */
    private String FTresult;
    
    private String competition;
    
    private double odd;
    
    private double stake;
    
    private double bankrollPercentage;
    
    /**
     * The balance is computed on the server side, so it is output only.
     */
    @JsonProperty(access = Access.READ_ONLY)
    private double balance;
    
    private int seqLevel;
    
    /**
     * The season can only be set from Java code, through the setter or the full constructor.
     */
    @JsonProperty(access = Access.READ_ONLY)
    private String season;
    
    private String betType;
    
    private String url;
    
    // Getters
    public long getId() { return id; }
    public Date getDate() { return date; }
    public String getHomeTeam() { return homeTeam; }
    public String getAwayTeam() { return awayTeam; }
    public String getFTresult() { return FTresult; }
    public String getCompetition() { return competition; }
    public double getOdd() { return odd; }
    public double getStake() { return stake; }
    public double getBankrollPercentage() { return bankrollPercentage; }
    public double getBalance() { return balance; }
    public int getSeqLevel() { return seqLevel; }
    public String getSeason() { return season; }
    public String getBetType() { return betType; }
    public String getUrl() { return url; }

    // Setters
    @JsonProperty(access = Access.READ_ONLY)
    public void setId(final long id) { this.id = id; }
    
    /**
     * The setter repeats the field's pattern so that incoming JSON is parsed with the same layout
     * that is written out.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd/MM/yyyy")
    public void setDate(final Date date) { this.date = date; }
    
    public void setHomeTeam(final String homeTeam) { this.homeTeam = homeTeam; }
    public void setAwayTeam(final String awayTeam) { this.awayTeam = awayTeam; }
    public void setFTresult(final String FTresult) { this.FTresult = FTresult; }
    public void setCompetition(final String competition) { this.competition = competition; }
    public void setOdd(final double odd) { this.odd = odd; }
    public void setStake(final double stake) { this.stake = stake; }
    public void setBankrollPercentage(final double bankrollPercentage) { this.bankrollPercentage = bankrollPercentage; }
    
    /**
     * Because this setter is marked read-only, Jackson ignores any balance in a request, but
     * direct Java calls still assign it.
     */
    @JsonProperty(access = Access.READ_ONLY)
    public void setBalance(final double balance) { this.balance = balance; }
    
    public void setSeqLevel(final int seqLevel) { this.seqLevel = seqLevel; }
    
    @JsonProperty(access = Access.READ_ONLY)
    public void setSeason(final String season) { this.season = season; }
    
    public void setBetType(final String betType) { this.betType = betType; }
    public void setUrl(final String url) { this.url = url; }
    
    /**
     * Jackson needs this no-argument constructor to create the object before it applies the
     * setters.
     */
    public MatchDTO() {
    	
    }

	/**
	 * This constructor fills all fourteen fields, including the read-only ones that JSON input
	 * cannot set.
	 */
	public MatchDTO(final long id, final Date date, final String homeTeam, final String awayTeam, final String FTresult, 
			final String competition, final double odd, final double stake, final double bankrollPercentage, final double balance, 
			final int seqLevel, final String season, final String betType, final String url) {
		super();
		this.id = id;
		this.date = date;
		this.homeTeam = homeTeam;
		this.awayTeam = awayTeam;
		this.FTresult = FTresult;
		this.competition = competition;
		this.odd = odd;
		this.stake = stake;
		this.bankrollPercentage = bankrollPercentage;
		this.balance = balance;
		this.seqLevel = seqLevel;
		this.season = season;
		this.betType = betType;
		this.url = url;
	}
    
}
