/*
 * Accumulates gross, net and VAT amounts in doubles under one tax rate, exposed both as public
 * fields and as Double.toString text.
 */
package pl.com.rennemex.android.mobile;

public class VatEntry {
	
	public double gross;
	public double net;
	public double vat;
	public double vatRate;
	
	public VatEntry(double gross, double net, double vat, double vatRate) {
		this.gross = gross;
		this.net = net;
		this.vat = vat;
		this.vatRate = vatRate;
	}

	/**
	 * Sums the three amounts but overwrites vatRate, so the entry keeps whichever rate was passed
	 * last.
	 */
	public void add(double gross, double net, double vat, double vatRate) {
		this.gross += gross;
		this.net += net;
		this.vat += vat;
		this.vatRate = vatRate;
	}
	
	/**
	 * No rounding is applied: 10 prints as "10.0", and 0.1 added to 0.2 prints as
	 * "0.30000000000000004".
	 */
	public String grossToString() {
		return Double.toString(this.gross);
	}
	public String netToString() {
		return Double.toString(this.net);
	}
	public String vatToString() {
		return Double.toString(this.vat);
	}
	public String vatRateToString() {
		return Double.toString(this.vatRate);
	}
}
