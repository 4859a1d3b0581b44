package com.telvozo.pos.ticket;

import com.telvozo.basic.BasicException;

import java.time.Year;

/**
 * A paper ticket restaurant, read from its 24-digit code: digits 12 to 16 are its value in cents and
 * digit 18 is the last digit of its validity year.
 */
public class TicketResto {

	private final String code;

	private final double amount;

	private final int validityYear;

	public TicketResto(String code, double amount, int validityYear) {
		this.code = code;
		this.amount = amount;
		this.validityYear = validityYear;
	}

	/**
	 * The validity year is the latest year ending in digit 18 that is not after next year.
	 */
	public static TicketResto parse(String code) throws BasicException {
		if (code == null || !code.matches("\\d{24}")) {
			throw new BasicException("Ticket restaurant non reconnu : " + code);
		}
		double amount = Integer.parseInt(code.substring(11, 16)) / 100.0;
		int lastYear = Year.now().getValue() + 1;
		int validityYear = lastYear - Math.floorMod(lastYear - (code.charAt(17) - '0'), 10);
		return new TicketResto(code, amount, validityYear);
	}

	public String getCode() {
		return code;
	}

	public double getAmount() {
		return amount;
	}

	public int getValidityYear() {
		return validityYear;
	}
}
