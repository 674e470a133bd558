/*
 * Row types let one list interleave category headers and service entries.
 */
package ke.co.ulizianowai.lumiapp.ussd

/** One line in the flattened list: either a section header or a tappable service. */
internal sealed class Row {
    data class Header(val title: String) : Row()
    data class Service(val service: UssdService) : Row()
}
