/*
 * Holds the fixed set of categories and services that the bills screen lists. Each service pairs a
 * display name with a USSD code and a badge colour string. The adapter flattens `categories` into
 * header and service rows, and the fragment dials a service's `code` when its row is tapped. Codes
 * contain '#', which the fragment percent-encodes before building the tel: URI.
 */
package ke.co.ulizianowai.lumiapp.ussd

/**
 * Static catalogue of Kenyan USSD/MMI service codes the app can dial directly.
 * Edit this list to add, remove or correct codes — the UI picks it up automatically.
 */
object UssdCatalog {

    // Badge tint colours, grouped by the category they belong to.
    private const val COLOR_PRIMARY = "#06B6D4"      // Primary Utilities & Mobile Money
    /**
     * Each colour must stay a hex string that `Color.parseColor` accepts, because the adapter
     * parses it on every bind and a malformed value throws there.
     */
    private const val COLOR_FINTECH = "#7C3AED"      // Digital Payments & FinTech
    private const val COLOR_BANKING = "#2563EB"      // Mobile Banking & Micro-Loans
    private const val COLOR_GOV = "#059669"          // Government & Social Services
    private const val COLOR_TELECOM = "#EA580C"      // Telecom Services
    private const val COLOR_TRANSPORT = "#DB2777"    // Transport & Cooperatives

    /**
     * List order is display order. Each category becomes a header followed by its services, so
     * these 6 categories and 28 services give 34 rows. Two entries share "*544#", and nothing here
     * needs codes to be unique, because rows are built from the list itself and taps pass the
     * whole service object.
     */
    val categories: List<UssdCategory> = listOf(
        UssdCategory(
            title = "Primary Utilities & Mobile Money",
            services = listOf(
                UssdService("M-PESA (Safaricom)", "*334#", COLOR_PRIMARY),
                UssdService("Kisumu Water (KIWASCO)", "*483*86#", COLOR_PRIMARY),
                UssdService("KPLC Prepaid/Postpaid", "*977#", COLOR_PRIMARY),
            ),
        ),
        UssdCategory(
            title = "Digital Payments & FinTech",
            services = listOf(
                UssdService("Tingg (Cellulant)", "*369#", COLOR_FINTECH),
                UssdService("M-Shwari / KCB M-PESA", "*234#", COLOR_FINTECH),
            ),
        ),
        UssdCategory(
            title = "Mobile Banking & Micro-Loans",
            services = listOf(
                UssdService("Equity Bank", "*247#", COLOR_BANKING),
                UssdService("KCB Bank", "*522#", COLOR_BANKING),
                UssdService("Co-operative Bank", "*667#", COLOR_BANKING),
                UssdService("Absa Bank", "*224#", COLOR_BANKING),
                UssdService("NCBA Loop", "*488#", COLOR_BANKING),
                UssdService("Timiza (Absa)", "*848#", COLOR_BANKING),
            ),
        ),
        UssdCategory(
            title = "Government & Social Services",
            services = listOf(
                UssdService("eCitizen", "*222#", COLOR_GOV),
                UssdService("Hustler Fund", "*254#", COLOR_GOV),
                UssdService("SHIF / SHA (Health)", "*155#", COLOR_GOV),
                UssdService("NSSF Self Service", "*303#", COLOR_GOV),
                UssdService("HELB Loans", "*642#", COLOR_GOV),
                UssdService("Nairobi County (Kanjo)", "*235#", COLOR_GOV),
                UssdService("CRB Metropol", "*433#", COLOR_GOV),
                UssdService("Unclaimed Assets (UFAA)", "*361#", COLOR_GOV),
            ),
        ),
        UssdCategory(
            title = "Telecom Services",
            services = listOf(
                UssdService("Safaricom Bundles", "*544#", COLOR_TELECOM),
                UssdService("Airtel Bundles", "*544#", COLOR_TELECOM),
                UssdService("Okoa Jahazi (Safaricom)", "*131#", COLOR_TELECOM),
                UssdService("Kopa Credo (Airtel)", "*310#", COLOR_TELECOM),
                UssdService("Safaricom Bonga Points", "*126#", COLOR_TELECOM),
                UssdService("SIM Registration Status", "*106#", COLOR_TELECOM),
            ),
        ),
        UssdCategory(
            title = "Transport & Cooperatives",
            services = listOf(
                UssdService("EasyCoach Booking", "*722#", COLOR_TRANSPORT),
                UssdService("Stima SACCO", "*415#", COLOR_TRANSPORT),
                UssdService("Mwalimu National SACCO", "*633#", COLOR_TRANSPORT),
            ),
        ),
    )
}
