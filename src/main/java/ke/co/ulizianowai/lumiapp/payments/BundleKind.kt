package ke.co.ulizianowai.lumiapp.payments

/** Which of the two sections a bundle belongs to. */
enum class BundleKind { WEB, SMS }
