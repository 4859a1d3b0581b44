/*
 * Drives the payment popup end to end on the JavaFX thread. Each test opens real stages through
 * OKeenProject.openPayment, fires buttons or key events, and reads back the controller's result
 * list and the text of the total area. Every UI step runs inside fx(), which waits for it and
 * rethrows its failure, and all windows are hidden after each test. The database lives in one
 * temporary folder for the whole class, so a ticket stored by one test stays stored for the
 * others. The CashDro test runs a separate JVM serving the machine's web service on a free local
 * port.
 */
package com.telvozo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.keen.OKeenProject;
import com.telvozo.pos.forms.DataLogicSales;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.payment.PaymentInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the payment popup, through the view and controller as the start joins them.
 */
class PopUpPaymentTest {

	/**
	 * French currency formatting puts a no-break space, not a plain space, before the euro sign,
	 * so expected amounts end with this.
	 */
	private static final String EURO = "\u00a0€";

	@TempDir
	static Path dbDir;

	/**
	 * Unlike Runnable, lets the UI steps throw checked exceptions such as BasicException.
	 */
	interface FxAction {
		void run() throws Exception;
	}

	@BeforeAll
	static void startFx() throws InterruptedException {
		// Must happen before any DataLogicSales is built, since its constructor reads the
		// property.
		System.setProperty("telvozo.db", dbDir.resolve("pos").toString());
		CountDownLatch started = new CountDownLatch(1);
		// Platform.startup may run only once per JVM; the latch makes the tests wait until the
		// toolkit is up.
		Platform.startup(started::countDown);
		started.await();
		// Without this, hiding the last window after a test would shut the JavaFX runtime down,
		// and later runLater calls would never run.
		Platform.setImplicitExit(false);
	}

	@AfterEach
	void closeWindows() throws Exception {
		// The window list is copied first because hiding a window removes it from
		// Window.getWindows() during the loop.
		fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
	}

	/** Runs the action on the JavaFX thread and rethrows what it throws. */
	static void fx(FxAction action) throws Exception {
		FutureTask<Void> task = new FutureTask<>(() -> {
			action.run();
			return null;
		});
		Platform.runLater(task);
		try {
			// Blocks the test thread until the action finishes, or fails with a TimeoutException
			// after 60 seconds.
			task.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException ex) {
			// Assertion failures are Errors, not Exceptions, so they come back wrapped in a new
			// Exception that still fails the test.
			throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : new Exception(ex.getCause());
		}
	}

	static popUpPaymentController open(double total, boolean tr) throws Exception {
		Stage stage = new Stage();
		// Each popup gets its own DataLogicSales on the same database file, so the schema script
		// runs again for each one.
		popUpPaymentController popup = OKeenProject.openPayment(stage, total, new DataLogicSales(), tr);
		stage.show();
		return popup;
	}

	static void press(popUpPaymentController popup, String text) {
		// Buttons are matched by visible text in scene-graph order, so with several payment rows
		// "X" hits the first row's delete button. If no button matches, orElseThrow fails the
		// test.
		popup.label_Total.getScene().getRoot().lookupAll(".button").stream()
				.filter(node -> text.equals(((Button) node).getText())).findFirst()
				.map(Button.class::cast).orElseThrow().fire();
	}

	@SuppressWarnings("unchecked")
	static List<String> payments(popUpPaymentController popup) {
		// Element 0 of the result is the payment list. Amounts print as Java doubles ("cash
		// 12.5"), not in the French display format.
		return ((List<PaymentInfo>) popup.getResult()[0]).stream()
				.map(payment -> payment.getName() + " " + payment.getPaid()).collect(Collectors.toList());
	}

	/** What the total area shows: the remaining label or the validation button. */
	static String due(popUpPaymentController popup) {
		// The first child of the total pane is either the remaining-amount label or the validation
		// button; the check compares identity.
		Object shown = popup.total_pane.getChildren().get(0);
		return shown == popup.label_reste ? popup.label_reste.getText() : popup.btn_Valider.getText();
	}

	static boolean selected(Button button) {
		return button.getStyleClass().contains("btn_payment_selected");
	}

	static void scan(popUpPaymentController popup, String code) {
		popup.textTR.setText(code);
		// Setting the text alone does nothing; the scan is handled on the ENTER key release.
		popup.textTR.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
	}

	static List<String> popupMessages() {
		// Collects the text of every showing JavaFX Popup, which is how the warnings appear. Each
		// popup's content node is cast to a Label.
		return Window.getWindows().stream().filter(window -> window instanceof Popup && window.isShowing())
				.flatMap(window -> ((Popup) window).getContent().stream())
				.map(node -> ((Label) node).getText()).collect(Collectors.toList());
	}

	/** A ticket code worth 8.00, valid through the given year. */
	static String ticketCode(String serial, int year) {
		// 11 + 5 + 1 + 1 + 6 = 24 digits. Characters 11 to 15 are "00800", which is 800 cents, or
		// 8.00. Character 17 is the year's last digit, for example '7' for a year ending in 7.
		return serial + "00800" + "0" + (year % 10) + "123456";
	}

	@Test
	void opensForTheTotal() throws Exception {
		// 12.5 goes through the euro currency format, and each payment type's image has to load
		// without error. Opening with tr=true selects ticket restaurant and adds the scan field;
		// opening with false leaves cash selected and the field out.
		fx(() -> {
			popUpPaymentController popup = open(12.5, false);
			assertEquals("TOTAL 12,50" + EURO, popup.label_Total.getText());
			assertEquals("Reste à payer : 12,50" + EURO, due(popup));
			assertEquals("5,00" + EURO, popup.btn_5.getText());
			assertEquals("200,00" + EURO, popup.btn_200.getText());
			for (Button type : List.of(popup.btn_cach, popup.btn_cb, popup.btn_tr, popup.btn_free, popup.btn_cheque, popup.btn_cashDro)) {
				assertFalse(((ImageView) type.getGraphic()).getImage().isError());
			}
			assertTrue(selected(popup.btn_cach));
			assertFalse(popup.trScan_pane.getChildren().contains(popup.textTR));

			popUpPaymentController onTicket = open(12.5, true);
			assertTrue(selected(onTicket.btn_tr));
			assertFalse(selected(onTicket.btn_cach));
			assertTrue(onTicket.trScan_pane.getChildren().contains(onTicket.textTR));
		});
	}

	@Test
	void choosingATypeSelectsItAndPrefillsWhatIsDue() throws Exception {
		// Card and cheque prefill the entry with the full remaining 12,50 in the two-decimal comma
		// format, without a euro sign, while free leaves it empty.
		fx(() -> {
			popUpPaymentController popup = open(12.5, false);
			popup.btn_cb.fire();
			assertTrue(selected(popup.btn_cb));
			assertFalse(selected(popup.btn_cach));
			assertEquals("12,50", popup.label_price.getText());
			popup.btn_cheque.fire();
			assertTrue(selected(popup.btn_cheque));
			assertFalse(selected(popup.btn_cb));
			assertEquals("12,50", popup.label_price.getText());
			popup.btn_free.fire();
			assertTrue(selected(popup.btn_free));
			assertEquals("", popup.label_price.getText());
			// After a type that hides the scan field, ticket restaurant shows it again.
			popup.btn_tr.fire();
			assertTrue(selected(popup.btn_tr));
			assertTrue(popup.textTR.isVisible() && popup.trScan_pane.getChildren().contains(popup.textTR));
			popup.btn_cheque.fire();
			assertFalse(popup.textTR.isVisible());
		});
	}

	@Test
	void keypadEntryIsPaid() throws Exception {
		// OK on an empty entry adds no payment, and "." as the first key is ignored. The keys 1,
		// 2, ., 5 and 0 build "12.50", and ← drops the last character to give "12.5". OK then pays
		// that in cash, which covers the total, so the area shows "Terminer" and the entry is
		// cleared.
		fx(() -> {
			popUpPaymentController popup = open(12.5, false);
			press(popup, "OK");
			assertEquals(List.of(), payments(popup));
			press(popup, ".");
			assertEquals("", popup.label_price.getText());
			for (String key : List.of("1", "2", ".", "5", "0", "←")) {
				press(popup, key);
			}
			assertEquals("12.5", popup.label_price.getText());
			press(popup, "OK");
			assertEquals(List.of("cash 12.5"), payments(popup));
			assertEquals("Terminer", due(popup));
			assertEquals("", popup.label_price.getText());
		});
	}

	@Test
	void fixedAmountIsPaidWithTheChosenType() throws Exception {
		// A fixed-amount button pays its value at once with the selected type: 12.50 − 5 = 7.50
		// left.
		fx(() -> {
			popUpPaymentController popup = open(12.5, false);
			popup.btn_cb.fire();
			popup.btn_5.fire();
			assertEquals(List.of("CB 5.0"), payments(popup));
			assertEquals("Reste à payer : 7,50" + EURO, due(popup));
		});
	}

	@Test
	void overpaymentShowsChangeOrCreditNote() throws Exception {
		// Cash 20 on 12.50 shows 7.50 of change, and once the total is covered, 5 more adds no
		// row. Tickets 10 + 5 = 15 show a credit note of 2.50 instead. Cash 5 plus a ticket of 10
		// shows 2.50 of change.
		fx(() -> {
			popUpPaymentController popup = open(12.5, false);
			popup.btn_20.fire();
			assertEquals("A rendre : 7,50" + EURO, due(popup));
			popup.btn_5.fire();
			assertEquals(List.of("cash 20.0"), payments(popup));

			popUpPaymentController tickets = open(12.5, false);
			tickets.btn_tr.fire();
			tickets.btn_10.fire();
			tickets.btn_5.fire();
			assertEquals("Imprimer Avoir : 2,50" + EURO, due(tickets));

			popUpPaymentController mixed = open(12.5, false);
			mixed.btn_5.fire();
			mixed.btn_tr.fire();
			mixed.btn_10.fire();
			assertEquals("A rendre : 2,50" + EURO, due(mixed));
		});
	}

	@Test
	void removingARowRedrawsWhatIsDueWithTheSameRule() throws Exception {
		// Cash 5, ticket 5 and ticket 10 make 20 against 12.50. The tickets alone (15) already
		// exceed the total, unlike the mixed case in the test above, and the area shows a credit
		// note of 20 − 12.50 = 7.50.
		fx(() -> {
			popUpPaymentController popup = open(12.5, false);
			popup.btn_5.fire();
			popup.btn_tr.fire();
			popup.btn_5.fire();
			popup.btn_10.fire();
			assertEquals("Imprimer Avoir : 7,50" + EURO, due(popup));
			assertEquals(3, popup.payment_pane.getChildren().size());
			// The second child of the first delete button's row is its amount, showing that the
			// cash row comes first.
			assertEquals("5,00" + EURO, ((Label) popup.label_Total.getScene().lookup(".btn_delete_list").getParent()
					.getChildrenUnmodifiable().get(1)).getText());

			// Without the cash row, the two tickets together still cover the total.
			press(popup, "X");
			assertEquals(List.of("Ticket Resto 5.0", "Ticket Resto 10.0"), payments(popup));
			assertEquals(2, popup.payment_pane.getChildren().size());
			assertEquals("Imprimer Avoir : 2,50" + EURO, due(popup));
			// Removing ticket 5 leaves ticket 10 against 12.50, so 2.50 is due.
			press(popup, "X");
			assertEquals("Reste à payer : 2,50" + EURO, due(popup));

			popUpPaymentController cents = open(1, false);
			// Payments of 0.1, 0.2, 0.4 and 0.6; removing the first two leaves 0.4 + 0.6 against a
			// total of 1, and the test expects nothing due whatever rounding the double sums
			// carry.
			for (String amount : List.of("0.1", "0.2", "0.4", "0.6")) {
				cents.label_price.setText(amount);
				press(cents, "OK");
			}
			press(cents, "X");
			press(cents, "X");
			assertEquals("Terminer", due(cents));
		});
	}

	@Test
	void scannedTicketIsPaidOnceAndBadCodesAreRefused() throws Exception {
		// The ticket is valid through the current year, so it is not expired; the first scan pays
		// 8.00, 12.50 − 8 = 4.50 is due, and the field is cleared for the next code.
		int year = Year.now().getValue();
		String code = ticketCode("11111111111", year);
		fx(() -> {
			popUpPaymentController popup = open(12.5, true);
			scan(popup, code);
			assertEquals(List.of("Ticket Resto 8.0"), payments(popup));
			assertEquals("Reste à payer : 4,50" + EURO, due(popup));
			assertEquals("", popup.textTR.getText());

			scan(popup, code);
			assertEquals(List.of("Ce ticket restaurant existe déjà dans la base de donnée."), popupMessages());
			assertEquals(1, payments(popup).size());

			// Its row removed, the ticket can be scanned again.
			press(popup, "X");
			scan(popup, code);
			assertEquals(List.of("Ticket Resto 8.0"), payments(popup));

			// Once nothing is due, a scanned ticket is neither credited nor stored.
			popup.btn_5.fire();
			String late = ticketCode("33333333333", year);
			scan(popup, late);
			assertEquals(2, payments(popup).size());
			assertNull(new DataLogicSales().getTicketResto(late));
		});
		// Also called here, between steps, so each new popup starts with no other windows.
		closeWindows();
		fx(() -> {
			// A new popup on a new connection, as after a restart, refuses it too.
			popUpPaymentController popup = open(12.5, true);
			scan(popup, code);
			assertEquals(List.of("Ce ticket restaurant existe déjà dans la base de donnée."), popupMessages());
			assertEquals(List.of(), payments(popup));
		});
		// Each bad code and the warning it must raise: a ticket valid only through last year, a
		// 24-character code with a letter, and a code too short to be one.
		String[][] refused = {
				{ ticketCode("22222222222", year - 1), "Ce ticket restaurant a été expiré." },
				{ "2222222222200800x6123456", "Ticket Restaurant non reconnu." },
				{ "12345", "Une erreur est servenu." } };
		for (String[] bad : refused) {
			// Hides the previous popup and its warning, so popupMessages() sees only this scan's
			// message.
			closeWindows();
			fx(() -> {
				popUpPaymentController popup = open(12.5, true);
				scan(popup, bad[0]);
				assertEquals(List.of(bad[1]), popupMessages());
				assertEquals(List.of(), payments(popup));
			});
		}
	}

	@Test
	void finishingValidatesAndClosingDoesNot() throws Exception {
		// Validating after cash 20 closes the window with result[1] true. Cancelling closes it
		// with result[1] false, even though 5 had been paid.
		fx(() -> {
			popUpPaymentController popup = open(12.5, false);
			popup.btn_20.fire();
			popup.btn_Valider.fire();
			assertEquals(true, popup.getResult()[1]);
			assertEquals(List.of("cash 20.0"), payments(popup));
			assertFalse(popup.label_Total.getScene().getWindow().isShowing());

			popUpPaymentController cancelled = open(12.5, false);
			cancelled.btn_5.fire();
			press(cancelled, "Annuler");
			assertEquals(false, cancelled.getResult()[1]);
			assertFalse(cancelled.label_Total.getScene().getWindow().isShowing());
		});
	}

	static Process startCashDro(int port, String password, List<String> output) throws Exception {
		// Runs the server source file with the running JDK's java launcher, as a single-file
		// program, with port, user and password. The path is relative to the working directory.
		// Stderr is merged so keytool's output comes through the same stream.
		Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/CashDroStub.java", String.valueOf(port), "admin", password).redirectErrorStream(true).start();
		BufferedReader lines = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String line;
		// Returns only after the line the server prints once its socket is bound, so the test
		// never connects too early.
		while ((line = lines.readLine()) != null && !line.startsWith("CashDro stand-in on")) {
			// keytool's lines
		}
		// A daemon thread keeps copying later server lines without holding the JVM open; the
		// caller passes a synchronized list because the test reads it from another thread.
		Thread reader = new Thread(() -> lines.lines().forEach(output::add));
		reader.setDaemon(true);
		reader.start();
		return stub;
	}

	static List<String> notifications() {
		// NotifyWindow is Swing, so this goes through the AWT window list, fully qualified because
		// javafx.stage.Window is imported. It reads each visible notification's label.
		return Arrays.stream(java.awt.Window.getWindows()).filter(window -> window instanceof NotifyWindow && window.isVisible())
				.map(window -> ((JLabel) ((NotifyWindow) window).getContentPane().getComponent(0)).getText())
				.collect(Collectors.toList());
	}

	@Test
	void cashDroTestsTheConnectionAndPaysThroughTheMachine() throws Exception {
		int port;
		// Binding port 0 and closing at once picks a free port; the same number is reused for both
		// server runs.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Points the CashDro address setting at the local server.
		System.setProperty("cashdro.ip", "127.0.0.1:" + port);
		List<String> received = java.util.Collections.synchronizedList(new ArrayList<>());
		Process stub = startCashDro(port, "CASHDRO_PASSWORD", received);
		try {
			fx(() -> {
				popUpPaymentController popup = open(12.5, false);
				popup.btn_cashDro.fire();
				// Choosing CashDro tests the connection straight away, shows a success
				// notification, and prefills the 12,50 due.
				assertTrue(selected(popup.btn_cashDro));
				assertTrue(notifications().contains("Connexion au CashDro a réussis."));
				assertEquals("12,50", popup.label_price.getText());
				// The window keeps running while the machine finishes the sale.
				List<String> duringSale = new ArrayList<>();
				// Queued behind this action, so it can only run if pressing OK keeps the event
				// loop turning before it returns; it then records the loading label during the
				// sale.
				Platform.runLater(() -> duringSale.add(popup.loadingCashDro.getText()));
				press(popup, "OK");
				assertEquals(List.of("Payement en cours "), duringSale);
				assertEquals(List.of("cash 12.5"), payments(popup));
				assertEquals("Terminer", due(popup));
				popup.btn_cach.fire();
				assertFalse(selected(popup.btn_cashDro));
			});
			// Gives the reader thread time to copy the server's last log lines.
			Thread.sleep(200);
			// Operation ids start at 1 in each new server process, and 12.50 reaches the server as
			// 1250 cents.
			assertTrue(received.contains("sale 1: 1250 cents, pos 1, user Jordan "), received.toString());
			// After acknowledgement, the server reports the operation finished ("F") when asked.
			assertTrue(received.stream().anyMatch(line -> line.startsWith("askOperation") && line.contains("\"state\":\"F\"")), received.toString());
		} finally {
			stub.destroy();
			// Waiting for the process to end frees the port before the next run binds it.
			stub.waitFor();
		}
		// Same address, wrong password: the server answers login requests with code -1.
		stub = startCashDro(port, "another", received);
		try {
			fx(() -> {
				popUpPaymentController refused = open(12.5, false);
				refused.btn_cashDro.fire();
				assertTrue(notifications().contains("Connexion au CashDro a echoué."));
				press(refused, "OK");
				// With the connection refused, OK pays nothing and 12,50 stays due.
				assertEquals(List.of(), payments(refused));
				assertEquals("Reste à payer : 12,50" + EURO, due(refused));
			});
		} finally {
			stub.destroy();
			stub.waitFor();
		}
		// With the machine unreachable, the connection fails and nothing is paid.
		fx(() -> {
			popUpPaymentController unreachable = open(12.5, false);
			unreachable.btn_cashDro.fire();
			assertTrue(notifications().contains("Connexion au CashDro a echoué."));
			press(unreachable, "OK");
			assertEquals(List.of(), payments(unreachable));
		});
	}
}
