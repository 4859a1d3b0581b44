/*
 * Checks TicketResto.parse. Characters 11 to 15 give the amount in cents, character 17 gives the
 * validity year's last digit, and anything other than exactly 24 digits throws BasicException.
 */
package com.telvozo.pos.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.basic.BasicException;

import java.time.Year;

import org.junit.jupiter.api.Test;

class TicketRestoTest {

	@Test
	void readsAmountAndValidityYear() throws BasicException {
		int nextYear = Year.now().getValue() + 1;
		for (int digit = 0; digit <= 9; digit++) {
			// "01250" at characters 11 to 15 is 1250 cents, so 12.5; digit lands at character 17.
			TicketResto ticket = TicketResto.parse("12345678901" + "01250" + "0" + digit + "123456");
			assertEquals(12.5, ticket.getAmount());
			int year = ticket.getValidityYear();
			assertEquals(digit, year % 10);
			// The year is next year when the digit matches next year's last digit, and otherwise
			// the latest earlier year ending in that digit, at most nine years back.
			assertTrue(year <= nextYear && year > nextYear - 10, "year " + year);
		}
	}

	@Test
	void refusesCodesThatAreNotTwentyFourDigits() {
		// Empty, too short, 25 digits, and a letter in place of a digit all fail the 24-digit
		// match.
		for (String code : new String[] { "", "1234", "1234567890123456789012345", "12345678901012500x123456" }) {
			assertThrows(BasicException.class, () -> TicketResto.parse(code), code);
		}
	}
}
