/*
 * Writes a ticket through one DataLogicSales and reads it through a second instance on the same
 * file. This checks that amount and validity year survive, and that an unknown code yields null.
 */
package com.telvozo.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telvozo.pos.ticket.TicketResto;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataLogicSalesTest {

	@TempDir
	Path dir;

	@Test
	void storedTicketIsFoundAgainAfterReopening() throws Exception {
		// Must be set before construction, since the constructor reads the path.
		System.setProperty("telvozo.db", dir.resolve("pos").toString());
		new DataLogicSales().addTicketResto(new TicketResto("111111111110080006123456", 8.0, 2026));

		DataLogicSales reopened = new DataLogicSales();
		TicketResto found = reopened.getTicketResto("111111111110080006123456");
		assertEquals(8.0, found.getAmount());
		assertEquals(2026, found.getValidityYear());
		assertNull(reopened.getTicketResto("999999999990080006123456"));
	}
}
