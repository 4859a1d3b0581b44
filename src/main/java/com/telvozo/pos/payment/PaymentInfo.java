package com.telvozo.pos.payment;

import com.telvozo.format.Formats;

/**
 * Un pago: la parte del total que cubre y la cantidad entregada.
 */
public abstract class PaymentInfo {
    protected final double total;
    protected final double paid;

    protected PaymentInfo(double total, double paid) {
        this.total = total;
        this.paid = paid;
    }

    public abstract String getName();

    public double getPaid() {
        return paid;
    }

    public String printPaid() {
        return Formats.CURRENCY.formatValue(paid);
    }
}
