package ke.co.ulizianowai.lumiapp.payments

/** State of a payment. */
enum class PaymentStatus {
    /** The payment is confirmed. */
    COMPLETED,
    /** The payment failed explicitly. */
    FAILED,
    /** The payment has not been confirmed yet. */
    PENDING,
    /** The current payment state could not be read; this is not a payment verdict. */
    ERROR,
}
