/*
 * Holds the fixed addresses and identifiers the app uses to reach one web service, as compile-time
 * constants in a single object. Every full URL here shares the host that WEB_HOST names, so a host
 * change must be made in each string and in WEB_HOST together. Kotlin inlines const values at
 * their use sites, so code that uses them must be rebuilt after an edit.
 */
package ke.co.ulizianowai.lumiapp

object LumiConfig {
    const val MESSAGE_API_URL = "https://assistant-service.example/api/message"
    const val WEB_HOST = "assistant-service.example"
    /**
     * KEYWORD and LUMI_THREAD_ADDRESS hold the same value but are separate constants, so changing
     * one leaves the other as it is.
     */
    const val KEYWORD = "Lumi"
    const val SHORTCODE = "20028"
    const val WEB_CHAT_URL = "https://assistant-service.example/chat"
    const val WEB_LOGIN_URL = "https://assistant-service.example/login"
    const val WEB_REGISTER_URL = "https://assistant-service.example/register"
    const val WEB_FORGOT_PASSWORD_URL = "https://assistant-service.example/forgot-password"
    const val WEB_RESET_PASSWORD_URL = "https://assistant-service.example/reset-password"
    const val WEB_ONBOARDING_URL = "https://assistant-service.example/register?onboard=1"
    const val WEB_TERMS_URL = "https://assistant-service.example/register#terms"
    const val PRIVACY_POLICY_URL = "https://assistant-service.example/privacy-policy"
    const val TERMS_AND_CONDITIONS_URL = "https://assistant-service.example/terms-and-conditions"

    const val SESSIONS_API_URL = "https://assistant-service.example/api/sessions"
    const val SESSION_API_URL = "https://assistant-service.example/api/session"
    const val SWITCH_CHAT_API_URL = "https://assistant-service.example/api/switch-chat"
    const val CHAT_NEW_API_URL = "https://assistant-service.example/api/chat/new"
    const val CHAT_TITLE_API_URL = "https://assistant-service.example/api/chat/title"
    const val FEEDBACK_API_URL = "https://assistant-service.example/api/feedback"
    const val WEB_BUNDLES_API_URL = "https://assistant-service.example/api/bundles"

    const val GOOGLE_AUTH_INIT_URL = "https://assistant-service.example/chat/auth/google/init"
    /**
     * Unlike its neighbours, this is a bare path with no scheme or host, under the same
     * /chat/auth/google segment as GOOGLE_AUTH_INIT_URL.
     */
    const val OAUTH_CALLBACK_PATH = "/chat/auth/google/callback"

    const val SMS_USER_REQUEST_OTP_URL = "https://assistant-service.example/api/sms-user/request-otp"
    const val SMS_USER_VERIFY_OTP_URL = "https://assistant-service.example/api/sms-user/verify-otp"
    const val SMS_USER_SET_CREDENTIALS_URL = "https://assistant-service.example/api/sms-user/set-credentials"

    const val LUMI_THREAD_ADDRESS = "Lumi"

    const val PROFILE_API_URL = "https://assistant-service.example/api/profile"
    const val PAY_API_URL = "https://assistant-service.example/api/pay"
    const val PAYMENT_STATUS_API_URL = "https://assistant-service.example/api/payment-status"
    const val SMS_BUNDLES_API_URL = "https://assistant-service.example/api/sms-bundles"

    const val REMINDERS_ALL_API_URL = "https://assistant-service.example/api/reminders/all"
    const val REMINDERS_CREATE_API_URL = "https://assistant-service.example/api/reminders/create"
    const val REMINDERS_PENDING_API_URL = "https://assistant-service.example/api/reminders/pending"
    /**
     * Ends at the reminders segment itself, while the other reminder URLs add all, create or
     * pending.
     */
    const val REMINDERS_DELETE_API_URL = "https://assistant-service.example/api/reminders"

    /**
     * Same address as PRIVACY_POLICY_URL.
     */
    const val REACHABILITY_CHECK_URL = "https://assistant-service.example/privacy-policy"
    /**
     * The timeout is an Int of 4,000 ms (4 s), while the interval below is a Long of 45,000 ms (45
     * s).
     */
    const val REACHABILITY_TIMEOUT_MS = 4_000
    const val REACHABILITY_CHECK_INTERVAL_MS = 45_000L
}
