package com.telvozo.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Display formats of the French UI. CURRENCY shows an amount in euros ("12,50 €"); DOUBLE gives two
 * decimals with a decimal comma and no grouping ("1234,50").
 */
public class Formats {

	public static final Formats CURRENCY = new Formats(NumberFormat.getCurrencyInstance(Locale.FRANCE));

	public static final Formats DOUBLE = new Formats(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.FRANCE)));

	private final NumberFormat format;

	private Formats(NumberFormat format) {
		this.format = format;
	}

	public String formatValue(Object value) {
		return value == null ? "" : format.format(value);
	}
}
