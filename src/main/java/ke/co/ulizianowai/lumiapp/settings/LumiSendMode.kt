/*
 * Stored by constant name; unknown stored names read back as null.
 */
package ke.co.ulizianowai.lumiapp.settings

enum class LumiSendMode { DATA, SMS }
