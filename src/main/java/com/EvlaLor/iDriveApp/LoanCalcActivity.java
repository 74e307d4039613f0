/*
 * Estimates a monthly car payment from price, down payment, trade-in, interest rate, sales tax and
 * term in months. The three money fields are reformatted as locale currency whenever they lose
 * focus, and remmoveCurrency turns either that currency text or a plain number back into a double.
 * The calculate button runs doCalc, which writes the payment or "Missing info" to paymentText. The
 * price can be prefilled from an int "SellingPrice" extra.
 */
package com.EvlaLor.iDriveApp;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;

import java.text.NumberFormat;

public class LoanCalcActivity extends HomeRootActivity {

    EditText costText;
    EditText downpaymentText;
    EditText tradeinText;
    EditText interestText;
    EditText salesTaxText;
    EditText termsText;
    TextView paymentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.loan_calculator);
        getSupportActionBar().setTitle("Payment Calculator");

        costText = (EditText) findViewById(R.id.vehicleCostText);
        downpaymentText = (EditText) findViewById(R.id.downpaymentText);
        tradeinText = (EditText) findViewById(R.id.tradeinText);
        interestText = (EditText) findViewById(R.id.interestRateText);
        salesTaxText = (EditText) findViewById(R.id.salesTaxText);
        termsText = (EditText) findViewById(R.id.termsText);
        paymentText = (TextView) findViewById(R.id.monthlyPaymentText);

        // Money and percentage fields accept decimals; the term field takes digits only, because
        // it counts whole months.
        costText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        downpaymentText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        tradeinText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        interestText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        salesTaxText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        termsText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        final Button submitButton = (Button) findViewById(R.id.calcButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doCalc();
            }
        });

        // Reformatting on focus loss turns a typed value such as 1500 into "$1,500.00" in a US
        // locale, and unparseable text into the currency form of 0.
        costText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    formatCurrency(costText);
                }
            }
        });

        downpaymentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    formatCurrency(downpaymentText);
                }
            }
        });

        tradeinText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    formatCurrency(tradeinText);
                }
            }
        });

        // Without extras getExtras() returns null and the catch leaves the field empty; with
        // extras but no "SellingPrice" key, getInt gives 0 and the field shows the currency form
        // of 0.
        try {

            final Integer price = getIntent().getExtras().getInt("SellingPrice");
            costText.setText(price.toString());
            formatCurrency(costText);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void doCalc() {

        try {

            final double principal = remmoveCurrency(costText.getText().toString());
            // Sales tax and interest are read with parseDouble, so a "%" or an empty field throws
            // and the catch shows "Missing info".
            final double tr = Double.parseDouble(salesTaxText.getText().toString()) / 100;
            final double ir = Double.parseDouble(interestText.getText().toString());
            final double trd = remmoveCurrency(tradeinText.getText().toString());
            final double dp = remmoveCurrency(downpaymentText.getText().toString());
            final double trs = Double.parseDouble(termsText.getText().toString()); // *Months!

            // Don't run the calculation if we've got an invalid terms value
            if (trs == 0) {
                paymentText.setText("Missing info");
                return;
            }

            // Tax is charged on the full price before the down payment and trade-in are
            // subtracted; with price 20000, 8% tax, 2000 down and 1000 trade-in, P = 20000 - 2000
            // - 1000 + 1600 = 18600.
            double P = principal-dp-trd+(principal*tr);

            double r = (ir/1200); //Converting to a monthly interest rate and returning it as a decimal
            double n = trs; // *Months!

            // This is (1 + r)^n, the growth factor of the standard amortization formula.
            double weirdmath = Math.pow((1+r), n);

            // At zero interest the formula would divide 0 by 0, so the principal is split evenly:
            // 18600 / 60 gives 310. At 6% for 60 months, r = 0.005, (1.005)^60 is about 1.34885,
            // and the payment is about 18600 × 0.005 × 1.34885 / 0.34885, roughly 359.59.
            double payment = (r == 0) ? P/n : P*r*weirdmath/(weirdmath-1);

            // A NaN payment, for example when a rate is entered as "NaN", is reported as missing
            // input rather than shown as a number.
            if(Double.isNaN(payment)){
                paymentText.setText("Missing info");
            }else{
                paymentText.setText(NumberFormat.getCurrencyInstance().format(payment));
            }

        } catch (Exception e) {
            paymentText.setText("Missing info");
        }
    }

    /**
     * Accepts either a currency string in the device locale, such as "$1,234.50" in the US, or a
     * plain number; anything unparseable counts as 0.
     */
    private double remmoveCurrency(String c) {

        double d = 0;

        try {

            // try to find a currency string
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            // The currency parser expects the locale's currency form, so in the US a plain "1234"
            // fails here and falls through to parseDouble below.
            Number n = formatter.parse(c);
            d = n.doubleValue();

        } catch (Exception e) {
            // no currency string found so try it as a plain number
            try{
                d = Double.parseDouble(c);
            }catch (Exception ex){
                // no number found - returning 0
                d = 0;
            }
        }

        // return a double value
        return d;
    }

    /**
     * Formats with the device locale, the same one remmoveCurrency parses with.
     */
    private void formatCurrency(EditText et){

        try{
            // The field's text is parsed and then rewritten in currency form, so running this on
            // text it has already formatted leaves the value unchanged.
            double value = remmoveCurrency(et.getText().toString());
            et.setText(NumberFormat.getCurrencyInstance().format(value));
        }catch (Exception e){
            // The fallback is written as a dollar amount whatever the device locale is.
            et.setText("$0.00");
        }
    }

}
