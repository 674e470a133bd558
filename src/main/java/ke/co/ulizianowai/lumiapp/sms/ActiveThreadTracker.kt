package ke.co.ulizianowai.lumiapp.sms

/**
 * Tracks which address is currently displayed in the conversation screen.
 */
object ActiveThreadTracker {
    /**
     * Read and written across threads; null when no conversation is shown.
     */
    @Volatile var visibleAddress: String? = null
}
