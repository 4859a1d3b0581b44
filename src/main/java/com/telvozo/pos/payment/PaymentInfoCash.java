/*
 * A payment whose name is always "cash", with total and paid kept as given.
 */
package com.telvozo.pos.payment;

public class PaymentInfoCash extends PaymentInfo {

    public PaymentInfoCash(double total, double paid) {
        super(total, paid);
    }

    @Override
    public String getName() {
        return "cash";
    }
}
