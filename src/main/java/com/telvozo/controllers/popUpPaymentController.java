/*
 * Runs a JavaFX payment popup that collects one or more payments against a price. init sets the
 * amount due and the starting mode, the select methods switch the mode by swapping CSS classes on
 * the mode buttons, and the keypad methods build an amount as text in label_price. addPayment
 * turns an amount into a PaymentInfo of the current mode, appends it to m_aPaymentInfo, lowers
 * remaining and redraws the rows through loadPayment, whose delete buttons reverse a payment.
 * Scanned meal tickets enter through the Enter handler that init puts on textTR. init must run
 * first, since it creates the list and the result array read by getResult.
 */
package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.DataLogicSales;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.payment.CashDro;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.payment.PaymentInfoCash;
import com.telvozo.pos.payment.PaymentInfoFree;
import com.telvozo.pos.payment.PaymentInfoTicket;
import com.telvozo.pos.ticket.TicketResto;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.JFrame;

import org.json.JSONObject;

/**
 * Each call to init replaces the payment list, the result array and remaining, so one instance can
 * be reused for a new payment after init is called again.
 */
public class popUpPaymentController {

	/**
	 * Set once in init to the formatted full price; later payments change label_reste, not this
	 * label.
	 */
	@FXML
	Label label_Total;

	/**
	 * Looks up, stores and deletes meal tickets by number, so that a ticket number is credited
	 * once across the store.
	 */
	private DataLogicSales dlSales;

	/**
	 * Closed by both Valider and close; the caller reads getResult after that.
	 */
	private Stage stage;
	/**
	 * Its window is the owner of every warning popup that the ticket handler shows.
	 */
	private Scene scene;

	/**
	 * The six denomination buttons get their texts from Formats.CURRENCY in init; add5 to add200
	 * pay the matching amounts in the current mode.
	 */
	@FXML
	Button btn_5;

	@FXML
	Button btn_10;

	@FXML
	Button btn_20;

	@FXML
	Button btn_50;

	@FXML
	Button btn_100;

	@FXML
	Button btn_200;

	/**
	 * Each mode button carries btn_payment or btn_payment_selected; the select methods mark their
	 * own button selected and set the others back to btn_payment.
	 */
	@FXML
	Button btn_cach;

	@FXML
	Button btn_cb;

	@FXML
	Button btn_tr;

	@FXML
	Button btn_free;

	@FXML
	Button btn_cheque;

	@FXML
	Button btn_cashDro;

	/**
	 * Keypad entry buffer, parsed by addTotal. It is cleared after every payment and every removed
	 * row, and selectCB, selectCheque and selectCashDro prefill it with remaining.
	 */
	@FXML
	Label label_price;

	/**
	 * Status text for a cashdro sale, set before the sale, on refusal and at the end.
	 */
	@FXML
	Label loadingCashDro;

	/**
	 * Holds label_reste while something is owed, or btn_Valider once remaining is zero or below;
	 * every update clears it first so only one of them shows.
	 */
	@FXML
	GridPane total_pane;

	/**
	 * Holds textTR in ticket mode, or the cashdro label and progress bar during a cashdro sale.
	 */
	@FXML
	FlowPane trScan_pane;

	@FXML
	Label label_reste;

	@FXML
	Button btn_Valider;

	/**
	 * Set true whenever remaining reaches zero or below, and false when something is owed again or
	 * by close.
	 */
	private boolean accepted;

	/**
	 * One of "cash", "cb", "ticketresto", "free", "cheque" or "cashdro"; it picks the branch in
	 * addPayment.
	 */
	private String typePayment;

	/**
	 * Amount still owed; a negative value means change or a credit note is due. It is rounded to
	 * cents after each addPayment and each removed row.
	 */
	private double remaining;

	/**
	 * The original price, kept so the credit-note check can compare the sum of ticket payments
	 * against it.
	 */
	private double m_dTotal;

	@FXML
	FlowPane payment_pane;

	/**
	 * Slot 0 holds the payment list and slot 1 a Boolean that only Valider sets to true.
	 */
	private Object[] result;

	/**
	 * Also gives the order of rows that loadPayment draws.
	 */
	private List<PaymentInfo> m_aPaymentInfo;

	/**
	 * The scanned ticket of each payment it added, to release the ticket when its row is removed.
	 */
	private final Map<PaymentInfo, TicketResto> scannedTickets = new HashMap<>();

	/**
	 * Scan field for meal ticket numbers; keystrokes accumulate in it and the handler registered
	 * in init acts on Enter.
	 */
	@FXML
	TextField textTR;

	private ScheduledFuture scheduledFuture;

	private ScheduledExecutorService scheduler;

	/**
	 * Call on the FX thread after FXML injection. price becomes both m_dTotal and remaining; tr
	 * true opens in ticket mode with the scan field focused, otherwise cash mode. setOnKeyReleased
	 * keeps one handler, so a repeated init replaces the key handler rather than adding another.
	 */
	public void init(double price, Stage stage, DataLogicSales m_dlSales, Scene sceneParent, boolean tr) {
		scene = sceneParent;
		dlSales = m_dlSales;
		accepted = false;
		label_Total.setText("TOTAL " + Formats.CURRENCY.formatValue(price));
		this.stage = stage;
		this.m_dTotal = price;
		this.remaining = price;
		result = new Object[2];
		// Putting label_reste back replaces any btn_Valider left from an earlier payment, because
		// remaining starts above zero again.
		total_pane.getChildren().clear();
		total_pane.add(label_reste, 0, 0);
		textTR.getProperties().put("vkType", 4);
		if (tr) {
			typePayment = "ticketresto";
			btn_cach.getStyleClass().remove("btn_payment_selected");
			btn_cach.getStyleClass().add("btn_payment");
			btn_cb.getStyleClass().remove("btn_payment_selected");
			btn_cb.getStyleClass().add("btn_payment");
			btn_tr.getStyleClass().remove("btn_payment");
			btn_tr.getStyleClass().add("btn_payment_selected");
			btn_free.getStyleClass().remove("btn_payment_selected");
			btn_free.getStyleClass().add("btn_payment");
			btn_cheque.getStyleClass().remove("btn_payment_selected");
			btn_cheque.getStyleClass().add("btn_payment");
			trScan_pane.getChildren().clear();
			trScan_pane.getChildren().add(0, textTR);
			// Focus goes to the scan field so a ticket can be entered without touching it first.
			textTR.requestFocus();
		} else {
			typePayment = "cash";
			btn_cach.getStyleClass().remove("btn_payment");
			btn_cach.getStyleClass().add("btn_payment_selected");
			btn_cb.getStyleClass().remove("btn_payment_selected");
			btn_cb.getStyleClass().add("btn_payment");
			btn_tr.getStyleClass().remove("btn_payment_selected");
			btn_tr.getStyleClass().add("btn_payment");
			btn_free.getStyleClass().remove("btn_payment_selected");
			btn_free.getStyleClass().add("btn_payment");
			btn_cheque.getStyleClass().remove("btn_payment_selected");
			btn_cheque.getStyleClass().add("btn_payment");
			trScan_pane.getChildren().clear();
		}
		m_aPaymentInfo = new ArrayList<>();
		// Slot 0 refers to the same list object that addPayment fills, so later payments are
		// visible through it.
		result[0] = m_aPaymentInfo;
		// Stays false unless Valider runs; close leaves it as it is.
		result[1] = false;

		btn_5.setText(Formats.CURRENCY.formatValue(5));
		btn_10.setText(Formats.CURRENCY.formatValue(10));
		btn_20.setText(Formats.CURRENCY.formatValue(20));
		btn_50.setText(Formats.CURRENCY.formatValue(50));
		btn_100.setText(Formats.CURRENCY.formatValue(100));
		btn_200.setText(Formats.CURRENCY.formatValue(200));

		Image imageCash = new Image(getClass().getResourceAsStream("/com/telvozo/images/change.png"));
		btn_cach.setGraphic(new ImageView(imageCash));

		Image imagebCb = new Image(getClass().getResourceAsStream("/com/telvozo/images/carteB.png"));
		btn_cb.setGraphic(new ImageView(imagebCb));

		Image imageTr = new Image(getClass().getResourceAsStream("/com/telvozo/images/ticketResto.png"));
		btn_tr.setGraphic(new ImageView(imageTr));

		Image imageFree = new Image(getClass().getResourceAsStream("/com/telvozo/images/avoir.png"));
		btn_free.setGraphic(new ImageView(imageFree));

		Image imageCheque = new Image(getClass().getResourceAsStream("/com/telvozo/images/check.png"));
		btn_cheque.setGraphic(new ImageView(imageCheque));

		Image imageCashDro = new Image(getClass().getResourceAsStream("/com/telvozo/images/cashdro.png"));
		btn_cashDro.setGraphic(new ImageView(imageCashDro));

		// At this point remaining equals price, so the label shows the full amount.
		label_reste.setText("Reste à payer : " + Formats.CURRENCY.formatValue(remaining));
		textTR.setOnKeyReleased(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// Only Enter acts; every other key just leaves its character in the field.
				if (event.getCode() == KeyCode.ENTER) {
					String num = textTR.getText();
					// Any non-digit rejects the entry with a popup and leaves the text in the
					// field. An empty field passes this loop and reaches TicketResto.parse.
					for (char c : num.toCharArray()) {
						if (!Character.isDigit(c)) {
							// Each warning popup sits 200 pixels in from the right edge and 100 up
							// from the bottom of the screen, and a Timeline hides it after 5000
							// ms.
							Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
							Popup popup = new Popup();
							Label label = new Label("Ticket Restaurant non reconnu.");
							label.setPrefWidth(300);
							label.setPrefHeight(50);
							label.getStyleClass().add("pop_warnning");
							label.setWrapText(true);
							popup.getContent().addAll(label);
							popup.setX(screenSize.getWidth() - 200);
							popup.setY(screenSize.getHeight() - 100);
							popup.show(scene.getWindow());
							Timeline timeline = new Timeline(new KeyFrame(Duration.millis(5000), new EventHandler<ActionEvent>() {
								@Override
								public void handle(ActionEvent event) {
									popup.hide();
								}
							}));
							timeline.play();
							return;
						}
					}
					try {
						TicketResto tr = TicketResto.parse(num);
						// Date.getYear returns the year minus 1900, so adding 1900 gives the
						// calendar year. A ticket is expired only when the current year is
						// strictly greater than its validity year, so it is accepted through the
						// whole of that year.
						int year = new Date().getYear() + 1900;
						System.out.println(
								"+++++++++++++++++++++++++++++++++++++++++++tr.getValidityYear() : " + tr.getValidityYear());
						System.out.println("+++++++++++++++++++++++++++++++++++++year : " + year);
						if (year > tr.getValidityYear()) {
							Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
							Popup popup = new Popup();
							Label label = new Label("Ce ticket restaurant a été expiré.");
							label.setPrefWidth(300);
							label.setPrefHeight(50);
							label.getStyleClass().add("pop_warnning");
							label.setWrapText(true);
							popup.getContent().addAll(label);
							popup.setX(screenSize.getWidth() - 200);
							popup.setY(screenSize.getHeight() - 100);
							popup.show(scene.getWindow());
							Timeline timeline = new Timeline(new KeyFrame(Duration.millis(5000), new EventHandler<ActionEvent>() {
								@Override
								public void handle(ActionEvent event) {
									popup.hide();
								}
							}));
							timeline.play();
							return;
						}
						// A ticket number already in the store is refused, so each scanned ticket
						// is credited once. A new one is stored first, then its amount is added as
						// a payment; once nothing is due, addPayment would ignore it, so it is not
						// stored either.
						TicketResto ticketResto = dlSales.getTicketResto(num);
						if (ticketResto == null) {
							if (remaining <= 0) {
								textTR.setText("");
								return;
							}
							// The ticket is stored before its payment is added; a BasicException
							// here shows the generic popup and adds no payment.
							dlSales.addTicketResto(tr);
							addPayment(tr.getAmount());
							// With remaining above zero addPayment appended the payment as the
							// last element, so that element is the key that later lets the delete
							// button find this ticket.
							scannedTickets.put(m_aPaymentInfo.get(m_aPaymentInfo.size() - 1), tr);
							textTR.setText("");
							return;
						} else {
							Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
							Popup popup = new Popup();
							Label label = new Label("Ce ticket restaurant existe déjà dans la base de donnée.");
							label.setPrefWidth(300);
							label.setPrefHeight(50);
							label.getStyleClass().add("pop_warnning");
							label.setWrapText(true);
							popup.getContent().addAll(label);
							popup.setX(screenSize.getWidth() - 200);
							popup.setY(screenSize.getHeight() - 100);
							popup.show(scene.getWindow());
							Timeline timeline = new Timeline(new KeyFrame(Duration.millis(5000), new EventHandler<ActionEvent>() {
								@Override
								public void handle(ActionEvent event) {
									popup.hide();
								}
							}));
							timeline.play();
							return;
						}
					} catch (BasicException ex) {
						Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
						Popup popup = new Popup();
						Label label = new Label("Une erreur est servenu.");
						label.setPrefWidth(300);
						label.setPrefHeight(50);
						label.getStyleClass().add("pop_warnning");
						label.setWrapText(true);
						popup.getContent().addAll(label);
						popup.setX(screenSize.getWidth() - 200);
						popup.setY(screenSize.getHeight() - 100);
						popup.show(scene.getWindow());
						Timeline timeline = new Timeline(new KeyFrame(Duration.millis(5000), new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								popup.hide();
							}
						}));
						timeline.play();
						return;
					}
				}
			}
		});
	}

	/**
	 * btn_Valider is placed in total_pane only once remaining is zero or below. This sets the
	 * confirmed flag in result[1] before closing.
	 */
	public void Valider() {
		result[1] = true;
		stage.close();
	}

	/**
	 * Closes without touching result[1], so the caller sees it false unless Valider ran earlier;
	 * the payment list stays as built.
	 */
	public void close() {
		accepted = false;
		stage.close();
	}

	/**
	 * Each style swap is guarded by contains, so repeated calls do not stack classes; removing a
	 * class that is absent, as for btn_cashDro, has no effect. This mode clears the entry and
	 * hides the scan field without clearing trScan_pane.
	 */
	public void selectCash() {
		typePayment = "cash";

		if (btn_cach.getStyleClass().contains("btn_payment")) {
			btn_cach.getStyleClass().remove("btn_payment");
		}
		if (!btn_cach.getStyleClass().contains("btn_payment_selected")) {
			btn_cach.getStyleClass().add("btn_payment_selected");
		}

		if (btn_cb.getStyleClass().contains("btn_payment_selected")) {
			btn_cb.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cb.getStyleClass().contains("btn_payment")) {
			btn_cb.getStyleClass().add("btn_payment");
		}

		if (btn_tr.getStyleClass().contains("btn_payment_selected")) {
			btn_tr.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_tr.getStyleClass().contains("btn_payment")) {
			btn_tr.getStyleClass().add("btn_payment");
		}
		if (btn_free.getStyleClass().contains("btn_payment_selected")) {
			btn_free.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_free.getStyleClass().contains("btn_payment")) {
			btn_free.getStyleClass().add("btn_payment");
		}
		if (btn_cheque.getStyleClass().contains("btn_payment_selected")) {
			btn_cheque.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cheque.getStyleClass().contains("btn_payment")) {
			btn_cheque.getStyleClass().add("btn_payment");
		}
		btn_cashDro.getStyleClass().remove("btn_payment_selected");
		if (!btn_cashDro.getStyleClass().contains("btn_payment")) {
			btn_cashDro.getStyleClass().add("btn_payment");
		}
		label_price.setText("");
		textTR.setVisible(false);
	}

	/**
	 * Prefills the entry with remaining, so addTotal pays exactly what is left unless the user
	 * edits it. Formats.DOUBLE may write a comma, which selectPoint and addTotal both accept.
	 */
	public void selectCB() {
		typePayment = "cb";
		label_price.setText(Formats.DOUBLE.formatValue(remaining));

		if (btn_cach.getStyleClass().contains("btn_payment_selected")) {
			btn_cach.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cach.getStyleClass().contains("btn_payment")) {
			btn_cach.getStyleClass().add("btn_payment");
		}

		if (btn_cb.getStyleClass().contains("btn_payment")) {
			btn_cb.getStyleClass().remove("btn_payment");
		}
		if (!btn_cb.getStyleClass().contains("btn_payment_selected")) {
			btn_cb.getStyleClass().add("btn_payment_selected");
		}

		if (btn_tr.getStyleClass().contains("btn_payment_selected")) {
			btn_tr.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_tr.getStyleClass().contains("btn_payment")) {
			btn_tr.getStyleClass().add("btn_payment");
		}
		if (btn_free.getStyleClass().contains("btn_payment_selected")) {
			btn_free.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_free.getStyleClass().contains("btn_payment")) {
			btn_free.getStyleClass().add("btn_payment");
		}
		if (btn_cheque.getStyleClass().contains("btn_payment_selected")) {
			btn_cheque.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cheque.getStyleClass().contains("btn_payment")) {
			btn_cheque.getStyleClass().add("btn_payment");
		}
		btn_cashDro.getStyleClass().remove("btn_payment_selected");
		if (!btn_cashDro.getStyleClass().contains("btn_payment")) {
			btn_cashDro.getStyleClass().add("btn_payment");
		}
		textTR.setVisible(false);
	}

	/**
	 * Clearing trScan_pane before adding textTR also removes any cashdro label or progress bar
	 * left from an earlier sale.
	 */
	public void selectTR() {
		typePayment = "ticketresto";

		if (btn_cach.getStyleClass().contains("btn_payment_selected")) {
			btn_cach.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cach.getStyleClass().contains("btn_payment")) {
			btn_cach.getStyleClass().add("btn_payment");
		}

		if (btn_cb.getStyleClass().contains("btn_payment_selected")) {
			btn_cb.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cb.getStyleClass().contains("btn_payment")) {
			btn_cb.getStyleClass().add("btn_payment");
		}

		if (btn_tr.getStyleClass().contains("btn_payment")) {
			btn_tr.getStyleClass().remove("btn_payment");
		}
		if (!btn_tr.getStyleClass().contains("btn_payment_selected")) {
			btn_tr.getStyleClass().add("btn_payment_selected");
		}

		if (btn_free.getStyleClass().contains("btn_payment_selected")) {
			btn_free.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_free.getStyleClass().contains("btn_payment")) {
			btn_free.getStyleClass().add("btn_payment");
		}
		if (btn_cheque.getStyleClass().contains("btn_payment_selected")) {
			btn_cheque.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cheque.getStyleClass().contains("btn_payment")) {
			btn_cheque.getStyleClass().add("btn_payment");
		}
		btn_cashDro.getStyleClass().remove("btn_payment_selected");
		if (!btn_cashDro.getStyleClass().contains("btn_payment")) {
			btn_cashDro.getStyleClass().add("btn_payment");
		}
		label_price.setText("");
		trScan_pane.getChildren().clear();
		trScan_pane.getChildren().add(0, textTR);
		textTR.setVisible(true);
		textTR.requestFocus();
	}

	/**
	 * The entry is cleared, so the amount of a free payment must be typed or come from a
	 * denomination button.
	 */
	public void selectFree() {
		typePayment = "free";

		if (btn_cach.getStyleClass().contains("btn_payment_selected")) {
			btn_cach.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cach.getStyleClass().contains("btn_payment")) {
			btn_cach.getStyleClass().add("btn_payment");
		}

		if (btn_cb.getStyleClass().contains("btn_payment_selected")) {
			btn_cb.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cb.getStyleClass().contains("btn_payment")) {
			btn_cb.getStyleClass().add("btn_payment");
		}

		if (btn_tr.getStyleClass().contains("btn_payment_selected")) {
			btn_tr.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_tr.getStyleClass().contains("btn_payment")) {
			btn_tr.getStyleClass().add("btn_payment");
		}

		if (btn_free.getStyleClass().contains("btn_payment")) {
			btn_free.getStyleClass().remove("btn_payment");
		}
		if (!btn_free.getStyleClass().contains("btn_payment_selected")) {
			btn_free.getStyleClass().add("btn_payment_selected");
		}
		if (btn_cheque.getStyleClass().contains("btn_payment_selected")) {
			btn_cheque.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cheque.getStyleClass().contains("btn_payment")) {
			btn_cheque.getStyleClass().add("btn_payment");
		}
		btn_cashDro.getStyleClass().remove("btn_payment_selected");
		if (!btn_cashDro.getStyleClass().contains("btn_payment")) {
			btn_cashDro.getStyleClass().add("btn_payment");
		}
		label_price.setText("");
		textTR.setVisible(false);
	}

	/**
	 * Prefills remaining as selectCB does; addPayment then records the payment as a
	 * PaymentInfoTicket named "cheque".
	 */
	public void selectCheque() {
		typePayment = "cheque";

		if (btn_cach.getStyleClass().contains("btn_payment_selected")) {
			btn_cach.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cach.getStyleClass().contains("btn_payment")) {
			btn_cach.getStyleClass().add("btn_payment");
		}

		if (btn_cb.getStyleClass().contains("btn_payment_selected")) {
			btn_cb.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cb.getStyleClass().contains("btn_payment")) {
			btn_cb.getStyleClass().add("btn_payment");
		}

		if (btn_tr.getStyleClass().contains("btn_payment_selected")) {
			btn_tr.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_tr.getStyleClass().contains("btn_payment")) {
			btn_tr.getStyleClass().add("btn_payment");
		}

		if (btn_free.getStyleClass().contains("btn_payment_selected")) {
			btn_free.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_free.getStyleClass().contains("btn_payment")) {
			btn_free.getStyleClass().add("btn_payment");
		}

		if (btn_cheque.getStyleClass().contains("btn_payment")) {
			btn_cheque.getStyleClass().remove("btn_payment");
		}
		if (!btn_cheque.getStyleClass().contains("btn_payment_selected")) {
			btn_cheque.getStyleClass().add("btn_payment_selected");
		}
		btn_cashDro.getStyleClass().remove("btn_payment_selected");
		if (!btn_cashDro.getStyleClass().contains("btn_payment")) {
			btn_cashDro.getStyleClass().add("btn_payment");
		}
		label_price.setText(Formats.DOUBLE.formatValue(remaining));
		textTR.setVisible(false);
	}

	/**
	 * Prefills remaining, then tests the machine connection on the calling thread; doTest below
	 * zero shows a warning notification, anything else a success one, both for 4000 ms at the
	 * bottom right.
	 */
	public void selectCashDro() {
		typePayment = "cashdro";

		if (btn_cach.getStyleClass().contains("btn_payment_selected")) {
			btn_cach.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cach.getStyleClass().contains("btn_payment")) {
			btn_cach.getStyleClass().add("btn_payment");
		}

		if (btn_cb.getStyleClass().contains("btn_payment_selected")) {
			btn_cb.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cb.getStyleClass().contains("btn_payment")) {
			btn_cb.getStyleClass().add("btn_payment");
		}

		if (btn_tr.getStyleClass().contains("btn_payment_selected")) {
			btn_tr.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_tr.getStyleClass().contains("btn_payment")) {
			btn_tr.getStyleClass().add("btn_payment");
		}

		if (btn_free.getStyleClass().contains("btn_payment_selected")) {
			btn_free.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_free.getStyleClass().contains("btn_payment")) {
			btn_free.getStyleClass().add("btn_payment");
		}

		if (btn_cheque.getStyleClass().contains("btn_payment_selected")) {
			btn_cheque.getStyleClass().remove("btn_payment_selected");
		}
		if (!btn_cheque.getStyleClass().contains("btn_payment")) {
			btn_cheque.getStyleClass().add("btn_payment");
		}

		if (btn_cashDro.getStyleClass().contains("btn_payment")) {
			btn_cashDro.getStyleClass().remove("btn_payment");
		}

		if (!btn_cashDro.getStyleClass().contains("btn_payment_selected")) {
			btn_cashDro.getStyleClass().add("btn_payment_selected");
		}
		label_price.setText(Formats.DOUBLE.formatValue(remaining));
		textTR.setVisible(false);

		// The machine address comes from the cashdro.ip system property, with a default when it is
		// unset.
		CashDro cashDro = CashDro.getInstance("admin", "CASHDRO_PASSWORD", System.getProperty("cashdro.ip", "192.168.0.170"));
		if (cashDro.doTest() < 0) {
			new NotifyWindow(new JFrame(), NotifyType.WARNING_NOTIFICATION, "Connexion au CashDro a echoué.", 4000, NPosition.BOTTOM_RIGHT);
		} else {
			new NotifyWindow(new JFrame(), NotifyType.SUCCESS_NOTIFICATION, "Connexion au CashDro a réussis.", 4000, NPosition.BOTTOM_RIGHT);
		}

	}

	/**
	 * The digit methods append with no limit on length or decimals; for example "12" followed by
	 * select5 gives "125".
	 */
	public void select0() {
		label_price.setText(label_price.getText() + "0");
	}

	public void select1() {
		label_price.setText(label_price.getText() + "1");
	}

	public void select2() {
		label_price.setText(label_price.getText() + "2");
	}

	public void select3() {
		label_price.setText(label_price.getText() + "3");
	}

	public void select4() {
		label_price.setText(label_price.getText() + "4");
	}

	public void select5() {
		label_price.setText(label_price.getText() + "5");
	}

	public void select6() {
		label_price.setText(label_price.getText() + "6");
	}

	public void select7() {
		label_price.setText(label_price.getText() + "7");
	}

	public void select8() {
		label_price.setText(label_price.getText() + "8");
	}

	public void select9() {
		label_price.setText(label_price.getText() + "9");
	}

	/**
	 * A point cannot start the entry; at least one character must come before it. An entry takes
	 * one decimal separator, point or the comma of a prefilled amount.
	 */
	public void selectPoint() {
		// For example "12,5" becomes "12.5" in the check, which holds a point, so no second
		// separator is added; on an empty entry nothing happens.
		if (label_price.getText().length() >= 1 && !label_price.getText().replace(',', '.').contains(".")) {
			label_price.setText(label_price.getText() + ".");
		}
	}

	/**
	 * Drops the last character; on an empty entry nothing happens.
	 */
	public void selectBack() {
		if (label_price.getText().length() >= 1) {
			label_price.setText(label_price.getText().substring(0, label_price.getText().length() - 1));
		}
	}

	/**
	 * Does nothing once remaining is zero or below. Each mode records the amount applied, capped
	 * at remaining, and the amount tendered, m_dPaid. For example remaining 7.50 and cash 10 gives
	 * PaymentInfoCash(7.50, 10); remaining is then reduced by the full 10 to -2.50, so btn_Valider
	 * shows 2.50 to return.
	 */
	public void addPayment(double m_dPaid) {
		if (remaining > 0) {

			PaymentInfo payment = null;
			switch (typePayment) {
			case "cash":
				if (m_dPaid - remaining >= 0)
					payment = new PaymentInfoCash(remaining, m_dPaid);
				else
					payment = new PaymentInfoCash(m_dPaid, m_dPaid);
				break;
			case "cashdro":
				// The task below adds this bar to trScan_pane; it is never removed here, only by a
				// later clear of the pane.
				ProgressBar bar = new ProgressBar();
				Task<Integer> task = new Task<Integer>() {

					@Override
					protected Integer call() throws Exception {
						int iterations = 10;
						System.out.println("hhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
						// The scene is changed on the FX thread only.
						Platform.runLater(() -> {
							trScan_pane.getChildren().add(bar);
							trScan_pane.setVisible(true);
						});
						return iterations;
					}
				};
				loadingCashDro.setText("Payement en cours ");
				CashDro cashDro = CashDro.getInstance("admin", "CASHDRO_PASSWORD", System.getProperty("cashdro.ip", "192.168.0.170"));
				// The sale is sent for the full m_dPaid, not the capped amount. The returned JSON
				// carries a code, where 1 leads to polling, and a data string used as the
				// operation id in checkOperationStatus.
				JSONObject operationResult = cashDro.doSale("1", "Jordan ", m_dPaid);
				if (operationResult.getInt("code") == 1) {
					new NotifyWindow(new JFrame(), NotifyType.SUCCESS_NOTIFICATION, "Commande enregistré dans CashDro.", 1500, NPosition.BOTTOM_RIGHT);
					new Thread(task).start();
					// Poll the CashDro until the operation reports it is finished ("F"), once a second
					// on another thread; a nested event loop keeps the window running meanwhile.
					Task<Void> polling = new Task<Void>() {

						@Override
						protected Void call() throws Exception {
							boolean pending;
							do {
								pending = !cashDro.checkOperationStatus(operationResult.getString("data")).equalsIgnoreCase("F");
								if (pending) {
									Thread.sleep(1000);
								}
							} while (pending);
							return null;
						}
					};
					polling.setOnSucceeded(event -> Platform.exitNestedEventLoop(polling, null));
					polling.setOnFailed(event -> Platform.exitNestedEventLoop(polling, null));
					new Thread(polling).start();
					// enterNestedEventLoop must run on the FX thread and returns only when
					// exitNestedEventLoop is called with the same key, which the succeeded and
					// failed handlers do on the FX thread.
					Platform.enterNestedEventLoop(polling);
					// A failure while polling is rethrown here, so addPayment ends without
					// recording a payment or changing remaining.
					if (polling.getException() != null) {
						throw new IllegalStateException(polling.getException());
					}
					loadingCashDro.setText("Fin de payement en CashDro");

				} else {
					// A sale the CashDro refused collected nothing, so nothing is recorded.
					loadingCashDro.setText("Payement refusé par le CashDro");
					return;
				}
				// A finished cashdro sale is recorded as a cash payment, with the same capping as cash.
				if (m_dPaid - remaining >= 0)
					payment = new PaymentInfoCash(remaining, m_dPaid);
				else
					payment = new PaymentInfoCash(m_dPaid, m_dPaid);
				break;
			case "ticketresto":
				if (m_dPaid - remaining >= 0)
					payment = new PaymentInfoTicket(remaining, m_dPaid);
				else {
					payment = new PaymentInfoTicket(m_dPaid, m_dPaid);
				}
				break;
			case "free":
				if (m_dPaid - remaining >= 0)
					payment = new PaymentInfoFree(remaining, m_dPaid);
				else
					payment = new PaymentInfoFree(m_dPaid, m_dPaid);
				break;
			// cheque and cb reuse PaymentInfoTicket with a name argument, unlike the ticketresto
			// branch, which passes no name.
			case "cheque":
				if (m_dPaid - remaining >= 0)
					payment = new PaymentInfoTicket(remaining, "cheque", m_dPaid);
				else
					payment = new PaymentInfoTicket(m_dPaid, "cheque", m_dPaid);
				break;
			case "cb":
				if (m_dPaid - remaining >= 0)
					payment = new PaymentInfoTicket(remaining, "CB", m_dPaid);
				else
					payment = new PaymentInfoTicket(m_dPaid, "CB", m_dPaid);
				break;
			}
			if (payment != null) {
				m_aPaymentInfo.add(payment);
			}
			// Rows are redrawn before remaining changes; the row text comes from each PaymentInfo,
			// not from remaining.
			loadPayment();
			label_price.setText("");
			remaining = remaining - m_dPaid;

			// Rounding removes binary residue: 10.10 minus 10 gives 0.09999999999999964, which
			// round turns into 0.1, so the comparisons below see the intended cents.
			remaining = round(remaining, 2);
			// Above zero shows what is still owed; below zero shows the surplus; exactly zero
			// offers Terminer.
			if (remaining > 0) {
				total_pane.getChildren().clear();
				total_pane.add(label_reste, 0, 0);
				label_reste.setText("Reste à payer : " + Formats.CURRENCY.formatValue(remaining));
				accepted = false;

			} else if (remaining < 0) {
				// The surplus becomes a credit note only when the payments named "Ticket Resto"
				// together reach m_dTotal; otherwise it is shown as change to return.
				int printAvoir = -1;
				double totalAvoir = 0;
				for (PaymentInfo paymentInfo : m_aPaymentInfo) {
					if ("Ticket Resto".equals(paymentInfo.getName())) {
						totalAvoir += paymentInfo.getPaid();
					}
				}
				if (totalAvoir >= m_dTotal) {
					printAvoir = 1;
				}

				total_pane.getChildren().clear();
				total_pane.add(btn_Valider, 0, 0);
				if (printAvoir == 1) {
					btn_Valider.setText("Imprimer Avoir : " + Formats.CURRENCY.formatValue(Math.abs(remaining)));
				} else {
					btn_Valider.setText("A rendre : " + Formats.CURRENCY.formatValue(Math.abs(remaining)));
				}
				accepted = true;
			} else {
				total_pane.getChildren().clear();
				total_pane.add(btn_Valider, 0, 0);
				btn_Valider.setText("Terminer");
				accepted = true;
			}
		}
	}

	/**
	 * Scales by 10^places, rounds with Math.round, which rounds halves up, and scales back; for
	 * example round(-2.504, 2) gives -250.4, then -250, then -2.5. A negative places throws
	 * IllegalArgumentException.
	 */
	public static double round(double value, int places) {
		if (places < 0) {
			throw new IllegalArgumentException();
		}

		long factor = (long) Math.pow(10, places);
		return (double) Math.round(value * factor) / factor;
	}

	/**
	 * Returns the same list object that addPayment and the delete buttons change, not a copy.
	 */
	public List<PaymentInfo> getSelectedPayments() {
		return this.m_aPaymentInfo;
	}

	/**
	 * Rebuilds every row from scratch on each call, so the rows always match m_aPaymentInfo. Name
	 * and amount take 40% each and the delete button 10% of the 250-pixel row.
	 */
	public void loadPayment() {
		payment_pane.getChildren().clear();

		for (PaymentInfo paymentInfo : m_aPaymentInfo) {

			FlowPane panePayment = new FlowPane();
			panePayment.setPrefWidth(250);
			panePayment.setPrefHeight(20);
			Label namePayment = new Label(paymentInfo.getName());
			Label totalPayment = new Label(paymentInfo.printPaid());
			Button btnDelete = new Button("X");
			btnDelete.getStyleClass().add("btn_delete_list");

			namePayment.setPrefWidth(panePayment.getPrefWidth() * 0.4);
			totalPayment.setPrefWidth(panePayment.getPrefWidth() * 0.4);
			btnDelete.setPrefWidth(panePayment.getPrefWidth() * 0.1);
			panePayment.getChildren().add(namePayment);
			panePayment.getChildren().add(totalPayment);
			panePayment.getChildren().add(btnDelete);
			// The handler keeps the paymentInfo of its own row; List.remove then drops the first
			// element equal to it.
			btnDelete.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// A scanned ticket leaves the store with its row, so it can be scanned again.
					TicketResto ticket = scannedTickets.remove(paymentInfo);
					if (ticket != null) {
						try {
							dlSales.deleteTicketResto(ticket.getCode());
						} catch (BasicException ex) {
							Logger.getLogger(popUpPaymentController.class.getName()).log(Level.SEVERE, null, ex);
						}
					}
					// Deleting a row adds its getPaid() back to remaining, rounded to cents as in
					// addPayment.
					remaining = round(remaining + paymentInfo.getPaid(), 2);
					// remaining is updated before the row leaves the list, and the credit-note
					// check below then runs on the list without this row.
					m_aPaymentInfo.remove(paymentInfo);
					loadPayment();
					label_price.setText("");
					// Removing a payment can bring remaining back above zero, which restores
					// label_reste and sets accepted false, as in addPayment.
					if (remaining > 0) {
						total_pane.getChildren().clear();
						total_pane.add(label_reste, 0, 0);
						label_reste.setText("Reste à payer : " + Formats.CURRENCY.formatValue(remaining));
						accepted = false;

					} else if (remaining < 0) {
						// As in addPayment, the "Ticket Resto" payments together must reach m_dTotal.
						int printAvoir = -1;
						double totalAvoir = 0;
						for (PaymentInfo paymentInfo : m_aPaymentInfo) {
							if ("Ticket Resto".equals(paymentInfo.getName())) {
								totalAvoir += paymentInfo.getPaid();
							}
						}
						if (totalAvoir >= m_dTotal) {
							printAvoir = 1;
						}
						total_pane.getChildren().clear();
						total_pane.add(btn_Valider, 0, 0);
						if (printAvoir == 1) {
							btn_Valider.setText("Imprimer Avoir : " + Formats.CURRENCY.formatValue(Math.abs(remaining)));
						} else {
							btn_Valider.setText("A rendre : " + Formats.CURRENCY.formatValue(Math.abs(remaining)));
						}
						accepted = true;
					} else {
						total_pane.getChildren().clear();
						total_pane.add(btn_Valider, 0, 0);
						btn_Valider.setText("Terminer");
						accepted = true;
					}
				}
			});
			payment_pane.getChildren().add(panePayment);
		}

	}

	/**
	 * Pays a fixed amount in the current mode; for example with 3.20 remaining in cash mode add5
	 * records PaymentInfoCash(3.20, 5) and shows 1.80 to return.
	 */
	public void add5() {
		addPayment(5);
	}

	public void add10() {
		addPayment(10);
	}

	public void add20() {
		addPayment(20);
	}

	public void add50() {
		addPayment(50);
	}

	public void add100() {
		addPayment(100);
	}

	public void add200() {
		addPayment(200);
	}

	/**
	 * An empty entry does nothing. A comma becomes a point before parsing, and a trailing point
	 * such as "12." parses as 12.0.
	 */
	public void addTotal() {
		if (!label_price.getText().isEmpty()) {
			double m_dPaid = Double.parseDouble(label_price.getText().replace(',', '.'));
			// The loading label is shown before addPayment, which for cashdro waits, with the window
			// running, until the machine reports the operation finished.
			if (typePayment.equalsIgnoreCase("cashdro")) {
				trScan_pane.getChildren().clear();
				trScan_pane.getChildren().add(loadingCashDro);
				trScan_pane.setVisible(true);
				loadingCashDro.setVisible(true);
				System.out.println("la mmmmmmmmmmmmmmmmmmmmmmmmmm");
			}
			addPayment(m_dPaid);
		}
	}

	/**
	 * Refreshes slot 0 with the current list and returns the array itself, so slot 1 reflects
	 * whether Valider ran.
	 */
	public Object[] getResult() {
		result[0] = m_aPaymentInfo;
		return result;
	}

	public void insertTR() {

	}

}
