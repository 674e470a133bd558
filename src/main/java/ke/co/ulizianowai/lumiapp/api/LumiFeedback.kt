package ke.co.ulizianowai.lumiapp.api

/**
 * Feedback types for conversations
 */
enum class LumiFeedback {
    /**
     * FeedbackApi sends these names lowercased, so renaming a constant changes the value the
     * server receives.
     */
    LIKE,
    DISLIKE
}
