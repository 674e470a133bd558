/*
 * Pairs a subscription id with the label shown for that SIM.
 */
package ke.co.ulizianowai.lumiapp.settings

data class SimOption(val subscriptionId: Int, val label: String)
