/*
 * Checks MatchDTO's Jackson mapping with a plain ObjectMapper: the date as dd/MM/yyyy in both
 * directions, and id, balance and season written on output but ignored on input.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.api.BetStrat.DTO.MatchDTO;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/** MatchDTO as JSON. */
class MatchDtoJsonTest {

    @Test
    void datesTravelAsDayMonthYearAndIdBalanceSeasonAreWrittenButNotRead() throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        final MatchDTO read = mapper.readValue(
                "{\"id\":7,\"date\":\"25/12/2026\",\"homeTeam\":\"Home\",\"balance\":5.0,\"season\":\"2026/2027\"}", MatchDTO.class);
        // The JSON held id 7, balance 5.0 and a season, yet the object read keeps the defaults 0,
        // 0.0 and null.
        assertEquals(0, read.getId());
        assertEquals(0.0, read.getBalance());
        assertNull(read.getSeason());
        assertEquals("Home", read.getHomeTeam());

        // The date read from 25/12/2026 is written back unchanged, so reading and writing use the
        // same pattern.
        final JsonNode written = mapper.valueToTree(new MatchDTO(7, read.getDate(), "Home", "Away", "2:1", "Liga", 1.9, 10, 3,
                9.0, 1, "2026/2027", "OVER_25", "url"));
        assertEquals("25/12/2026", written.get("date").asText());
        assertEquals(7, written.get("id").asLong());
        assertEquals(9.0, written.get("balance").asDouble());
        assertEquals("2026/2027", written.get("season").asText());
    }
}
