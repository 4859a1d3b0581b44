package com.telvozo.pos.payment;

/**
 * Pago con ticket: ticket restaurant ("Ticket Resto"), o tarjeta y cheque con el nombre que se le
 * da ("CB", "cheque").
 */
public class PaymentInfoTicket extends PaymentInfo {
    private final String name;

    public PaymentInfoTicket(double total, double paid) {
        this(total, "Ticket Resto", paid);
    }

    public PaymentInfoTicket(double total, String name, double paid) {
        super(total, paid);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
