package ke.co.ulizianowai.lumiapp.payments

/** Outcome of initiating a payment. */
sealed class PaymentInitResult {
    /**
     * Init succeeded. [message] may be null.
     */
    data class Success(val checkoutId: String, val message: String?) : PaymentInitResult()

    /**
     * Init rejected. [httpCode] is the HTTP status, [error] is the API's
     * error text if any.
     */
    data class Failure(val httpCode: Int, val error: String?) : PaymentInitResult()
}
