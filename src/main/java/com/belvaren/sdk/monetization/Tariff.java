/*
 * Value object for one tariff: currency, amount, service number and prefix, plus an original
 * currency and amount that only the setters fill. Fields are package-private, so code in this
 * package can also read them directly.
 */
package com.belvaren.sdk.monetization;

public class Tariff {
    String currency;

    Integer amount;

    String serviceNumber;

    String prefix;

    /**
     * Neither constructor sets the two original-currency fields, so they stay null until their
     * setters are called; the no-argument constructor leaves every field null, the Integer amount
     * included.
     */
    private String originalCurrency;

    private Integer amountInOriginalCurrency;

    public Tariff() {
    }

    public Tariff(String currency, Integer amount, String serviceNumber, String prefix) {
        this.currency = currency;
        this.amount = amount;
        this.serviceNumber = serviceNumber;
        this.prefix = prefix;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getOriginalCurrency() {
        return originalCurrency;
    }

    public void setOriginalCurrency(String originalCurrency) {
        this.originalCurrency = originalCurrency;
    }

    public Integer getAmountInOriginalCurrency() {
        return amountInOriginalCurrency;
    }

    public void setAmountInOriginalCurrency(Integer amountInOriginalCurrency) {
        this.amountInOriginalCurrency = amountInOriginalCurrency;
    }
}
