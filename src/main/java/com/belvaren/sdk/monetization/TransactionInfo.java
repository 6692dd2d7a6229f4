/*
 * Plain data holder for one stored transaction, as returned by Monetization's transaction queries,
 * with no logic beyond getters and setters. Besides payment method, metaInfo, transaction id, date
 * and product name, it carries five delivery flags: whether the monetization server and the
 * application server were informed, whether money was charged, and whether the Android app was
 * told about the charge and about the confirmation.
 */
package com.belvaren.sdk.monetization;

import java.util.Date;

public class TransactionInfo {
    private PaymentMethod paymentMethod;
    private String metaInfo;
    private String transactionId;
    /**
     * The Date is stored and returned as the same object, so a change made through either
     * reference is shared.
     */
    private Date transactionDate;

    /**
     * All five flags are false on a new instance until a setter changes them.
     */
    private boolean monetizationServerInformed;
    private boolean applicationServerInformed;
    private boolean moneyCharged;
    private boolean androidApplicationInformedAboutMoneyCharged;
    private boolean androidApplicationInformedAboutConfirmation;

    private String productName;

    public boolean isApplicationServerInformed() {
        return applicationServerInformed;
    }

    /**
     * Setter parameter names differ from the field names, but each setter writes the field its
     * getter reads.
     */
    public void setApplicationServerInformed(boolean applicationInformed) {
        this.applicationServerInformed = applicationInformed;
    }

    public boolean isMonetizationServerInformed() {
        return monetizationServerInformed;
    }

    public void setMonetizationServerInformed(boolean monetizationInformed) {
        this.monetizationServerInformed = monetizationInformed;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public boolean isMoneyCharged() {
        return moneyCharged;
    }

    public void setMoneyCharged(boolean moneyCharged) {
        this.moneyCharged = moneyCharged;
    }

    public boolean isAndroidApplicationInformedAboutMoneyCharged() {
        return androidApplicationInformedAboutMoneyCharged;
    }

    public void setAndroidApplicationInformedAboutMoneyCharged(boolean androidApplicationInformedAboutMoneyCharged) {
        this.androidApplicationInformedAboutMoneyCharged = androidApplicationInformedAboutMoneyCharged;
    }

    public boolean isAndroidApplicationInformedAboutConfirmation() {
        return androidApplicationInformedAboutConfirmation;
    }

    public void setAndroidApplicationInformedAboutConfirmation(boolean androidApplicationInformedAboutConfirmation) {
        this.androidApplicationInformedAboutConfirmation = androidApplicationInformedAboutConfirmation;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
