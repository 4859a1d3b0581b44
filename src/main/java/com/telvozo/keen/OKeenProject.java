package com.telvozo.keen;

import com.telvozo.controllers.popUpPaymentController;
import com.telvozo.pos.forms.DataLogicSales;
import com.telvozo.pos.payment.PaymentInfo;

import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Start of the program: opens the payment popup for the total given as first argument ("tr" as
 * second argument opens it on ticket restaurant) and prints its result when it closes.
 */
public class OKeenProject extends Application {

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws IOException {
		List<String> args = getParameters().getRaw();
		double total = Double.parseDouble(args.get(0));
		boolean tr = args.size() > 1 && "tr".equalsIgnoreCase(args.get(1));
		popUpPaymentController controller = openPayment(stage, total, new DataLogicSales(), tr);
		stage.setOnHidden(event -> printResult(controller.getResult()));
		stage.show();
	}

	/**
	 * Loads the payment view into the stage and initialises its controller.
	 */
	public static popUpPaymentController openPayment(Stage stage, double total, DataLogicSales dlSales, boolean tr) throws IOException {
		FXMLLoader loader = new FXMLLoader(OKeenProject.class.getResource("/com/telvozo/views/popUpPayment.fxml"));
		Scene scene = new Scene(loader.load());
		// On the scene, the stylesheet reaches the warning popups too.
		scene.getStylesheets().add(OKeenProject.class.getResource("/com/telvozo/views/popUpPayment.css").toExternalForm());
		stage.setTitle("Paiement");
		stage.setScene(scene);
		popUpPaymentController controller = loader.getController();
		controller.init(total, stage, dlSales, scene, tr);
		return controller;
	}

	@SuppressWarnings("unchecked")
	private static void printResult(Object[] result) {
		System.out.println("Paiement validé : " + (Boolean.TRUE.equals(result[1]) ? "oui" : "non"));
		for (PaymentInfo payment : (List<PaymentInfo>) result[0]) {
			System.out.println(payment.getName() + " : " + payment.printPaid());
		}
	}
}
