package com.telvozo.pos.payment;

/**
 * Pago con tarjeta o cheque, con el nombre que se le da ("CB", "cheque").
 */
public class PaymentInfoTicket_1 extends PaymentInfo {
    private final String name;

    public PaymentInfoTicket_1(double total, String name, double paid) {
        super(total, paid);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
