package com.api.BetStrat.strategies;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.InternalServerErrorException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Over 2.5 goals strategy with a half-Kelly stake clamped between 3% and 8% of the bankroll. All
 * queries are fixed to strategy id 9.
 */
public class Over25KellyStrategyImpl implements StrategyInterface {
    
	private static final Logger LOGGER = LoggerFactory.getLogger(Over25KellyStrategyImpl.class);
	
	private MatchRepository matchRepository;
	private StrategyRepository strategyRepository;
	
	private MatchService matchService;
	
    private TeamRepository teamRepository;
    
    private static Over25KellyStrategyImpl single_instance = null;
    
    private Over25KellyStrategyImpl(final MatchRepository matchRepository,
    		final StrategyRepository strategyRepository, final TeamRepository teamRepository,
    		final MatchService matchService) {
    	this.matchRepository = matchRepository;
    	this.strategyRepository = strategyRepository;
    	this.teamRepository = teamRepository;
    	this.matchService = matchService;
    }

    /**
     * Lazy singleton without synchronization; the dependencies from the first call are kept and
     * later arguments are ignored.
     */
    public static Over25KellyStrategyImpl getInstance(final MatchRepository matchRepository,
    		final StrategyRepository strategyRepository, final TeamRepository teamRepository,
    		final MatchService matchService) {
        if (single_instance == null) {
            single_instance
                = new Over25KellyStrategyImpl(matchRepository, strategyRepository, teamRepository,
                		matchService);
        }
        return single_instance;
    }
    
	@Override
	public double computeMatchBalance(final Match match) {
		if(match.getFTresult().equals("-")) {
			throw new InternalServerErrorException("Error calculating balance");
		}
		// Drops any bracketed half-time part, so "3:1 (1:0)" becomes "3:1" before splitting on the
		// colon.
		final String ftRes = match.getFTresult().split("\\(")[0].trim();
		final int homeFTResult = Integer.parseInt(ftRes.split(":")[0]);
		final int awayFTResult = Integer.parseInt(ftRes.split(":")[1]);
		
		// A win needs three or more goals. Example: stake 10 at odd 1.9 returns 10*1.9-10 = 9.0;
		// otherwise the whole stake is lost.
		if(homeFTResult + awayFTResult > 2) {
			return Utils.beautifyDoubleValue(match.getStake() * match.getOdd() - match.getStake());
		} else {
			return Utils.beautifyDoubleValue(-match.getStake());
		}
	}
	
	@Override
	public double computeStake(final Team team, final Match newMatch) {
		// Bankroll is the initial stake plus the accumulated balance of the team's strategy.
		final double currentBalance = team.getStrategyId().getBalance() + team.getStrategyId().getInitialStake();

		final double odd = newMatch.getOdd();

		// Suponiendo una reducción de la apuesta a la mitad (50%)
		final double k = 0.5;
		// Assumed win probability used in the Kelly formula.
		final double p = 0.55;

		// Definir los límites de la apuesta como proporción
		final double minStake = 0.03;  // Mínimo 3%
		final double maxStake = 0.08;  // Máximo 8%

		// Ajustar el cálculo de Kelly con el factor k
		final double adjustedFraction = ((p * (odd - 1) - (1 - p)) / (odd - 1)) * k;

		// Asegurarnos de que la apuesta esté dentro de los límites
		final double finalFraction = Math.min(Math.max(adjustedFraction, minStake), maxStake);

		return Utils.beautifyDoubleValue(finalFraction * currentBalance);
	}

	@Override
	public Map<String,List> strategyGraphEvolution() {
		
		final HashMap<String,List> graphicAxis = new HashMap<String,List>();
		// Cumulative profit per distinct match date across all matches of strategy 9.
		final List<Match> allMatches = this.matchService.getAllMatches(9);
		// Distinct by dates and sorted
        final List<Date> datesList = allMatches.stream().map(d -> d.getDate()).distinct().sorted().collect(Collectors.toList());
        
        final ArrayList<Double> profitByDay = new ArrayList<Double>();
        final ArrayList<Double> cumulativeProfit = new ArrayList<Double>();
		
		for(final Date d: datesList) {
			final List<Match> matchesAtThisDay = allMatches.stream().filter(m -> m.getDate().equals(d)).collect(Collectors.toList());
			profitByDay.add(Utils.beautifyDoubleValue(matchesAtThisDay.stream().mapToDouble(b -> b.getBalance()).sum()));
		}
		
		// Running total seeded from the first day; with no matches both axes stay empty.
		if(!profitByDay.isEmpty()) {
			cumulativeProfit.add(profitByDay.get(0));
		}
		
		for(int i=1; i<profitByDay.size(); i++) {
			
			cumulativeProfit.add(Utils.beautifyDoubleValue(profitByDay.get(i) + cumulativeProfit.get(i-1)));
			
		}
		
		final List<String> stringDates = datesList.stream().map(d -> {
			// A new formatter per element, since SimpleDateFormat keeps mutable state.
			final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");   
			return format1.format(d);
		}).collect(Collectors.toList());
		
		graphicAxis.put("x", stringDates);
        graphicAxis.put("y", cumulativeProfit);
        
		return graphicAxis;
	}
	
	@Override
	public Map<String,List> strategyGraphEvolutionBySeason(final String month) {
	    // Inicializamos el HashMap que contendrá los ejes X e Y
	    final HashMap<String, List> graphicAxis = new HashMap<String, List>();
	    
	    // Validación de entrada para el formato 'yyyy-MM'
	    
	    /*
	     * Cambiar pattern para mes/dia
	     */
	    if (month == null || !month.matches("\\d{4}-\\d{2}")) {
	        // Only the "yyyy-MM" shape is checked, so a month such as "2024-13" passes and simply
	        // matches no games.
	        throw new IllegalArgumentException("Invalid month format. Expected 'yyyy-MM'.");
	    }
	    
	    /*
	     * Cambiar estrategia de los matches
	     */
	    // Obtener todos los matches de la estrategia específica (ID 9)
	    final List<Match> allMatches = this.matchService.getAllMatches(9);
	    
	    final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	    final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	    
	    // Filtrar partidos del mes seleccionado
	    final List<Match> matchesForMonth = allMatches.stream()
	        .filter(m -> monthFormat.format(m.getDate()).equals(month))
	        .collect(Collectors.toList());

	    // Agrupar los partidos por día, ordenados por fecha
	    final Map<String, List<Match>> matchesByDay = matchesForMonth.stream()
	    		.collect(Collectors.groupingBy(m -> dayFormat.format(m.getDate()), TreeMap::new, Collectors.toList()));
	    
	    // Listas para los datos del gráfico (ejes X e Y)
	    final ArrayList<Double> profitByDay = new ArrayList<Double>();
	    final ArrayList<String> days = new ArrayList<String>();
	    
	    // Calcular las ganancias diarias
	    for (final Map.Entry<String, List<Match>> entry : matchesByDay.entrySet()) {
	        final String day = entry.getKey();
	        final double dailyProfit = entry.getValue().stream().mapToDouble(Match::getBalance).sum();
	        
	        days.add(day);  // Eje X: días
	        profitByDay.add(Utils.beautifyDoubleValue(dailyProfit));  // Eje Y: ganancias diarias
	    }
	    
	    // Ordenar los días para una visualización correcta
	    Collections.sort(days);
	    
	    final ArrayList<Double> cumulativeProfit = new ArrayList<Double>();
	    // A month with no matches leaves profitByDay empty, and both axes stay empty.
	    if (!profitByDay.isEmpty()) {
	        cumulativeProfit.add(profitByDay.get(0));  // Inicializar el primer valor
	    }
	    
	    // Calcular las ganancias acumuladas
	    for (int i = 1; i < profitByDay.size(); i++) {
	        cumulativeProfit.add(Utils.beautifyDoubleValue(profitByDay.get(i) + cumulativeProfit.get(i - 1)));
	    }
	    
	    // Añadir los ejes X e Y al mapa de retorno
	    graphicAxis.put("x", days);          // Días del mes
	    graphicAxis.put("y", cumulativeProfit);  // Ganancias acumuladas

	    return graphicAxis;  // Devolver los ejes X e Y para graficar
	}
	
	@Override
	public double strategySuccessRate() {
		
		/*
		 * Cambiar estrategia de los matches
		 */
		
		final Strategy strat = new Strategy();

        strat.setId(9L);
        
        final List<Team> allTeams = this.teamRepository.getTeamsByStrategy(strat);
        
        // Success rate is taken only from the first team linked to strategy 9; an empty team list
        // makes get(0) throw.
        final List<Match> matchesByStrategy = this.matchRepository.getMatchesByTeam(allTeams.get(0));
        
        final int numTotalMatches = matchesByStrategy.size();
        final int positiveBalanceMatches = matchesByStrategy.stream().filter(p -> p.getBalance() > 0).collect(Collectors.toList()).size();
        
        // Percentage of matches with positive balance, e.g. 11 of 20 gives 55.0. With zero matches
        // the 0/0 division gives NaN.
        return Utils.beautifyDoubleValue((double) positiveBalanceMatches / numTotalMatches * 100.0);
        
	}
}
